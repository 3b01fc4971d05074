// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Dimension implements IDimension {
  private final String name;
  private final String uniqueName;
  private final int type;
  private final ICube cube;

  public Dimension(String name, String uniqueName, int type, ICube cube) {
    this.name = name;
    this.uniqueName = uniqueName;
    this.type = type;
    this.cube = cube;
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public int getType() {
    return type;
  }

  public ICube getCube() {
    return cube;
  }

  public boolean equals(Object o) {
    return o instanceof IDimension
        && String.valueOf(uniqueName).equals(((IDimension) o).getUniqueName());
  }

  public int hashCode() {
    return String.valueOf(uniqueName).hashCode();
  }

  public String toString() {
    return uniqueName;
  }
}
