package com.velberen.ascs;

/**
 * Use this class when you need to share an ascs connection between the ascs
 * connection factory and one or more AscsConnectionBased service.
 * 
 */
public class SharedAscsConnection extends AscsConnection {

	/**
	 * The identifier of this connection. It is part of the key returned by
	 * getConnectionIdentifier().
	 */
	String mID = null;

	int mUseCounter = 0;

	public SharedAscsConnection(String machine, String portNum, String id,
								String pswd, 
								String extFieldName, String extFieldValue,
								String pID, String aID)
			throws Exception {
		
		super(machine, portNum, id, pswd, extFieldName, extFieldValue, pID);
		mID = aID;
		// Starts at 2 rather than 1: the first disconnect() only lowers it to 1, and the second
		// performs the real logout and close.
		mUseCounter = 2;
	}

	public String getID() {
		return mID;
	}

	public void setID(String id) {
		mID = id;
	}

	/**
	 * Use this to increment the counter that accounts for how often this
	 * instance of the shared ascs connection is used.
	 */
	public void incUseCounter() {
		mUseCounter++;
	}

	/**
	 * Returns how often this instance of the shared ascs connection is in use.
	 */
	public int getUseCounter() {
		return mUseCounter;
	}

	/**
	 * This method will only decrement the use counter. It then checks if the
	 * use counter points to zero. If yes the real logout and close will be
	 * performed.
	 */
	public void disconnect() {
		mUseCounter--;
		// Each extra call after reaching zero goes to zero or below and runs logout and close
		// again.
		if (mUseCounter > 0) {
			return;
		}

		// Failures are only printed, so disconnect() never throws.
		try {
			logout();
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getConnectionIdentifier() {

		// The key includes the current ID, so calling setID changes the identifier returned here.
		return ASCSConnectionFactory.formKey(mMachineName, mPort, mUserId,
				getID());
	}
}
