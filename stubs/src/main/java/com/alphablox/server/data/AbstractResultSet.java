// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.server.data.utils.SortIndirection;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotFoundException;
import com.alphablox.util.NotSupportedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's base of result sets. Axis 0 = columns, 1 = rows, -1 = slicer. The subclass runs
 * queries (executeQuery) and fills schema, data (data[column][row]) and cubeSize; this class
 * keeps them, shows them through the data sorts, and offers the host's own query changes
 * (drill, keep/remove, pivot, swap), which edit the MDQuery and run it with executeNewQuery.
 */
public abstract class AbstractResultSet implements IResultSet {
  protected IQuery query;
  protected ISchema schema;
  protected Object[] data;
  protected int[] cubeSize;
  protected IMDMetaData mdMetaData;
  protected IMDBOptions mdbOptions;
  protected ICube[] cubes = new ICube[0];
  protected IDataSort columnDataSort;
  protected IDataSort rowDataSort;
  protected SortIndirection sortIndirection = new SortIndirection(null, null);
  protected List filters;
  protected boolean mdResultSets;

  protected boolean canChangePageFilter;
  protected boolean canDrillUpAndDown;
  protected boolean canEnableDrillThrough;
  protected boolean canExporeDimensions;
  protected boolean canFilter;
  protected boolean canKeepAndRemove;
  protected boolean canParentFirstLast;
  protected boolean canPivot;
  protected boolean canRecalcDB;
  protected boolean canSort;
  protected boolean canSuppressMissing_NoAccess;
  protected boolean canSuppressZero;
  protected boolean canSwapRowsAndColumns;
  protected boolean canUseAliases;
  protected boolean canWriteBack;

  // the schema as shown through the sort indirection, and what it was built from
  private ISchema shownSchema;
  private ISchema shownFrom;
  private SortIndirection shownWith;

  protected AbstractResultSet() {
  }

  /** Runs the query and sets schema, data and cubeSize. */
  protected abstract void executeQuery(IQuery query, ArrayList sortSpecs)
      throws DataException, BadConnectionException;

  /** Makes q the query of this result set and runs it. */
  public void executeNewQuery(IQuery q, ArrayList sortSpecs)
      throws DataException, BadConnectionException {
    query = q;
    executeQuery(q, sortSpecs);
  }

  /** Runs the current query again. */
  public void refresh(ArrayList sortSpecs) throws DataException, BadConnectionException {
    executeNewQuery(query, sortSpecs);
  }

  public IQuery getQuery() {
    return query;
  }

  /** The schema in displayed order (axes reordered by the data sorts). */
  public ISchema getSchema() {
    SortIndirection si = sortIndirection;
    if (schema == null || si == null
        || (si.getColumnIndirection() == null && si.getRowIndirection() == null))
      return schema;
    if (shownFrom == schema && shownWith == si) return shownSchema;
    IAxis[] axes = new IAxis[schema.getAxisCount()];
    for (int i = 0; i < axes.length; i++) {
      IAxis a = schema.getAxisDescription(i);
      int[] ind = si.getIndirection(i);
      if (a == null || ind == null) {
        axes[i] = a;
      } else {
        ITuple[] ts = new ITuple[ind.length];
        for (int k = 0; k < ind.length; k++)
          ts[k] = a.getTuple(ind[k]);
        axes[i] = new SchemaAxis(ts, a.getDimensions());
      }
    }
    shownSchema = new Schema(axes, schema.getSlicerAxis());
    shownFrom = schema;
    shownWith = si;
    return shownSchema;
  }

  /** The value at the displayed coordinate {column, row}: data[column][row] via the sorts. */
  public Object getValue(int[] coordinate) throws IndexOutOfBoundsException {
    Object o = data;
    for (int i = 0; i < coordinate.length; i++) {
      if (!(o instanceof Object[])) throw new IndexOutOfBoundsException("no cell at axis " + i);
      int c = sortIndirection == null ? coordinate[i] : sortIndirection.map(i, coordinate[i]);
      o = ((Object[]) o)[c];
    }
    return o;
  }

  public IDataSort getColumnDataSort() {
    return columnDataSort;
  }

  /** Sets the sort of the column axis, in the query too, so the next run keeps it. */
  public void setColumnDataSort(IDataSort sort) {
    columnDataSort = sort;
    if (query instanceof IMDQuery) ((IMDQuery) query).setDataSort(0, sort);
  }

  public IDataSort getRowDataSort() {
    return rowDataSort;
  }

