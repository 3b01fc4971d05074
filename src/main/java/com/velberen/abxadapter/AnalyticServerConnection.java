package com.velberen.abxadapter;

import com.alphablox.internal.data.IDBOptions;
import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.server.data.AbstractDataConnection;
import com.alphablox.server.data.IDataSort;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IQuery;
import com.alphablox.server.data.IRDBMetaData;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.IUserDetails;
import com.alphablox.server.data.MDBOptions;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;
import com.velberen.ascs.SharedAscsConnection;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * The AnalyticServerConnection class is an implementation of IConnection for 
 * establishing and maintaining connections with an AnalyticServer profitability data 
 * source and for creating result sets for processing queries.
 *
 */
public class AnalyticServerConnection extends AbstractDataConnection
{				
	/**
	 * A private static integer that is used to increment the counts of the number of connections.
	 */
  private static int mIDCounter = 0;
  /**
   * A private integer representing the ID of this AnalyticServer connection
   */
  private int mID;

  /**
   * A private string representing the name of the user connected to this AnalyticServer connection
   */
  private String mUserID;
  
  /**
   * A private SharedAscsConnection instance used for all interaction with AnalyticServer.
   */
  private SharedAscsConnection mConnection = null;  
  
  /**
   * A private AnalyticServerAdapter object which this AnalyticServerConnection 
   * has been created from.
   */
  private AnalyticServerAdapter mAdapter = null;
  
  /**
   * A private AnalyticServerMetaData object to handle the metadata for this 
   * AnalyticServerConnection.
   */
  private AnalyticServerMetaData mMetaData = null;
  
  /**
   * A private IMDBOptions object to handle MDB options for this AnalyticServerConnection.
   */
  private IMDBOptions mdbOptions = new MDBOptions(true);  
  
  /**
   * A private vector used to keep track of the result sets associated with this 
   * AnalyticServerConnection 
   */
  private Vector resultSets = new Vector();
  
  /**
   * A private integer representing the maximum number of rows allowed for a query (i.e. a grid display).
   */
  private int maxRows = 0;

  /**
   * A private integer representing the maximum number of columns allowed for a query (i.e. a grid display).
   */
  private int maxCols = 0;

  /**
   * A private integer representing the maximum number of rows allowed for a drillthrough query
   */
  private int maxDTRows = 10000;
  
  /**
   * A private Object used for synchronization of the connection
   */
  private Object connectionLock = new Object();
  
  /**
   * A private boolean which tracks whether the connection should be automatically closed.
   */
  private boolean mAutoClose = false;
  
  /**
   * A start time value; not used by this class.
   */
  private long startTime =0;
  
  /**
   * A private HashMap used to keep the custom RPM options of this connection.
   */
  private HashMap rpmOptions = new HashMap( );
  
  /**
   * Creates a connection for the given user on the given shared ASCS connection
   * and sets up its metadata.
   */
  public AnalyticServerConnection(IUserDetails userDetails,
                                 AnalyticServerAdapter adapter,
                                 SharedAscsConnection connection)
    throws
      NotAuthorizedException,
      NotFoundException,
      BadConnectionException,
      DataException {
    
    super();
    
    mUserID=userDetails.getUserID();
    // Each instance takes the next value of a class-wide counter, starting at 0; equals and
    // hashCode depend only on this ID, so two connections for the same user and shared connection
    // are still distinct.
    mID=mIDCounter++;
    mAdapter=adapter;
	this.mConnection = connection;
  
	// The metadata wraps the same shared ASCS connection that this object holds.
	mMetaData = new AnalyticServerMetaData(mConnection);

	// mAutoClose is still false here, so the metadata always starts without auto close;
	// setAutoClose passes a later value on.
	mMetaData.setAutoClose(mAutoClose);
	// The limits are read from the adapter once; later changes on the adapter do not reach
	// connections that already exist.
	maxRows = mAdapter.getMaxRows();
	maxCols = mAdapter.getMaxCols();
	
  }

  /**
   * This method is called to disconnection this AnalyticServerConnection from AnalyticServer.
   */
  public void disconnect() {
    mMetaData.disconnect();
    // From here on getSharedAscsConnection returns null.
    mConnection = null;
  }
  
  public int getID() {
    return mID;
  }
  
