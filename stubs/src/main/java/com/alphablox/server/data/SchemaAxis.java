// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

/**
 * An axis of a result's schema, also used as an axis of an MDQuery. Holds the tuples and the
 * dimensions it is given; with null dimensions they are taken from the first tuple's members.
 */
public class SchemaAxis implements IQueryAxis {
  private final ITuple[] tuples;
  private final IDimension[] dimensions;

  public SchemaAxis(ITuple[] tuples, IDimension[] dimensions) {
    this.tuples = tuples == null ? new ITuple[0] : (ITuple[]) tuples.clone();
    this.dimensions = dimensions != null ? (IDimension[]) dimensions.clone()
        : dimensionsOf(this.tuples.length > 0 ? this.tuples[0] : null);
  }

  static IDimension[] dimensionsOf(ITuple tuple) {
    if (tuple == null) return new IDimension[0];
    IDimension[] dims = new IDimension[tuple.getMemberCount()];
    for (int i = 0; i < dims.length; i++) {
      IMember m = tuple.getMember(i);
      dims[i] = m == null || m.getHierarchy() == null ? null : m.getHierarchy().getDimension();
    }
    return dims;
  }

  public int getTupleCount() {
    return tuples.length;
  }

  public ITuple getTuple(int index) {
    return tuples[index];
  }

  public IDimension[] getDimensions() {
    return (IDimension[]) dimensions.clone();
  }

  public int getNestedDimensionCount() {
    return dimensions.length;
  }

  public String toString() {
    return java.util.Arrays.asList(tuples).toString();
  }
}
