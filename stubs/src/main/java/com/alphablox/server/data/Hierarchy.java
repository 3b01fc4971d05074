// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Hierarchy implements IHierarchy {
  private final String name;
  private final String uniqueName;
  private final IDimension dimension;

  public Hierarchy(String name, String uniqueName, IDimension dimension) {
    this.name = name;
    this.uniqueName = uniqueName;
    this.dimension = dimension;
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public IDimension getDimension() {
    return dimension;
  }

  public String toString() {
    return uniqueName;
  }
}
