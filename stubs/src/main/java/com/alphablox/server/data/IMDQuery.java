// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import java.util.List;

/** A multidimensional query: axis 0 = columns, axis 1 = rows, plus the slicer. */
public interface IMDQuery extends IQuery {
  IQueryAxis[] getAxisDescriptions();

  /** The axis, or null when the query has none at that index. */
  IQueryAxis getAxisDescription(int axis);

  ISlicerAxis getSlicerAxis();

  IDataSort getDataSort(int axis);

  void setDataSort(int axis, IDataSort sort);

  List getFilters();
}
