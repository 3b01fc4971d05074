// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data.utils;

/** A plain marker value put in a result set cell. */
public class MissingValue {
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass();
  }

  public int hashCode() {
    return getClass().hashCode();
  }

  public String toString() {
    return "Missing";
  }
}
