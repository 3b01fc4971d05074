// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAuthorizedException;
import com.alphablox.util.NotFoundException;

/** The host's base of data connections. */
public abstract class AbstractDataConnection {
  public abstract IMDMetaData getMultiDimensionalMetaData();

  public abstract IMDBOptions getMDBOptions();

  public abstract String getDBVersion();

  public abstract IResultSet executeQuery(IQuery query)
      throws NotAuthorizedException, NotFoundException, DataException, BadConnectionException;

  public abstract void disconnect();
}
