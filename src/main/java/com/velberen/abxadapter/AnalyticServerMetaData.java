package com.velberen.abxadapter;

import com.alphablox.server.data.AbstractMetaData;
import com.alphablox.server.data.Cube;
import com.alphablox.server.data.Dimension;
import com.alphablox.server.data.Generation;
import com.alphablox.server.data.Hierarchy;
import com.alphablox.server.data.ICube;
import com.alphablox.server.data.IDimension;
import com.alphablox.server.data.IGeneration;
import com.alphablox.server.data.IHierarchy;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IProperty;
import com.alphablox.server.data.Member;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotAvailableException;
import com.alphablox.util.NotFoundException;
import com.velberen.ascs.ASCSUtils;
import com.velberen.ascs.AscsConnection;
import com.velberen.ascs.LogCompletion;
import com.velberen.ascs.SymphonyDimension;
import com.velberen.ascs.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AnalyticsServer specific class for handling and caching the
 * meta-data retrieved from an AscsConnection.
 * 
 */

public class AnalyticServerMetaData extends AbstractMetaData {
	/**
	 * AnalyticsServer can do performance tricks with Cubes, ASStructure opens a
	 * Cube once, then makes many calls and then closes the Cube.
	 */

	private String mCurrentModel;
	private AscsConnection mAscsConnection;
	private HashMap mHierMap; // map of unique hierarchy name to hierarchy
	private HashMap mHierGenCountMap; // map of hierarchy to generation count
	private LogCompletion mLogger;
	private boolean mAutoClose = false;
	
	private Collection symphonyDimensions = null;
	/**
	 * Create a AnalyticServerMetaData class
	 * 
	 * @param ascsConnection
	 *            parent AscsConnection
	 */
	AnalyticServerMetaData(AscsConnection ascsConnection) {
		mAscsConnection = ascsConnection;
		mCurrentModel = new String("");
		mHierMap = new HashMap();
		mHierGenCountMap = new HashMap();
	}

	/**
	 * Get the logger
	 */
	public LogCompletion getLogger() {
		return mAscsConnection.getLogger();
	}

	/**
	 * If the caller wants a performance gain and is willing to handle the subtle
	 * issues with closing cubes. Setting this to true will use a persistent Cube
	 * open trick, but save many network messages.
	 * 
	 * @param autoClose
	 *            boolean
	 */
	public void setAutoClose(boolean autoClose) {
		mAutoClose = autoClose;
		// Turning autoClose on closes whatever model is open right now. Turning it off leaves the
		// open model in place.
		canCloseCube();
	}

	/**
	 * This is called at the end of every publically reachable MetaData method and
	 * tries to close the Cube, based on the autoClose setting
	 */
	private void canCloseCube() {
		try {
			if (mAutoClose)
				saveCubeName("");
		} catch (Exception ex) {
			// Catch this exception, it is not fatal to other operations
			mCurrentModel = ""; // doesn't matter
		}
	}

	/**
	 * This method opens/closes the cube as required.
	 * 
	 * @param modelName
	 *            name of Model to open; null or "" to close model
	 * @return true if an open was done.
	 * @throws Exception
	 */
	private boolean saveCubeName(String modelName) throws Exception {
		if (modelName == null)
			modelName = "";

		boolean changedOpen = false;

		if (modelName.equals(mCurrentModel)) {
			return changedOpen; // already open
		}

		if (mCurrentModel.length() > 0) {
			// close the old Model
			mAscsConnection.closeModel(mCurrentModel);
		}

		if (modelName.length() > 0) {
			// open the new Model
			mAscsConnection.openModel(modelName);
			changedOpen = true;
		}

		mCurrentModel = modelName;
		return changedOpen;
	}

	/**
	 * Disconnect from the model, releasing the currently open model.
	 */
	public void disconnect() {
		// Failures are only printed. Since the close step throws before the current model is
		// reset, it stays recorded as open after a failure.
		try {
			saveCubeName("");
		} catch (Exception e) {
			// Ignore this, nothing to be done
			e.printStackTrace();
		}
	}

	/**
	 * Return an array of the root members for a particular Dimension.
	 * 
	 * @param dim
	 *            dimension
	 * @return list of root members
	 * @throws BadConnectionException
	 */
	public IMember[] getRootMembersOfDimension(IDimension dim) throws BadConnectionException {
		// Depth "1" asks for the top level members of the dimension only.
		return getChildrenOfDimension(dim.getCube().getName(), dim, "1");
	}

	/**
	 * Return an array of members for a particular relation to the Dimension, such
	 * as children of Dimension
	 * 
	 * @param modelName
	 *            model
	 * @param dim
	 *            dimension
	 * @param relation
	 *            type of relation, such as "Children"
	 * @return list of related members
	 * @throws BadConnectionException
	 */
	private IMember[] getRelationMembersForDimension(String modelName, IDimension dim, String relation)
			throws BadConnectionException {
		boolean closeCube = false;

		try {
			closeCube = saveCubeName(modelName);

			Document doc = null;
			Element el = null;
			if (doc != null)
				el = mAscsConnection.appendSOAPMsg(doc, ASCSUtils.cGetMembers);
			else {
				doc = mAscsConnection.createSimpleMessage(ASCSUtils.cGetMembers);
				el = mAscsConnection.findElementNS(doc, ASCSUtils.cGetMembers);
			}

			ASCSUtils.createElementAttribute(el, ASCSUtils.cModelName, modelName);
			ASCSUtils.createElementAttribute(el, ASCSUtils.cDimensionName, dim.getName());
			ASCSUtils.createElementAttribute(el, "relation", relation);
			ASCSUtils.createElementAttribute(el, "showHidden", "false"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "includeIsLeaf", "true"); //$NON-NLS-2$ 

			return (IMember[]) getObjectArray(doc, ASCSUtils.cGetMembers, ASCSUtils.cMember, dim);
		} catch (Exception e) {
			throw new BadConnectionException(e.getMessage());
		} finally {
			if (closeCube)
				canCloseCube();
		}
	}

