/*
 * Exercises query execution through the adapter against the default server. MD queries are built
 * from metadata members with the ServerTestBase helpers, textual queries from the XQL template
 * below, and value(rs, c, r) reads a cell by column then row. The tests cover cell value kinds
 * (numbers, CellError, MissingValue, NoAccessValue), formats, missing and zero suppression set
 * through the connection's MDB options, synchronized queries that rebuild a result, the adapter's
 * row and column limits, and server warnings with their codes.
 */
package com.velberen.abxadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IQuery;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.MDQuery;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.alphablox.util.CouldNotCreateException;
import com.alphablox.util.DataException;
import com.velberen.ascs.Cell;
import com.velberen.ascs.CellError;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Queries through the adapter against the server stand-in: MD and textual queries, suppression,
 * synchronized queries, limits, warnings and cell values.
 */
class QueryJobsTest extends ServerTestBase
{
  @Test
  void mdQueryGivesTheModelsSums() throws Exception
  {
    AnalyticServerConnection conn = connect();
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    // Columns are the measures, rows World's children, and the query is sliced by Q1 of 2024.
    IResultSet rs = conn.executeQuery(query(measures(md),
        axis(md.getChildrenOfMember(member(md, "Sales.Region", "World"))),
        member(md, "Sales.Time", "2024", "Q1")));
    assertEquals(Arrays.asList("Sales", "Units", "Margin"), names(rs, 0));
    assertEquals(Arrays.asList("East", "West", "N.A."), names(rs, 1));
    assertEquals(150.0, value(rs, 0, 0));
    assertEquals(15L, value(rs, 1, 0));
    // Margin East holds a CellError carrying the server's message rather than a number.
    assertEquals("Math error", ((CellError) value(rs, 2, 0)).getMessage());
    assertTrue(value(rs, 0, 1) instanceof MissingValue);
    assertEquals(280.0, value(rs, 0, 2));
    assertTrue(value(rs, 2, 2) instanceof NoAccessValue);
    // Without formattingInfo in the request each cell's formatting info is an empty string.
    assertEquals("", ((Cell) ((AnalyticServerResultSet) rs).getCell(new int[] {0, 0})).getFormattingInfo());
  }

  /**
   * The %s slot puts an extra element after CellAttributes; formattingInfo="true" asks for each
   * cell's format, members are named by qname, and the slice is East.
   */
  static final String XQL = "<startQuery modelName=\"Sales\"><xql:XQL xmlns:xql=\"http://velberen.com/xql/1.6\">"
      + "<CellAttributes formattingInfo=\"true\"/>%s<Columns><Dimension name=\"Measures\"><Group groupID=\"0\">"
      + "<Member qname=\"Sales\"/><Member qname=\"Units\"/></Group></Dimension></Columns>"
      + "<Rows><Dimension name=\"Time\"><Group groupID=\"0\"><Member qname=\"2024.Q1\"/><Member qname=\"2024.Q2\"/>"
      + "</Group></Dimension></Rows><Slices><Dimension name=\"Region\"><Member qname=\"World.East\"/></Dimension></Slices>"
      + "</xql:XQL></startQuery>";

  @Test
  void textualQueryWithFormatsAndNoDom() throws Exception
  {
    // The same query runs with and without NoDOM and must give the same axes, values and formats.
    for (String extra : new String[] {"", "<NoDOM/>"})
    {
      AnalyticServerResultSet rs = (AnalyticServerResultSet) connect().executeQuery(
          new TextualQuery(String.format(XQL, extra)));
      assertEquals(Arrays.asList("Sales", "Units"), names(rs, 0));
      assertEquals(Arrays.asList("Q1", "Q2"), names(rs, 1));
      assertEquals(150.0, value(rs, 0, 0));
      assertEquals(18L, value(rs, 1, 1));
      // Cell {0, 1} is Sales for Q2 and takes #,##0.00, while Units takes #,##0.
      assertEquals("#,##0.00", ((Cell) rs.getCell(new int[] {0, 1})).getFormattingInfo());
      assertEquals("#,##0", ((Cell) rs.getCell(new int[] {1, 0})).getFormattingInfo());
      assertEquals(0, rs.getWarnings().length);
    }
  }

