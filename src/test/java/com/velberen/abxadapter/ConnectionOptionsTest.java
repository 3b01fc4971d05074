/*
 * Exercises connection options through the adapter against the default server: MaskCellError,
 * CalculatedMembers and TupleLists, AutoCalc, answers read from a cached scheduled report, auto
 * close of models, proxy sessions and tracing. Queries are built with the ServerTestBase helpers,
 * and value(rs, c, r) reads a cell by column then row, with measures on columns and regions on
 * rows. salesOpenIn is the shared probe: it borrows a second connection as a proxy for a session
 * and reports whether Sales is open there, which the auto close test checks after each call.
 * Options added with addRpmOption stay on the connection for its later queries.
 */
package com.velberen.abxadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.MDQuery;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.server.data.utils.MissingValue;
import com.velberen.ascs.ScheduledReportCache;
import com.velberen.ascs.SharedAscsConnection;
import com.velberen.ascs.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Connection options (MaskCellError, CalculatedMembers, TupleLists, AutoCalc, cached scheduled
 * reports), auto close of models, proxy sessions, and tracing, through the adapter against the
 * server stand-in.
 */
class ConnectionOptionsTest extends ServerTestBase
{
  /** Measures by the regions of World, sliced by a quarter of 2024. */
  static MDQuery regionsIn(IMDMetaData md, String quarter) throws Exception
  {
    // The third argument slices the query by 2024's quarter, so the rows are World's children
    // East, West and N.A.
    return query(measures(md), axis(md.getChildrenOfMember(member(md, "Sales.Region", "World"))),
        member(md, "Sales.Time", "2024", quarter));
  }

  /** The Q2 grid of the model, as regionsIn(md, "Q2") gives it. */
  static void assertQ2(IResultSet rs)
  {
    assertEquals(Arrays.asList("East", "West", "N.A."), names(rs, 1));
    // Sales East is 180.5, Units East 18 as a Long, Margin East 35.0; Sales West is missing and
    // Sales N.A. 210.0.
    assertEquals(180.5, value(rs, 0, 0));
    assertEquals(18L, value(rs, 1, 0));
    assertEquals(35.0, value(rs, 2, 0));
    assertTrue(value(rs, 0, 1) instanceof MissingValue);
    assertEquals(210.0, value(rs, 0, 2));
    assertEquals(30.0, value(rs, 2, 2));
  }

  @Test
  void maskCellErrorGivesMissingForFailedCells() throws Exception
  {
    AnalyticServerConnection conn = connect();
    // Margin East of Q1 is a math error and Margin N.A. is no access without this option, as the
    // plain Q1 query shows; with it, both read as MissingValue.
    conn.addRpmOption("MaskCellError", "true");
    IResultSet rs = conn.executeQuery(regionsIn(conn.getMultiDimensionalMetaData(), "Q1"));
    assertEquals(150.0, value(rs, 0, 0));
    assertTrue(value(rs, 2, 0) instanceof MissingValue); // matherror
    assertTrue(value(rs, 2, 2) instanceof MissingValue); // noaccess
  }

  @Test
  void calculatedMembersAndTupleListsOptionsGoInsideTheXql() throws Exception
  {
    AnalyticServerConnection conn = connect();
    // The option values are XML fragments that go inside the XQL; the server answers each element
    // it does not evaluate with a code 200 warning, in the order added, and the grid stays as
    // without them.
    conn.addRpmOption("CalculatedMembers", "<CalculatedMembers><Member name=\"Avg\"/></CalculatedMembers>");
    conn.addRpmOption("TupleLists", "<TupleLists><TupleList name=\"Top\"/></TupleLists>");
    AnalyticServerResultSet rs = (AnalyticServerResultSet) conn.executeQuery(
        regionsIn(conn.getMultiDimensionalMetaData(), "Q2"));
    assertEquals(Arrays.asList("The XQL element CalculatedMembers is not evaluated by this server (200)",
        "The XQL element TupleLists is not evaluated by this server (200)"), Arrays.asList(rs.getWarnings()));
    assertQ2(rs);
  }

  @Test
  void autoCalcOffAnswersTheLayoutWithMissingCells() throws Exception
  {
    AnalyticServerConnection conn = connect();
    // With AutoCalc off the axes still carry their member names, but each of the nine cells is a
    // MissingValue.
    conn.addRpmOption("AutoCalc", "OFF");
    IResultSet rs = conn.executeQuery(regionsIn(conn.getMultiDimensionalMetaData(), "Q1"));
    assertEquals(Arrays.asList("Sales", "Units", "Margin"), names(rs, 0));
    assertEquals(Arrays.asList("East", "West", "N.A."), names(rs, 1));
    for (int c = 0; c < 3; c++)
      for (int r = 0; r < 3; r++)
        assertTrue(value(rs, c, r) instanceof MissingValue);
  }

