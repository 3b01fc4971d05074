// Stand-in of the host API (com.alphablox), written for this build; not the host's own code.
package com.alphablox.server.data;

import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotFoundException;

/** Metadata of a multidimensional data source. */
public interface IMDMetaData {
  ICube[] getCubes() throws BadConnectionException;

  IDimension[] getDimensions(ICube cube) throws NotFoundException, BadConnectionException;

  IDimension resolveDimension(String dimensionName, ICube[] cubes)
      throws BadConnectionException, DataException, NotFoundException;

  IMember resolveMember(String uniqueName, ICube[] cubes)
      throws BadConnectionException, DataException, NotFoundException;

  IMember[] getRootMembersOfDimension(IDimension dimension) throws BadConnectionException;

  IMember[] getChildrenOfMember(IMember member) throws NotFoundException, BadConnectionException;

  IMember[] getDescendantsOfMember(IMember member)
      throws NotFoundException, BadConnectionException;

  IMember[] getLeafDescendantsOfMember(IMember member)
      throws NotFoundException, BadConnectionException;

  /** The parent, or null for a root member. */
  IMember getParentOfMember(IMember member) throws NotFoundException, BadConnectionException;

  IMember[] getSiblingsOfMember(IMember member) throws NotFoundException, BadConnectionException;

  IHierarchy[] getHierarchies(IDimension dimension)
      throws NotFoundException, BadConnectionException;

  IGeneration[] getGenerations(IHierarchy hierarchy)
      throws NotFoundException, BadConnectionException;

  IMember[] getMembers(IGeneration generation) throws NotFoundException, BadConnectionException;

  IDimension getDimensionOfMember(IMember member)
      throws NotFoundException, BadConnectionException;

  ICube getCubeOfMember(IMember member) throws NotFoundException, BadConnectionException;

  IProperty[] getPropertiesOfMember(IMember member)
      throws NotFoundException, BadConnectionException;
}
