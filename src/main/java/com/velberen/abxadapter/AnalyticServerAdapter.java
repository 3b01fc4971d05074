package com.velberen.abxadapter;

import com.alphablox.server.data.IUserDetails;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;
import com.velberen.ascs.ASCSConnectionFactory;
import com.velberen.ascs.SharedAscsConnection;

/**
 * The adapter that the host creates for one AnalyticServer data source. It holds the data
 * source's settings and opens connections for the host's users.
 */
public class AnalyticServerAdapter
{
  private String mName;
  private String mServer;
  private String mPort;
  private int mMaxRows;
  private int mMaxCols;

  public AnalyticServerAdapter(String name, String server, String port, int maxRows, int maxCols)
  {
    mName = name;
    mServer = server;
    mPort = port;
    mMaxRows = maxRows;
    mMaxCols = maxCols;
  }

  public String getName()
  {
    return mName;
  }

  public int getMaxRows()
  {
    return mMaxRows;
  }

  public int getMaxCols()
  {
    return mMaxCols;
  }

  /**
   * Logs the user in on a connection shared by the same server, port, user and session, and
   * returns a connection of this adapter on it.
   */
  public AnalyticServerConnection connect(IUserDetails userDetails)
    throws NotAuthorizedException, NotFoundException, BadConnectionException, DataException
  {
    SharedAscsConnection shared;
    try
    {
      shared = ASCSConnectionFactory.getInstance().getSharedConnection(mServer, mPort,
          userDetails.getUserID(), userDetails.getPassword(), userDetails.getSessionID());
    }
    catch (Exception e)
    {
      throw new BadConnectionException(e.getMessage());
    }
    return new AnalyticServerConnection(userDetails, this, shared);
  }
}
