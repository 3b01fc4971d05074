// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class Member implements IMember {
  private final String name;
  private final String uniqueName;
  private final int generationLevel;
  private final boolean isLeaf;
  private final IHierarchy hierarchy;

  public Member(String name, String uniqueName, int generationLevel, boolean isLeaf,
      IHierarchy hierarchy) {
    this.name = name;
    this.uniqueName = uniqueName;
    this.generationLevel = generationLevel;
    this.isLeaf = isLeaf;
    this.hierarchy = hierarchy;
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public int getGenerationLevel() {
    return generationLevel;
  }

  public boolean getIsLeaf() {
    return isLeaf;
  }

  public IHierarchy getHierarchy() {
    return hierarchy;
  }

  public boolean equals(Object o) {
    return o instanceof IMember
        && String.valueOf(uniqueName).equals(((IMember) o).getUniqueName());
  }

  public int hashCode() {
    return String.valueOf(uniqueName).hashCode();
  }

  public String toString() {
    return uniqueName;
  }
}