  /** Sets the sort of the row axis, in the query too, so the next run keeps it. */
  public void setRowDataSort(IDataSort sort) {
    rowDataSort = sort;
    if (query instanceof IMDQuery) ((IMDQuery) query).setDataSort(1, sort);
  }

  /** Function 1 is pivot (canPivot); the stand-in supports every other function. */
  public boolean isFunctionSupported(int function) {
    return function == 1 ? canPivot : true;
  }

  /** The raw tuple index of a displayed one on an axis. */
  protected int getTupleMappingFromDisplayedRStoRawRS(int axis, int index) {
    return sortIndirection == null ? index : sortIndirection.map(axis, index);
  }

  /** The MDQuery of the schema's axes and slicer, with the current sorts and filters. */
  protected IQuery createSyncedMDQueryFromSchema() throws DataException {
    if (schema == null) return query;
    int n = schema.getAxisCount();
    IQueryAxis[] axes = new IQueryAxis[Math.max(2, n)];
    for (int i = 0; i < n; i++) {
      IAxis a = schema.getAxisDescription(i);
      if (a == null) continue;
      axes[i] = a instanceof IQueryAxis ? (IQueryAxis) a
          : new SchemaAxis(tuplesOf(a).toArray(new ITuple[0]), a.getDimensions());
    }
    MDQuery q = new MDQuery(axes, schema.getSlicerAxis());
    q.setDataSort(0, columnDataSort);
    q.setDataSort(1, rowDataSort);
    q.setFilters(filters);
    return q;
  }

  /**
   * Sets the sort indirection from columnDataSort and rowDataSort: an axis is ordered by the
   * values along the sort's tuple on the other axis; numbers first (ascending or descending),
   * other values after them in their order. A sort whose tuple is not found leaves the axis as is.
   */
  protected void sortData() throws DataException {
    sortIndirection = new SortIndirection(null, null);
    if (schema == null || data == null) return;
    int[] cols = sortAxis(0, columnDataSort);
    int[] rows = sortAxis(1, rowDataSort);
    sortIndirection = new SortIndirection(cols, rows);
  }

  private int[] sortAxis(final int axis, final IDataSort sort) {
    if (sort == null) return null;
    IAxis a = schema.getAxisDescription(axis);
    if (a == null || a.getTupleCount() < 2) return null;
    IAxis other = schema.getAxisDescription(1 - axis);
    ITuple st = sort.getTuple();
    int at = -1;
    if (other == null) {
      if (st == null || st.getMemberCount() == 0) at = 0;
    } else {
      for (int k = 0; k < other.getTupleCount() && at < 0; k++)
        if (st != null && sameTuple(other.getTuple(k), st)) at = k;
    }
    if (at < 0) return null;
    int n = a.getTupleCount();
    final Object[] values = new Object[n];
    Integer[] order = new Integer[n];
    for (int k = 0; k < n; k++) {
      order[k] = k;
      int col = axis == 0 ? k : at;
      int row = axis == 0 ? at : k;
      int[] coord = cubeSize != null && cubeSize.length == 1 ? new int[] {col}
          : new int[] {col, row};
      try {
        values[k] = getValue(coord);
      } catch (RuntimeException e) {
        values[k] = null;
      }
    }
    final boolean asc = sort.isAscending();
    Arrays.sort(order, new Comparator<Integer>() {
      public int compare(Integer x, Integer y) {
        Object a1 = values[x], b1 = values[y];
        boolean na = a1 instanceof Number, nb = b1 instanceof Number;
        if (!na || !nb) return na == nb ? 0 : (na ? -1 : 1);
        int c = Double.compare(((Number) a1).doubleValue(), ((Number) b1).doubleValue());
        return asc ? c : -c;
      }
    });
    int[] ind = new int[n];
    for (int k = 0; k < n; k++)
      ind[k] = order[k];
    return ind;
  }

  // Left as they are by the stand-in.
  protected void stripDuplicateTuples() throws DataException {
  }

  protected void determineParentHierarchyRelationship() throws DataException {
  }

  protected void convertQueryFromMemberSetsToTuples() throws DataException {
  }

  protected void doSuppression() throws DataException {
  }

  // ---- the host's own query changes ----

