// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import com.alphablox.internal.data.IMDBOptions;

/**
 * Multidimensional options with the host's defaults: no suppression, parent first, drill to the
 * next generation (1), keep the selected member, keep unselected members, act in all nested
 * groups.
 */
public class MDBOptions implements IMDBOptions {
  private final boolean multiDimensional;
  private boolean suppressMissingRows = false;
  private boolean suppressMissingColumns = false;
  private boolean supressZeroRows = false;
  private boolean isParentFirst = true;
  private boolean disableParentFirst = false;
  private int drillDownTo = 1;
  private boolean keepSelectedMemberOnDrillDown = true;
  private boolean removeUnselectedMembersOnDrillDown = false;
  private boolean performInAllNestedGroups = true;

  public MDBOptions() {
    this(true);
  }

  public MDBOptions(boolean multiDimensional) {
    this.multiDimensional = multiDimensional;
  }

  public boolean isMultiDimensional() {
    return multiDimensional;
  }

  public boolean getSuppressMissingRows() {
    return suppressMissingRows;
  }

  public void setSuppressMissingRows(boolean value) {
    suppressMissingRows = value;
  }

  public boolean getSuppressMissingColumns() {
    return suppressMissingColumns;
  }

  public void setSuppressMissingColumns(boolean value) {
    suppressMissingColumns = value;
  }

  public boolean getSupressZeroRows() {
    return supressZeroRows;
  }

  public void setSupressZeroRows(boolean value) {
    supressZeroRows = value;
  }

  public boolean getIsParentFirst() {
    return isParentFirst;
  }

  public void setIsParentFirst(boolean value) {
    isParentFirst = value;
  }

  public boolean getDisableParentFirst() {
    return disableParentFirst;
  }

  public void setDisableParentFirst(boolean value) {
    disableParentFirst = value;
  }

  public int getDrillDownTo() {
    return drillDownTo;
  }

  public void setDrillDownTo(int value) {
    drillDownTo = value;
  }

  public boolean getKeepSelectedMemberOnDrillDown() {
    return keepSelectedMemberOnDrillDown;
  }

  public void setKeepSelectedMemberOnDrillDown(boolean value) {
    keepSelectedMemberOnDrillDown = value;
  }

  public boolean getRemoveUnselectedMembersOnDrillDown() {
    return removeUnselectedMembersOnDrillDown;
  }

  public void setRemoveUnselectedMembersOnDrillDown(boolean value) {
    removeUnselectedMembersOnDrillDown = value;
  }

  public boolean getPerformInAllNestedGroups() {
    return performInAllNestedGroups;
  }

  public void setPerformInAllNestedGroups(boolean value) {
    performInAllNestedGroups = value;
  }
}
