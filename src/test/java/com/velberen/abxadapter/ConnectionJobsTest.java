/*
 * Exercises login, version fallback, the shared connection pool and logout against a local
 * AscsServer, through AnalyticServerAdapter, ASCSConnectionFactory and the helpers of
 * ServerTestBase. One test checks a good login's version and namespace, and that a wrong password
 * raises BadConnectionException without leaving a server thread running. Another starts a second
 * server whose newest version is 1.4, to show the login settles on that version's URIs and that
 * each connection keeps its own. The pool test follows use counts through repeated
 * getSharedConnection and disconnect calls, then closing by session. The last test checks that
 * logout closes the open models before the session and that the connection refuses further work.
 */
package com.velberen.abxadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.server.data.UserDetails;
import com.alphablox.util.BadConnectionException;
import com.velberen.ascs.ASCSConnectionFactory;
import com.velberen.ascs.AscsConnection;
import com.velberen.ascs.SharedAscsConnection;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stubs.ascs.AscsServer;

/**
 * Login, protocol fallback, the shared connection pool and logout, through the adapter.
 */
class ConnectionJobsTest extends ServerTestBase
{
  @Test
  void connectLogsInAndWrongPasswordFails() throws Exception
  {
    // connect() gives a logged-in connection to the default server; the 1.6 ASCS URI shows the
    // login agreed on that version.
    AnalyticServerConnection conn = connect();
    assertEquals("8.2.0", conn.getDBVersion());
    assertNotNull(conn.getSharedAscsConnection().getSessionId());
    assertEquals("http://velberen.com/ascs/1.6", conn.getSharedAscsConnection().getAscsUri());

    // A fresh adapter on the same port, so the refused login goes through connect's catch, which
    // wraps any failure in BadConnectionException carrying the cause's message.
    AnalyticServerAdapter adapter = new AnalyticServerAdapter("ascs", "127.0.0.1", port(), 10, 10);
    // The count is taken before the refused login so the wait below can tell when its thread has
    // gone.
    long serving = clientThreads();
    BadConnectionException e = assertThrows(BadConnectionException.class,
        () -> adapter.connect(new UserDetails("admin", "wrong", newSessionId())));
    assertTrue(e.getMessage().contains("password"), e.getMessage());
    // the refused login closes its socket, so the server's thread for it ends
    for (int i = 0; i < 100 && clientThreads() > serving; i++)
      Thread.sleep(20);
    // After at most 100 pauses of 20 ms, about two seconds, the count must be back to its earlier
    // value, or the refused socket was left open.
    assertEquals(serving, clientThreads());
  }

  static long clientThreads()
  {
    // Threads are matched by the exact name "ascs-client", so only the server's per-client threads
    // are counted.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ascs-client")).count();
  }

  @Test
  void loginFallsBackToTheNewestVersionTheServerSpeaks() throws Exception
  {
    // Port 0 lets the system pick a free port, read back with getPort; the last argument makes 1.4
    // the newest version this server answers.
    AscsServer old = AscsServer.start(0, "stubs/model.xml", "1.4");
    try
    {
      AnalyticServerConnection conn = new AnalyticServerAdapter("old", "127.0.0.1",
          String.valueOf(old.getPort()), 10, 10).connect(new UserDetails("admin", "secret", newSessionId()));
      SharedAscsConnection shared = conn.getSharedAscsConnection();
      // Both the ASCS and the XQL namespace fall back to 1.4, not just one of them.
      assertEquals("http://velberen.com/ascs/1.4", shared.getAscsUri());
      assertEquals("http://velberen.com/xql/1.4", shared.getXQLUri());
      // cells come without the 1.5 section header and still decode
      IResultSet rs = conn.executeQuery(query(measures(conn.getMultiDimensionalMetaData()),
          axis(roots(conn.getMultiDimensionalMetaData(), "Sales.Region"))));
      // Sales comes back as a Double and Units as a Long, so the cell decoding keeps the measure's
      // number type.
      assertEquals(820.5, value(rs, 0, 0));
      assertEquals(82L, value(rs, 1, 0));
      // a result set on a newer connection leaves this one's XQL namespace alone
      AnalyticServerConnection other = connect();
      IMDMetaData md = other.getMultiDimensionalMetaData();
      other.executeQuery(query(measures(md), axis(roots(md, "Sales.Region"))));
      // The synchronized query is built after the 1.6 connection ran its own query, and must still
      // declare the 1.4 XQL namespace of the connection it came from.
      String xql = ((TextualQuery) ((AnalyticServerResultSet) rs).generateSyncronizedQuery("TextualQuery")).getQueryText();
      assertTrue(xql.contains("xmlns:xql=\"http://velberen.com/xql/1.4\""), xql);
      // Closing the shared connection takes it out of the pool before its server stops.
      ASCSConnectionFactory.getInstance().closeConnection(shared);
    }
    finally
    {
      // The old server stops in finally, so a failed assertion does not leave its port in use.
      old.stop();
    }
  }

