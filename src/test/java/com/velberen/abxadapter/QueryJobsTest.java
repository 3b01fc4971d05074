package com.velberen.abxadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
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
    IResultSet rs = conn.executeQuery(query(measures(md),
        axis(md.getChildrenOfMember(member(md, "Sales.Region", "World"))),
        member(md, "Sales.Time", "2024", "Q1")));
    assertEquals(Arrays.asList("Sales", "Units", "Margin"), names(rs, 0));
    assertEquals(Arrays.asList("East", "West", "N.A."), names(rs, 1));
    assertEquals(150.0, value(rs, 0, 0));
    assertEquals(15L, value(rs, 1, 0));
    assertEquals("Math error", ((CellError) value(rs, 2, 0)).getMessage());
    assertTrue(value(rs, 0, 1) instanceof MissingValue);
    assertEquals(280.0, value(rs, 0, 2));
    assertTrue(value(rs, 2, 2) instanceof NoAccessValue);
  }
}
