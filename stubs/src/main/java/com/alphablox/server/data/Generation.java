// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Generation implements IGeneration {
  private final String name;
  private final String uniqueName;
  private final int number;
  private final IHierarchy hierarchy;

  public Generation(String name, String uniqueName, int number, IHierarchy hierarchy) {
    this.name = name;
    this.uniqueName = uniqueName;
    this.number = number;
    this.hierarchy = hierarchy;
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public int getGenerationNumber() {
    return number;
  }

  public IHierarchy getHierarchy() {
    return hierarchy;
  }

  public String toString() {
    return uniqueName;
  }
}
