// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data.utils;

/**
 * Maps displayed tuple positions to raw ones, per axis: raw = indirection[displayed]. A null
 * array means the axis is shown in raw order.
 */
public class SortIndirection {
  private final int[] columnIndirection;
  private final int[] rowIndirection;

  public SortIndirection(int[] columnIndirection, int[] rowIndirection) {
    this.columnIndirection = columnIndirection;
    this.rowIndirection = rowIndirection;
  }

  public int[] getColumnIndirection() {
    return columnIndirection;
  }

  public int[] getRowIndirection() {
    return rowIndirection;
  }

  /** The indirection of axis 0 (columns) or 1 (rows); null for any other axis. */
  public int[] getIndirection(int axis) {
    return axis == 0 ? columnIndirection : axis == 1 ? rowIndirection : null;
  }

  /** The raw position of a displayed one on an axis. */
  public int map(int axis, int displayed) {
    int[] ind = getIndirection(axis);
    return ind == null ? displayed : ind[displayed];
  }
}
