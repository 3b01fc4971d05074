package com.velberen.ascs;

/**
 * The SOAP bytes of one message and its attachments (null when there are none).
 */
public class CompoundSOAP {

	private byte[] mSoapBytes;
	private byte[][] mAttachments;

	public CompoundSOAP(byte[] soapBytes, byte[][] attachments) {
		mSoapBytes = soapBytes;
		mAttachments = attachments;
	}

	public byte[] getSoapBytes() {
		return mSoapBytes;
	}

	public byte[][] getAttachments() {
		return mAttachments;
	}
}
