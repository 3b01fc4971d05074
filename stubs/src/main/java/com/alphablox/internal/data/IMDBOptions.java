// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.internal.data;

/** Options of a multidimensional data connection. */
public interface IMDBOptions extends IDBOptions {
  boolean getSuppressMissingRows();

  void setSuppressMissingRows(boolean value);

  boolean getSuppressMissingColumns();

  void setSuppressMissingColumns(boolean value);

  boolean getSupressZeroRows();

  void setSupressZeroRows(boolean value);

  boolean getIsParentFirst();

  void setIsParentFirst(boolean value);

  boolean getDisableParentFirst();

  void setDisableParentFirst(boolean value);

  int getDrillDownTo();

  void setDrillDownTo(int value);

  boolean getKeepSelectedMemberOnDrillDown();

  void setKeepSelectedMemberOnDrillDown(boolean value);

  boolean getRemoveUnselectedMembersOnDrillDown();

  void setRemoveUnselectedMembersOnDrillDown(boolean value);

  boolean getPerformInAllNestedGroups();

  void setPerformInAllNestedGroups(boolean value);
}
