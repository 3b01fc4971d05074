// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

public class DataSort implements IDataSort {
  private final ITuple tuple;
  private final boolean ascending;

  public DataSort(ITuple tuple, boolean ascending) {
    this.tuple = tuple;
    this.ascending = ascending;
  }

  public ITuple getTuple() {
    return tuple;
  }

  public boolean isAscending() {
    return ascending;
  }
}
