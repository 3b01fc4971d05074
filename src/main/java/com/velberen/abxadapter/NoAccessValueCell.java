package com.velberen.abxadapter;

import com.alphablox.server.data.utils.NoAccessValue;
import com.velberen.ascs.Cell;

/**
 * A cell whose value is the host's NoAccessValue marker.
 */
public class NoAccessValueCell extends Cell {

	public NoAccessValueCell(boolean isUEV, boolean canWriteBack, boolean canEditUEV,
			String formattingInfo) {
		super(new NoAccessValue(), isUEV, canWriteBack, canEditUEV, formattingInfo);
	}
}