  @Test
  void suppressesMissingAndZeroRowsAndColumns() throws Exception
  {
    AnalyticServerConnection conn = connect();
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    // The options belong to the connection, so each setting below stays in force for the queries
    // after it.
    IMDBOptions o = conn.getMDBOptions();
    IMember[] regions = md.getChildrenOfMember(member(md, "Sales.Region", "World"));
    IMember[] products = md.getChildrenOfMember(member(md, "Sales.Product", "Products"));
    IMember[] salesUnits = {member(md, "Sales.Measures", "Sales"), member(md, "Sales.Measures", "Units")};

    o.setSuppressMissingRows(true);
    // West has no values for any measure, so suppressing missing rows leaves East and N.A.
    assertEquals(Arrays.asList("East", "N.A."), names(conn.executeQuery(query(measures(md), axis(regions))), 1));
    o.setSuppressMissingColumns(true);
    IResultSet rs = conn.executeQuery(query(axis(regions), axis(salesUnits)));
    assertEquals(Arrays.asList("East", "N.A."), names(rs, 0));
    // With regions on columns and Sales and Units on rows, cell (1, 0) is N.A. Sales, 490.0.
    assertEquals(490.0, value(rs, 1, 0));

    o.setSupressZeroRows(true);
    rs = conn.executeQuery(query(axis(salesUnits), axis(products)));
    // Gizmos' row is zero and drops; Gadgets Sales, cell (0, 1), is 190.5.
    assertEquals(Arrays.asList("Widgets", "Gadgets"), names(rs, 1));
    assertEquals(190.5, value(rs, 0, 1));

    // rows and columns differ on missing suppression: zero suppression is dropped (SRPM22 rule)
    o.setSuppressMissingColumns(false);
    rs = conn.executeQuery(query(axis(salesUnits), axis(products)));
    assertEquals(Arrays.asList("Widgets", "Gadgets", "Gizmos"), names(rs, 1));
    // Gizmos returns, and the zero row option itself now reads false, not just ignored for this
    // query.
    assertFalse(o.getSupressZeroRows());
  }

  @Test
  void synchronizedQueryReproducesTheResult() throws Exception
  {
    AnalyticServerConnection conn = connect();
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    AnalyticServerResultSet rs = (AnalyticServerResultSet) conn.executeQuery(query(measures(md),
        axis(md.getChildrenOfMember(member(md, "Sales.Time", "2024")))));
    // The textual form is XQL and reproduces the result on a separate connection: Sales Q2 is
    // 390.5 and Units Q1 is 43.
    IQuery text = rs.generateSyncronizedQuery("TextualQuery");
    assertTrue(((TextualQuery) text).getQueryText().contains("XQL"));
    IResultSet again = connect().executeQuery(text);
    assertEquals(Arrays.asList("Q1", "Q2"), names(again, 1));
    assertEquals(390.5, value(again, 0, 1));
    assertEquals(43L, value(again, 1, 0));
    assertTrue(rs.generateSyncronizedQuery("MDQuery") instanceof MDQuery);
    // Only TextualQuery and MDQuery can be generated; any other kind raises
    // CouldNotCreateException.
    assertThrows(CouldNotCreateException.class, () -> rs.generateSyncronizedQuery("SQL"));
  }

  @Test
  void tooManyTuplesFailWithTheLimit() throws Exception
  {
    // The adapter allows 2 rows and 2 columns here, so the three measures on columns fail first,
    // then the three regions on rows.
    AnalyticServerConnection conn = connect(2, 2);
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    DataException e = assertThrows(DataException.class, () -> conn.executeQuery(query(measures(md),
        axis(roots(md, "Sales.Region")))));
    assertEquals("The query has 3 columns, more than the 2 allowed.", e.getMessage());
    e = assertThrows(DataException.class, () -> conn.executeQuery(query(axis(roots(md, "Sales.Region")),
        axis(md.getChildrenOfMember(member(md, "Sales.Region", "World"))))));
    assertEquals("The query has 3 rows, more than the 2 allowed.", e.getMessage());
  }

  @Test
  void serverWarningsWithTheirCodes() throws Exception
  {
    AnalyticServerConnection conn = connect();
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    // members the server does not know, built from unique names without asking it
    IMember south = md.resolveMember("<rsouth>Sales.Region.South", md.getCubes());
    IMember north = md.resolveMember("<rnorth>Sales.Region.North", md.getCubes());
    IResultSet rs = conn.executeQuery(query(axis(roots(md, "Sales.Measures")[0]),
        axis(roots(md, "Sales.Region")[0], south, north)));
    // The server drops both unknown members from the rows, keeps World, and reports each with a
    // code 201 warning, in query order.
    assertEquals(Arrays.asList("World"), names(rs, 1));
    assertArrayEquals(new String[] {"Member South of dimension Region was not found (201)",
        "Member North of dimension Region was not found (201)"}, ((AnalyticServerResultSet) rs).getWarnings());
  }
}