	/**
	 * Return an array of children of a particular Dimension.
	 * 
	 * @param modelName
	 *            model
	 * @param dim
	 *            dimension
	 * @param depth
	 *            depth of children to return
	 * @return list of members
	 * @throws BadConnectionException
	 */
	private IMember[] getChildrenOfDimension(String modelName, IDimension dim, String depth)
			throws BadConnectionException {
		boolean closeCube = false;

		try {
			closeCube = saveCubeName(modelName);

			Document doc = null;
			Element el = null;
			if (doc != null)
				el = mAscsConnection.appendSOAPMsg(doc, ASCSUtils.cGetMembers);
			else {
				doc = mAscsConnection.createSimpleMessage(ASCSUtils.cGetMembers);
				el = mAscsConnection.findElementNS(doc, ASCSUtils.cGetMembers);
			}

			ASCSUtils.createElementAttribute(el, ASCSUtils.cModelName, modelName);
			ASCSUtils.createElementAttribute(el, ASCSUtils.cDimensionName, dim.getName());
			ASCSUtils.createElementAttribute(el, "relation", "Children"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "showHidden", "false"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "includeIsLeaf", "true"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "depth", depth);

			return (IMember[]) getObjectArray(doc, ASCSUtils.cGetMembers, ASCSUtils.cMember, dim);
		} catch (Exception e) {
			throw new BadConnectionException(e.getMessage());
		} finally {
			if (closeCube)
				canCloseCube();
		}
	}

	/**
	 * Return Dimension of which a given Member is a member.
	 * 
	 * @param member
	 *            given IMember
	 * @return IDimension corresponding to the given Member
	 */
	public IDimension getDimensionOfMember(IMember member) throws NotFoundException, BadConnectionException {
		IDimension dim = null;
		IHierarchy h = member.getHierarchy();
		// A member with no hierarchy has no dimension, so null is returned.
		if (h != null)
			dim = h.getDimension();
		return dim;
	}

	/**
	 * Return Cube in which a given Member is a Member
	 * 
	 * @param member
	 *            given IMember
	 * @return ICube corresponding to the given Member
	 */
	public ICube getCubeOfMember(IMember member) throws NotFoundException, BadConnectionException {
		ICube cube = null;
		IHierarchy h = member.getHierarchy();
		// A missing hierarchy or dimension gives null rather than an exception.
		if (h != null) {
			IDimension dim = h.getDimension();
			if (dim != null)
				cube = dim.getCube();
		}
		return cube;
	}

	/**
	 * Return Properties defined for a given Member
	 * 
	 * @param member
	 *            IMember
	 * @return IProperty objects for the given Member
	 */
	public IProperty[] getPropertiesOfMember(IMember member) throws NotFoundException, BadConnectionException {
		// Members never report properties here; the result is always an empty array.
		return new IProperty[0];
	}

	/**
	 * Given a memeber, return the array of siblings. This includes the passed
	 * member in the list.
	 */
	private IMember[] getSiblingsAndMember(IMember member) throws Exception {
		IMember[] sibs = null;
		// Get the parent
		IMember parent = getParentOfMember(member);
		// A member without a parent is taken to be a root, so its siblings are the dimension's
		// root members.
		if (parent == null) {
			// Assume it is a top-level member
			sibs = getRootMembersOfDimension(member.getHierarchy().getDimension());
		} else {
			sibs = this.getChildrenOfMember(parent);
		}
		return sibs;
	}

	/**
	 * Return an array of IMembers which have the same parent as the given member.
	 * 
	 * @param member
	 *            IMember whose siblings are requested
	 * @return array of siblings; size 0 if none
	 */
	public IMember[] getSiblingsOfMember(IMember member) throws NotFoundException, BadConnectionException {
		IMember[] sibs = null;
		IMember[] refinedSibs = null;

		try {
			sibs = getSiblingsAndMember(member);
		} catch (Exception ex) {
			throw new NotFoundException(ex.getMessage());
		}

		// if there are not siblings, something is wrong.

		int numSibs = sibs.length;
		// An empty list cannot be right, because the member itself should always be in it. It is
		// reported as not found.
		if (numSibs <= 0) // likely a bad connection
			throw new NotFoundException(
					ASCSUtils.lookupMsgs("SRPM9", new Object[] { "getSiblingsOfMember", member.getName() })); //$NON-NLS-2$

		// A single entry is the member alone, so there are no siblings. This is an empty result,
		// not an error.
		if (numSibs == 1)
		// An empty list means the member has no
		// siblings, which is a different case from an error
		{
			getLogger().logMsg("getSiblingsOfMember returns empty list");
			return new IMember[0];
		}

		// the array returned should not include this member

		refinedSibs = new IMember[numSibs - 1];
		int j = 0;
		for (int i = 0; i < numSibs; i++) {
			if (!member.getName().equals(sibs[i].getName())) {
				refinedSibs[j++] = sibs[i];
				if (j >= numSibs - 1)
					break;
			}
		}
		getLogger().logMsg("getSiblingsOfMember returns list of " + refinedSibs.length); //$NON-NLS-1$
		return refinedSibs;
	}

	/**
	 * Return direct children of a given Member; empty list if no children
	 * 
	 * @param member
	 *            IMember whose children are requested
	 * @return array of IMembers; array size 0 if none found
	 */
	public IMember[] getChildrenOfMember(IMember member) throws NotFoundException, BadConnectionException {
		getLogger().msg("getChildrenOfMember");
		IMember[] children = getRelationForMember(member, "Children");
		if (children.length > 0) {
			// since a member has children, their generation must be
			// set as the hierarchy generation
			int mbrGen = member.getGenerationLevel();
			setHierarchyGenCount(member.getHierarchy(), mbrGen + 1);
		}
		getLogger().send();
		getLogger().logMsg("getChildrenOfMember " + member.getUniqueName() + " returns " + children.length + " members");
		return children;
	}

