package com.velberen.ascs;

/**
 * A cell value with the flags and formatting information the server sent with it.
 */
public class Cell implements ISymphonyCell {

	private Object mValue;
	private boolean mIsUEV;
	private boolean mCanWriteBack;
	private boolean mCanEditUEV;
	private String mFormattingInfo;

	public Cell(Object value, boolean isUEV, boolean canWriteBack, boolean canEditUEV,
			String formattingInfo) {
		mValue = value;
		mIsUEV = isUEV;
		mCanWriteBack = canWriteBack;
		mCanEditUEV = canEditUEV;
		mFormattingInfo = formattingInfo;
	}

	public Object getValue() {
		return mValue;
	}

	public String getFormattingInfo() {
		return mFormattingInfo;
	}
}
