/*
 * Runs layout operations on a live result set and checks the whole grid afterwards. Each test
 * builds an MDQuery with rows or query, runs it through run, applies drill, keep, remove, pivot or
 * swap, and compares the outcome row by row with assertGrid. The nested-group and drill-to options
 * are set on the connection's MDB options before the operation they govern. Most cases loop over
 * BOTH so that the same steps run both without and with the refresh.
 */
package com.velberen.abxadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.server.data.DataSort;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.ITuple;
import com.alphablox.server.data.MDQuery;
import com.alphablox.server.data.SchemaAxis;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.server.data.Tuple;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.util.DataException;
import com.alphablox.util.NotSupportedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drill, keep/remove, pivot, swap and data sorts on a result set of executeQuery, against the
 * server stand-in. Each case runs right after the first MD query (the host's operation runs) and
 * after a refresh, which leaves a tracked startQuery document (the adapter edits that document).
 * Sums from stubs/model.xml, Sales / Units: East 2024 330.5 / 33 (Q1 150 / 15, Q2 180.5 / 18),
 * N.A. 490 / 49 (Q1 280 / 28, Q2 210 / 21), West none, World 820.5 / 82 (Q1 430 / 43, Q2 390.5 / 39).
 */
class ResultSetOperationsTest extends ServerTestBase
{
  /**
   * Looping over this array runs each case once per flag value; the drill tests nest two loops, so
   * four runs each.
   */
  static final boolean[] BOTH = {false, true};

  AnalyticServerConnection conn;
  IMDMetaData md;
  IMember world, east, na, y, q1, q2, sales, units;

  @BeforeEach
  void setUp() throws Exception
  {
    // connect registers the connection with the base class, which closes it after each test, so
    // every test starts on a new session.
    conn = connect();
    md = conn.getMultiDimensionalMetaData();
    // member walks the name path from the dimension roots and throws IllegalArgumentException on
    // an unknown name, so a changed model fails here rather than in a grid assertion.
    world = member(md, "Sales.Region", "World");
    east = member(md, "Sales.Region", "World", "East");
    na = member(md, "Sales.Region", "World", "N.A.");
    y = member(md, "Sales.Time", "2024");
    q1 = member(md, "Sales.Time", "2024", "Q1");
    q2 = member(md, "Sales.Time", "2024", "Q2");
    sales = member(md, "Sales.Measures", "Sales");
    units = member(md, "Sales.Measures", "Units");
  }

  /** Runs the query; with tracked, refreshes it so that a tracked document exists. */
  IResultSet run(MDQuery q, boolean tracked) throws Exception
  {
    IResultSet rs = conn.executeQuery(q);
    if (tracked) rs.refresh(null);
    return rs;
  }

  /** Columns Sales and Units; rows the given tuples. */
  MDQuery rows(IMember[]... ts)
  {
    // Each argument array becomes one row tuple: t(east, y) gives the row East/2024, with Region
    // outside Time. Tuple position 0 is therefore Region and position 1 is Time, which the drill
    // and pivot arguments below rely on.
    ITuple[] t = new ITuple[ts.length];
    for (int i = 0; i < ts.length; i++)
      t[i] = new Tuple(ts[i]);
    // Columns are fixed as Sales then Units, so column 0 is Sales and column 1 is Units in every
    // grid that rows builds.
    return query(axis(sales, units), new SchemaAxis(t, null));
  }

  /**
   * Varargs sugar, so rows can be called as rows(t(a, b), t(c)) instead of with new IMember[]
   * literals.
   */
  static IMember[] t(IMember... ms)
  {
    return ms;
  }

  /** Each row as "name: value value ...", a missing cell as "-". */
  static List<String> grid(IResultSet rs)
  {
    // Row labels come from axis 1 and the column count from axis 0, so the output follows whatever
    // the last operation left on each axis.
    List<String> rows = names(rs, 1);
    int cols = rs.getSchema().getAxisDescription(0).getTupleCount();
    List<String> l = new ArrayList<String>();
    for (int r = 0; r < rows.size(); r++)
    {
      String s = rows.get(r) + ":";
      for (int c = 0; c < cols; c++)
      {
        // Coordinates are {column, row}. A MissingValue prints as "-", anything else through
        // String.valueOf, so Sales doubles show as "490.0" and Units as "49".
        Object v = value(rs, c, r);
        s += " " + (v instanceof MissingValue ? "-" : String.valueOf(v));
      }
      l.add(s);
    }
    return l;
  }

  /**
   * Compares the full ordered list, so a row that is added, lost or moved fails the assertion.
   */
  static void assertGrid(IResultSet rs, String... rows)
  {
    assertEquals(Arrays.asList(rows), grid(rs));
  }

  @Test
  void drillDownOnOuterAndNestedRowsAndRefusedOptions() throws Exception
  {
    for (boolean all : BOTH)
      for (boolean tracked : BOTH)
      {
        conn.getMDBOptions().setPerformInAllNestedGroups(all);
        IResultSet rs = run(rows(t(world, y)), tracked);
        // The arguments are read as (axis, member position, tuple): this drills Region, position
        // 0, of row 0, World/2024. The parent row stays first and each child keeps 2024, giving
        // four rows.
        rs.drillDown(1, 0, 0);
        assertGrid(rs, "World/2024: 820.5 82", "East/2024: 330.5 33", "West/2024: - -",
            "N.A./2024: 490.0 49");
        rs = run(rows(t(east, y), t(na, q1)), tracked);
        // Drills Time, position 1, of row 0, East/2024. The quarters are inserted under East, and
        // the N.A./Q1 row after them is left as it was.
        rs.drillDown(1, 1, 0);
        assertGrid(rs, "East/2024: 330.5 33", "East/Q1: 150.0 15", "East/Q2: 180.5 18",
            "N.A./Q1: 280.0 28");
      }
    // A textual query takes the same drill path as an MD query; with its single Sales column, each
    // grid row holds one value.
    IResultSet tq = conn.executeQuery(new TextualQuery("<startQuery modelName=\"Sales\"><xql:XQL"
        + " xmlns:xql=\"http://velberen.com/xql/1.6\"><Columns><Dimension name=\"Measures\"><Group"
        + " groupID=\"0\"><Member qname=\"Sales\"/></Group></Dimension></Columns><Rows><Dimension"
        + " name=\"Region\"><Group groupID=\"0\"><Member qname=\"World\"/></Group></Dimension>"
        + "</Rows><Slices/></xql:XQL></startQuery>"));
    tq.drillDown(1, 0, 0);
    assertGrid(tq, "World: 820.5", "East: 330.5", "West: -", "N.A.: 490.0");

    IResultSet rs = run(rows(t(world)), true);
    // Drill-to values 3 and 5 are refused with a message that names the value.
    conn.getMDBOptions().setDrillDownTo(3);
    assertEquals("Drill down option 3 is not supported by the analytic server adapter.",
        assertThrows(NotSupportedException.class, () -> rs.drillDown(1, 0, 0)).getMessage());
    conn.getMDBOptions().setDrillDownTo(5);
    assertEquals("Drill down option 5 is not supported by the analytic server adapter.",
        assertThrows(NotSupportedException.class, () -> rs.drillDown(1, 0, 0)).getMessage());
    // The grid after both refusals still has its single row, so a refused drill leaves the result
    // as it was.
    assertGrid(rs, "World: 820.5 82");
  }

  @Test
  void drillUpOnNestedAndOuterRows() throws Exception
  {
    for (boolean all : BOTH)
      for (boolean tracked : BOTH)
      {
        conn.getMDBOptions().setPerformInAllNestedGroups(all);
        IResultSet rs = run(rows(t(east, q1), t(east, q2), t(na, q1)), tracked);
        // Drills up on Time of row 1, East/Q2. With all nested groups, the quarters under N.A.
        // fold to 2024 as well; otherwise only East's group collapses and N.A./Q1 stays.
        rs.drillUp(1, 1, 1);
        if (all)
          assertGrid(rs, "East/2024: 330.5 33", "N.A./2024: 490.0 49");
        else
          assertGrid(rs, "East/2024: 330.5 33", "N.A./Q1: 280.0 28");
        rs = run(rows(t(east, y), t(na, y)), tracked);
        // Drilling up Region on N.A./2024 folds both rows into their parent, so a single
        // World/2024 row remains.
        rs.drillUp(1, 0, 1);
        assertGrid(rs, "World/2024: 820.5 82");
      }
  }

  @Test
  void keepOnlyOnRowsAndColumns() throws Exception
  {
    for (boolean tracked : BOTH)
    {
      IResultSet rs = run(rows(t(east, y), t(east, q1), t(na, y)), tracked);
      // The three arrays are read position by position: the selections are Q1 in row 1 and N.A. in
      // row 2. Only East/Q1 and N.A./2024 remain.
      rs.keepOnly(new int[] {1, 1}, new int[] {1, 0}, new int[] {1, 2});
      assertGrid(rs, "East/Q1: 150.0 15", "N.A./2024: 490.0 49");
      // On axis 0, keeping tuple 1 leaves only the Units column, so each row keeps a single value.
      rs.keepOnly(new int[] {0}, new int[] {0}, new int[] {1});
      assertEquals(Arrays.asList("Units"), names(rs, 0));
      assertGrid(rs, "East/Q1: 15", "N.A./2024: 49");
    }
  }

  @Test
  void removeOnlyOnRowsAndColumns() throws Exception
  {
    for (boolean tracked : BOTH)
    {
      IResultSet rs = run(rows(t(east, y), t(east, q1), t(na, y)), tracked);
      // Removing East, position 0 of row 0, also drops East/Q1, because every row holding that
      // member goes: three rows become one.
      rs.removeOnly(new int[] {1}, new int[] {0}, new int[] {0});
      assertGrid(rs, "N.A./2024: 490.0 49");
      rs.removeOnly(new int[] {0}, new int[] {0}, new int[] {0});
      assertEquals(Arrays.asList("Units"), names(rs, 0));
      assertGrid(rs, "N.A./2024: 49");
    }
  }

  @Test
  void pivotBetweenRowsColumnsAndSlicer() throws Exception
  {
    for (boolean tracked : BOTH)
    {
      // The columns hold Sales, the rows East and N.A., and the slicer Q1; the pivots below move
      // one dimension at a time.
      IResultSet rs = run(query(axis(sales), axis(east, na), q1), tracked);
      // Moves the slicer member, axis -1, into row position 1, so each row becomes Region/Q1 with
      // the same values as before.
      rs.pivot(-1, 0, 1, 1);
      assertGrid(rs, "East/Q1: 150.0", "N.A./Q1: 280.0");
      // Moves Region from rows to column position 1: the columns become Sales/East and Sales/N.A.,
      // and the one remaining row is Q1.
      rs.pivot(1, 0, 0, 1);
      assertEquals(Arrays.asList("Sales/East", "Sales/N.A."), names(rs, 0));
      assertGrid(rs, "Q1: 150.0 280.0");
      // Moves Measures from the columns to row position 1, leaving Region alone on the columns.
      rs.pivot(0, 0, 1, 1);
      assertEquals(Arrays.asList("East", "N.A."), names(rs, 0));
      assertGrid(rs, "Q1/Sales: 150.0 280.0");
      // Moves Time back to the slicer. The slicer then reports 2024 rather than Q1, so the values
      // become year totals: 330.5 and 490.0.
      rs.pivot(1, 0, -1, 0);
      assertEquals("2024", plainName(rs.getSchema().getSlicerAxis().getTuple(0).getMember(0)));
      assertGrid(rs, "Sales: 330.5 490.0");
    }
  }

  @Test
  void swapRowsAndColumns() throws Exception
  {
    for (boolean tracked : BOTH)
    {
      // Two swaps are applied so that the second one can check that swapping twice restores the
      // original layout and values.
      IResultSet rs = run(rows(t(east, y), t(na, q1)), tracked);
      rs.swapRowAndColumnAxes();
      assertEquals(Arrays.asList("East/2024", "N.A./Q1"), names(rs, 0));
      assertGrid(rs, "Sales: 330.5 280.0", "Units: 33 28");
      rs.swapRowAndColumnAxes();
      assertGrid(rs, "East/2024: 330.5 33", "N.A./Q1: 280.0 28");
    }
  }

  AnalyticServerResultSet sorted(DataSort sort) throws Exception
  {
    // The query always has rows East/2024 then N.A./2024; only the sort passed to executeQuery
    // changes between calls.
    return (AnalyticServerResultSet) conn.executeQuery(rows(t(east, y), t(na, y)), null, sort);
  }

  /** The second sort of executeQuery orders the rows by a column; drill and pivot clear it. */
  @Test
  void dataSortThenDrillPivotAndSwap() throws Exception
  {
    // With false, the rows come out with the largest Sales first: 490.0 for N.A. before 330.5 for
    // East.
    DataSort bySales = new DataSort(new Tuple(new IMember[] {sales}), false);
    AnalyticServerResultSet rs = sorted(bySales);
    assertSame(bySales, rs.getRowDataSort());
    assertGrid(rs, "N.A./2024: 490.0 49", "East/2024: 330.5 33");
    // After the drill, the sort is gone and the rows are back in query order, with each region
    // followed by its quarters.
    rs.drillDown(1, 1, 0);
    assertNull(rs.getRowDataSort());
    assertGrid(rs, "East/2024: 330.5 33", "East/Q1: 150.0 15", "East/Q2: 180.5 18",
        "N.A./2024: 490.0 49", "N.A./Q1: 280.0 28", "N.A./Q2: 210.0 21");

    rs = sorted(bySales);
    // Moving Time from rows to the slicer also clears the sort, and East comes first again.
    rs.pivot(1, 1, -1, 0);
    assertNull(rs.getRowDataSort());
    assertGrid(rs, "East: 330.5 33", "N.A.: 490.0 49");

    // a swap moves the sort with its axis: the columns come in the sorted order
    rs = sorted(bySales);
    // The Units row checks that values move with the reordered columns, not just the labels.
    rs.swapRowAndColumnAxes();
    assertSame(bySales, rs.getColumnDataSort());
    assertNull(rs.getRowDataSort());
    assertEquals(Arrays.asList("N.A./2024", "East/2024"), names(rs, 0));
    assertGrid(rs, "Sales: 490.0 330.5", "Units: 49 33");
  }

  /**
   * East and N.A. share one group of Time; drilling N.A.'s 2024 in the selected group only
   * copies that group under a new ID and points N.A. at it, so East stays as it was.
   */
  @Test
  void selectedGroupDrillOnNestedDimensionCopiesTheGroup() throws Exception
  {
    // The option is set once, before the loop, and holds for both runs.
    conn.getMDBOptions().setPerformInAllNestedGroups(false);
    for (boolean tracked : BOTH)
    {
      IResultSet rs = run(rows(t(east, y), t(na, y)), tracked);
      // Tuple 1 is N.A./2024, so only N.A. gets quarters; East shares the group but keeps a single
      // row.
      rs.drillDown(1, 1, 1);
      assertGrid(rs, "East/2024: 330.5 33", "N.A./2024: 490.0 49", "N.A./Q1: 280.0 28",
          "N.A./Q2: 210.0 21");
      // East is now drilled on its own group, so both regions show their quarters.
      rs.drillDown(1, 1, 0);
      assertGrid(rs, "East/2024: 330.5 33", "East/Q1: 150.0 15", "East/Q2: 180.5 18",
          "N.A./2024: 490.0 49", "N.A./Q1: 280.0 28", "N.A./Q2: 210.0 21");
      // Tuple 4 is N.A./Q1; drilling up folds N.A.'s quarters away, while East's quarters stay.
      rs.drillUp(1, 1, 4);
      assertGrid(rs, "East/2024: 330.5 33", "East/Q1: 150.0 15", "East/Q2: 180.5 18",
          "N.A./2024: 490.0 49");
    }
  }

  /** Drill up from a child of a member drilled in the tracked document folds the drill away. */
  @Test
  void drillUpPastADrilledParent() throws Exception
  {
    for (boolean all : BOTH)
    {
      conn.getMDBOptions().setPerformInAllNestedGroups(all);
      // Time is outside Region here, the reverse of the other tests.
      IResultSet rs = run(rows(t(y, world)), true);
      rs.drillDown(1, 0, 0);
      rs.drillDown(1, 1, 0);
      // After drilling Time, the rows are 2024, Q1 and Q2, each with World. Drilling Region on row
      // 0 adds four regions in that group only (4 + 2 = 6) or in all three groups (3 × 4 = 12).
      assertEquals(all ? 12 : 6, grid(rs).size());
      // In both layouts, tuple 4 is Q1/World; drilling up its Time member removes every quarter
      // row and keeps the region drill made on 2024.
      rs.drillUp(1, 0, 4);
      assertGrid(rs, "2024/World: 820.5 82", "2024/East: 330.5 33", "2024/West: - -",
          "2024/N.A.: 490.0 49");
    }
  }

  /** A re-run the server refuses leaves the tracked document and the result as they were. */
  @Test
  void failedRerunRestoresTheTrackedDocument() throws Exception
  {
    IResultSet rs = run(rows(t(world, y)), true);
    AnalyticServerResultSet ars = (AnalyticServerResultSet) rs;
    // Takes a snapshot of the query text before the failure, for comparison afterwards.
    String before = ((TextualQuery) ars.generateSyncronizedQuery("TextualQuery")).getQueryText();
    // A proxy session with an unknown id makes the server refuse the re-run that the drill
    // triggers.
    conn.getSharedAscsConnection().setProxyUserSessionId("no-such-session");
    conn.getSharedAscsConnection().setProxySession(true);
    assertThrows(DataException.class, () -> rs.drillDown(1, 1, 0));
    conn.getSharedAscsConnection().setProxySession(false);
    // Equal text shows the drill's edits to the document were rolled back when the server refused.
    assertEquals(before, ((TextualQuery) ars.generateSyncronizedQuery("TextualQuery")).getQueryText());
    assertGrid(rs, "World/2024: 820.5 82");
    // The same drill succeeds once the proxy is off, so the restored result can still be operated
    // on.
    rs.drillDown(1, 1, 0);
    assertGrid(rs, "World/2024: 820.5 82", "World/Q1: 430.0 43", "World/Q2: 390.5 39");
  }
}
