// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Cube implements ICube {
  private final String name;

  public Cube(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof ICube && String.valueOf(name).equals(((ICube) o).getName());
  }

  public int hashCode() {
    return String.valueOf(name).hashCode();
  }

  public String toString() {
    return name;
  }
}
