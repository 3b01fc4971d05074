// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** An axis: tuples that all nest the same dimensions. */
public interface IAxis {
  int getTupleCount();

  ITuple getTuple(int index);

  IDimension[] getDimensions();

  int getNestedDimensionCount();
}
