// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/**
 * A data sort of an axis: that axis's tuples are ordered by the values found along the sort's
 * tuple, which lies on the other axis (for the column axis, a row tuple; for the row axis, a
 * column tuple).
 */
public interface IDataSort {
  ITuple getTuple();

  boolean isAscending();
}
