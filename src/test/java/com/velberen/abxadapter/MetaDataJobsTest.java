/*
 * Exercises the adapter's metadata against the default server's model: the two cubes and their
 * dimensions, member browsing in Region and Time, resolving members by unique name with and
 * without the ID prefix, and the member data types and formats a query fills in. Unique names have
 * the form <ID>Cube.Dimension.path, with a path part in quotes when it contains dots, as "N.A."
 * does. unames turns member arrays into lists so order and content compare in one assertion.
 */
package com.velberen.abxadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.server.data.ICube;
import com.alphablox.server.data.IDimension;
import com.alphablox.server.data.IGeneration;
import com.alphablox.server.data.IHierarchy;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMember;
import com.alphablox.util.NotFoundException;
import com.velberen.ascs.SymphonyDimension;
import com.velberen.ascs.SymphonyMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Cubes, dimensions and members of the model, through the adapter's metadata.
 */
class MetaDataJobsTest extends ServerTestBase
{
  /**
   * Names are collected in array order, so comparisons also check the order the metadata returns.
   */
  static List<String> unames(IMember[] members)
  {
    List<String> l = new ArrayList<String>();
    for (IMember m : members)
      l.add(m.getUniqueName());
    return l;
  }

  @Test
  void listsCubesAndDimensions() throws Exception
  {
    IMDMetaData md = connect().getMultiDimensionalMetaData();
    ICube[] cubes = md.getCubes();
    assertEquals(2, cubes.length);
    assertEquals("Sales", cubes[0].getName());
    assertEquals("Budget", cubes[1].getName());
    IDimension[] dims = md.getDimensions(cubes[0]);
    List<String> names = new ArrayList<String>();
    for (IDimension d : dims)
      names.add(d.getUniqueName());
    assertEquals(Arrays.asList("Sales.Time", "Sales.Region", "Sales.Product", "Sales.Measures"), names);
    // A bare dimension name is looked up across the given cubes and found in Budget; Sales.Period
    // gives null because Period exists only in Budget.
    assertEquals("Budget.Period", md.resolveDimension("Period", cubes).getUniqueName());
    assertEquals("Budget.Measures", md.resolveDimension("Budget.Measures", cubes).getUniqueName());
    assertNull(md.resolveDimension("Sales.Period", cubes));
  }

  @Test
  void browsesMembers() throws Exception
  {
    IMDMetaData md = connect().getMultiDimensionalMetaData();
    IDimension region = dimension(md, "Sales.Region");
    IMember world = md.getRootMembersOfDimension(region)[0];
    // The root World sits at generation 1 with children, so it is not a leaf.
    assertEquals("<rworld>Sales.Region.World", world.getUniqueName());
    assertEquals(1, world.getGenerationLevel());
    assertFalse(world.getIsLeaf());

    IMember[] kids = md.getChildrenOfMember(world);
    assertEquals(Arrays.asList("<reast>Sales.Region.World.East", "<rwest>Sales.Region.World.West",
        "<rna>Sales.Region.World.\"N.A.\""), unames(kids));
    // N.A. has no children, so it is a leaf at generation 2.
    assertEquals(2, kids[2].getGenerationLevel());
    assertTrue(kids[2].getIsLeaf());

    assertEquals(world.getUniqueName(), md.getParentOfMember(kids[2]).getUniqueName());
    assertNull(md.getParentOfMember(world));
    // Siblings of West are East and N.A.; the member itself is left out.
    assertEquals(Arrays.asList("<reast>Sales.Region.World.East", "<rna>Sales.Region.World.\"N.A.\""),
        unames(md.getSiblingsOfMember(kids[1])));

    IMember year = roots(md, "Sales.Time")[0];
    assertEquals(Arrays.asList("<tq1>Sales.Time.2024.Q1", "<tq2>Sales.Time.2024.Q2"),
        unames(md.getDescendantsOfMember(year)));
    assertEquals(2, md.getLeafDescendantsOfMember(year).length);
    assertEquals(0, md.getLeafDescendantsOfMember(kids[0]).length);

    IHierarchy[] hiers = md.getHierarchies(region);
    assertEquals(1, hiers.length);
    IGeneration[] gens = md.getGenerations(hiers[0]);
    assertEquals(2, gens.length, "children were seen at generation 2");
    // The members of the second generation are World's three children, in the same order.
    assertEquals(unames(kids), unames(md.getMembers(gens[1])));
    assertEquals(region.getUniqueName(), md.getDimensionOfMember(kids[0]).getUniqueName());
    assertEquals("Sales", md.getCubeOfMember(kids[0]).getName());
    assertEquals(0, md.getPropertiesOfMember(kids[0]).length);
  }

  @Test
  void resolvesMembersWithAndWithoutTheIdPrefix() throws Exception
  {
    IMDMetaData md = connect().getMultiDimensionalMetaData();
    ICube[] cubes = md.getCubes();
    IMember byId = md.resolveMember("<rna>Sales.Region.World.\"N.A.\"", cubes);
    assertEquals("<rna>Sales.Region.World.\"N.A.\"", byId.getUniqueName());
    // A path without the ID prefix is resolved to the full unique name with <rna> filled in, and
    // the member comes back marked as a leaf.
    IMember byPath = md.resolveMember("Sales.Region.World.\"N.A.\"", cubes);
    assertEquals("<rna>Sales.Region.World.\"N.A.\"", byPath.getUniqueName());
    assertTrue(byPath.getIsLeaf());
    // The extra argument true resolves the same path by name and gives the same member.
    IMember byName = ((AnalyticServerMetaData) md).resolveMember("Sales.Region.World.\"N.A.\"", cubes, true);
    assertEquals("<rna>Sales.Region.World.\"N.A.\"", byName.getUniqueName());
    // An unknown path without an ID prefix raises NotFoundException rather than returning null.
    assertThrows(NotFoundException.class, () -> md.resolveMember("Sales.Region.World.South", cubes));
  }

  @Test
  void memberDataTypesAndFormatsAfterAQuery() throws Exception
  {
    AnalyticServerConnection conn = connect();
    AnalyticServerMetaData md = (AnalyticServerMetaData) conn.getMultiDimensionalMetaData();
    conn.executeQuery(query(measures(md), axis(roots(md, "Sales.Region"))));
    // After a query only Measures has dimension details, holding the three measures; Region, on
    // the rows, has none.
    assertEquals(1, md.getSymphonyDimensions().size());
    SymphonyDimension m = md.getSymphonyDimension("Measures");
    assertEquals(3, m.getMembers().size());
    SymphonyMember units = m.getSymphonyMember("munits");
    // Units is typed integer with the format #,##0.
    assertEquals("integer", units.getDataType());
    assertEquals("#,##0", units.getFormat());
    assertNull(md.getSymphonyDimension("Region"));
  }
}
