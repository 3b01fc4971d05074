package com.velberen.ascs;

/**
 * The value of a cell whose computation failed, with the failure's message.
 */
public class CellError {

	private String mMessage;

	public CellError(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public String toString() {
		return mMessage;
	}
}