	/**
	 * Return descendants of a given Member; empty list if no descendants
	 * 
	 * @param member
	 *            IMember whose descendants are requested
	 * @return array of IMembers; array size 0 if none found
	 */
	public IMember[] getDescendantsOfMember(IMember member) throws NotFoundException, BadConnectionException {
		// Any failure while listing is reported as NotFoundException, and the logger is flushed in
		// every case.
		getLogger().msg("getDescendantsOfMember");
		try {
			List descList = listDescendantsOfMember(member);

			IMember[] members = new IMember[descList.size()];
			return (IMember[]) descList.toArray(members);
		} catch (Exception ex) {
			throw new NotFoundException(ex.getMessage());
		} finally {
			getLogger().send();
		}
	}

	/**
	 * Returns a List of descendants for a given IMember. Used by the public methods
	 * getDescendants() and getLeafDescendants().
	 * 
	 * @param member
	 *            target IMember
	 * @return List of all descendants
	 * @throws Exception
	 */
	private List listDescendantsOfMember(IMember member) throws Exception {
		IDimension dim = member.getHierarchy().getDimension();
		ICube cube = dim.getCube();

		boolean closeCube = false;
		try {
			closeCube = saveCubeName(cube.getName());

			Document doc = null;
			Element el = null;
			if (doc != null)
				el = mAscsConnection.appendSOAPMsg(doc, ASCSUtils.cGetMembers);
			else {
				doc = mAscsConnection.createSimpleMessage(ASCSUtils.cGetMembers);
				el = mAscsConnection.findElementNS(doc, ASCSUtils.cGetMembers);
			}

			ASCSUtils.createElementAttribute(el, ASCSUtils.cModelName, cube.getName());
			ASCSUtils.createElementAttribute(el, ASCSUtils.cDimensionName, dim.getName());
			String fullName = getFullPath(member);
			String memberName = ASCSUtils.removeSubname(fullName, 0);
			ASCSUtils.createElementAttribute(el, ASCSUtils.cQname, memberName);
			ASCSUtils.createElementAttribute(el, "relation", "Descendants"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "includeIsLeaf", "true");
			ASCSUtils.createElementAttribute(el, "showHidden", "false"); //$NON-NLS-2$ 

			Document resDoc = mAscsConnection.sendDocument(doc, ASCSUtils.cGetMembers);
			Element resMemberEl = mAscsConnection.findElementNS(resDoc, "getMembersResponse");
			List memberList = new ArrayList();
			// With no response element the result is an empty list, not null.
			if (resMemberEl == null)
				return (memberList);
			decodeDescendantMembers(memberList, member,resMemberEl);
			
			// Find the max generation level for the descendants and set it
			// in the hierarchy if it is larger than the known generation count

			int maxGenLevel = 0;
			for (int i = 0; i < memberList.size(); i++) {
				IMember m = (IMember) memberList.get(i);
				if (m.getGenerationLevel() > maxGenLevel) {
					maxGenLevel = m.getGenerationLevel();
				}
			}
			if (maxGenLevel > 0) {
				setHierarchyGenCount(member.getHierarchy(), maxGenLevel);
			}
			return memberList;
		} finally {
			if (closeCube)
				canCloseCube();
		}
	}

	public IMember createMember(String name, String id, String path, boolean isLeaf, Object obj) {
		IDimension dim = null;
		IHierarchy hier = null;

		if (obj instanceof Dimension)
			dim = (Dimension) obj;
		else if (obj instanceof Hierarchy)
			hier = (Hierarchy) obj;

		// Only a Dimension or a Hierarchy owner is accepted; anything else, including null, yields
		// no member.
		if (dim == null && hier == null) {
			return null;
		}

		// The generation level is the number of subnames in the path, as counted by ASCSUtils, so
		// a deeper path gives a higher generation.
		int generationLevel = ASCSUtils.getSubnameCount(path);

		if (hier == null) {
			// Without a hierarchy, the first subname of the path names the cached hierarchy to
			// use.
			hier = getCachedHierarchy(ASCSUtils.getSubname(path, 0), generationLevel, dim);
		}

		if (dim == null) {
			dim = hier.getDimension();
		}

		String idContent = "";
		if (id.length() > 0) {
			idContent = "<" + id + ">";
		}

		// The unique name has the form "<id>cube.dim.path", with no "<id>" part when the id is
		// empty. For example, id "7", cube Sales, dim Time and path P give "<7>Sales.Time.P" when
		// no quoting is needed.
		String uniqueName = idContent 
						+ ASCSUtils.quoteIfNeeded(dim.getCube().getName())
				+ "." + ASCSUtils.quoteIfNeeded(dim.getName()) + "." + path;

		Member m = new Member(name, uniqueName, generationLevel, isLeaf, hier);
		return m;
	}

	/**
	 * Return a hierarchy as defined by a generation or tree walked to it.
	 */
	public IHierarchy getCachedHierarchy(String hierName, int generationLevel, IDimension dim) {
		// The cache key is "dim.hier", so the same hierarchy name in two dimensions gives two
		// entries. The first time a hierarchy is seen, its generation count is set to the level it
		// was seen at.
		String hierUniqueName = ASCSUtils.quoteIfNeeded(dim.getName()) + "." + ASCSUtils.quoteIfNeeded(hierName);
		Hierarchy h = (Hierarchy) mHierMap.get(hierUniqueName);
		if (h == null) {
			h = new Hierarchy(hierName, hierUniqueName, dim);
			mHierMap.put(hierUniqueName, h);
			// set the generation count to this level
			mHierGenCountMap.put(h, new Integer(generationLevel));
		}
		return h;
	}

	/**
	 * Record the generation count for a hierarchy if it is larger than the
	 * known count.
	 */
	public void setHierarchyGenCount(IHierarchy h, int genCount) {
		// The count only ever grows. A smaller or equal value leaves the recorded count unchanged.
		if (genCount > getHierarchyGenCount(h)) {
			mHierGenCountMap.put(h, new Integer(genCount));
		}
	}