  public int hashCode() {
    // Connections with equal IDs always get equal hashes, as equals requires; IDs 5 and 37 both
    // hash to 5.
    return (mID % 32);
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof AnalyticServerConnection) {
      AnalyticServerConnection other=(AnalyticServerConnection)obj;
      return (mID==other.mID); }
    else return false;
  }

  /**
   * This method is used to get the name of the database product associated with this connection.
   */
  public String getDatabaseProductName() {
    
    return "VelbeRen AnalyticServer";
    
  }
  
  /**
   * This method is used to get the IMDBOptions associated with this connection.
   */    
  public IMDBOptions getMDBOptions() {
      
    return mdbOptions;
    
  }
  
  /**
   * This method is used to get the IDBOptions associated with this connection.
   */   
  public IDBOptions getDBOptions() {

    // The same object serves as both IDBOptions and IMDBOptions, so a change made through either
    // is seen through the other.
    return mdbOptions;
    
  }

  /**
   * This method is used to get the database version associated with this connection.
   */
  public String getDBVersion() {
	  
	return mConnection.getASCSVersion();
	  
  }
  
  /**
   * This method is used to get the maximum number of axes allowed by queries associated with this connection.
   */
  public int getMaxQueryAxes() {
	  
    return 2;
    
  }
  
  /**
   * This method is used to get the minimum number of axes allowed by queries associated with this connection.
   */  
  public int getMinQueryAxes() {
	  
    return 0;
    
  }

  /** 
   * This method is used to get the meta data associated with the multi-dimension data source for this connection.
   */  
  public IMDMetaData getMultiDimensionalMetaData() {
    
    return mMetaData;
        
  }
  
  /**
   * This method is used to get the meta data associated with the relational database for this connection.
   */    
  public IRDBMetaData getRelationalMetaData() {
	  
    return null;
    
  }

  /**
   * This method is used to get the server name for this connection.
   */  
  public String getServerName() {
    
    return mAdapter.getName();
    
  }
  
  /**
   * This method is used to get the user name associated with this connection.
   */    
  public String getUserName() {
    
    return mUserID;
    
  }

  /**
   * This method is used to execute the query provided the query for this connection.
   */  
  public IResultSet executeQuery(IQuery aQuery) throws
			 NotAuthorizedException, NotFoundException, DataException, BadConnectionException {
		            
    return this.executeQuery(aQuery, null, null);
    
  }


  /*
   * 
   * This method is used to execute the query with the given sorts and get its IResultSet,
   * or null if no result set was returned.
   */
  public IResultSet executeQuery(IQuery aQuery, IDataSort sort, IDataSort drillSort)
		  	throws NotAuthorizedException, NotFoundException, 
		  		   DataException, BadConnectionException {

	  AnalyticServerResultSet resultSet = null;
    
	// Every result set of this connection gets the same lock object, so they all synchronize on
	// one monitor.
	resultSet = new AnalyticServerResultSet(
                 this,
                 connectionLock,
                 aQuery,
                 mMetaData,
                 mdbOptions,
                 maxRows,
                 maxCols,
                 maxDTRows,
                 sort,
                 drillSort);

    // A result set that reports no result is not tracked and the caller gets null; only real
    // results are added to resultSets.
    if (resultSet.getNoResultSetWasReturned()) {
    	resultSet=null;
    } else {
    	resultSets.addElement(resultSet);
    }
    
    return resultSet;
    
  }
  
  /**
   * This method is used to get an analytic server result set for this connection.
   */   
  public IResultSet getResultSet() {
	  
	// Returns the most recently added result set that has not been discarded; Vector.lastElement
	// throws NoSuchElementException when none are tracked.
	return (AnalyticServerResultSet)resultSets.lastElement();
    
  }
  
  /**
   * This method is used to discard/dispose a result set for this connection.  Removes from internal vector.
   */    
  public void discardResultSet(IResultSet rs) {
	  
    if (rs != null) {
    	// Removes the first element equal to rs; a result set that is not tracked leaves the
    	// vector unchanged.
    	resultSets.removeElement(rs);
    }
    
  }

  /**
   * This method is used as a helper to return a handle to the underlying shared ASCS connection.
   */  
  public SharedAscsConnection getSharedAscsConnection() {
	  
	return mConnection;
  }
  
  /**
   * This method is used to create a simple Document message.
   */
  public Document createSimpleMessage(String msg) throws Exception {
	  
	return mConnection.createSimpleMessage(msg);
	
  }
  
  /**
   * This method is used to determine whether to disconnect after query has executed.
   */
  public boolean isDisconnectAfterExecuteQuery() {
	  
	return false;
	
  }
  
  public void setDisconnectAfterExecuteQuery(boolean flag) {
	  
	//doesn't need to do anything
  }
  
  /**
   * This method is used to set a boolean value for whether this connection should be automatically closed.
   */
  public void setAutoClose( boolean autoClose ) {
	  
    mAutoClose = autoClose;	  
    if( mMetaData != null )
      mMetaData.setAutoClose( autoClose );
    
    if( resultSets == null ) return;
    
    // apply to result sets as well
    for( int i = resultSets.size( ) - 1; i>= 0 ; i-- )
    {
      // Only result sets tracked at the time of this call are updated.
      AnalyticServerResultSet resultSet = (AnalyticServerResultSet)resultSets.elementAt( i );
      if( resultSet != null )
        resultSet.setAutoClose( autoClose );
    }
    
  }
  
  /**
   * This method is used to get a boolean value for whether this connection should be automatically closed.
   */
  public boolean getAutoClose( ) {
	  
	return mAutoClose;
	
  }
  
  
  /**
   * This method is used to retrieve the value of a custom option of this connection,
   * or empty string if the option is missing.
   * 
   * @param optionID  the ID of the custom option
   * @return       the current value of the custom option
   */
  public String getRpmOptionValue(String optionID) {
      
      // Gives "" for a null or unknown ID, but an ID that was added with a null value gives null.
      String result = "";
      
      //the map entry exist, return its value
      synchronized (rpmOptions) {
          if (optionID != null && rpmOptions.containsKey(optionID)) {
              // A value stored under a null ID through addRpmOption cannot be read back here,
              // because a null ID always returns "".
              result = (String)rpmOptions.get(optionID);
          }
      }
      
      return result;
  }
  
  /**
   * This method is used to add a custom option to the connection
   * 
   * @param optionID  the ID of the custom option
   * @param optionValue  the current value of the custom option
   */  
  public void addRpmOption(String optionID, String optionValue) {
      
      // Updates lock on the map itself, as reads in getRpmOptionValue do.
      synchronized (rpmOptions) {
          rpmOptions.put (optionID, optionValue);
      }
      
  }
  
  /**
   * This method is used to remove a custom option from the connection
   * 
   * @param optionID  the ID of the custom option
   */
  public void removeRpmOption(String optionID) {
      synchronized (rpmOptions) {
          rpmOptions.remove(optionID);
      }
  }
  
}
