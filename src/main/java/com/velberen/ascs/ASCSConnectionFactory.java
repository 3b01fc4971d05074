/*
 * Keeps one process-wide registry of shared ASCS connections keyed by server, user, client and
 * instance, handing back the registered connection when the key matches and opening a new one
 * otherwise. The single factory comes from getInstance, whose first call builds the registry map.
 * Registry hits raise a connection's use counter; disconnect lets that counter decide whether the
 * entry stays, while closeConnection and closeAllConnections close and drop entries outright.
 * Connections from getConnection bypass the registry.
 */
package com.velberen.ascs;

import java.util.Hashtable;
import java.util.Iterator;

public class ASCSConnectionFactory {
	
	private LogCompletion mLogger = null;
	private static Hashtable mSharedAscsConnections;
	private static ASCSConnectionFactory ascsConnFactory; 
	
	private ASCSConnectionFactory() {
		mSharedAscsConnections = new Hashtable();
		mLogger = new LogCompletion();
	}

	/**
	 * Synchronized on the class so two first callers cannot each build an instance and reassign
	 * the static registry map.
	 */
	public synchronized static ASCSConnectionFactory getInstance() {
		if (ascsConnFactory == null)
			ascsConnFactory = new ASCSConnectionFactory();
		
		return ascsConnFactory;
	}
	
	/**
	 * Copies the values into a new array while holding the map's lock, so callers iterate a
	 * snapshot that later puts and removes do not change.
	 */
	public SharedAscsConnection[] getSharedAscsConnections() {
		SharedAscsConnection[] arr;
		synchronized (mSharedAscsConnections) {
			arr = new SharedAscsConnection[mSharedAscsConnections.size()];
			Iterator iter = mSharedAscsConnections.values().iterator();
			int i = 0;
			while (iter.hasNext()) {
				arr[i] = (SharedAscsConnection)iter.next();
				i++;
			}
		}
		return arr;
	}
	
	public SharedAscsConnection getSharedConnection(String server, String userId, String clientId,
			String password, String instance) throws Exception {
		// Fills in locale "en-US", client name "RPM" and version "4.2".
		return getSharedConnection(server, userId, clientId, password, "en-US", 
				"RPM", "4.2", instance);
	}
	
	public SharedAscsConnection getSharedConnection(String server, String userId, String clientId, 
			String password, String locale, String clientName, String clientVersion, 
			String instance) 
	throws Exception {

		SharedAscsConnection newConn = null;
		// Locale, client name, version and password are not part of the key, so a request
		// differing only in those gets the connection already opened under the same key.
		String key = formKey(server, userId, clientId, instance);
		mLogger.logMsg("ASCS : opening connection for id "+ key);
		AscsConnection ascsConnection = null;
		// Lookup and put share one lock so two threads with the same key cannot both open a
		// connection.
		synchronized (mSharedAscsConnections) {
			newConn = getSharedConnection(key);
			if (newConn == null) {
				mLogger.logMsg("ASCS : Connection for id " + key + " does not exist..opening new");
				try {
					newConn = new SharedAscsConnection(server, userId, clientId, 
							password, locale, clientName, clientVersion, instance);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				mSharedAscsConnections.put(key, newConn);
			}
		}
		return newConn;
	}
	
	/**
	 * Takes no lock of its own; the opener above calls it inside the map lock. Each hit raises the
	 * use counter once, which disconnect later reads.
	 */
	public SharedAscsConnection getSharedConnection(String key) {
		SharedAscsConnection shared = 
			(SharedAscsConnection)mSharedAscsConnections.get(key);
		if (shared != null) {
			mLogger.logMsg("ASCS : Connection for id " + key + 
					" exists..using it");
			shared.incUseCounter();
		}
		return shared;
	}
	
	/**
	 * Builds a fresh unshared connection on every call; nothing is recorded in the registry.
	 */
	public AscsConnection getConnection(String server, String userId, String clientId,
			String password, String locale, String clientName, String clientVersion) 
	throws Exception {
		
		AscsConnection ascsConnection = 
			new AscsConnection(server, userId, clientId, 
					password, locale, clientName, clientVersion);
		return ascsConnection;
	}
	
	public AscsConnection getConnection(String server, String userId, String clientId,
			String password) throws Exception {
		return getConnection(server, userId, clientId, password, "en-us", 
				"RPM", "");
	}
	
	static String formKey(String server, String userId, String clientId, String instance) {
		// For example server "s", user "u", client "c" and instance "i" give the key "s_u_c_i".
		return server + "_" + userId + "_" + clientId+ "_" + instance;
	}

	private void removeConnection(String key) throws Exception {
		mLogger.logMsg("ASCS : Removing Connection for id " + key);
		mSharedAscsConnections.remove(key);
	}
	
	/**
	 * Non-shared connections are simply closed. A shared one leaves the map only when its use
	 * counter, read after its own disconnect, is zero or below.
	 */
	public void disconnect(AscsConnection conn) throws Exception {
		mLogger.logMsg("ASCS : Disconnect called..Performing disconnect..");
		if (conn instanceof SharedAscsConnection) {
			synchronized (mSharedAscsConnections) {
				SharedAscsConnection connection = (SharedAscsConnection)conn;
				String connectionId = connection.getConnectionIdentifier();
				mLogger.logMsg("ASCS : Disconnect called for " + connectionId);
				connection.disconnect();
				mLogger.logMsg("ASCS : No. of instances using the connection with id :  " + 
						connectionId + " = " + connection.getUseCounter());
				if (connection.getUseCounter() <= 0) {
					removeConnection(connectionId);    
				}
			}
		} else {
			conn.close();
		}
	}
	
	public void closeConnection(AscsConnection connection) throws Exception {
		if (connection == null)
			return;
		
		AscsConnection matchingConn = null;
		// Shared connections leave the registry whatever their use counter, so a later request
		// with that key opens a new one.
		if (connection instanceof SharedAscsConnection) {
			synchronized (mSharedAscsConnections) {
				SharedAscsConnection sharedConn = (SharedAscsConnection)connection;
				String connectionId = sharedConn.getConnectionIdentifier();
				removeConnection(connectionId);
			}
		}
		connection.close();
	}

	/**
	 * Matches each connection's ID against sessionId; userId is only logged. Removing through the
	 * values iterator deletes the entry from the map itself.
	 */
	public void closeAllConnections(String userId, String sessionId) throws Exception {
		mLogger.logMsg("ASCS : closeAllConnections for session " + sessionId + 
				" and user " + userId);
		synchronized (mSharedAscsConnections) {
			Iterator iter = mSharedAscsConnections.values().iterator();
			while (iter.hasNext()) {
				SharedAscsConnection sharedConn = (SharedAscsConnection)iter.next();
				if (sharedConn.getID().equals(sessionId)) {
					sharedConn.close();
					iter.remove();
				}
			}
		}
	}
}