	/**
	 * Get the recorded geneation count or 1.
	 */
	public int getHierarchyGenCount(IHierarchy h) {
		// A hierarchy with no recorded count is treated as having one generation.
		int iGen = 1;
		Integer i = (Integer) mHierGenCountMap.get(h);
		if (i != null)
			iGen = i.intValue();
		return iGen;
	}

	/*
	 * Recursively walk each member and its children and add to member list
	 * 
	 * This method relies on the OLAP Server always returning the entire list of
	 * descendants.
	 */
	private void decodeDescendantMembers(List memberList, IMember thisParent,Element element) throws Exception {
		NodeList nl = element.getChildNodes();
		IHierarchy hier = thisParent.getHierarchy();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE || !((Element) n).getTagName().equals(ASCSUtils.cMember))
				continue;

			Element el = (Element) n;
			String name = XMLUtils.getAttributeValue(el, ASCSUtils.cName);
			name = ASCSUtils.quoteIfNeeded(name);
			String isLeafStr = XMLUtils.getAttributeValue(el, "isLeaf");
			String id = XMLUtils.getAttributeValue(el, "ID");
			id = XMLUtils.escapeXML(id);
			String fullName = getFullPath(thisParent);

			IMember m = createMember(name, id, ASCSUtils.removeSubname(fullName, 1) + "." + name,
					isLeafStr.equals("true"), hier);
			memberList.add(m);
			decodeDescendantMembers(memberList, m, el);
		}

	}

	/**
	 * Return leaf level descendants of a given IMember - that is, children that do
	 * not have other descendants
	 * 
	 * @param member
	 *            parent IMember
	 * @return array of IMembers; array size 0 if none found
	 */
	public IMember[] getLeafDescendantsOfMember(IMember member) throws NotFoundException, BadConnectionException {
		getLogger().msg("getLeafDescendantsOfMember");

		try {
			List descList = listDescendantsOfMember(member);

			List leafList = new ArrayList();

			// Only members the server flagged as leaves are kept, in the order they came back.
			for (int i = 0; i < descList.size(); i++) {
				// add leaf level members to the list
				if (((IMember) descList.get(i)).getIsLeaf())
					leafList.add(descList.get(i));
			}

			IMember[] members = new IMember[leafList.size()];
			members = (IMember[]) leafList.toArray(members);
			return members;
		} catch (Exception ex) {
			throw new NotFoundException(ex.getMessage());
		} finally {
			getLogger().send();
		}
	}

	/**
	 * Return members of a particular relation based on a member in the Dimension.
	 * 
	 * @param dummyMember
	 *            member the relation is based on
	 * @param relation
	 *            type of relation with the member: "Parents", "Children"
	 * @return list of related members
	 * @throws NotFoundException
	 */
	private IMember[] getRelationForMember(IMember dummyMember, String relation) throws NotFoundException {
		boolean closeCube = false;

		try {
			IDimension dim = dummyMember.getHierarchy().getDimension();
			ICube cube = dim.getCube();

			closeCube = saveCubeName(cube.getName());

			Document doc = null;
			Element el = null;
			if (doc != null)
				el = mAscsConnection.appendSOAPMsg(doc, ASCSUtils.cGetMembers);
			else {
				doc = mAscsConnection.createSimpleMessage(ASCSUtils.cGetMembers);
				el = mAscsConnection.findElementNS(doc, ASCSUtils.cGetMembers);
			}

			ASCSUtils.createElementAttribute(el, ASCSUtils.cModelName, cube.getName());
			ASCSUtils.createElementAttribute(el, ASCSUtils.cDimensionName, dim.getName());

			String memberName = getFullPath(dummyMember);

			String memberIdFromUniqueName = null;
			String restOfUniqueName = null;
			String uname = dummyMember.getUniqueName();
			// A unique name that begins with "<id>" is looked up by member ID. Otherwise it is
			// looked up by its qualified name with the cube removed.
			if (uname.charAt(0) == '<') {
				int iEnd = uname.indexOf(">");
				memberIdFromUniqueName = uname.substring(1, iEnd);
				restOfUniqueName = uname.substring(iEnd + 1);
			}

			if (memberIdFromUniqueName != null && memberIdFromUniqueName.trim().length() > 0) {
				ASCSUtils.createElementAttribute(el, "memberID",
						XMLUtils.unEscapeHtmlSequence(memberIdFromUniqueName.trim()));
			} else {
				ASCSUtils.createElementAttribute(el, ASCSUtils.cQname, ASCSUtils.removeSubname(memberName, 0));
			}

			ASCSUtils.createElementAttribute(el, "relation", relation);
			ASCSUtils.createElementAttribute(el, "includeIsLeaf", "true"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "showHidden", "false"); //$NON-NLS-2$ 
			ASCSUtils.createElementAttribute(el, "include", "hierarchicalCalculatedMembers");

			// For "Parents", the returned members are parsed against a member built from the
			// parent path. This gives them unique names under the parent's parent rather than
			// under this member.
			if (relation.equals("Parents")) {
				String srcMemberName = ASCSUtils.removeSubname(memberName, 1);
				String parentName = ASCSUtils.removeLastSubname(srcMemberName, 1);
				// No parent path means the member is at the top, so the dimension is the owner and
				// any result is built as a root member.
				if (parentName.length() == 0) {
					return (IMember[]) getObjectArray(doc, ASCSUtils.cGetMembers, ASCSUtils.cMember, dim);
				}

				// Parent could be the root member (rare), or a child (normal)
				String lastName = ASCSUtils.getLastSubname(parentName, 0);
				IMember parentDummy = createMember(lastName, "", parentName, false, dummyMember.getHierarchy());
				return (IMember[]) getObjectArray(doc, ASCSUtils.cGetMembers, ASCSUtils.cMember, parentDummy);
			}

			return (IMember[]) getObjectArray(doc, ASCSUtils.cGetMembers, ASCSUtils.cMember, dummyMember);
		} catch (Exception e) {
			throw new NotFoundException(e.getMessage());
		} finally {
			if (closeCube)
				canCloseCube();
		}
	}

	/**
	 * Return list of AdhocObject based on Document. The owner can be null and is
	 * used for chaining the relationships and getting the hierarchical parent/child
	 * relationships.
	 * 
	 * @return array of parsed objects
	 * @throws Exception
	 */
	private Object[] getObjectArray(Document doc, String getXXXName, String typeName, Object owner) throws Exception {
		Document response = mAscsConnection.sendDocument(doc, getXXXName);

		// Only the first matching element is passed on. parseObject reaches the others through its
		// sibling and child recursion, so all of them end up in the list in document order.
		NodeList nl = response.getElementsByTagName(typeName);
		List cubeList = new ArrayList();
		if (nl.getLength() == 0)
			return createObjectArray(cubeList, typeName);

		parseObject((Element) nl.item(0), typeName, owner, cubeList);

		return createObjectArray(cubeList, typeName);
	}

	/**
	 * Generically parse an XML Object and call the appropriate constructor. This
	 * does not handle Date and other situations where setters are needed. This
	 * could likely be changed that way.
	 */
	private void parseObject(Element el, String typeName, Object owner, List list) throws Exception {
		Object obj = null;

		if (typeName.equals(ASCSUtils.cMember)) {
			String name = XMLUtils.getAttributeValue(el, ASCSUtils.cName);
			name = ASCSUtils.quoteIfNeeded(name);
			String id = XMLUtils.getAttributeValue(el, "ID");
			id = XMLUtils.escapeXML(id);
			boolean isLeaf = XMLUtils.getAttributeValue(el, "isLeaf").equals("true");

			// Handle cases where the name contains a "."

			Node mbrsNode = el.getParentNode();
			String fullName = "";
			if (mbrsNode.getLocalName().equals("getMembersResponse")) {
				fullName = XMLUtils.getAttributeValue(mbrsNode, "fullPath");
			}
			if (fullName.length() == 0)
				fullName = name;

			if (owner instanceof IDimension) {
				obj = createMember(name, id, fullName, isLeaf, (IDimension) owner);
			} else {
				String nameWithParent = getFullPath((IMember) owner) + "." + name;

				IHierarchy hier = ((IMember) owner).getHierarchy();
				obj = createMember(name, id, ASCSUtils.removeSubname(nameWithParent, 1), isLeaf, hier);
			}

		} else if (typeName.equals("Model")) {
			String modelName = XMLUtils.getAttributeValue(el, ASCSUtils.cName);
			obj = new com.alphablox.server.data.Cube(modelName);
		} else if (typeName.equals(ASCSUtils.cDimension)) {
			String dimName = XMLUtils.getAttributeValue(el, ASCSUtils.cName);
			int dimType = getDimensionType(XMLUtils.getTextForId(el, "Type"));
			String uniqueName = ASCSUtils.quoteIfNeeded(((ICube) owner).getName()) + "."
					+ ASCSUtils.quoteIfNeeded(dimName);
			obj = new com.alphablox.server.data.Dimension(dimName, uniqueName, dimType, (ICube) owner);
		} else {
			throw new Exception("AnalyticServerMetaData.createObject: "
					+ ASCSUtils.lookupMsgs("SRPM3", new Object[] { typeName }));
		}
		list.add(obj);

		// recurse on any child elements

		Element oChild = XMLUtils.getElementChild(el, typeName);
		if (oChild != null)
			parseObject(oChild, typeName, obj, list);

		// recurse on any additional elements, this time treat owner as
		// passed to me because it is the same as the parent

		Element oSib = XMLUtils.getNextElementSibling(el);
		if (oSib != null)
			parseObject(oSib, typeName, owner, list);
	}

	/**
	 * Convert the typed list to an array
	 */
	private Object[] createObjectArray(List list, String typeName) throws Exception {
		// The array is built with the element type that the caller casts to (Member[], Cube[] or
		// Dimension[]), so casts such as (IMember[]) in the callers succeed at run time. An empty
		// list still yields an empty typed array, never null.
		int numObjs = list.size();
		if (typeName.equals(ASCSUtils.cMember)) {
			Member[] a = new Member[numObjs];
			a = (Member[]) list.toArray(a);
			return a;
		} else if (typeName.equals("Model")) {
			Cube[] a = new Cube[numObjs];
			a = (Cube[]) list.toArray(a);
			return a;
		} else if (typeName.equals(ASCSUtils.cDimension)) {
			Dimension[] a = new Dimension[numObjs];
			a = (Dimension[]) list.toArray(a);
			return a;
		}
		throw new Exception("AnalyticServerMetaData.createObjectArray: "
				+ ASCSUtils.lookupMsgs("SRPM3", new Object[] { typeName }));
	}

	/**
	 * Return parent of a given IMember
	 * 
	 * @param member
	 *            member whose parent is requested
	 * @return parent
	 * @throws NotFoundException
	 */
	public IMember getParentOfMember(IMember member) throws NotFoundException, BadConnectionException {
		getLogger().msg("getParentOfMember given uniqueName " + member.getUniqueName());
		IMember parent = null;

		try {
			// ask for all the parents from the server and if more than one,
			// find the one that matches the prefix of the member

			IMember[] myParents = getRelationForMember(member, "Parents");

			if (myParents.length == 0) {
				// we are done, no parents, return value of null
				getLogger().logMsg("getParentOfMember returns null");
				return parent;
			}
			if (myParents.length == 1) {
				parent = myParents[0];
				getLogger().logMsg("getParentOfMember return0s " + parent.getUniqueName());
				return parent;
			}

			// Several parents can come back. The parent name is taken from the member's own unique
			// name to pick the right one. If none matches, the first one returned is used.
			String thisName = ASCSUtils.getLastSubname(ASCSUtils.removeLastSubname(member.getUniqueName(), 0), 0);
			for (int ii = 0; ii < myParents.length; ii++) {
				if (thisName.equals(myParents[ii].getName())) {
					parent = myParents[ii];
					getLogger().logMsg("getParentOfMember return1s " + parent.getUniqueName());
					return parent;
				}
			}

			if (parent == null && myParents.length >= 1)
				parent = myParents[0];

			getLogger().logMsg("getParentOfMember return2s " + parent.getUniqueName());
			return parent;

		} finally {
			getLogger().send();
		}
	}

	/**
	 * Return members of a given Generation
	 * 
	 * @param generation
	 *            generation
	 * @return members in the generation
	 * @throws NotFoundException
	 */
	public IMember[] getMembers(IGeneration generation) throws NotFoundException, BadConnectionException {
		getLogger().msg("getMembers(generation)");

		try {
			IMember members[] = null;
			IDimension dim = generation.getHierarchy().getDimension();

			members = getChildrenOfDimension(dim.getCube().getName(), dim,
					String.valueOf(generation.getGenerationNumber()));

			// The server may return members of other generations too,
			// so take the ones that match

			List lvlMemberList = new ArrayList();
			// Only members whose generation equals the requested one are kept. For example, asking
			// for generation 2 drops any generation 1 or 3 members the server sent.
			for (int i = 0; i < members.length; i++) {
				int mbrGen = members[i].getGenerationLevel();
				if (mbrGen == generation.getGenerationNumber())
					lvlMemberList.add(members[i]);
			}
			IMember mem[] = new IMember[lvlMemberList.size()];
			Iterator it = lvlMemberList.iterator();
			int i = 0;
			while (it.hasNext())
				mem[i++] = (IMember) it.next();

			getLogger().logMsg("getMembers(generation) returns " + mem.length + " members");
			return mem;
		} finally {
			getLogger().send();
		}
	}

	/**
	 * Return all Generations of a given Hierarchy
	 * 
	 * @param hier
	 *            hierarchy to derive Generations
	 * @return Generation objects in the Hierarchy
	 * @throws NotFoundException
	 */
	public IGeneration[] getGenerations(IHierarchy hier) throws NotFoundException, BadConnectionException {
		getLogger().msg("getGenerations(hier)");
		int mbrGen = getHierarchyGenCount(hier);

		// Generations are numbered from 1. For example, a recorded count of 3 gives Generation1,
		// Generation2 and Generation3, with numbers 1 to 3.
		IGeneration[] gens = new IGeneration[mbrGen];
		for (int i = 0; i < mbrGen; i++) {
			String name = "Generation" + (i + 1);
			gens[i] = new Generation(name, name, i + 1, hier);
		}
		getLogger().send();
		getLogger().logMsg("getGenerations returns " + gens.length + " IGeneration objects");
		return gens;
	}

	/**
	 * Return an array of all hierarchies in a dimension
	 */
	public IHierarchy[] getHierarchies(IDimension dim) throws NotFoundException, BadConnectionException {
		getLogger().msg("getHeirarchies(dim)");

		IMember root[] = getRootMembersOfDimension(dim);
		// One entry is made per root member, so roots sharing a cached hierarchy put the same
		// hierarchy in the array more than once.
		IHierarchy hier[] = new IHierarchy[root.length];
		for (int i = 0; i < root.length; i++) {
			hier[i] = root[i].getHierarchy();
		}
		getLogger().send();
		return hier;
	}

	/**
	 * Return an array of all dimensions through the IMetaData interface.
	 * 
	 * @param cube
	 *            Cube to derive Dimensions
	 * @return array of Dimensions
	 * @throws BadConnectionException
	 */
	public IDimension[] getDimensions(ICube cube) throws NotFoundException, BadConnectionException {
		getLogger().msg("getDimensions");
		boolean closeCube = false;

		try {
			closeCube = saveCubeName(cube.getName());

			Document doc = null;
			Element el = null;
			if (doc != null)
				el = mAscsConnection.appendSOAPMsg(doc, "getDimensions");
			else {
				doc = mAscsConnection.createSimpleMessage("getDimensions");
				el = mAscsConnection.findElementNS(doc, "getDimensions");
			}

			ASCSUtils.createElementAttribute(el, ASCSUtils.cModelName, cube.getName());

			return (IDimension[]) getObjectArray(doc, "getDimensions", ASCSUtils.cDimension, cube);
		} catch (Exception e) {
			throw new BadConnectionException(e.getMessage());
		} finally {
			// The log is sent before the model is closed, so a close failure cannot stop the log
			// being sent.
			getLogger().send();
			if (closeCube)
				canCloseCube();
		}
	}

	/**
	 * Return an array of all Cubes through the IMetaData interface.
	 * 
	 * @return array of cubes
	 * @throws BadConnectionException
	 */
	public ICube[] getCubes() throws BadConnectionException {
		try {
			// Listing models needs no model open, so no open or close happens here, and the models
			// have no owner.
			Document doc = mAscsConnection.createSimpleMessage("getModels");
			return (ICube[]) getObjectArray(doc, "getModels", "Model", null);
		} catch (Exception e) {
			throw new BadConnectionException(e.getMessage());
		}
	}

	/**
	 * Map from AnalyticsServer dimension types to IDimension types
	 */
	private int getDimensionType(String ascsType) {
		// TODO: map the types
		return 0;
	}

	/**
	 * Find the dimension within the given list of Cubes. null is returned if not
	 * found. An unqualified dimensionName is limited to searching inside one cube.
	 * 
	 * For AnalyticsServer, the dimensionName is unqualified or
	 * cubeName.dimensionName or (rarely cubeName.dimensionName.memberName))
	 */
	public IDimension resolveDimension(String dimensionName, ICube[] cubes)
			throws BadConnectionException, DataException, NotFoundException {
		IDimension myDim = null;
		getLogger().logMsg("resolveDimension given dimensionName " + dimensionName);
		try {
			// iPos must be above 0, so a leading "." is not taken as a cube separator. For
			// example, "Sales.Time.Q1" gives cube "Sales" and dimension "Time"; "Time" alone
			// searches every cube.
			int iPos = dimensionName.indexOf(".");
			String cubeName = null;
			String myDimensionName = dimensionName;
			if (iPos > 0) {
				cubeName = dimensionName.substring(0, iPos);
				myDimensionName = dimensionName.substring(iPos + 1);
				iPos = myDimensionName.indexOf(".");
				if (iPos > 0) {
					myDimensionName = myDimensionName.substring(0, iPos);
				}
			}
			for (int i = 0; i < cubes.length; i++) {
				ICube cube = cubes[i];
				if (cubeName != null && !cube.getName().equals(cubeName)) // not a match
					continue;
				IDimension dims[] = getDimensions(cube);
				for (int ii = 0; ii < dims.length; ii++) {

					IDimension dim = dims[ii];
					// A dimension matches either on its full unique name or on its plain name. The
					// first match in cube order wins.
					if (dim.getUniqueName().equals(dimensionName)) {
						myDim = dim;
						break;
					}
					if (dim.getName().equals(myDimensionName)) {
						myDim = dim;
						break;
					}
				}
				if (myDim != null) {
					break;
				}
			}
			if (myDim != null)
				getLogger().logMsg("resolveDimension returns " + myDim.getUniqueName());
			return myDim;
		} finally {
			getLogger().send();
		}
	}

	/**
	 * Return member corresponding to a Unique Name. Unique Names are of the format
	 * cube.dimension.path, optionally prefixed by a member id in angle brackets.
	 * 
	 * @param uname
	 *            unique name of member
	 * @param cubes
	 *            Cubes, usually retrieved from getCubes()
	 * @return IMember corresponding to the uniqueName
	 */
	public IMember resolveMember(String uname, ICube[] cubes) throws BadConnectionException, DataException,
			NotFoundException {
		return resolveMember(uname, cubes, false);
	}

	public IMember resolveMember(String uname, ICube[] cubes, boolean debug)
			throws BadConnectionException, DataException, NotFoundException {

		try {

			// In debug mode both shortcuts are skipped: the name is logged as a display name, and
			// the member found by it is rebuilt below with its full path.
			if (!debug) {
				IMember m = resolveMemberWithoutASCall(uname);
				if (m != null) {
					return m;
				}
			}

			String path = uname;

			if (path.charAt(0) == '<') {
				int pos = path.indexOf(">");
				path = path.substring(pos + 1);
				path = ASCSUtils.getSubname(path, 1);
			}

			String cubeName = ASCSUtils.getSubname(path, 0);

			if (debug)
				getLogger().logMsg("resolveMember given displayname " + uname);
			else
				getLogger().logMsg("resolveMember given uniquename " + uname);

			getLogger().msg("resolveMember");

			IMember m = null;
			String errMsg = "resolveMember cannot find " + uname;
			try {
				if (!debug) {
					// Try the fast way using the unique name
					m = getMemberByUniqueName(uname);
					if (m != null) {
						getLogger().logMsg("resolveMember returns " + m.getUniqueName());
						return m;
					}

					String memName = ASCSUtils.getLastSubname(uname, 0);
				} else
					m = getMemberByUniqueName(uname);

			} catch (Exception e) {
				throw new NotFoundException(e.toString());
			}

			if (m != null) {
				String identifier = "";
				String uniqueName = m.getUniqueName();
				if (uniqueName.charAt(0) == '<') {
					int pos = uniqueName.indexOf(">");
					identifier = uniqueName.substring(1, pos);
				}

				String membersFullPath = "";
				// Use the getParent, which handles the OLAP Server requirements
				IMember mParent = null;
				boolean found = true;
				try {
					mParent = getParentOfMemberFromCache(m);
				} catch (NotAvailableException nae) {
					found = false;
				}

				if (found) {
					membersFullPath = mParent.getUniqueName() + "." + m.getName();
				} else {
					IMember iterateMember = m;
					do {
						if (membersFullPath.length() == 0) {
							membersFullPath = iterateMember.getName();
						} else {
							membersFullPath = iterateMember.getName() + "." + membersFullPath;
						}

						iterateMember = getParentOfMember(iterateMember);

					} while (iterateMember != null);
				}

				IMember outerMember = createMember(m.getName(), identifier, membersFullPath, m.getIsLeaf(),
						m.getHierarchy().getDimension());

				getLogger().logMsg("resolveMember returns " + outerMember.getUniqueName());
				return outerMember;
			}
			throw new NotFoundException(errMsg);
		} finally {
			getLogger().send();
		}
	}

	/**
	 * Derive the member directly from a unique name that carries a member id,
	 * without calling the OLAP Server. Returns null if the name lacks any part.
	 */
	private IMember resolveMemberWithoutASCall(String uniqueName) {
		// This works only for names of the form "<id>cube.dim.path". Without the prefix, or with
		// any empty part, the result is null.
		String path = uniqueName;
		IMember m = null;
		try {
			String identifier = "";
			String memberName = "";
			String dimName = "";
			String cubeName = "";
			String memberFullPath = "";

			if (path.charAt(0) == '<') {
				int pos = path.indexOf(">");
				identifier = path.substring(1, pos);
				String remainder = path.substring(pos + 1);
				memberName = ASCSUtils.getLastSubname(remainder, 0);
				cubeName = ASCSUtils.getSubname(remainder, 0);
				dimName = ASCSUtils.getSubname(remainder, 1);
				memberFullPath = ASCSUtils.removeSubname(remainder, 1);
			}

			if (identifier == null || identifier.trim().length() == 0)
				return null;
			if (memberName == null || memberName.trim().length() == 0)
				return null;
			if (dimName == null || dimName.trim().length() == 0)
				return null;
			if (cubeName == null || cubeName.trim().length() == 0)
				return null;
			if (memberFullPath == null || memberFullPath.trim().length() == 0)
				return null;

			String dimUniqueName = ASCSUtils.quoteIfNeeded(cubeName) + "." + ASCSUtils.quoteIfNeeded(dimName);
			// The member built here is always marked as not a leaf, and it gets a new Dimension
			// and Cube rather than cached ones.
			m = createMember(memberName, identifier, memberFullPath, false, new Dimension(dimName, dimUniqueName, 0,
					new Cube(cubeName)));

		} catch (Exception e) {
			m = null;
		}
		return m;
	}

	/**
	 * Return the unique name of a member without its leading member id.
	 *
	 * @param m
	 *            member
	 * @return unique name without the "<id>" prefix
	 */
	public static String getFullPath(IMember m) {
		// The "<id>" prefix is stripped. For example, "<12>Sales.Time.Q1" becomes "Sales.Time.Q1",
		// while names without a prefix are returned as they are.
		String path = m.getUniqueName();
		if (path.charAt(0) == '<') {
			int pos = path.indexOf(">");
			path = path.substring(pos + 1);
		}
		return path;

	}

	/**
	 * Query the OLAP Server for a single member by model, dimension, path and
	 * optional member id. Returns null if not found or on error.
	 *
	 * @param modelName
	 *            model
	 * @param dimName
	 *            dimension
	 * @param mbrName
	 *            member path
	 * @param memberId
	 *            member id, may be empty
	 * @return IMember found, or null
	 */
	private IMember getMemberByName(String modelName, String dimName, String mbrName, String memberId) {
		boolean closeCube = false;

		try {

			getLogger().logMsg("resolveMember- getMemberByName modelName=" + modelName + " dimName=" + dimName
					+ " mbrName=" + mbrName + " memberId=" + memberId);

			closeCube = saveCubeName(modelName);

			// Fire up the ASCS call to getMembers
			Document doc = mAscsConnection.createSimpleMessage(ASCSUtils.cGetMembers);
			Element el = mAscsConnection.findElementNS(doc, ASCSUtils.cGetMembers);
			ASCSUtils.createElementAttribute(el, ASCSUtils.cModelName, modelName);
			ASCSUtils.createElementAttribute(el, ASCSUtils.cDimensionName, dimName);
			// The member ID is sent unescaped, because it is stored XML-escaped inside unique
			// names.
			if (memberId != null && memberId.length() > 0)
				ASCSUtils.createElementAttribute(el, "memberID", XMLUtils.unEscapeHtmlSequence(memberId));

			// For a name that still carries "<id>", everything up to and including the dimension
			// segment is dropped. For example, "<1>Cube.Dim.A.B" with dimension "Dim" leaves
			// "A.B".
			if (mbrName.indexOf("<") == 0) {
				String tmpName = mbrName;
				int iStart = tmpName.indexOf(".") + 1;
				while (!tmpName.startsWith(dimName, iStart)) {
					String rest = tmpName.substring(iStart);
					iStart = rest.indexOf(".");
					tmpName = rest.substring(iStart);
				}
				String beforeHier = tmpName.substring(iStart);

				mbrName = beforeHier.substring(beforeHier.indexOf(".") + 1);
			}

			ASCSUtils.createElementAttribute(el, ASCSUtils.cFullPath, mbrName);
			ASCSUtils.createElementAttribute(el, "showHidden", "false");
			ASCSUtils.createElementAttribute(el, "relation", "Self"); //$NON-NLS-2$
			ASCSUtils.createElementAttribute(el, "includeIsLeaf", "true"); //$NON-NLS-2$
			ASCSUtils.createElementAttribute(el, "returnFullPath", "true"); //$NON-NLS-2$
			ASCSUtils.createElementAttribute(el, "include", "hierarchicalCalculatedMembers"); //$NON-NLS-2$

			String dimUniqueName = ASCSUtils.quoteIfNeeded(modelName) + "." + ASCSUtils.quoteIfNeeded(dimName);
			Dimension dim = new Dimension(dimName, dimUniqueName, 0, new Cube(modelName));
			// The dimension is built on the spot for parsing only. The first member returned is
			// taken as the match.
			Member[] myMembers = (Member[]) getObjectArray(doc, ASCSUtils.cGetMembers, ASCSUtils.cMember, dim);
			if (myMembers.length == 0)
				return null;
			return myMembers[0];
		} catch (Exception e) {
			return null;
		} finally {
			if (closeCube)
				canCloseCube();
		}
	}

	/**
	 * Return member corresponding to a Unique Name by splitting it into cube,
	 * dimension, member path and optional member id and querying the server.
	 * 
	 * @param path
	 *            unique name of member
	 * @return IMember corresponding to the uniqueName, or null
	 */
	private IMember getMemberByUniqueName(String path) {
		String identifier = "";
		String uniqueName = path;

		if (uniqueName.charAt(0) == '<') {
			int pos = uniqueName.indexOf(">");
			identifier = uniqueName.substring(1, pos);
			uniqueName = uniqueName.substring(pos + 1);
		}

		String cubeName = ASCSUtils.getSubname(uniqueName, 0);
		// A cube name and a dimension name are required. The member path may be empty only when a
		// member id is present.
		if (cubeName.length() == 0)
			return null;

		String andSubname = ASCSUtils.getSubname(uniqueName, 1);
		String dimName = ASCSUtils.getLastSubname(andSubname, 0);
		if (dimName.length() == 0)
			return null;

		String memberName = ASCSUtils.removeSubname(uniqueName, 1);
		if (memberName.length() == 0 && identifier.length() == 0)
			return null;

		return getMemberByName(cubeName, dimName, memberName, identifier);
	}

	public Collection getSymphonyDimensions() {
		return symphonyDimensions;
	}

	public void setSymphonyDimensions(Collection symphonyDimensions) {
		this.symphonyDimensions = symphonyDimensions;
	}
	
	public SymphonyDimension getSymphonyDimension(String name) {
		SymphonyDimension sDim = null;
		if(symphonyDimensions != null) {
			Iterator it = symphonyDimensions.iterator();
			while(it.hasNext())
			{
				// This is a linear search by dimension name. The result is null when no name
				// matches or when no collection has been set.
				sDim = (SymphonyDimension)it.next();
				if (name.equals(sDim.getDimensionName())) {
					return sDim;
				} else {
					sDim = null;
				}
			}
		}
		
		return sDim;
	}
}