  /**
   * The cache holds the server's answer for quarters x regions by measures on Widgets (18 cells,
   * Q1 rows first) and an index map from a quarter's ID to its range of cells. A query sliced by
   * Q2 gets the Q2 rows and the Q2 slice of the attachment: Widgets numbers, which the server would
   * not give for that query.
   */
  @Test
  void cachedScheduledReportIsSlicedByTheIndexMap(@TempDir Path dir) throws Exception
  {
    AnalyticServerConnection conn = connect();
    SharedAscsConnection sac = conn.getSharedAscsConnection();
    // The XQL namespace comes from the connection so the request matches the version agreed at
    // login; cellsAsAttachment makes the cells come as bytes of an attachment, and the Time
    // members point at group 1 so each quarter nests the three regions.
    String startQuery = "<startQuery modelName=\"Sales\"><xql:XQL xmlns:xql=\"" + sac.getXQLUri() + "\">"
        + "<CellAttributes cellsAsAttachment=\"true\"/><Columns><Dimension name=\"Measures\"><Group groupID=\"0\">"
        + "<Member ID=\"msales\"/><Member ID=\"munits\"/><Member ID=\"mmargin\"/></Group></Dimension></Columns>"
        + "<Rows><Dimension name=\"Time\"><Group groupID=\"0\"><Member ID=\"tq1\" groupID=\"1\"/>"
        + "<Member ID=\"tq2\" groupID=\"1\"/></Group></Dimension><Dimension name=\"Region\"><Group groupID=\"1\">"
        + "<Member ID=\"reast\"/><Member ID=\"rwest\"/><Member ID=\"rna\"/></Group></Dimension></Rows>"
        + "<Slices><Dimension name=\"Product\"><Member ID=\"pwid\"/></Dimension></Slices></xql:XQL></startQuery>";
    // The startQuery element belongs to another parsed Document, so it is imported before it can
    // be appended to the request.
    Document req = sac.createSimpleMessage("getQueryResults");
    sac.findElementNS(req, "getQueryResults").appendChild(
        req.importNode(XMLUtils.parseXMLString(startQuery).getDocumentElement(), true));
    // The model is opened for the synchronous query, and the attachment bytes are taken before the
    // model is closed again.
    sac.openModel("Sales");
    String response = XMLUtils.documentToXML(sac.executeSynchronousQuery(req));
    byte[] cells = sac.getAttachments()[0];
    sac.closeModel("Sales");
    // Each quarter has 3 regions by 3 measures, 9 cells, so Q1 covers cells 0 to 8 and Q2 cells 9
    // to 17.
    HashMap<String, String> index = new HashMap<String, String>();
    index.put("tq1", "0-8");
    index.put("tq2", "9-17");
    // The cache file goes into the directory later given as ScheduledReportDirectory, under a name
    // that reportId rpt:7 leads to.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
        new File(dir.toFile(), "Cache_ScheduledRpt_rpt_7"))))
    {
      // a cached slice dimension that no request slices comes first
      out.writeObject(new ScheduledReportCache(response.replace("<Slices><Dimension name=\"Product\">",
          "<Slices><Dimension name=\"Measures\"><Member ID=\"msales\" name=\"Sales\" fullPath=\"Sales\"/></Dimension>"
          + "<Dimension name=\"Product\">"),
          cells, index));
    }

    // The three options together make the query read the cached answer from that directory instead
    // of asking the server.
    conn.addRpmOption("isCached", "true");
    conn.addRpmOption("reportId", "rpt:7");
    conn.addRpmOption("ScheduledReportDirectory", dir.toString());
    IResultSet rs = conn.executeQuery(regionsIn(conn.getMultiDimensionalMetaData(), "Q2"));
    assertEquals(Arrays.asList("East", "West", "N.A."), names(rs, 1));
    // Sales East is 120.0 here against 180.5 from the server, which shows the Widgets slice of the
    // cache was used.
    assertEquals(120.0, value(rs, 0, 0));
    assertEquals(12L, value(rs, 1, 0));
    assertTrue(value(rs, 2, 1) instanceof MissingValue);
    assertEquals(21L, value(rs, 1, 2));
    assertEquals(30.0, value(rs, 2, 2));
    // the cached Product slice takes the place of the request's
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    // This request also slices Product at Products, yet the answer's slicer shows Widgets, the
    // cached member, at position 1 of its tuple.
    rs = conn.executeQuery(query(measures(md), axis(md.getChildrenOfMember(member(md, "Sales.Region", "World"))),
        member(md, "Sales.Time", "2024", "Q2"), member(md, "Sales.Product", "Products")));
    assertEquals("Widgets", plainName(rs.getSchema().getSlicerAxis().getTuple(0).getMember(1)));

    // an indented request: its slice member is found past the white space
    String head = startQuery.substring(0, startQuery.indexOf("<Rows>"));
    // The Time slice member is found by its ID even with newlines and indenting around it, and
    // gives the Q2 rows of the cache.
    rs = conn.executeQuery(new TextualQuery(head + "<Rows><Dimension name=\"Region\"><Group groupID=\"0\">"
        + "<Member ID=\"reast\"/><Member ID=\"rwest\"/><Member ID=\"rna\"/></Group></Dimension></Rows>\n<Slices>\n"
        + "  <Dimension name=\"Time\">\n    <Member ID=\"tq2\" fullPath=\"2024.Q2\"/>\n  </Dimension>\n</Slices>"
        + "</xql:XQL></startQuery>"));
    assertEquals(Arrays.asList("East", "West", "N.A."), names(rs, 1));
    assertEquals(120.0, value(rs, 0, 0));
    // a request without slices gets the whole cached answer
    rs = conn.executeQuery(new TextualQuery(startQuery.replace(
        "<Slices><Dimension name=\"Product\"><Member ID=\"pwid\"/></Dimension></Slices>", "")));
    // Unsliced, all six rows come back as quarter/region pairs; row 3, Q2/East, holds the same
    // 120.0 as the sliced answer.
    assertEquals(Arrays.asList("Q1/East", "Q1/West", "Q1/N.A.", "Q2/East", "Q2/West", "Q2/N.A."), names(rs, 1));
    assertEquals(120.0, value(rs, 0, 3));
  }

  /** Whether Sales is open in a session, asked through a proxy connection acting for it. */
  static boolean salesOpenIn(SharedAscsConnection proxy, String sessionId)
  {
    // The proxy settings make the next call act in the given session; getDimensions needs Sales
    // open there.
    proxy.setProxySession(true);
    proxy.setProxyUserSessionId(sessionId);
    try
    {
      proxy.sendSimpleMsgOneParam("getDimensions", "modelName", "Sales");
      return true;
    }
    catch (Exception e)
    {
      // Only the server's "not open in this session" error means false; any other failure fails
      // the assertion.
      assertTrue(e.getMessage().contains("is not open in this session"), e.getMessage());
      return false;
    }
    finally
    {
      // Proxy mode is turned off in finally, so later calls on this connection use its own session
      // again.
      proxy.setProxySession(false);
    }
  }

  @Test
  void proxySessionActsForAKnownSessionAndAnUnknownOneFails() throws Exception
  {
    // The two connect() calls give two sessions, as the false answer for the proxy's own session
    // shows.
    SharedAscsConnection a = connect().getSharedAscsConnection();
    SharedAscsConnection proxy = connect().getSharedAscsConnection();
    a.openModel("Sales");
    assertTrue(salesOpenIn(proxy, a.getSessionId()));
    assertFalse(salesOpenIn(proxy, proxy.getSessionId()));
    proxy.setProxySession(true);
    proxy.setProxyUserSessionId("no-such-session");
    // An unknown session id fails with a message naming it; proxy mode is turned off afterwards.
    Exception e = assertThrows(Exception.class, () -> proxy.sendSimpleMsg("getModels"));
    proxy.setProxySession(false);
    assertTrue(e.getMessage().contains("Unknown proxy session no-such-session"), e.getMessage());
  }

  @Test
  void autoCloseClosesTheModelAtOnceAndAfterEachCall() throws Exception
  {
    AnalyticServerConnection conn = connect();
    SharedAscsConnection proxy = connect().getSharedAscsConnection();
    String session = conn.getSharedAscsConnection().getSessionId();
    IMDMetaData md = conn.getMultiDimensionalMetaData();
    // Running the query opens Sales in the connection's session and leaves it open.
    IResultSet rs = conn.executeQuery(regionsIn(md, "Q2"));
    assertTrue(salesOpenIn(proxy, session));

    // Turning auto close on closes Sales at once; the member lookup, refresh and a new query each
    // reopen it and close it again after the call.
    conn.setAutoClose(true); // connection, its metadata and its result set
    assertFalse(salesOpenIn(proxy, session));
    IMember q1 = member(md, "Sales.Time", "2024", "Q1");
    assertEquals("Q1", plainName(q1));
    assertFalse(salesOpenIn(proxy, session));
    rs.refresh(null);
    assertQ2(rs);
    assertFalse(salesOpenIn(proxy, session));
    assertQ2(conn.executeQuery(regionsIn(md, "Q2")));
    assertFalse(salesOpenIn(proxy, session));
  }

  @Test
  void traceHidesPasswordAndSessionIdAndLogsNestedTimingsOnOneLine() throws Exception
  {
    AnalyticServerConnection[] conn = new AnalyticServerConnection[1];
    // The connection is held in an array because the lambda can only capture an effectively final
    // variable, and it is created inside the traced call.
    String err = trace(() -> roots((conn[0] = connect()).getMultiDimensionalMetaData(), "Sales.Time"));
    // The password element's text and the session id are replaced before printing, so neither
    // appears in the trace.
    assertTrue(err.contains("Password>******</"), err);
    assertFalse(err.contains("secret"), err);
    assertTrue(err.contains("SessionID>SESSIONID</"), err);
    assertFalse(err.contains(conn[0].getSharedAscsConnection().getSessionId()), err);
    String t = "completed in \\d+mn \\d+s \\d+ms";
    // The ASCS calls made inside getDimensions are timed in parentheses on the same line as the
    // adapter's timing, which ends the line.
    assertTrue(Pattern.compile("\\[rpmadapter\\] getDimensions: " + t + " \\(ASCS openModel: " + t
        + ", ASCS getDimensions: " + t + "\\)\\n").matcher(err).find(), err);
  }
}