  /**
   * Inserts the children of the member at dim of the (displayed) tuple right after its tuples:
   * each child tuple is the tuple with that member replaced by the child. With
   * PerformInAllNestedGroups every group holding that member is drilled, else only the selected
   * one; keepSelectedMember=false drops the drilled tuples, removeUnselected drops all the others.
   */
  public void drillDown(int axis, int dim, int tupleIndex) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException {
    MDQuery q = currentMDQuery();
    IQueryAxis qa = axisOf(q, axis);
    int raw = getTupleMappingFromDisplayedRStoRawRS(axis, tupleIndex);
    IMember m = qa.getTuple(raw).getMember(dim);
    IMember[] kids;
    try {
      kids = mdMetaData.getChildrenOfMember(m);
    } catch (NotFoundException e) {
      throw new DataException(e.getMessage());
    }
    if (kids == null || kids.length == 0) return;
    boolean all = mdbOptions == null || mdbOptions.getPerformInAllNestedGroups();
    boolean keepSelected = mdbOptions == null || mdbOptions.getKeepSelectedMemberOnDrillDown();
    boolean removeOthers = mdbOptions != null
        && mdbOptions.getRemoveUnselectedMembersOnDrillDown();
    List<ITuple> in = tuplesOf(qa);
    List<ITuple> out = new ArrayList<ITuple>();
    for (int i = 0; i < in.size();) {
      int j = i + 1;
      while (j < in.size() && samePrefix(in.get(i), in.get(j), dim + 1))
        j++;
      List<ITuple> block = in.subList(i, j);
      boolean target = all ? sameMember(in.get(i).getMember(dim), m) : (raw >= i && raw < j);
      if (target) {
        if (keepSelected) out.addAll(block);
        for (int k = 0; k < kids.length; k++)
          for (ITuple t : block)
            out.add(replace(t, dim, kids[k]));
      } else if (!removeOthers) {
        out.addAll(block);
      }
      i = j;
    }
    IQueryAxis[] axes = q.getAxisDescriptions();
    axes[axis] = newAxis(out);
    MDQuery nq = derive(q, axes, q.getSlicerAxis());
    nq.setDataSort(axis, null);
    runChanged(nq);
  }

  /**
   * Replaces the member at dim of the (displayed) tuple by its parent, and every other member at
   * dim that lies below that parent too (in all groups, or only in the selected one), keeping
   * one tuple of each result. A root member leaves the query as it is.
   */
  public void drillUp(int axis, int dim, int tupleIndex) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException {
    MDQuery q = currentMDQuery();
    IQueryAxis qa = axisOf(q, axis);
    int raw = getTupleMappingFromDisplayedRStoRawRS(axis, tupleIndex);
    ITuple sel = qa.getTuple(raw);
    IMember parent;
    try {
      parent = mdMetaData.getParentOfMember(sel.getMember(dim));
    } catch (NotFoundException e) {
      throw new DataException(e.getMessage());
    }
    if (parent == null) return;
    boolean all = mdbOptions == null || mdbOptions.getPerformInAllNestedGroups();
    String pn = plainName(parent);
    List<ITuple> out = new ArrayList<ITuple>();
    Set<String> seen = new HashSet<String>();
    for (ITuple t : tuplesOf(qa)) {
      String mn = plainName(t.getMember(dim));
      boolean below = mn.equals(pn) || mn.startsWith(pn + ".");
      if (below && (all || samePrefix(t, sel, dim))) {
        ITuple nt = replace(t, dim, parent);
        if (seen.add(key(nt))) out.add(nt);
      } else {
        out.add(t);
      }
    }
    IQueryAxis[] axes = q.getAxisDescriptions();
    axes[axis] = newAxis(out);
    MDQuery nq = derive(q, axes, q.getSlicerAxis());
    nq.setDataSort(axis, null);
    runChanged(nq);
  }

  /** Keeps only the chosen tuples: for each i, those sharing members 0..dims[i] of the tuple. */
  public void keepOnly(int[] axes, int[] dims, int[] tupleIndexes)
      throws IndexOutOfBoundsException, BadConnectionException, DataException,
      NotSupportedException {
    keepOrRemove(true, axes, dims, tupleIndexes);
  }

  /** Removes the chosen tuples (as keepOnly chooses them). */
  public void removeOnly(int[] axes, int[] dims, int[] tupleIndexes)
      throws IndexOutOfBoundsException, BadConnectionException, DataException,
      NotSupportedException {
    keepOrRemove(false, axes, dims, tupleIndexes);
  }

