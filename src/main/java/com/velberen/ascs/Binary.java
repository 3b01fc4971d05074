package com.velberen.ascs;

/**
 * A binary cell value: its mime type and its bytes. An inline XML cell carries no bytes, so it
 * gives an empty one.
 */
public class Binary {

	private String mMimeType;
	private byte[] mBytes;

	public Binary() {
		this("", new byte[0]);
	}

	public Binary(String mimeType, byte[] bytes) {
		mMimeType = mimeType;
		mBytes = bytes;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public byte[] getBytes() {
		return mBytes;
	}
}
