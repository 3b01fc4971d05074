package com.velberen.abxadapter;

import com.alphablox.server.data.utils.MissingValue;
import com.velberen.ascs.Cell;

/**
 * A cell whose value is the host's MissingValue marker.
 */
public class MissingValueCell extends Cell {

	public MissingValueCell() {
		this(false, false, false, "");
	}

	public MissingValueCell(boolean isUEV, boolean canWriteBack, boolean canEditUEV,
			String formattingInfo) {
		super(new MissingValue(), isUEV, canWriteBack, canEditUEV, formattingInfo);
	}
}
