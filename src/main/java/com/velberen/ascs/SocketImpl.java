package com.velberen.ascs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

class SocketImpl extends Transport {

	/**
	 * Frame markers. The other end must use the same values, and receiveSOAP rejects any frame
	 * whose marker does not match.
	 */
	private final int mSignature = -1951535091;
	private final int mAttachmentSignature = 732951021;
	private Socket mSocket;
	private DataInputStream mIn;
	private DataOutputStream mOut;
	
	public SocketImpl() {
		super();

	}

	/**
	 * Connect to the server using the hostname and portnumber for parameters.
	 * 
	 * @param hostName name of the ASCS server
	 * @param portNum port number to make the connection on
	 * @throws Exception thrown if can not create socket or get input/output stream
	 */
	public void connect(String hostName, String portNum) throws Exception {
		try {
			// A non-numeric port throws NumberFormatException here. It is logged and rethrown like
			// a socket failure.
			mSocket = new Socket(hostName, Integer.parseInt(portNum));
		} catch (Exception e) {
			DebugUtils.printError(e, ASCSUtils.lookupMsgs("SRPM6", new Object[] { hostName, portNum }));
			throw e;
		}

		mIn = null;
		try {
			mIn = new DataInputStream(new BufferedInputStream(mSocket
					.getInputStream(), 20 * 1024));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about socket: " + toString());
			throw e;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for socket: " + toString());
			throw e;
		}

		mOut = null;
		try {
			mOut = new DataOutputStream(new BufferedOutputStream(mSocket
					.getOutputStream(), 20 * 1024));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about socket: " + toString());
			throw e;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for socket: " + toString());
			throw e;
		}
	}

	/**
	 * Sends the SOAP bytes followed by each attachment.
	 */
	public void sendSOAP(CompoundSOAP req) throws Exception {

		int cnt = 0;

		if (req.getAttachments() != null)
			cnt = req.getAttachments().length;

		byte[] soapBytes = req.getSoapBytes();

		// Header is three big-endian ints (marker, SOAP byte count, attachment count), followed by
		// the SOAP bytes.
		mOut.writeInt(mSignature);
		mOut.writeInt(soapBytes.length);
		mOut.writeInt(cnt);
		mOut.write(soapBytes);
		mOut.flush();

		// Each attachment is sent as its marker, its byte length, then its bytes.
		for (int i = 0; i < cnt; i++) {
			mOut.writeInt(mAttachmentSignature);
			mOut.writeInt(req.getAttachments()[i].length);
			mOut.write(req.getAttachments()[i]);
			mOut.flush();
		}
	}

	/**
	 * Sends a SOAP message without attachments.
	 * 
	 * @param xml xml to send to the server
	 * @throws Exception
	 */
	public void sendSOAP(String xml) throws Exception {
		int cnt = 0;
		byte[] soapBytes = null;

		// The length sent is the UTF-8 byte count, not the character count. For example, "é"
		// counts as 2.
		soapBytes = xml.getBytes("UTF-8");

		mOut.writeInt(mSignature);
		mOut.writeInt(soapBytes.length);
		mOut.writeInt(cnt);
		mOut.write(soapBytes);
		mOut.flush();
	}

	/**
	 * Receives a SOAP message from the socket: the SOAP bytes followed by
	 * the attachments, each preceded by its own signature.
	 * 
	 * @throws Exception
	 * @return a CompoundSOAP object
	 */
	public CompoundSOAP receiveSOAP() throws Exception {

		int len = 0;
		int cnt = 0;
		int attachmentsize = 0;
		byte b[] = null;
		int signature = 0;

		signature = mIn.readInt();
		// A wrong marker means the stream is out of step, so the read stops here.
		if (signature != mSignature) {
			throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
		}

		len = mIn.readInt();
		cnt = mIn.readInt();

		b = readBlock(len);

		List received = new ArrayList();

		for (int i = 0; i < cnt; i++) {
			signature = mIn.readInt();
			if (signature != mAttachmentSignature) {
				throw new Exception(ASCSUtils
						.lookupMsgs("SRPM7", new Object[0]));
			}

			attachmentsize = mIn.readInt();

			// skip an extra int that follows the attachment size
			mIn.readInt();

			byte[] attachment = readBlock(attachmentsize);

			received.add(attachment);
		}

		byte[][] attachments = null;
		// With no attachments the result carries null, not an empty array.
		if (cnt > 0) {
			attachments = (byte[][]) received.toArray(new byte[received.size()][]);
		}

		return new CompoundSOAP(b, attachments);
	}

	/**
	 * Reads the given number of bytes from the socket, growing the buffer
	 * as the data arrives.
	 */
	private byte[] readBlock(int size) throws Exception {
		// A negative length can only come from a corrupt header.
		if (size < 0) {
			throw new Exception(ASCSUtils.lookupMsgs("SRPM7", new Object[0]));
		}
		// The buffer grows as data arrives, so a large declared length is not allocated before
		// bytes are seen. A size of 50000 is read in pieces of at most 20480.
		int chunkSize = Math.min(size, 20 * 1024);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so it loops until all arrive. A -1 before
			// that ends in EOFException.
			int n = mIn.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public void close() throws Exception {
		mSocket.close();
	}

}
