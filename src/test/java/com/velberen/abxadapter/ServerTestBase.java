package com.velberen.abxadapter;

import com.alphablox.server.data.ICube;
import com.alphablox.server.data.IDimension;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IQueryAxis;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.ITuple;
import com.alphablox.server.data.MDQuery;
import com.alphablox.server.data.SchemaAxis;
import com.alphablox.server.data.SlicerAxis;
import com.alphablox.server.data.Tuple;
import com.alphablox.server.data.UserDetails;
import com.velberen.ascs.ASCSConnectionFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import stubs.ascs.AscsServer;

/**
 * Starts the server stand-in on a free port with stubs/model.xml, and connects through the
 * adapter as the host does. Every connection gets its own session id, so the shared pool hands out
 * a new connection each time; all of them are closed after each test.
 */
abstract class ServerTestBase
{
  static AscsServer server;
  private static int sessionCounter = 0;
  private final List<AnalyticServerConnection> opened = new ArrayList<AnalyticServerConnection>();

  @BeforeAll
  static void startServer() throws Exception
  {
    server = AscsServer.start(0, "stubs/model.xml", null);
  }

  @AfterAll
  static void stopServer()
  {
    server.stop();
  }

  @AfterEach
  void closeConnections() throws Exception
  {
    for (AnalyticServerConnection c : opened)
      if (c.getSharedAscsConnection() != null)
        ASCSConnectionFactory.getInstance().closeConnection(c.getSharedAscsConnection());
    opened.clear();
  }

  static String port()
  {
    return String.valueOf(server.getPort());
  }

  static synchronized String newSessionId()
  {
    return "test-session-" + (++sessionCounter);
  }

  AnalyticServerConnection connect(int maxRows, int maxCols) throws Exception
  {
    AnalyticServerConnection c = new AnalyticServerAdapter("ascs", "127.0.0.1", port(), maxRows,
        maxCols).connect(new UserDetails("admin", "secret", newSessionId()));
    opened.add(c);
    return c;
  }

  AnalyticServerConnection connect() throws Exception
  {
    return connect(100, 100);
  }

  static IDimension dimension(IMDMetaData md, String uniqueName) throws Exception
  {
    ICube[] cubes = md.getCubes();
    return md.resolveDimension(uniqueName, cubes);
  }

  /** The root members of a dimension, e.g. roots(md, "Sales.Measures"). */
  static IMember[] roots(IMDMetaData md, String dimUniqueName) throws Exception
  {
    return md.getRootMembersOfDimension(dimension(md, dimUniqueName));
  }

  /** The member at a path of names from the root, e.g. member(md, "Sales.Region", "World", "East"). */
  static IMember member(IMDMetaData md, String dimUniqueName, String... path) throws Exception
  {
    IMember[] level = roots(md, dimUniqueName);
    IMember found = null;
    for (String name : path)
    {
      found = null;
      for (IMember m : level)
        if (plainName(m).equals(name)) found = m;
      if (found == null) throw new IllegalArgumentException(name);
      level = md.getChildrenOfMember(found);
    }
    return found;
  }

  static String plainName(IMember m)
  {
    return com.velberen.ascs.ASCSUtils.unquote(m.getName());
  }

  /** An axis of one-member tuples. */
  static SchemaAxis axis(IMember... members)
  {
    ITuple[] tuples = new ITuple[members.length];
    for (int i = 0; i < members.length; i++)
      tuples[i] = new Tuple(new IMember[] {members[i]});
    return new SchemaAxis(tuples, null);
  }

  static MDQuery query(SchemaAxis columns, SchemaAxis rows, IMember... slicer)
  {
    return new MDQuery(new IQueryAxis[] {columns, rows}, new SlicerAxis(new Tuple(slicer), null));
  }

  /** The columns of Sales: its three measures. */
  static SchemaAxis measures(IMDMetaData md) throws Exception
  {
    return axis(roots(md, "Sales.Measures"));
  }

  interface Action
  {
    void run() throws Exception;
  }

  /** What the action writes to standard error with request tracing on. */
  static String trace(Action action) throws Exception
  {
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    System.setProperty("com.velberen.ascs.debug", "true");
    System.setErr(new java.io.PrintStream(out, true));
    try
    {
      action.run();
    }
    finally
    {
      System.setErr(err);
      System.clearProperty("com.velberen.ascs.debug");
    }
    return out.toString();
  }

  static Object value(IResultSet rs, int col, int row)
  {
    return rs.getValue(new int[] {col, row});
  }

  /** The names of the tuples on an axis, members joined by "/". */
  static List<String> names(IResultSet rs, int axis)
  {
    List<String> l = new ArrayList<String>();
    com.alphablox.server.data.IAxis a = rs.getSchema().getAxisDescription(axis);
    for (int i = 0; i < a.getTupleCount(); i++)
    {
      String s = "";
      ITuple t = a.getTuple(i);
      for (int j = 0; j < t.getMemberCount(); j++)
        s += (j > 0 ? "/" : "") + plainName(t.getMember(j));
      l.add(s);
    }
    return l;
  }
}
