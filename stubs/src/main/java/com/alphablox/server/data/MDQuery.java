// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A multidimensional query built from its axes (SchemaAxis objects made of tuples; null for an
 * empty axis) and its slicer (may be null). It always has at least two axes; a data sort per
 * axis (0 and 1) and a list of filters, null by default.
 */
public class MDQuery implements IMDQuery {
  private IQueryAxis[] axes;
  private ISlicerAxis slicer;
  private IDataSort[] sorts = new IDataSort[2];
  private List filters = null;

  public MDQuery(IQueryAxis[] axes, ISlicerAxis slicer) {
    int n = axes == null ? 0 : axes.length;
    this.axes = new IQueryAxis[Math.max(2, n)];
    if (n > 0) System.arraycopy(axes, 0, this.axes, 0, n);
    this.slicer = slicer;
  }

  public IQueryAxis[] getAxisDescriptions() {
    return (IQueryAxis[]) axes.clone();
  }

  public IQueryAxis getAxisDescription(int axis) {
    return axis >= 0 && axis < axes.length ? axes[axis] : null;
  }

  public ISlicerAxis getSlicerAxis() {
    return slicer;
  }

  public IDataSort getDataSort(int axis) {
    return axis >= 0 && axis < sorts.length ? sorts[axis] : null;
  }

  public void setDataSort(int axis, IDataSort sort) {
    if (axis >= 0 && axis < sorts.length) sorts[axis] = sort;
  }

  public List getFilters() {
    return filters;
  }

  public void setFilters(List filters) {
    this.filters = filters;
  }

  /** A copy with its own arrays; axes, tuples and sorts are shared (they are not changed). */
  public Object clone() {
    MDQuery q = new MDQuery(axes, slicer);
    q.sorts = (IDataSort[]) sorts.clone();
    q.filters = filters == null ? null : new ArrayList(filters);
    return q;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("MDQuery[");
    for (int i = 0; i < axes.length; i++)
      sb.append("axis ").append(i).append(": ").append(axes[i]).append("; ");
    return sb.append("slicer: ").append(slicer).append("]").toString();
  }
}
