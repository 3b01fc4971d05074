// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Schema implements ISchema {
  private final IAxis[] axes;
  private final ISlicerAxis slicer;

  public Schema(IAxis[] axes, ISlicerAxis slicer) {
    this.axes = axes == null ? new IAxis[0] : (IAxis[]) axes.clone();
    this.slicer = slicer;
  }

  public int getAxisCount() {
    return axes.length;
  }

  public IAxis getAxisDescription(int axis) {
    return axis >= 0 && axis < axes.length ? axes[axis] : null;
  }

  public ISlicerAxis getSlicerAxis() {
    return slicer;
  }
}
