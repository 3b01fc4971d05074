package com.velberen.abxadapter;

import com.alphablox.server.data.utils.ErrorValue;
import com.velberen.ascs.Cell;

/**
 * A cell whose value is the host's ErrorValue marker.
 */
public class ErrorValueCell extends Cell {

	public ErrorValueCell(boolean isUEV, boolean canWriteBack, boolean canEditUEV,
			String formattingInfo) {
		super(new ErrorValue(), isUEV, canWriteBack, canEditUEV, formattingInfo);
	}
}