  @Test
  void sharedPoolCountsUsesAndClosesBySession() throws Exception
  {
    ASCSConnectionFactory f = ASCSConnectionFactory.getInstance();
    String session = newSessionId();
    SharedAscsConnection a = f.getSharedConnection("127.0.0.1", port(), "admin", "secret", session);
    // The first request for a server, port, user and session makes a pooled connection whose use
    // counter starts at 2.
    assertEquals(2, a.getUseCounter());
    SharedAscsConnection b = f.getSharedConnection("127.0.0.1", port(), "admin", "secret", session);
    // The same server, port, user and session give the same object back, and each request adds one
    // to its counter.
    assertSame(a, b);
    assertEquals(3, a.getUseCounter());
    assertSame(a, f.getSharedConnection(a.getConnectionIdentifier()));
    assertTrue(Arrays.asList(f.getSharedAscsConnections()).contains(a));

    for (int i = 0; i < 3; i++)
      f.disconnect(a);
    // With the counter at 3, three disconnects keep the session; the fourth logs it out and drops
    // it from the pool.
    assertNotNull(a.getSessionId(), "still in use once");
    f.disconnect(a);
    assertNull(a.getSessionId(), "logged out when the count runs out");
    assertFalse(Arrays.asList(f.getSharedAscsConnections()).contains(a));

    SharedAscsConnection c = f.getSharedConnection("127.0.0.1", port(), "admin", "secret", session);
    SharedAscsConnection d = f.getSharedConnection("127.0.0.1", port(), "analyst", "analyst1", session);
    SharedAscsConnection other = f.getSharedConnection("127.0.0.1", port(), "admin", "secret", newSessionId());
    // Closing by admin and the session also closes the analyst's connection d in that session,
    // while the admin connection of another session stays open.
    f.closeAllConnections("admin", session);
    assertNull(c.getSessionId());
    assertNull(d.getSessionId());
    assertNotNull(other.getSessionId());
    assertFalse(Arrays.asList(f.getSharedAscsConnections()).contains(c));
    f.closeConnection(other);
    assertFalse(Arrays.asList(f.getSharedAscsConnections()).contains(other));

    // getConnection gives a connection outside the pool, so a single disconnect logs it out.
    AscsConnection unshared = f.getConnection("127.0.0.1", port(), "admin", "secret");
    assertNotNull(unshared.getSessionId());
    f.disconnect(unshared);
    assertNull(unshared.getSessionId());
  }

  @Test
  void logoutClosesOpenModelsAndTheSession() throws Exception
  {
    AscsConnection c = ASCSConnectionFactory.getInstance().getConnection("127.0.0.1", port(), "admin", "secret");
    // Two models are opened so the logout has more than one to close.
    c.openModel("Sales");
    c.openModel("Budget");
    String trace = trace(() -> c.logout());
    // The two closeModel elements must sit next to each other, in either order, so both closes go
    // out before closeSession.
    assertTrue(trace.matches("(?s).*closeModel modelName=\"(Sales|Budget)\"/><m:closeModel modelName=\"(Sales|Budget)\".*"), trace);
    assertTrue(trace.contains("closeSession"));
    // After logout the connection has no session, and the error for a new call names it.
    Exception e = assertThrows(Exception.class, () -> c.openModel("Sales"));
    assertTrue(e.getMessage().toLowerCase().contains("session"), e.getMessage());
  }
}
