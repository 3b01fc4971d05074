package com.velberen.ascs;

/**
 * A way of carrying SOAP messages to and from the ASCS server. SocketImpl is the framed socket
 * form.
 */
abstract class Transport {

	public abstract void connect(String hostName, String portNum) throws Exception;

	public abstract void sendSOAP(String xml) throws Exception;

	public abstract void sendSOAP(CompoundSOAP req) throws Exception;

	public abstract CompoundSOAP receiveSOAP() throws Exception;

	public abstract void close() throws Exception;
}