  private void keepOrRemove(boolean keep, int[] axes, int[] dims, int[] tupleIndexes)
      throws BadConnectionException, DataException {
    MDQuery q = currentMDQuery();
    IQueryAxis[] newAxes = q.getAxisDescriptions();
    for (int i = 0; i < axes.length; i++) {
      int axis = axes[i];
      if (axis < 0) continue;
      boolean done = false;
      for (int j = 0; j < i; j++)
        done |= axes[j] == axis;
      if (done) continue;
      IQueryAxis qa = axisOf(q, axis);
      List<ITuple> chosen = new ArrayList<ITuple>();
      List<Integer> chosenDims = new ArrayList<Integer>();
      for (int j = i; j < axes.length; j++) {
        if (axes[j] != axis) continue;
        chosen.add(qa.getTuple(getTupleMappingFromDisplayedRStoRawRS(axis, tupleIndexes[j])));
        chosenDims.add(dims[j]);
      }
      List<ITuple> out = new ArrayList<ITuple>();
      for (ITuple t : tuplesOf(qa)) {
        boolean hit = false;
        for (int k = 0; k < chosen.size() && !hit; k++)
          hit = samePrefix(t, chosen.get(k), chosenDims.get(k) + 1);
        if (hit == keep) out.add(t);
      }
      newAxes[axis] = newAxis(out);
    }
    runChanged(derive(q, newAxes, q.getSlicerAxis()));
  }

  /**
   * Moves a dimension (axis -1 = slicer). Taken off an axis, its members leave the tuples (equal
   * tuples then kept once); put on an axis, its members nest at dimTo in every tuple. A dimension
   * moved to the slicer keeps the root of its first tuple's member; one moved from the slicer
   * brings its slicer member. Sorts are cleared.
   */
  public void pivot(int axisFrom, int dimFrom, int axisTo, int dimTo)
      throws IndexOutOfBoundsException, BadConnectionException, DataException,
      NotSupportedException {
    if (axisFrom == axisTo && dimFrom == dimTo) return;
    MDQuery q = currentMDQuery();
    IQueryAxis[] axes = q.getAxisDescriptions();
    List<IMember> slicer = new ArrayList<IMember>();
    if (q.getSlicerAxis() != null && q.getSlicerAxis().getTupleCount() > 0)
      slicer.addAll(Arrays.asList(q.getSlicerAxis().getTuple(0).getMembers()));

    if (axisFrom == axisTo && axisFrom == -1) {
      IMember m = slicer.remove(dimFrom);
      slicer.add(Math.min(Math.max(dimTo, 0), slicer.size()), m);
    } else if (axisFrom == axisTo) {
      List<ITuple> out = new ArrayList<ITuple>();
      for (ITuple t : tuplesOf(axisOf(q, axisFrom))) {
        List<IMember> ms = new ArrayList<IMember>(Arrays.asList(t.getMembers()));
        IMember m = ms.remove(dimFrom);
        ms.add(Math.min(Math.max(dimTo, 0), ms.size()), m);
        out.add(new Tuple(ms.toArray(new IMember[0])));
      }
      axes[axisFrom] = newAxis(out);
    } else {
      List<IMember> moved = new ArrayList<IMember>();
      if (axisFrom == -1) {
        moved.add(slicer.remove(dimFrom));
      } else {
        List<ITuple> rest = new ArrayList<ITuple>();
        Set<String> seenMembers = new HashSet<String>();
        Set<String> seenRest = new HashSet<String>();
        for (ITuple t : tuplesOf(axisOf(q, axisFrom))) {
          IMember m = t.getMember(dimFrom);
          if (seenMembers.add(plainName(m))) moved.add(m);
          List<IMember> ms = new ArrayList<IMember>(Arrays.asList(t.getMembers()));
          ms.remove(dimFrom);
          ITuple r = new Tuple(ms.toArray(new IMember[0]));
          if (seenRest.add(key(r))) rest.add(r);
        }
        axes[axisFrom] = newAxis(rest);
      }
      if (moved.isEmpty()) return;
      if (axisTo == -1) {
        IMember m = moved.get(0);
        if (axisFrom != -1) m = rootOf(m);
        slicer.add(Math.min(Math.max(dimTo, 0), slicer.size()), m);
      } else {
        if (axisTo >= axes.length) throw new IndexOutOfBoundsException("no axis " + axisTo);
        List<ITuple> in = tuplesOf(axes[axisTo]);
        List<ITuple> out = new ArrayList<ITuple>();
        if (in.isEmpty()) {
          for (IMember m : moved)
            out.add(new Tuple(new IMember[] {m}));
        } else {
          int d = Math.min(Math.max(dimTo, 0), in.get(0).getMemberCount());
          for (int i = 0; i < in.size();) {
            int j = i + 1;
            while (j < in.size() && samePrefix(in.get(i), in.get(j), d))
              j++;
            for (IMember m : moved)
              for (ITuple t : in.subList(i, j)) {
                List<IMember> ms = new ArrayList<IMember>(Arrays.asList(t.getMembers()));
                ms.add(d, m);
                out.add(new Tuple(ms.toArray(new IMember[0])));
              }
            i = j;
          }
        }
        axes[axisTo] = newAxis(out);
      }
    }
    ISlicerAxis newSlicer = new SlicerAxis(new Tuple(slicer.toArray(new IMember[0])), null);
    MDQuery nq = derive(q, axes, newSlicer);
    nq.setDataSort(0, null);
    nq.setDataSort(1, null);
    runChanged(nq);
  }

