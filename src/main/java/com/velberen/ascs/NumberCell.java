/*
 * A Cell whose value is typed as a Number; flags and formatting pass to Cell unchanged.
 */
package com.velberen.ascs;

/**
 * A cell holding a number.
 */
public class NumberCell extends Cell {

	public NumberCell(Number value, boolean isUEV, boolean canWriteBack, boolean canEditUEV,
			String formattingInfo) {
		super(value, isUEV, canWriteBack, canEditUEV, formattingInfo);
	}
}
