// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import com.alphablox.util.BadConnectionException;
import com.alphablox.util.CouldNotCreateException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotSupportedException;

import java.util.ArrayList;

/**
 * The result of a query. Axis 0 = columns, 1 = rows, -1 = slicer; tuple indexes are the
 * displayed ones (after data sorts).
 */
public interface IResultSet {
  ISchema getSchema();

  /** The value at {column, row} (fewer coordinates when the result has fewer axes). */
  Object getValue(int[] coordinate) throws IndexOutOfBoundsException;

  void refresh(ArrayList sortSpecs) throws DataException, BadConnectionException;

  IQuery generateSyncronizedQuery(String queryLanguage) throws CouldNotCreateException;

  void drillDown(int axis, int dim, int tuple) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException;

  void drillUp(int axis, int dim, int tuple) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException;

  void keepOnly(int[] axes, int[] dims, int[] tuples) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException;

  void removeOnly(int[] axes, int[] dims, int[] tuples) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException;

  void pivot(int axisFrom, int dimFrom, int axisTo, int dimTo) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException;

  void swapRowAndColumnAxes() throws DataException, BadConnectionException,
      NotSupportedException;
}