  /** Exchanges axes 0 and 1 (and their sorts). */
  public void swapRowAndColumnAxes() throws DataException, BadConnectionException,
      NotSupportedException {
    MDQuery q = currentMDQuery();
    IQueryAxis[] axes = q.getAxisDescriptions();
    IQueryAxis a0 = axes[0];
    axes[0] = axes[1];
    axes[1] = a0;
    MDQuery nq = derive(q, axes, q.getSlicerAxis());
    nq.setDataSort(0, q.getDataSort(1));
    nq.setDataSort(1, q.getDataSort(0));
    runChanged(nq);
  }

  // ---- helpers ----

  private MDQuery currentMDQuery() throws DataException {
    if (query instanceof MDQuery) return (MDQuery) query;
    IQuery q = createSyncedMDQueryFromSchema();
    if (q instanceof MDQuery) return (MDQuery) q;
    throw new DataException("no multidimensional query to change");
  }

  private static IQueryAxis axisOf(MDQuery q, int axis) {
    IQueryAxis qa = q.getAxisDescription(axis);
    if (qa == null) throw new IndexOutOfBoundsException("no axis " + axis + " in the query");
    return qa;
  }

  private static MDQuery derive(MDQuery base, IQueryAxis[] axes, ISlicerAxis slicer) {
    MDQuery q = new MDQuery(axes, slicer);
    q.setDataSort(0, base.getDataSort(0));
    q.setDataSort(1, base.getDataSort(1));
    q.setFilters(base.getFilters());
    return q;
  }

  /** Runs the changed query; on failure the previous query and sorts are put back. */
  private void runChanged(MDQuery nq) throws DataException, BadConnectionException {
    IQuery oldQuery = query;
    IDataSort oldColumns = columnDataSort;
    IDataSort oldRows = rowDataSort;
    columnDataSort = nq.getDataSort(0);
    rowDataSort = nq.getDataSort(1);
    boolean ok = false;
    try {
      executeNewQuery(nq, null);
      ok = true;
    } finally {
      if (!ok) {
        query = oldQuery;
        columnDataSort = oldColumns;
        rowDataSort = oldRows;
      }
    }
  }

  private IMember rootOf(IMember m) throws DataException, BadConnectionException {
    try {
      for (int i = 0; i < 100; i++) {
        IMember p = mdMetaData.getParentOfMember(m);
        if (p == null) break;
        m = p;
      }
    } catch (NotFoundException e) {
      throw new DataException(e.getMessage());
    }
    return m;
  }

  private static List<ITuple> tuplesOf(IAxis a) {
    List<ITuple> l = new ArrayList<ITuple>();
    if (a != null)
      for (int i = 0; i < a.getTupleCount(); i++)
        l.add(a.getTuple(i));
    return l;
  }

  /** An axis of the tuples; null when there are none or they hold no members. */
  private static SchemaAxis newAxis(List<ITuple> tuples) {
    if (tuples.isEmpty() || tuples.get(0).getMemberCount() == 0) return null;
    return new SchemaAxis(tuples.toArray(new ITuple[0]), null);
  }

  private static ITuple replace(ITuple t, int dim, IMember m) {
    IMember[] ms = t.getMembers();
    ms[dim] = m;
    return new Tuple(ms);
  }

  /** The unique name without a leading "<ID>". */
  private static String plainName(IMember m) {
    if (m == null) return "";
    String u = m.getUniqueName();
    if (u.startsWith("<") && u.indexOf('>') > 0) u = u.substring(u.indexOf('>') + 1);
    return u;
  }

  private static boolean sameMember(IMember a, IMember b) {
    return plainName(a).equals(plainName(b));
  }

  private static boolean samePrefix(ITuple a, ITuple b, int count) {
    for (int i = 0; i < count; i++)
      if (!sameMember(a.getMember(i), b.getMember(i))) return false;
    return true;
  }

  private static boolean sameTuple(ITuple a, ITuple b) {
    return a.getMemberCount() == b.getMemberCount() && samePrefix(a, b, a.getMemberCount());
  }

  private static String key(ITuple t) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < t.getMemberCount(); i++)
      sb.append(plainName(t.getMember(i))).append('\u0000');
    return sb.toString();
  }
}
