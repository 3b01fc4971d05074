// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/**
 * The slicer of a schema or query: one tuple (an empty one when null is given) and its
 * dimensions; with null dimensions they are taken from the tuple's members.
 */
public class SlicerAxis implements ISlicerAxis {
  private final ITuple tuple;
  private final IDimension[] dimensions;

  public SlicerAxis(ITuple tuple, IDimension[] dimensions) {
    this.tuple = tuple == null ? new Tuple(new IMember[0]) : tuple;
    this.dimensions = dimensions != null ? (IDimension[]) dimensions.clone()
        : SchemaAxis.dimensionsOf(this.tuple);
  }

  /** 1, or 0 for a slicer without members. */
  public int getTupleCount() {
    return tuple.getMemberCount() > 0 ? 1 : 0;
  }

  /** The slicer tuple (index 0), possibly empty. */
  public ITuple getTuple(int index) {
    if (index != 0) throw new IndexOutOfBoundsException("slicer tuple " + index);
    return tuple;
  }

  public IDimension[] getDimensions() {
    return (IDimension[]) dimensions.clone();
  }

  public int getNestedDimensionCount() {
    return dimensions.length;
  }

  public String toString() {
    return tuple.toString();
  }
}
