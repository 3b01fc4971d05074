// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/** The layout of a result: axis 0 = columns, axis 1 = rows, plus the slicer. */
public interface ISchema {
  int getAxisCount();

  /** The axis, or null for an axis the result does not have. */
  IAxis getAxisDescription(int axis);

  ISlicerAxis getSlicerAxis();
}
