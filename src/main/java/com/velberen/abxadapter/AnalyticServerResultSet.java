/*
 * Runs multidimensional queries against an analytic server for the AbstractResultSet framework. An
 * MDQuery becomes a startQuery XML document with an XQL body, which is sent or answered from a
 * cached report, and the reply's Columns, Rows, Slices and cell values are parsed into the
 * inherited schema, data and cubeSize. mSQdom is a tracked copy of that document that drill,
 * keep/remove, pivot and swap operations edit in place before rerunning; when tracking is off they
 * defer to the superclass. mOrigAscsUri chooses between a nested Dimension/Member layout and a
 * flat layout of numbered Group elements linked by groupID.
 */
package com.velberen.abxadapter;

import com.alphablox.internal.data.IMDBOptions;
import com.alphablox.server.data.AbstractResultSet;
import com.alphablox.server.data.Cube;
import com.alphablox.server.data.Dimension;
import com.alphablox.server.data.Hierarchy;
import com.alphablox.server.data.ICube;
import com.alphablox.server.data.IDataSort;
import com.alphablox.server.data.IDimension;
import com.alphablox.server.data.IHierarchy;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMDQuery;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IQuery;
import com.alphablox.server.data.IQueryAxis;
import com.alphablox.server.data.ISchema;
import com.alphablox.server.data.ISlicerAxis;
import com.alphablox.server.data.ITuple;
import com.alphablox.server.data.MDQuery;
import com.alphablox.server.data.Member;
import com.alphablox.server.data.Schema;
import com.alphablox.server.data.SchemaAxis;
import com.alphablox.server.data.SlicerAxis;
import com.alphablox.server.data.TextualQuery;
import com.alphablox.server.data.Tuple;
import com.alphablox.server.data.postprocessors.ParentFirstLastEngine;
import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.alphablox.server.data.utils.SortIndirection;
import com.alphablox.util.BadConnectionException;
import com.alphablox.util.CouldNotCreateException;
import com.alphablox.util.DataException;
import com.alphablox.util.NotFoundException;
import com.alphablox.util.NotSupportedException;
import com.velberen.ascs.ASCSUtils;
import com.velberen.ascs.CachedReportParser;
import com.velberen.ascs.CellDataParser;
import com.velberen.ascs.ISymphonyCell;
import com.velberen.ascs.LogCompletion;
import com.velberen.ascs.SOAPUtils;
import com.velberen.ascs.SharedAscsConnection;
import com.velberen.ascs.XMLUtils;
import com.velberen.ascs.XQLCellSetParser;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the result set from a Symphony server.
 */
public class AnalyticServerResultSet extends AbstractResultSet {

  /**
   * Source of the shared server connection, logger, option values, MDB options and metadata used
   * by every query and drill operation.
   */
  private AnalyticServerConnection myConnection;
  private Object connectionLock;
  private boolean containsCalculatedMembers = false;
  /**
   * Tuple limits checked in generateStartQueryDoc: axis 0 is compared with maxCols and every other
   * axis with maxRows, and a larger axis raises SRPM8 before any request is built.
   */
  private int maxRows;
  private int maxCols;
  /**
   * Stored from the constructor; the short constructor passes 5000.
   */
  private int maxDTRows;
  /**
   * Reset to false at the start of each executeQuery(Document). It is set when the reply has no
   * XQLCellSet, in which case schema and data keep their previous contents, or when the reply has
   * no row, column or slicer axis.
   */
  private boolean noResultSetWasReturned = false;

  /**
   * Name of the model currently opened on the shared connection by saveCubeName, or an empty
   * string when none is open; it is the name passed to the next closeModel call.
   */
  private String mCurrentModel = "";
  /**
   * Texts of the Warning elements in the last reply, cleared before each send. getWarnings copies
   * them out, and executeQuery(IQuery, ArrayList) appends them to any DataException message.
   */
  private List mywarnings = null;
  /**
   * Null means no tracking: drill, keep/remove, pivot and swap then hand their work to the
   * superclass, and executeQuery(IQuery, ArrayList) regenerates the document from the query on
   * every run.
   */
  private Document mSQdom = null; // the startQuery document,with XQL body,derived from query tree
  /**
   * Fixed in the constructor from the shared connection. When true, the nested Dimension/Member
   * layout with dimensionCount attributes is used, XQL carries no namespace, and every editing
   * operation discards mSQdom.
   */
  private boolean mOrigAscsUri = false;
  private int mcellIndex = -1;
  private int mrepeatCount = 0;
  /**
   * Cell information flags copied into the CellAttributes element by setCellAndMemberAttributes;
   * executeNewQuery sets them from the CellAttributes of a textual query.
   */
  private boolean mNeedUevInfo = false;
  private boolean mNeedCanWriteBack = false;
  private boolean mNeedCanEditUEVInfo = false;
  private boolean mNeedFormatString = false;
  /**
   * Binary parts of the last reply. When the XQLCellSet has no CellValues element, the first entry
   * is parsed as the cell data; the AutoCalc OFF path sets this to null.
   */
  private byte[][] mAttachments = null;
  /**
   * Default to true; setCellAndMemberAttributes writes includeFormat, includeDataType and
   * returnLevelName on MemberAttributes whenever any of them is true.
   */
  private boolean mNeedIncludeDataType = true;
  private boolean mNeedIncludeFormat = true;
  private boolean mNeedReturnLevelName = true;

  /**
   * Clone of the query that createSyncedMDQueryFromSchema rebuilt after the last execution.
   * executeNewQuery turns it into a startQuery document, both to compare against the incoming
   * query axis by axis and to rebuild mSQdom when it is missing.
   */
  private IQuery shadowquery = null;
  /**
   * Set when a textual query's XQL contains a NoDOM element. While it is true, executeNewQuery and
   * every drill, keep/remove, pivot and swap call start by discarding mSQdom.
   */
  private boolean noDom = false;
  /**
   * When true, a model opened for a query is closed again once that query finishes, and
   * setAutoClose(true) closes the current model at once.
   */
  private boolean mAutoClose = false;

  /**
   * Namespace bound to the xql prefix on outgoing XQL and used to find XQL and XQLCellSet in
   * replies; the constructor replaces this default with the shared connection's value.
   */
  private String cXQLURI = "http://velberen.com/xql/1.6";

  /**
   * Being static, the counter is shared by every instance. generateStartQueryDoc sets it to 0
   * before building each axis tree, so a group's ID is its creation order within that axis.
   */
  private static int groupid = 0; // an identity for collection of shared members
                                  // during a getQueryResults

  class MbrTree
  { /*
     * A traversal tree for a query axis: each node holds a member and the group of members
     * nested under it on the following dimension.
     */
    private IMember item = null;
    /**
     * Child group holding the members nested under item on the next dimension; null marks a leaf,
     * that is, the last member of a tuple.
     */
    private MbrGroup mGroup = null;
    /**
     * Cached hash; 0 means not yet computed, so a hash that happens to be 0 is recomputed on every
     * call.
     */
    private int mCode = 0;

    /**
     * A null item is used for the root of an axis tree, whose group holds the outermost members.
     */
    MbrTree(IMember item)
    {
      this.item = item;
      mGroup = null;
      mCode = 0;
    }

    public IMember getItem()
    {
      return item;
    }

    /**
     * Creates the child group on first use and always appends a new subtree, even for a member
     * already present; generateStartQueryDoc calls findTree first so that each member appears once
     * per parent.
     */
    public MbrTree add(IMember itemAdd)
    {
      if (mGroup == null) mGroup = new MbrGroup();
      return mGroup.add(itemAdd);
    }

    /**
     * Searches only the direct children, by unique name; returns null for a leaf.
     */
    public MbrTree findTree(IMember mbr)
    {
      if (mGroup == null) return null;
      return mGroup.findTree(mbr);
    }

    /**
     * Combines the item's name hash with the group's hash by XOR and caches the result on the
     * first call. The tree must therefore be complete before it is hashed; this holds because
     * HashMap lookups only start after the whole axis has been added.
     */
    public int hashCode()
    {
      if (mCode == 0 && item != null)
      {
        mCode = item.getName().hashCode();
        if (mGroup != null) mCode ^= mGroup.hashCode();
      }
      return mCode;
    }

    /**
     * Two subtrees are equal when their items have the same unique name and either both are leaves
     * or their groups hold equal subtrees in the same order. This lets two outer members whose
     * nested member sets match share one group ID.
     */
    public boolean equals(Object other)
    {
      if (!(other instanceof MbrTree)) return false;
      boolean b = false;
      MbrTree mt = (MbrTree) other;
      if (!item.getUniqueName().equals(mt.item.getUniqueName())) return b;
      if (mGroup == null && mt.mGroup == null) return true;
      if (mGroup != null && mt.mGroup != null) return mGroup.equals(mt.mGroup);
      return b;
    }
  }

  /**
   * Equality and hashing of a group depend on its whole subtree, so a group can serve as a HashMap
   * key that maps a repeated nested member set to a single group ID.
   */
  class MbrGroup
  { /*
     * A collection of MbrTree trees, used to group members on a dimension of the SQ traversal
     * tree.
     */
    private List kids = null;
    /**
     * Cached XOR of the children's hashes; 0 means not computed.
     */
    private int mCode = 0;
    /**
     * Dimension of the members in this group, taken from the first member added.
     */
    private IDimension mDim = null;
    /**
     * Creation number taken from the static groupid counter.
     */
    private int mID = 0;

    MbrGroup()
    {
      mCode = 0;
      mDim = null;
      kids = new ArrayList();
      mID = groupid++;
    }

    /**
     * Appends a fresh subtree for c and returns it, so the caller can continue the tuple below it;
     * the dimension is recorded from the first member only.
     */
    public MbrTree add(IMember c)
    {
      if (mDim == null) mDim = c.getHierarchy().getDimension();
      MbrTree mt = new MbrTree(c);
      kids.add(mt);
      return mt;
    }

    /**
     * XOR ignores order, so groups with the same members in a different order share a hash; equals
     * compares in order and still tells them apart.
     */
    public int hashCode()
    {
      if (mCode == 0)
      {
        for (int i = 0; i < kids.size(); i++)
        {
          MbrTree mt = (MbrTree) kids.get(i);
          mCode ^= mt.hashCode();
        }
      }
      return mCode;
    }

    /**
     * Equal when both hold the same number of subtrees and each pair at the same position is
     * equal. Two empty groups compare unequal because b starts false, but a group is only created
     * when a member is added to it.
     */
    public boolean equals(Object other)
    {
      if (!(other instanceof MbrGroup)) return false;
      boolean b = false;
      MbrGroup mg = (MbrGroup) other;
      if (kids.size() != mg.kids.size()) return b;
      for (int i = 0; i < kids.size(); i++)
      {
        b = ((MbrTree) kids.get(i)).equals((MbrTree) mg.kids.get(i));
        if (!b) return b;
      }
      return b;
    }

    /**
     * Used by createCompressedAxis as the groupID written for this group.
     */
    public int getGID()
    {
      return mID;
    }

    /**
     * Returns the first child whose member has mbr's unique name, or null.
     */
    public MbrTree findTree(IMember mbr)
    {
      MbrTree mt = null;
      for (int i = 0; i < kids.size(); i++)
      {
        MbrTree tmbr = (MbrTree) kids.get(i);
        IMember mbr2 = tmbr.getItem();
        if (mbr.getUniqueName().equals(mbr2.getUniqueName())) return tmbr;
      }
      return mt;
    }
  }

  /**
   * Uses a drill-through row limit of 5000 and no column or row data sort.
   */
  AnalyticServerResultSet(AnalyticServerConnection connection, Object connectionLock, IQuery mdq,
      IMDMetaData metaData, IMDBOptions mdbOptions, int maxRows, int maxCols) throws DataException,
      BadConnectionException
  {
    this(connection, connectionLock, mdq, metaData, mdbOptions, maxRows, maxCols, 5000, null, null);
  }

  /**
   * Runs the query immediately. A bad query or a connection failure therefore surfaces here as a
   * DataException or BadConnectionException, and no object is returned.
   */
  AnalyticServerResultSet(AnalyticServerConnection connection, Object connectionLock,
      IQuery mdq, IMDMetaData metaData, IMDBOptions mdbOptions, int maxRows, int maxCols,
      int maxDTRows, IDataSort colDS, IDataSort rowDS) throws DataException, BadConnectionException
  {
    super();
    // No model is open yet; saveCubeName replaces this array once a query opens one.
    cubes = new ICube[0];
    mywarnings = new ArrayList();
    myConnection = connection;
    mAutoClose = myConnection.getAutoClose();
    this.connectionLock = connectionLock;
    this.mdMetaData = metaData;
    this.query = mdq;
    this.mdbOptions = mdbOptions;
    // The layout is chosen once, and every later request and reply parse follows it.
    mOrigAscsUri = connection.getSharedAscsConnection().usingFirstAscsUri();
    this.cXQLURI = connection.getSharedAscsConnection().getXQLUri();
    this.maxRows = maxRows;
    this.maxCols = maxCols;
    this.maxDTRows = maxDTRows;

    // Here, fill in the RDO capabilities of this result set
    this.canChangePageFilter = true;
    this.canDrillUpAndDown = true;
    this.canEnableDrillThrough = true;
    this.canExporeDimensions = true;
    // Filtering, database recalculation, aliases and write-back are reported unavailable; the
    // other operations listed here are offered.
    this.canFilter = false;
    this.canKeepAndRemove = true;
    this.canParentFirstLast = true;
    this.canPivot = true;
    this.canRecalcDB = false;
    this.canSort = true;
    this.canSuppressMissing_NoAccess = true;
    this.canSuppressZero = true;
    this.canSwapRowsAndColumns = true;
    this.canUseAliases = false;
    this.canWriteBack = false;
    this.mdResultSets = true;
    // mSQdom and shadowquery are both null at this point, so the request is generated from the
    // query itself.
    executeNewQuery(this.query, null);

    // Sorts given at construction cost a second round trip: the first result is already built, and
    // then refresh applies the sorts.
    if (colDS != null || rowDS != null)
    {
      setColumnDataSort(colDS);
      setRowDataSort(rowDS);
      refresh(null);
    }
  }

  private void setNeedUevInfo(boolean val)
  {
    mNeedUevInfo = val;
  }

  private boolean getNeedUevInfo()
  {
    return mNeedUevInfo;
  }

  private void setNeedCanWriteBack(boolean val)
  {
    mNeedCanWriteBack = val;
  }

  private boolean getNeedCanWriteBack()
  {
    return mNeedCanWriteBack;
  }

  private void setNeedCanEditUev(boolean val)
  {
    mNeedCanEditUEVInfo = val;
  }

  private boolean getNeedCanEditUev()
  {
    return mNeedCanEditUEVInfo;
  }

  private void setNeedFormatString(boolean val)
  {
    mNeedFormatString = val;
  }

  private boolean getNeedFormatString()
  {
    return mNeedFormatString;
  }

  public boolean getNoResultSetWasReturned()
  {
    return noResultSetWasReturned;
  }

  /**
   * These are the only languages generateSyncronizedQuery accepts; any other name raises
   * CouldNotCreateException.
   */
  public String[] getAvailableSyncronizedQueryTypes()
  {
    return new String[]
    {"MDQuery", "TextualQuery"};
  }

  public IQuery generateSyncronizedQuery(String queryLanguage) throws CouldNotCreateException
  {
    return generateSyncronizedQuery(queryLanguage, null);
  }

  /**
   * TextualQuery returns XML text; MDQuery returns the current query object itself, not a copy.
   */
  public IQuery generateSyncronizedQuery(String queryLanguage, ArrayList headers)
      throws CouldNotCreateException
  {
    String s;
    if (queryLanguage.equals("TextualQuery"))
    {
      Document shadowtree = null;
      try
      {
        // When tracking, the whole tracked document is returned. Children, TupleList and other
        // edits made by drill operations therefore survive a round trip through executeNewQuery as
        // a textual query.
        if (mSQdom != null)
        {
          String xql = XMLUtils.documentToXML(mSQdom);
          return new TextualQuery(xql);
        }
        // Without tracking, the text is regenerated from the current MDQuery and only the
        // startQuery element is serialized. Any failure becomes a CouldNotCreateException carrying
        // the cause's message.
        Document doc = generateStartQueryDoc((MDQuery) query);
        Element e = doc.getDocumentElement();
        s = XMLUtils.elementToXML(e);
      }
      catch (Exception exc)
      {
        throw new CouldNotCreateException(exc.getMessage());
      }
      return new TextualQuery(s);
    }
    else if (queryLanguage.equals("MDQuery"))
    {
      return query;
    }
    else
    {
      throw new CouldNotCreateException(-6006);
    }
  }

  private Element findXQLElement(Document doc)
  { /*
     * Look for the XQL element, and return it, making sure its namespace declarations are
     * correct.
     */
    Element e = XMLUtils.findElement(doc, "XQL");
    // In the original layout the plain lookup is returned as is, possibly null, and no namespace
    // work is done.
    if (mOrigAscsUri) return e;
    // With no XQL found by plain name, the namespaced form is tried and gets an xql prefix
    // declaration; failing that, the XQL child of startQuery is taken, and null is returned when
    // there is no startQuery.
    if (e == null)
    { // Find one with correct namespace from SOAP response ...
      e = XMLUtils.findElementNS(doc, "http://www.w3.org/2003/05/soap-envelope", "XQL");
      if (e == null)
      {
        Element startQ = XMLUtils.findElement(doc, "startQuery");
        if (startQ == null) return null;
        e = XMLUtils.getElementChild(startQ, null, "XQL");
      }
      else
      {
        e.setAttribute(SOAPUtils.getXmlnsString() + ":" + "xql", cXQLURI);
      }
    }
    else
    { // The case that XQL is found, but it has the wrong namespace, perhaps ...
      // A new namespaced xql:XQL element replaces the one found. Every attribute is cloned over
      // and the children are moved one at a time, so the returned element is a different node and
      // any earlier reference to the old one points at a detached element.
      Element e2 = doc.createElementNS(cXQLURI, "xql:XQL");
      Attr a = doc.createAttribute(SOAPUtils.getXmlnsString() + ":" + "xql");
      a.setValue(cXQLURI);
      e2.setAttributeNode(a);
      NamedNodeMap nnm = e.getAttributes();
      if (nnm != null)
      {
        for (int i = 0; i < nnm.getLength(); i++)
          e2.setAttributeNode((Attr) e.getAttributeNode(((Attr) nnm.item(i)).getName()).cloneNode(
              true));
      }
      Node n = null;
      // Each pass detaches the current first child and appends it, so order is kept, and the loop
      // ends when the old element is empty.
      do
      {
        n = e.getFirstChild();
        if (n != null) e2.appendChild(e.removeChild(n));
      }
      while (n != null);
      e.getParentNode().replaceChild(e2, e);
      e = e2;
    }
    return e;
  }

  /**
   * Searches the whole owner document, not just the subtree under rootElement.
   */
  private Element findXQLElement(Element rootElement)
  {
    Document doc = rootElement.getOwnerDocument();
    return findXQLElement(doc);
  }

  // parameter sortSpec is not longer used - we put sort info thru columnDataSort and rowDataSort.
  protected void executeQuery(IQuery query, ArrayList sortSpec) throws DataException,
      BadConnectionException
  {
    // Runs a query and post-processes the result. An MDQuery has duplicate tuples stripped and its
    // data sorts and filters copied onto this result set, and it gets a freshly generated
    // startQuery document only when none is tracked. A TextualQuery runs the tracked document,
    // which executeNewQuery has already parsed from its text.
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.msg("executeQuery");
    logger.msg("preparation");
    Document oldSQdom = null;
    // Deep copy taken because executeQuery(Document) can rewrite the tracked XQL from the reply;
    // the outer catch puts it back, or null when nothing was tracked.
    if (mSQdom != null) oldSQdom = (Document) mSQdom.cloneNode(true);
    try
    {
      Document arq = null;
      if (query instanceof TextualQuery)
      {
        if (mSQdom == null)
        {
          throw new DataException(ASCSUtils.lookupMsgs("SRPM26", new Object[0]));
        }

      }
      else if (query instanceof MDQuery)
      {
        logger.msg("doMDQuery");
        stripDuplicateTuples();
        columnDataSort = ((IMDQuery) query).getDataSort(0);
        rowDataSort = ((IMDQuery) query).getDataSort(1);
        filters = ((IMDQuery) query).getFilters();
        // While tracking, mSQdom already carries the drill and pivot edits that the query object
        // cannot express, so it is sent in place of a regenerated document.
        if (mSQdom == null) arq = generateStartQueryDoc((MDQuery) query);
        logger.send();
      }
      else
      {
        throw new DataException(-6006);
      }
      // arq is also null when generateStartQueryDoc finds no cube name. mSQdom is then sent, and
      // executeQuery(Document) returns at once if that is null too.
      if (arq != null)
        executeQuery(arq);
      else executeQuery(mSQdom);

      // These are references to the freshly parsed results, not the ones from before this call, so
      // a failure in post-processing restores this query's raw result rather than the earlier one.
      ISchema sch = schema;
      Object[] dd = data;
      int[] csz = cubeSize;
      SortIndirection si = new SortIndirection(sortIndirection.getColumnIndirection(),
          sortIndirection.getRowIndirection());
      try
      {
        // The parent / first and parent / last logic is applied here to get the
        // correct results.
        if (canParentFirstLast && !mdbOptions.getDisableParentFirst())
          ParentFirstLastEngine.forceParentFirstOrLastInISchemaAndData(schema, data,
              mdbOptions.getIsParentFirst(), mdMetaData);

        determineParentHierarchyRelationship();
        // The query is rebuilt from the returned schema so that later drills and pivots index the
        // same tuples as the display; shadowquery keeps a clone for executeNewQuery to diff
        // against.
        this.query = createSyncedMDQueryFromSchema();
        shadowquery = (IQuery) this.query.clone();
        doSuppression();
        sortData();
      }
      catch (DataException dex)
      {
        schema = sch;
        data = dd;
        cubeSize = csz;
        sortIndirection = si;
        throw dex;
      }
    }
    catch (DataException dex)
    {
      mSQdom = oldSQdom; // unmodified ... or null ...

      // Warnings from the reply are appended as sentences, and the original stack trace is kept on
      // the new exception. Example: the message Query failed with warning Low data (12) becomes
      // Query failed.Low data (12).
      if (mywarnings != null && mywarnings.size() > 0)
      {
        String s = "";
        Iterator it = mywarnings.iterator();
        while (it.hasNext())
        {
          s += it.next() + ".";
        }
        String trace = dex.getStackTraceAsString();
        String emsg = dex.getMessage();
        if (emsg == null)
          emsg = "";
        else if (!emsg.endsWith(".")) emsg += ".";
        dex = new DataException(emsg + s);
        dex.setStackTrace(trace);
      }
      throw dex;
    }
    finally
    {
      logger.send();
      logger.send();
    }
  }

  /**
   * Turning auto-close on closes the currently open model right away; turning it off leaves the
   * model open.
   */
  public void setAutoClose(boolean val)
  {
    mAutoClose = val;
    canCloseCube(); // will do actual close if val is true ....
  }

  /**
   * Closes the open model when auto-close is on. A failed close still forgets the model name, so
   * the next saveCubeName will not try to close it again.
   */
  private void canCloseCube()
  {
    try
    {
      if (mAutoClose) saveCubeName("");
    }
    catch (Exception closex)
    {
      mCurrentModel = "";
    }
  }

  /**
   * Returns true only when it opened a model. Asking for the model already open does nothing and
   * returns false, and null counts as empty. Otherwise the old model is closed before the new one
   * opens, and cubes is reset to match. Example: with A open, B closes A, opens B and returns
   * true; an empty name then closes B, empties cubes and returns false.
   */
  protected boolean saveCubeName(String cubeName) throws Exception
  { // True if new cube was opened
    boolean cubeOpened = false;
    String cName = cubeName;
    if (cName == null) cName = "";
    if (cName.equals(mCurrentModel)) return cubeOpened;
    SharedAscsConnection sac = myConnection.getSharedAscsConnection();
    if (mCurrentModel.length() > 0) sac.closeModel(mCurrentModel);
    if (cName.length() > 0)
    {
      sac.openModel(cName);
      cubeOpened = true;
    }
    mCurrentModel = cName;
    if (mCurrentModel.length() != 0)
      this.cubes = new Cube[]
      {new Cube(mCurrentModel)};
    else this.cubes = new Cube[0];
    return cubeOpened;
  }

  /**
   * Returns a copy, so callers cannot change the stored list.
   */
  public String[] getWarnings()
  {
    String[] s = new String[mywarnings.size()];
    for (int i = 0; i < mywarnings.size(); i++)
      s[i] = new String((String) mywarnings.get(i));
    return s;
  }

  /**
   * Sends one startQuery document and parses the reply into schema, cubeSize and data. The
   * document may gain CalculatedMembers or TupleLists from connection options, the request wraps a
   * copy of it, and a tracked document has its XQL replaced by the one the server returns. A model
   * opened here is closed afterwards when auto-close is on.
   */
  protected void executeQuery(Document arq) throws DataException, BadConnectionException
  {
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    try
    {
      logger.msg("Executing Query.... " + XMLUtils.documentToXML(arq));
      logger.send();
    }
    catch (Exception ex)
    {}
    // Both are per-execution state and are reset before anything can return.
    mywarnings.clear();
    noResultSetWasReturned = false;
    // Suppression choices come from the connection's MDB options, not from this result set's
    // mdbOptions.
    IMDBOptions idbo = myConnection.getMDBOptions();
    boolean val = idbo.getSuppressMissingRows();
    boolean val2 = idbo.getSuppressMissingColumns();
    boolean val3 = idbo.getSupressZeroRows();

    String maskCellErrorOption = myConnection.getRpmOptionValue("MaskCellError");
    // Masking is enabled only by the exact text true, whereas isCached and AutoCalc are compared
    // ignoring case.
    boolean maskCellErrors = "true".equals(maskCellErrorOption);

    byte[] cellData = null;
    // A null document returns with schema and data unchanged.
    if (arq == null) return;
    Element docEle = arq.getDocumentElement();
    String rootName = docEle.getNodeName();
    if (!rootName.equals("startQuery")) { throw new DataException(ASCSUtils.lookupMsgs("SRPM4",
        new Object[]
        {"<startQuery>"})); }

    String cubeName = XMLUtils.getAttributeValue(docEle, ASCSUtils.cModelName);

    // findXQLElement may swap in a new namespaced XQL element, so the returned reference is the
    // one edited from here on.
    Element xqlElem = findXQLElement(docEle);
    xqlElem.setAttribute(SOAPUtils.getXmlnsString() + ":" + "xql", cXQLURI);

    // Option-supplied CalculatedMembers are added only when the document has none. This edits arq
    // itself, which may be mSQdom, so the element stays in the tracked document and is not added
    // twice on later runs; a parse failure is only logged.
    NodeList calcedMbrs = arq.getElementsByTagName("CalculatedMembers");
    String sCML = myConnection.getRpmOptionValue("CalculatedMembers");
    if ((calcedMbrs == null || calcedMbrs.getLength() == 0) && sCML != null
        && sCML.trim().length() > 0)
    {
      // append the CalculatedMembers element to the XQL element.
      try
      {
        Document dCML = XMLUtils.parseXMLString(sCML);
        Node nCML = arq.importNode(dCML.getDocumentElement(), true);
        xqlElem.appendChild(nCML);
      }
      catch (Exception e)
      {
        logger.msg("Exception while getting CalculatedMembers node...");
      }
    }
    // TupleLists follow the same rule as CalculatedMembers.
    NodeList TupleLists = arq.getElementsByTagName("TupleLists");
    String sTL = myConnection.getRpmOptionValue("TupleLists");
    if ((TupleLists == null || TupleLists.getLength() == 0) && sTL != null
        && sTL.trim().length() > 0)
    {
      // append the TupleLists element to the XQL element
      try
      {
        Document dCML = XMLUtils.parseXMLString(sTL);
        Node nCML = arq.importNode(dCML.getDocumentElement(), true);
        xqlElem.appendChild(nCML);
      }
      catch (Exception e)
      {
        logger.msg("Exception while getting TupleLists node...");
      }
    }

    Document reply;
    boolean nowOpened = false;
    Element report = null;
    Element xqlR = null;
    try
    {
      // Cached reports are answered from stored results for the reportId in the scheduled report
      // directory, and the elapsed time is printed to standard output.
      if ("true".equalsIgnoreCase(myConnection.getRpmOptionValue("isCached")))
      {
        String rId = myConnection.getRpmOptionValue("reportId");
        String dir = myConnection.getRpmOptionValue("ScheduledReportDirectory");
        String userId = myConnection.getUserName();
        long st = System.currentTimeMillis();

        CachedReportParser crp = new CachedReportParser(rId, dir, cXQLURI);
        reply = crp.getResponse(docEle);
        mAttachments = crp.getAttachment(docEle);

        long et = System.currentTimeMillis();
        System.out.println("$$$$Time taken for CachedReportParser|TOTAL|userId=" + userId + " >> "
            + String.valueOf(et - st) + " milliseconds");

      }
      else
      {
        // The request carries an imported copy of the startQuery element. The returnFullPath and
        // hidden-value edits below therefore change only the request, never arq or mSQdom.
        SharedAscsConnection sac = myConnection.getSharedAscsConnection();
        Document getQueryResults = myConnection.createSimpleMessage("getQueryResults");
        report = sac.findElementNS(getQueryResults, "getQueryResults");
        report.appendChild(getQueryResults.importNode(docEle, true));
        Element sq = XMLUtils.findElement(getQueryResults, "startQuery");
        // The fact that the model was opened here is remembered, so the finally block can close it
        // again.
        nowOpened = saveCubeName(cubeName);
        if (mOrigAscsUri)
        { // The root element should have a returnFullPath property set
          Attr att = sq.getAttributeNode("returnFullPath");
          if (att == null)
            sq.setAttribute("returnFullPath", "true");
          else
            att.setValue("true");
        }
        if (val != val2 && val3)
        { // zero suppression is dropped when rows and columns differ in missing suppression
          // The change is written into the connection's options, so zero-row suppression also
          // stays off for later queries; val3 is cleared so that setHiddenValues receives the same
          // choice.
          idbo.setSupressZeroRows(false);
          val3 = false;
        }
        setHiddenValues(getQueryResults, sq, val, val2, val3);
        logger.send();
        // With AutoCalc OFF, the reply is built locally from the request and there are no
        // attachments.
        String autoCalc = myConnection.getRpmOptionValue("AutoCalc");
        if (autoCalc != null && "OFF".equalsIgnoreCase(autoCalc))
        {
          reply = ASCSUtils.createResponseFrmReqForAutoCaclOff(getQueryResults, myConnection);
          mAttachments = null;
        }
        else
        {
          reply = myConnection.getSharedAscsConnection().executeSynchronousQuery(getQueryResults);
          // Attachments are read from the shared connection after the call returns.
          mAttachments = myConnection.getSharedAscsConnection().getAttachments();
        }
      }
      // need to check warning ...
      logger.msg("post-processing");
      // Starting at the first Warning, each following element sibling is read as a warning: its
      // Text, plus the code attribute in brackets when present, for example Low data (12).
      Element warn = myConnection.getSharedAscsConnection().findElementNS(reply, "Warning");
      while (warn != null)
      {
        Attr c = warn.getAttributeNode("code");
        String wText = XMLUtils.getTextForSoapId(warn, "Text");
        if (c != null) wText += " (" + c.getValue() + ")";
        mywarnings.add(wText);
        Node nxt = warn.getNextSibling();
        while (nxt != null && nxt.getNodeType() != Node.ELEMENT_NODE)
          nxt = nxt.getNextSibling();
        warn = (Element) nxt;
      }
      Element dXQL = null;
      // In the namespaced layout, the normalized XQL returned by the server replaces the tracked
      // XQL so that mSQdom mirrors exactly what was run; it is imported first because it belongs
      // to the reply document.
      if (mSQdom != null && !mOrigAscsUri)
      {
        dXQL = XMLUtils.findElementNS(reply, cXQLURI, "XQL");
        if (dXQL == null) dXQL = XMLUtils.findElementNS(reply, "*", "XQL");
        if (dXQL != null)
        {
          Element trackedXQL = findXQLElement(mSQdom);
          Node inode = mSQdom.importNode(dXQL, true);
          Node parEl = trackedXQL.getParentNode();
          parEl.insertBefore(inode, trackedXQL);
          parEl.removeChild(trackedXQL);
        }
      }
      Element e1 = null;
      if (mOrigAscsUri)
      {
        xqlR = XMLUtils.findElement(reply, "XQLCellSet");
      }
      else
      {
        xqlR = XMLUtils.findElementNS(reply, cXQLURI, "XQLCellSet");
        if (xqlR == null) xqlR = XMLUtils.findElementNS(reply, "*", "XQLCellSet");
      }
      // With no cell set, the flag is raised and the method returns, leaving schema and data from
      // the previous execution.
      if (xqlR == null)
      {
        noResultSetWasReturned = true;
        return;
      }
      // The xql prefix declaration on the cell set is passed to CellDataParser.
      String xqlPre = xqlR.getAttribute(SOAPUtils.getXmlnsString() + ":" + "xql");
      // parsing xqlR to get symphony dimensions and setting it under metadata..
      Collection symDims = XQLCellSetParser.getSymphonyDimensions(XMLUtils.elementToXML(xqlR));
      ((AnalyticServerMetaData) myConnection.getMultiDimensionalMetaData())
          .setSymphonyDimensions(symDims);

      NodeList delList = null;
      NodeList delList2 = null;
      Element sqRoot = null;
      if (mSQdom != null)
      { // with tuple lists, keep only the attribute elements and take the axes from the reply
        delList = mSQdom.getElementsByTagNameNS("*", "TupleList");
        delList2 = mSQdom.getElementsByTagNameNS("*", "TupleLists");
        if ((delList != null && delList.getLength() > 0)
            || (delList2 != null && delList2.getLength() > 0))
        {
          sqRoot = XMLUtils.findElementNS(mSQdom, "*", "XQL");
          NodeList nodesToDelete = sqRoot.getChildNodes();
          if (nodesToDelete != null)
          {
            for (int i = 0; i < nodesToDelete.getLength(); i++)
            {
              Node nodeToDelete = nodesToDelete.item(i);
              String nodeName = nodeToDelete.getNodeName();
              if (!("CellAttributes".equals(nodeName) || "MemberAttributes".equals(nodeName)))
              {
                sqRoot.removeChild(nodeToDelete);
                // The child list is live, so the index steps back after a removal to visit the
                // node that moved into this slot.
                i = i - 1;
              }
            }
          }
        }
      }
      NodeList nl = null;
      Element Col = XMLUtils.findElement(xqlR, "Columns");
      // Only when tuple lists were cleared above is the reply's axis copied into the tracked XQL,
      // with member names rewritten by modifyNameToQName.
      if (Col != null && sqRoot != null)
      {
        Node nl2 = mSQdom.importNode(Col, true);
        modifyNameToQName((Element) nl2);
        sqRoot.appendChild(nl2);
      }

      SchemaAxis colA = getSchemaAxis(cubeName, Col);
      nl = null;
      Element Row = XMLUtils.findElement(xqlR, "Rows");
      if (Row != null && sqRoot != null)
      {
        Node nl2 = mSQdom.importNode(Row, true);
        modifyNameToQName((Element) nl2);
        sqRoot.appendChild(nl2);
      }
      SchemaAxis rowA = getSchemaAxis(cubeName, Row);
      nl = null;
      Element Slices = XMLUtils.findElement(xqlR, "Slices");
      if (Slices != null && sqRoot != null)
      {
        Node nl2 = mSQdom.importNode(Slices, true);
        modifyNameToQName((Element) nl2);
        sqRoot.appendChild(nl2);
      }
      SlicerAxis slicerAxis = getSlicerAxis(cubeName, Slices);
      nl = null;
      Element Cells = null;
      // Tuple counts are 0 for an absent axis, and they size the cell array.
      int cTCount = colA == null ? 0 : colA.getTupleCount();
      int rTCount = rowA == null ? 0 : rowA.getTupleCount();
      int sTCount = slicerAxis == null ? 0 : slicerAxis.getTupleCount();
      SchemaAxis[] schAxes;
      if (colA == null && rowA == null)
      { // a one dimensional queries, only the slice axes
        schAxes = new SchemaAxis[0];
        // A slicer-only reply gives cubeSize {1}; with no slicer either it gives {0}, which also
        // counts as no result.
        cubeSize = new int[1];
        cubeSize[0] = slicerAxis == null ? 0 : 1;
        if (slicerAxis == null) noResultSetWasReturned = true;
      }
      else
      { // a two or more dimensional query, at least row or col, not necessarily with a slice axes
        schAxes = null;
        // Rows without columns keep two axes, with a null column axis and cubeSize {1, rows};
        // columns alone give one axis. Example: 3 column tuples and 4 row tuples give cubeSize {3,
        // 4}.
        if (colA == null)
        {
          schAxes = new SchemaAxis[2];
          schAxes[0] = colA;
          schAxes[1] = rowA;
          cubeSize = new int[2];
          cubeSize[0] = 1;
          cubeSize[1] = rTCount;
        }
        else if (rowA == null)
        {
          schAxes = new SchemaAxis[1];
          schAxes[0] = colA;
          cubeSize = new int[1];
          cubeSize[0] = cTCount;
        }
        else
        {
          schAxes = new SchemaAxis[2];
          schAxes[0] = colA;
          schAxes[1] = rowA;
          cubeSize = new int[2];
          cubeSize[0] = cTCount;
          cubeSize[1] = rTCount;
        }
      }
      schema = new Schema(schAxes, slicerAxis);

      e1 = null;
      e1 = XMLUtils.findElement(xqlR, "CellValues");
      CellDataParser cdp;
      // Cells come inline from CellValues, else from the first attachment, else from an empty byte
      // array; error masking is set only for the two binary sources.
      if (e1 != null)
      {
        cdp = new CellDataParser(e1, new ErrorValue(), new MissingValue(), new NoAccessValue(),
            xqlPre);
      }
      else if (mAttachments != null)
      {
        cdp = new CellDataParser(mAttachments[0], new ErrorValue(), new MissingValue(),
            new NoAccessValue(), xqlPre);
        cdp.setMaskErrorCells(maskCellErrors);
      }
      else
      {
        cdp = new CellDataParser(new byte[0], new ErrorValue(), new MissingValue(),
            new NoAccessValue(), xqlPre);
        cdp.setMaskErrorCells(maskCellErrors);
      }
      data = cdp.getResultData(cTCount, rTCount, sTCount);
    }
    catch (FileNotFoundException fnex)
    {
      throw new DataException("Scheduled report Could not be generated : " + fnex.toString());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new DataException("Query failed: " + ex.toString());
    }
    finally
    {
      // Closes only a model this call opened, and only when auto-close is on.
      if (nowOpened) canCloseCube();
    }
  }

  /**
   * Rewrites a Member or Children element copied from a reply into the form the tracked XQL uses.
   * Directly under a Group or Dimension, name moves to qname, with an existing qname taking
   * precedence. Deeper down, fullPath and qname are dropped, and a missing name is filled from the
   * last subname of fullPath.
   */
  private void validateMemberElement(Element mElement)
  {
    String parentName = mElement.getParentNode().getNodeName();
    if ("Group".equals(parentName) || ASCSUtils.cDimension.equals(parentName))
    {
      boolean nameattr = mElement.hasAttribute(ASCSUtils.cName);
      if (nameattr)
      {
        boolean qnameattr = mElement.hasAttribute(ASCSUtils.cQname);
        if (!qnameattr) mElement.setAttribute(ASCSUtils.cQname, mElement
            .getAttribute(ASCSUtils.cName));
        mElement.removeAttribute(ASCSUtils.cName);
      }
    }
    else
    { // drop fullPath and qname, and put the last part of fullPath in name if it is missing

      String sfullPath = mElement.getAttribute(ASCSUtils.cFullPath);
      mElement.removeAttribute(ASCSUtils.cFullPath);
      mElement.removeAttribute(ASCSUtils.cQname);
      boolean nameattr = mElement.hasAttribute(ASCSUtils.cName);
      if (!nameattr)
      {
        if (sfullPath.length() > 0)
        {
          String newA = ASCSUtils.getLastSubname(sfullPath, 0);
          mElement.setAttribute(ASCSUtils.cName, newA);
        }
      }
    }
  }

  /**
   * Applies validateMemberElement to every Member and every Children element below e; only
   * attributes change, so the node lists stay valid while iterating.
   */
  private void modifyNameToQName(Element e)
  {
    if (e == null) return;

    NodeList nl = e.getElementsByTagName(ASCSUtils.cMember);
    int alen = nl.getLength();
    for (int i = 0; i < alen; i++)
    {
      Element mElement = (Element) nl.item(i);
      validateMemberElement(mElement);
    }

    NodeList nl2 = e.getElementsByTagName("Children");
    alen = nl2.getLength();
    for (int i = 0; i < alen; i++)
    {
      Element mElement = (Element) nl2.item(i);
      validateMemberElement(mElement);
    }
  }

  /**
   * Ensures CellAttributes exists as the first child of XQL and MemberAttributes as the last, and
   * writes the request flags on them. cellsAsAttachment and includeIsLeaf are always true; the
   * four cell flags are written only when any of them is set, and then all four are written.
   */
  private void setCellAndMemberAttributes(Document doc, Element xqlElem)
  {
    boolean uevInfo = getNeedUevInfo();
    boolean ccw = getNeedCanWriteBack();
    boolean cue = getNeedCanEditUev();
    boolean fs = getNeedFormatString();
    boolean iff = getNeedIncludeFormat();
    boolean idt = getNeedIncludeDataType();
    boolean rln = getNeedReturnLevelName();
    Element ce = XMLUtils.findElement(xqlElem, "CellAttributes");
    if (ce == null)
    {
      ce = doc.createElement("CellAttributes");
      xqlElem.insertBefore(ce, xqlElem.getFirstChild());
    }
    ce.setAttribute("cellsAsAttachment", "true");
    if (uevInfo || ccw || fs || cue)
    {
      ce.setAttribute("uevInfo", uevInfo ? "true" : "false");
      ce.setAttribute("writeBackInfo", ccw ? "true" : "false");
      ce.setAttribute("editUEVInfo", cue ? "true" : "false");
      ce.setAttribute("formattingInfo", fs ? "true" : "false");
    }

    ce = XMLUtils.findElement(xqlElem, "MemberAttributes");
    if (ce == null)
    {
      ce = doc.createElement("MemberAttributes");
      xqlElem.appendChild(ce);
    }
    if (ce != null)
    {
      ce.setAttribute("includeIsLeaf", "true");
      if (iff || idt || rln)
      {
        ce.setAttribute("includeFormat", iff ? "true" : "false");
        ce.setAttribute("includeDataType", idt ? "true" : "false");
        ce.setAttribute("returnLevelName", rln ? "true" : "false");
      }
    }
  }

  /**
   * Prepares the request's XQL: forces full paths and normalized XQL in the reply, writes cell and
   * member attributes, then maps the suppression options onto HiddenValues and onto the hideValues
   * attributes of Columns and Rows.
   */
  private void setHiddenValues(Document doc, Element sq, boolean val, boolean val2, boolean val3)
      throws DataException
  {
    Element xqlElem = findXQLElement(sq);
    if (xqlElem == null) throw new DataException(ASCSUtils.lookupMsgs("SRPM4", new Object[]
    {"<XQL>"}));

    Attr returnFullPathAttr = xqlElem.getAttributeNode("returnFullPath");
    if (returnFullPathAttr == null)
      xqlElem.setAttribute("returnFullPath", "true");
    else
      returnFullPathAttr.setValue("true");
    xqlElem.setAttribute("returnNormalizedXql", "true");

    setCellAndMemberAttributes(doc, xqlElem);

    // Missing-value suppression that differs between rows and columns cannot be combined with zero
    // suppression.
    if (val != val2 && val3)
    {
      throw new DataException(ASCSUtils.lookupMsgs("SRPM22", new Object[0]));
    }
    // Zero suppression hides on both axes, and missing-value suppression only on its own axis.
    // Example: rows missing true, columns false and zeros false give nulls true, zeros false, Rows
    // hideValues true and Columns hideValues false.
    boolean hideRows = val3 || val;
    boolean hideCols = val3 || val2;

    Element hiddenV = XMLUtils.findElement(xqlElem, "HiddenValues");
    // With nothing to suppress and no HiddenValues element, the axes are left untouched; an
    // existing HiddenValues element is instead reset to false.
    if (hiddenV == null && !val && !val2 && !val3) return;

    if (hiddenV == null)
    {
      hiddenV = doc.createElement("HiddenValues");
      xqlElem.insertBefore(hiddenV, xqlElem.getFirstChild());
    }

    Attr nulls = hiddenV.getAttributeNode("nulls");
    if (nulls == null)
      hiddenV.setAttribute("nulls", (val || val2) ? "true" : "false");
    else
      nulls.setValue((val || val2) ? "true" : "false");
    Attr zeros = hiddenV.getAttributeNode("zeros");
    if (zeros == null)
      hiddenV.setAttribute("zeros", val3 ? "true" : "false");
    else
      zeros.setValue(val3 ? "true" : "false");

    // Past the early return, Columns and Rows must both exist whichever way suppression goes, or
    // SRPM4 is thrown.
    Element col = null;
    if (hideCols)
    {
      col = XMLUtils.findElement(xqlElem, "Columns");
      if (col == null) throw new DataException(ASCSUtils.lookupMsgs("SRPM4",
          new Object[]
          {"<Columns>"}));
      col.setAttribute("hideValues", "true");
    }
    else
    {
      col = XMLUtils.findElement(xqlElem, "Columns");
      if (col == null) throw new DataException(ASCSUtils.lookupMsgs("SRPM4",
          new Object[]
          {"<Columns>"}));
      col.setAttribute("hideValues", "false");
    }
    Element row = null;
    if (hideRows)
    {
      row = XMLUtils.findElement(xqlElem, "Rows");
      if (row == null) throw new DataException(ASCSUtils.lookupMsgs("SRPM4",
          new Object[]
          {"<Rows>"}));
      row.setAttribute("hideValues", "true");
    }
    else
    {
      row = XMLUtils.findElement(xqlElem, "Rows");
      if (row == null) throw new DataException(ASCSUtils.lookupMsgs("SRPM4",
          new Object[]
          {"<Rows>"}));
      row.setAttribute("hideValues", "false");
    }
  }

  /**
   * Builds a startQuery document from an MDQuery: checks axis sizes, finds the cube name, then
   * writes XQL with Columns, Rows and Slices. Columns and Rows are always present, and are empty
   * when the axis is missing or has no tuples. Returns null when no axis or slicer dimension names
   * a cube.
   */
  private Document generateStartQueryDoc(MDQuery adapterMDQuery) throws DataException
  {
    try
    {
      convertQueryFromMemberSetsToTuples();

      String cubeName = null;
      IQueryAxis axisDescs[] = adapterMDQuery.getAxisDescriptions();
      int aax = axisDescs.length;
      for (int niter = 0; niter < aax; niter++)
      {
        IQueryAxis axisDesc = axisDescs[niter];
        if (axisDesc == null) continue;
        int numTuples = axisDesc.getTupleCount();
        // Example: 120 row tuples against a maxRows of 100 throw SRPM8 with 120, rows and 100.
        int maxTupleCount = niter == 0 ? maxCols : maxRows;
        if (numTuples > maxTupleCount)
        {
          throw new DataException(ASCSUtils.lookupMsgs("SRPM8", new Object[]
          {numTuples, ((niter == 0) ? "columns" : "rows"), maxTupleCount}));
        }
        // The cube comes from the first dimension of the first axis that has one; the slicer is
        // consulted only when no axis supplied it.
        if (cubeName == null)
        { // go get the cube name from the dimension ... nested in the axis
          IDimension dims[] = axisDesc.getDimensions();
          if (dims.length > 0) cubeName = dims[0].getCube().getName();
        }
      }

      ISlicerAxis sa = adapterMDQuery.getSlicerAxis();
      if (cubeName == null)
      {
        IDimension[] dims = sa.getDimensions();
        if (dims.length > 0) cubeName = dims[0].getCube().getName();
      }

      // With no cube there is no model to open, so no document is built.
      if (cubeName == null) return null;
      Element subElem = null;
      Element startQuery = null;
      Element xqlElem = null;
      Element memElem = null;

      Element curElem = null;
      Document doc = new DocumentImpl();

      startQuery = doc.createElement("startQuery");
      doc.appendChild(startQuery);
      curElem = doc.getDocumentElement();
      XMLUtils.setAttributeValue(startQuery, ASCSUtils.cModelName, cubeName);

      // The original layout uses a plain XQL element; the other layout gets a namespaced xql:XQL
      // element with its prefix declared.
      if (mOrigAscsUri)
        xqlElem = doc.createElement("XQL");
      else
      {
        xqlElem = doc.createElementNS("http://www.w3.org/2003/05/soap-envelope", "xql:XQL");
        Attr a = doc.createAttribute(SOAPUtils.getXmlnsString() + ":" + "xql");
        a.setValue(cXQLURI);
        xqlElem.setAttributeNode(a);
      }
      startQuery.appendChild(xqlElem);

      setCellAndMemberAttributes(doc, xqlElem);

      // Exactly two passes, Columns then Rows; a query axis beyond index 1 is not written.
      for (int niter = 0; niter < 2; niter++)
      {
        IQueryAxis qa = niter < aax ? axisDescs[niter] : null;
        Element axElem = doc.createElement(niter == 0 ? "Columns" : "Rows");
        xqlElem.appendChild(axElem);
        subElem = axElem;
        if (qa == null) continue;
        int numTuples = qa.getTupleCount();
        if (numTuples == 0) continue;

        ITuple qTup1 = qa.getTuple(0);
        int numMbrs = qTup1.getMemberCount();

        if (mOrigAscsUri)
        {
          // The original layout records the nesting depth, taken from the first tuple, in
          // dimensionCount.
          XMLUtils.setAttributeValue(axElem, ASCSUtils.cDimensionCount, String.valueOf(numMbrs));
        }

        // Restarting the counter makes group IDs in the original layout count from 0 within each
        // axis.
        groupid = 0;
        MbrTree mtop = new MbrTree(null);
        // Builds a prefix tree: each tuple walks down from the root, reusing a child with the same
        // member and adding one otherwise. Example: (A,X), (A,Y), (B,X), (B,Y) give root children
        // A and B, each with children X and Y.
        for (int i = 0; i < numTuples; i++)
        {
          ITuple qTup2 = qa.getTuple(i);
          IMember[] qmbrs = qTup2.getMembersNoCopy();
          MbrTree currTree = mtop;
          for (int j = 0; j < qmbrs.length; j++)
          {
            IMember qMmbr = qmbrs[j];
            MbrTree nextTree = currTree.findTree(qMmbr);
            if (nextTree == null) nextTree = currTree.add(qMmbr);
            currTree = nextTree;
          }
        }

        // Maps each distinct nested member set to the group ID it was first written with; equal
        // groups, such as those under A and B above, hit the same entry and are written once.
        HashMap<MbrGroup, Integer> mbrHash = new HashMap<MbrGroup, Integer>();
        if (mOrigAscsUri)
        {
          createCompressedAxis(mbrHash, doc, subElem, mtop);
        }
        else
        {
          // The namespaced layout has one flat Dimension per nesting level, named from the first
          // tuple's members. Only levels strictly between the first and the last get groupID 0;
          // with four levels, that is levels 1 and 2.
          Element[] daxElem = new Element[numMbrs];
          IMember[] qmbrs = qa.getTuple(0).getMembersNoCopy();
          for (int t = 0; t < numMbrs; t++)
          {
            daxElem[t] = doc.createElement("Dimension");
            subElem.appendChild(daxElem[t]);
            if (t > 0 && 1 + t < numMbrs) daxElem[t].setAttribute("groupID", "0");
            daxElem[t].setAttribute("name", qmbrs[t].getHierarchy().getDimension().getName());
          }
          createCompressedAxis2(mbrHash, daxElem, 0, mtop);
        }
      }
      Element dimElem2 = null;
      // Slices is always written. When there is a slicer, each member of its first tuple becomes a
      // Dimension holding one Member.
      Element sElem = doc.createElement("Slices");
      xqlElem.appendChild(sElem);

      if (sa != null)
      {
        Element sElem2 = sElem;
        ITuple saTup = sa.getTuple(0);
        IMember[] mbrs = saTup.getMembersNoCopy();
        int sTupC = mbrs.length;
        if (mOrigAscsUri)
        {
          XMLUtils.setAttributeValue(sElem, ASCSUtils.cDimensionCount, String.valueOf(sTupC));
        }
        for (int j = 0; j < sTupC; j++)
        {
          IMember mbr = mbrs[j];
          IDimension dim = mbr.getHierarchy().getDimension();
          dimElem2 = doc.createElement(ASCSUtils.cDimension);
          sElem2.appendChild(dimElem2);
          XMLUtils.setAttributeValue(dimElem2, ASCSUtils.cName, dim.getName());
          memElem = doc.createElement(ASCSUtils.cMember);
          dimElem2.appendChild(memElem);
          setMemberElementAttributes(mbr, memElem);
          sElem2 = sElem;
        }
      }
      return doc;
    }
    catch (DataException dex)
    {
      throw dex;
    }
    catch (Exception ex)
    {

      // Other failures become SRPM5 naming startQuery, with the exception's class name used when
      // it has no message.
      String msg = ex.getMessage();
      if (msg == null) msg = ex.getClass().getName();
      throw new DataException(ASCSUtils.lookupMsgs("SRPM5", new Object[]
      {"startQuery", msg}));

    }
  }

  /**
   * Writes the namespaced layout, where xA holds one Dimension element per level and cI is the
   * level of mt's member. A member goes into the last Group of its level. If its nested group
   * equals one already written, it just refers to that ID; otherwise a new Group, numbered by the
   * count already on the next level, is created there and filled recursively. Example: (A,X),
   * (A,Y), (B,X), (B,Y) give level 0 Group 0 with A and B both at groupID 0, and level 1 Group 0
   * with X and Y.
   */
  private void createCompressedAxis2(HashMap<MbrGroup, Integer> hIDs, Element[] xA, int cI,
      MbrTree mt)
  { // recursive groupy axis traverser
    Element ce = xA[cI];
    boolean mustCreateGroup = true;
    Document doc = ce.getOwnerDocument();
    Integer groupID = null;
    Element groupElem = null;

    NodeList nl = ce.getElementsByTagName("Group");
    int nlength = nl.getLength();

    if (mt.item != null)
    {
      // The last Group at this level is always the one opened for the current parent. Children
      // only open Groups one level deeper, so depth-first order keeps it last until its members
      // are done.
      groupElem = (Element) nl.item(nlength - 1);

      Element mel = doc.createElement(ASCSUtils.cMember);
      groupElem.appendChild(mel);
      setMemberElementAttributes(mt.item, mel);
      if (mt.mGroup == null) return; // a leaf ....
      groupID = hIDs.get(mt.mGroup);
      if (groupID != null)
      {
        XMLUtils.setAttributeValue(mel, "groupID", groupID.toString());
        mustCreateGroup = false;
      }
      else
      {
        cI += 1;
        ce = xA[cI];
        NodeList nl2 = ce.getElementsByTagName("Group");
        nlength = nl2.getLength();
        groupID = new Integer(nlength);
        hIDs.put(mt.mGroup, groupID);
        XMLUtils.setAttributeValue(mel, "groupID", groupID.toString());
        mustCreateGroup = true;
      }
    }

    if (mt.mGroup == null) return;

    if (mustCreateGroup)
    {
      groupElem = doc.createElement("Group");
      ce.appendChild(groupElem);
      groupElem.setAttribute("groupID", String.valueOf(nlength));
      for (int j = 0; j < mt.mGroup.kids.size(); j++)
      {
        MbrTree mt2 = (MbrTree) mt.mGroup.kids.get(j);
        createCompressedAxis2(hIDs, xA, cI, mt2);
      }
    }
  }

  /**
   * createCompressedAxis - Add a member element to the axis element ce, from mt. If the member,
   * mt.item is part of a group of the same, then set a groupID (from hIDs), and if need be, add a
   * new group to this mt/item
   * 
   * arguments : (1) HashMap to keep track of group ids, maps mt.mGroup to id if id is in the set
   * (2) the owner document (3) the Element parent of this axis
   * 
   * @param hIDs
   * @param doc
   * @param ce
   * @param mt
   */
  private void createCompressedAxis(HashMap<MbrGroup, Integer> hIDs, Document doc,
      Element ce, MbrTree mt)
  { // recursive groupy axis traverser

    // In this nested layout, a member's group becomes a Dimension element inside its Member,
    // tagged with the group's creation number; the root's Dimension has no groupID. A later member
    // with an equal group carries that number as its groupID instead. Example: for (A,X), (A,Y),
    // (B,X), (B,Y), A holds a Dimension with groupID 1 containing X and Y, and B is an empty
    // Member with groupID 1.
    boolean mustCreateGroup = true;
    Integer groupID = null;
    if (mt.item != null)
    {
      Element mel = doc.createElement(ASCSUtils.cMember);
      ce.appendChild(mel);
      ce = mel;
      setMemberElementAttributes(mt.item, mel);
      if (mt.mGroup == null) return; // a leaf ....
      groupID = hIDs.get(mt.mGroup);
      if (groupID != null)
      {
        XMLUtils.setAttributeValue(mel, "groupID", groupID.toString());
        mustCreateGroup = false;
      }
      else
      {
        int gid = mt.mGroup.getGID();
        groupID = new Integer(gid);
        hIDs.put(mt.mGroup, groupID);
        mustCreateGroup = true;
      }
    }

    if (mt.mGroup == null) return;

    if (mustCreateGroup)
    {
      Element dimElem = doc.createElement(ASCSUtils.cDimension);
      ce.appendChild(dimElem);
      XMLUtils.setAttributeValue(dimElem, ASCSUtils.cName, mt.mGroup.mDim.getName());
      if (mt.item != null) XMLUtils.setAttributeValue(dimElem, "groupID", groupID.toString());
      ce = dimElem;
      for (int j = 0; j < mt.mGroup.kids.size(); j++)
      {
        MbrTree mt2 = (MbrTree) mt.mGroup.kids.get(j);
        createCompressedAxis(hIDs, doc, ce, mt2);
      }
    }
  }

  // utility to create a schema axis with the given cube name and dimension element. this method
  // gets called from
  // executeQuery(Document doc) method in this class.

  private SchemaAxis getSchemaAxis(String cubeName, Element dimensionElement) throws Exception
  {
    // Reads one reply axis into a SchemaAxis, or returns null when it has no dimensions. The count
    // comes from dimensionCount in the original layout, where a missing attribute gives 0, and
    // otherwise from the number of Dimension elements below the axis. Group ranges and created
    // members are kept per axis, so members are shared only within this axis.
    int numberOfDimensions = -1;
    if (mOrigAscsUri)
    {
      numberOfDimensions = XMLUtils.getAttributeValueAsInt(dimensionElement,
          ASCSUtils.cDimensionCount);
      if (numberOfDimensions == -1) numberOfDimensions = 0;
    }
    else
    {
      numberOfDimensions = dimensionElement.getElementsByTagName(ASCSUtils.cDimension).getLength();
    }
    if (numberOfDimensions == 0) return null;

    IMember[] currentTuple = new IMember[numberOfDimensions];
    List tuples = new ArrayList();
    List dimensions = new ArrayList();
    List hierarchies = new ArrayList();
    int currentDimension = 0;
    HashMap groups = new HashMap();
    HashMap mbrHids = new HashMap();
    Cube cube = new Cube(cubeName);
    String parentMemberPath = "";
    if (mOrigAscsUri)
    {
      Element curElem = XMLUtils.getElementChild(dimensionElement,
          ASCSUtils.cDimension);
      buildTuples(cube, curElem, parentMemberPath, numberOfDimensions, currentDimension,
          currentTuple, tuples, dimensions, hierarchies, groups, mbrHids);
    }
    else buildTuples2(cube, dimensionElement, parentMemberPath, numberOfDimensions,
        currentDimension, currentTuple, tuples, dimensions, hierarchies, groups, mbrHids);
    Dimension[] currentDimensions = (Dimension[]) dimensions.toArray(new Dimension[0]);
    Tuple[] tplArray = (Tuple[]) tuples.toArray(new Tuple[0]);
    SchemaAxis sa2 = new SchemaAxis(tplArray, currentDimensions);
    return sa2;
  }

  /**
   * Builds tuples from a nested Dimension/Member element tree. Called from getSchemaAxis and
   * recursively for each child element.
   */
  private void buildTuples(Cube cube, Element dimensionElement, String parentMemberPath,
      int numberOfDimensions, int currentDimension, IMember[] currentTuple, List tuples,
      List dimensions, List hierarchies, HashMap groups, HashMap mbrHids) throws Exception
  {
    // Walks the nested layout depth-first, carrying currentDimension (1-based, one step per
    // Dimension element entered) and currentTuple, which holds the member chosen at each level. A
    // Dimension with groupID opens a group whose tuple range is recorded once its children are
    // done; a Member with groupID copies that range under its own leading members. Example: A
    // holding a Dimension with groupID 1 over X and Y records range 0 to 2, and a later B with
    // groupID 1 adds (B,X) and (B,Y).
    boolean dimensionAdded = false;
    Hierarchy currentHierarchyObject = null;
    String memberPath = "";
    String groupKey = "";
    IMember currentMemberObject = null;
    boolean groupAdded = false;
    int startTupleCount = 0;
    if (dimensionElement.getNodeName().equalsIgnoreCase(ASCSUtils.cDimension))
    {
      dimensionAdded = true;
      memberPath = "";
      currentDimension++;
      String currentDimensionName = dimensionElement.getAttribute(ASCSUtils.cName);
      Dimension currentDimensionObject;
      // The first Dimension seen at a level defines it; later ones at the same level must have the
      // same name.
      if (currentDimension > dimensions.size())
      {
        String dimuniquename = ASCSUtils.quoteIfNeeded(cube.getName()) + "."
            + ASCSUtils.quoteIfNeeded(currentDimensionName);
        currentDimensionObject = new Dimension(currentDimensionName, dimuniquename, 0, cube);
        dimensions.add(currentDimensionObject);
      }
      else
      {
        currentDimensionObject = (Dimension) dimensions.get(currentDimension - 1);
        if (!currentDimensionName.equals(currentDimensionObject.getName()))
        {
          throw new Exception("buildTuples logic error1");
        }
      }
      String groupIdAsString1 = dimensionElement.getAttribute("groupID");
      if (groupIdAsString1.length() > 0)
      {
        groupKey = currentDimensionObject.getName() + "+" + groupIdAsString1;
        // A group ID may be defined only once per dimension; a second definition raises SRPM10.
        if (groups.containsKey(groupKey)) throw new Exception(ASCSUtils.lookupMsgs("SRPM10",
            new Object[]
            {currentDimensionObject.getName(), groupIdAsString1}));
        startTupleCount = tuples.size();
        groupAdded = true;
      }
    }
    else
    {
      if (!(dimensionElement.getNodeName().equalsIgnoreCase(ASCSUtils.cMember))) return;
      // For a Member element the dimension is the one of the enclosing Dimension element
      Dimension dimensionObject = (Dimension) dimensions.get(currentDimension - 1);
      if (hierarchies.size() >= currentDimension)
        currentHierarchyObject = (Hierarchy) hierarchies.get(currentDimension - 1);
      String currentMemberName = dimensionElement.getAttribute(ASCSUtils.cName);
      // A top-level member's path is its fullPath, or its name when that is absent; a nested
      // member appends its name to the parent path, so Year.Q1 and Jan give Year.Q1.Jan. A
      // Dimension element passes an empty path, so paths restart at each level.
      if (parentMemberPath.length() == 0)
      {
        memberPath = dimensionElement.getAttribute(ASCSUtils.cFullPath);
        if (memberPath.length() == 0) memberPath = currentMemberName;
      }
      else
      {
        memberPath = parentMemberPath + "." + currentMemberName;
      }

      String isLeaf = dimensionElement.getAttribute("isLeaf");
      boolean isLeafF = isLeaf.equalsIgnoreCase("true") ? true : false;
      IMember currentMember;

      String ID = dimensionElement.getAttribute("ID");
      ID = XMLUtils.escapeXML(ID);
      currentMember = createMember(currentMemberName, ID, memberPath, isLeafF, dimensionObject,
          currentHierarchyObject, mbrHids);
      currentMemberObject = currentMember;
      currentTuple[currentDimension - 1] = currentMemberObject;
      // The hierarchy of the first member at a level is reused for the rest of that level.
      if (currentHierarchyObject == null) hierarchies.add(currentMember.getHierarchy());

      if (currentDimension < dimensions.size())
      {
        String groupIdAsString2 = dimensionElement.getAttribute("groupID");
        Dimension grpedElem = (Dimension) dimensions.get(currentDimension);
        if (groupIdAsString2.length() > 0)
        {
          groupKey = grpedElem.getName() + "+" + groupIdAsString2;
          int[] startStopTupleCount = (int[]) groups.get(groupKey);
          // A range that ends at 0 counts as unknown and raises SRPM11, so a reference must come
          // after the group it names has closed.
          boolean rangeKnown = startStopTupleCount[0] >= 0 && startStopTupleCount[1] > 0;
          if (!rangeKnown) { throw new Exception(ASCSUtils.lookupMsgs("SRPM11", new Object[]
          {grpedElem.getName(), groupIdAsString2})); }
          // Each copied tuple keeps the current leading members and takes the inner members from
          // the stored tuple.
          for (int i = startStopTupleCount[0]; i < startStopTupleCount[1]; i++)
          {
            Tuple groupTuple = (Tuple) tuples.get(i);
            for (int j = currentDimension; j < numberOfDimensions; j++)
              currentTuple[j] = groupTuple.getMember(j);
            Tuple newTuple = new Tuple(currentTuple);
            tuples.add(newTuple.getSubTuple(0, numberOfDimensions));
          }
        }
      }
      // A tuple is emitted only at the innermost level.
      if (currentDimension == numberOfDimensions)
      {
        Tuple newTuple = new Tuple(currentTuple);
        tuples.add(newTuple.getSubTuple(0, numberOfDimensions));
      }
    }
    NodeList nlist = dimensionElement.getChildNodes();
    for (int i = 0; i < nlist.getLength(); i++)
    {
      Node n = nlist.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) buildTuples(cube, (Element) n, memberPath,
          numberOfDimensions, currentDimension, currentTuple, tuples, dimensions, hierarchies,
          groups, mbrHids);
    }
    // The range is stored after the children are processed, so it spans every tuple they produced.
    if (dimensionAdded)
    {
      currentDimension--;
      if (groupAdded)
      {
        int[] startStopTupleCount2 = new int[2];
        startStopTupleCount2[0] = startTupleCount;
        startStopTupleCount2[1] = tuples.size();
        groups.put(groupKey, startStopTupleCount2);
      }
    }
  }

  // This guy takes what we output from the AS Services and makes tuples out of it.
  // this method gets called from getSchemaAxis(String cubeName, Element dimensionElement)
  // in the 'else' case.
  private void buildTuples2(Cube cube, Element dimensionElement, String parentMemberPath,
      int numberOfDimensions, int currentDimension, IMember[] currentTuple, List tuples,
      List dimensions, List hierarchies, HashMap groups, HashMap mbrHids) throws Exception
  {
    // Handles the namespaced layout in three steps. It creates one Dimension object per flat
    // Dimension element, indexes every Group of every level but the first by dimension name plus
    // groupID, and builds tuples starting from the first Group of level 0. Levels here are
    // 0-based.
    boolean dimensionAdded = false;
    Dimension currentDimensionObject;
    Hierarchy currentHierarchyObject = null;
    String memberPath = "";
    String groupKey = "";
    IMember currentMemberObject = null;
    boolean groupAdded = false;
    int startTupleCount = 0;

    // Make dimension objects
    Element e[] = new Element[numberOfDimensions];
    NodeList nl = dimensionElement.getElementsByTagName(ASCSUtils.cDimension);
    // should be numberOfDimensions long 
    String uniquename;
    for (int i = 0; i < numberOfDimensions; i++)
    {
      e[i] = (Element) nl.item(i);
      String currentDimensionName = e[i].getAttribute(ASCSUtils.cName);
      uniquename = ASCSUtils.quoteIfNeeded(cube.getName()) + "."
          + ASCSUtils.quoteIfNeeded(currentDimensionName);
      dimensions.add(new Dimension(currentDimensionName, uniquename, 0, cube));
    }
    // Map each group of the nested dimensions by "dimension+groupID"
    for (int i = numberOfDimensions - 1; i > 0; i--)
    {
      nl = e[i].getElementsByTagName("Group");
      for (int j = 0; j < nl.getLength(); j++)
      {
        Element group = (Element) nl.item(j);
        String groupIdAsString = group.getAttribute("groupID");
        groupKey = ((Dimension) (dimensions.get(i))).getName() + "+" + groupIdAsString;
        groups.put(groupKey, group);
      }

    }
    HashMap startStopgroups = new HashMap();
    Element fg = (Element) e[0].getElementsByTagName("Group").item(0);
    fromGroupsToTuples(fg, "", currentDimension, currentTuple, tuples, dimensions, hierarchies,
        groups, mbrHids, startStopgroups, "");
  }

  // This method gets called from buildTuples2 and recursively from itself.

  private void fromGroupsToTuples(Element currentgroups, String parentMemberPath,
      int currentDimension, IMember[] currentTuple, List tuples, List dimensions,
      List hierarchies, HashMap groups, HashMap mbrHids, HashMap startStopgroups,
      String parentgID)
  {
    // Produces tuples from the Member elements of one group. At the innermost level each member
    // emits a tuple; elsewhere its groupID, or the inherited parentgID, names a Group on the next
    // level. The first reference expands that Group recursively and records its tuple range, and
    // later references copy the range under the new leading member. Example: A and B with groupID
    // 0 over Group 0 holding X and Y give (A,X) and (A,Y), then (B,X) and (B,Y) copied from range
    // 0 to 2.
    int numberOfDimensions = dimensions.size();
    if (currentgroups == null) return;
    Element m = XMLUtils.findElement(currentgroups, ASCSUtils.cMember);
    if (m == null) return; // This is a corner case ...
    Hierarchy currentHierarchyObject = null;
    String groupID = "";
    while (m != null)
    {
      Dimension dimensionObject = (Dimension) dimensions.get(currentDimension);
      String currentMemberName = m.getAttribute(ASCSUtils.cName);
      String memberPath = m.getAttribute(ASCSUtils.cFullPath);
      // The else branches bind inner then outer. Without fullPath, the name is joined to
      // parentMemberPath, quoted if needed. With fullPath, that value is used and also becomes
      // parentMemberPath for the following siblings in this loop.
      if (memberPath.length() == 0) if (parentMemberPath.length() == 0)
          memberPath = ASCSUtils.quoteIfNeeded(currentMemberName);
      else memberPath = parentMemberPath + "." + ASCSUtils.quoteIfNeeded(currentMemberName);
      else parentMemberPath = memberPath;
      String isLeaf = m.getAttribute("isLeaf");
      boolean isLeafF = isLeaf.equalsIgnoreCase("true") ? true : false;
      String ID = m.getAttribute("ID");
      ID = XMLUtils.escapeXML(ID);
      if (hierarchies.size() > currentDimension) currentHierarchyObject = (Hierarchy) hierarchies
          .get(currentDimension);
      IMember currentMember = createMember(currentMemberName, ID, memberPath, isLeafF,
          dimensionObject, currentHierarchyObject, mbrHids);
      currentTuple[currentDimension] = currentMember;
      if (currentHierarchyObject == null) hierarchies.add(currentMember.getHierarchy());

      if (currentDimension + 1 == numberOfDimensions)
      { // We get to add a tuple
        Tuple newt = new Tuple(currentTuple);
        tuples.add(newt.getSubTuple(0, numberOfDimensions));
      }
      else
      {
        groupID = m.getAttribute("groupID");
        if (groupID.length() == 0)
        {
          groupID = parentgID;
        }
        if (groupID.length() > 0)
        {
          Dimension grpedElem = (Dimension) dimensions.get(currentDimension + 1);
          String groupKey = grpedElem.getName() + "+" + groupID;
          int[] startStopTupleCount2 = new int[2];
          startStopTupleCount2[0] = 0;
          startStopTupleCount2[1] = 0;
          // Ranges are kept per call of buildTuples2 and keyed like groups; the default {0, 0}
          // means not yet expanded.
          if (startStopgroups.containsKey(groupKey))
          {
            startStopTupleCount2 = (int[]) startStopgroups.get(groupKey);
          }
          boolean rangeKnown = startStopTupleCount2[0] >= 0 && startStopTupleCount2[1] > 0;
          if (!rangeKnown)
          { // group not expanded yet: build its tuples and remember their range
            Element tryEl = (Element) groups.get(groupKey);
            startStopTupleCount2[0] = tuples.size();
            fromGroupsToTuples(tryEl, "", currentDimension + 1, currentTuple, tuples, dimensions,
                hierarchies, groups, mbrHids, startStopgroups, groupID);
            startStopTupleCount2[1] = tuples.size();
            startStopgroups.put(groupKey, startStopTupleCount2);
          }
          else
          { // group already expanded: copy its tuples with the current leading members

            int cd = currentDimension + 1;
            for (int i = startStopTupleCount2[0]; i < startStopTupleCount2[1]; i++)
            {
              Tuple groupTuple = (Tuple) tuples.get(i);
              for (int j = cd; j < numberOfDimensions; j++)
                currentTuple[j] = groupTuple.getMember(j);

              Tuple newTuple = new Tuple(currentTuple);
              tuples.add(newTuple.getSubTuple(0, numberOfDimensions));
            }
          }
        }
      }
      // Member elements nested inside this member are processed at the same level, with this
      // member's path as parent path and its group ID as the inherited ID.
      fromGroupsToTuples(m, memberPath, currentDimension, currentTuple, tuples, dimensions,
          hierarchies, groups, mbrHids, startStopgroups, groupID);

      m = XMLUtils.getNextElementSibling(m);
      while (m != null && !m.getTagName().equals(ASCSUtils.cMember))
      { // whoops, could be spacing or comments in here.
        m = XMLUtils.getNextElementSibling(m);
      }
    }
  }

  /**
   * Builds the slicer as a single tuple: each Dimension child adds a dimension and each Member
   * below it adds a member, in document order. An element without children gives null.
   */
  private SlicerAxis getSlicerAxis(String cubeName, Element dimensionElement)
  {
    SlicerAxis sa2 = null;
    List slicerTuple = new ArrayList();
    List slicerDimensions = new ArrayList();
    HashMap mbrHids = new HashMap();
    NodeList nlist = dimensionElement.getChildNodes();
    if (nlist.getLength() == 0) return sa2;
    for (int i = 0; i < nlist.getLength(); i++)
    {
      Node n = nlist.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) getSlicerInfo(cubeName, (Element) n, slicerTuple,
          slicerDimensions, mbrHids);
    }
    Tuple slicerT = new Tuple((Member[]) slicerTuple.toArray(new Member[0]));
    Dimension[] sDms = (Dimension[]) slicerDimensions.toArray(new Dimension[0]);
    sa2 = new SlicerAxis(slicerT, sDms);
    return sa2;
  }

  /**
   * A member is attached to the most recently added dimension. No hierarchy is passed, so
   * createMember takes one from the metadata cache.
   */
  private void getSlicerInfo(String cubeName, Element dimensionElement, List slicerTuple,
      List dimensions, HashMap mbrHids)
  {
    Cube cube = new Cube(cubeName);
    String uniqueName;
    IHierarchy currentHObject = null;
    if (dimensionElement.getNodeName().equalsIgnoreCase(ASCSUtils.cDimension))
    {
      String currentDName = dimensionElement.getAttribute(ASCSUtils.cName);
      uniqueName = ASCSUtils.quoteIfNeeded(cubeName) + "." + ASCSUtils.quoteIfNeeded(currentDName);
      Dimension currentDO = new Dimension(currentDName, uniqueName, 0, cube);
      dimensions.add(currentDO);

      NodeList nlist = dimensionElement.getChildNodes();
      for (int i = 0; i < nlist.getLength(); i++)
      {
        Node n = nlist.item(i);
        if (n.getNodeType() == Node.ELEMENT_NODE) getSlicerInfo(cubeName, (Element) n, slicerTuple,
            dimensions, mbrHids);
      }
    }
    else if (dimensionElement.getNodeName().equalsIgnoreCase(ASCSUtils.cMember))
    {
      String currentMName = dimensionElement.getAttribute(ASCSUtils.cName);
      String memberPath = dimensionElement.getAttribute(ASCSUtils.cFullPath);
      if (memberPath.length() == 0) memberPath = currentMName;

      String isLeaf = dimensionElement.getAttribute("isLeaf");
      boolean isLeafF = isLeaf.equalsIgnoreCase("true") ? true : false;
      String ID = dimensionElement.getAttribute("ID");
      Dimension currentDimension = (Dimension) dimensions.get(dimensions.size() - 1);
      IMember currentMember = createMember(currentMName, XMLUtils.escapeXML(ID), memberPath,
          isLeafF, currentDimension, currentHObject, mbrHids);
      slicerTuple.add(currentMember);
    }
  }

  /**
   * Returns the member for a path, creating it on the first request. The cache key is cube,
   * dimension and path without the ID, so a later call for the same path with a different ID gets
   * the first member. The unique name is prefixed with <ID> when there is one. Example, when no
   * quoting applies: cube Sales, dimension Time, path Year.Q1 and ID 17 give key
   * Sales.Time.Year.Q1 and unique name <17>Sales.Time.Year.Q1.
   */
  private IMember createMember(String memberName, String ID, String fullPath, boolean isLeaf,
      IDimension dimension, IHierarchy hierarchy, HashMap mbrHids)
  {
    String pathName = ASCSUtils.quoteIfNeeded(dimension.getCube().getName()) + "."
        + ASCSUtils.quoteIfNeeded(dimension.getName()) + "." + fullPath;
    String pid = "";
    if (ID.length() > 0) pid = "<" + ID + ">";
    String uniqueName = pid + pathName;
    // look up the path (without the ID) in the hashmap, and if already present, return object from there
    IMember mbr = (IMember) mbrHids.get(pathName);
    if (mbr != null) return mbr;

    // The level is the number of subnames in the path. Without a given hierarchy, one is fetched
    // from the metadata cache by the first subname and that level.
    int level = ASCSUtils.getSubnameCount(fullPath);
    if (hierarchy == null)
    {
      String name = ASCSUtils.getSubname(fullPath, 0);
      hierarchy = ((AnalyticServerMetaData) mdMetaData).getCachedHierarchy(name, level, dimension);
    }
    IMember currentMember = new Member(memberName, uniqueName, level, isLeaf, hierarchy);
    mbrHids.put(pathName, currentMember);
    return currentMember;
  }

  /**
   * Brings the tracked startQuery document in line with the new query and runs it.
   */
  public void executeNewQuery(IQuery irq, ArrayList sortspecs) throws DataException,
      BadConnectionException
  {
    // A textual query replaces the tracked document with its parsed text and reads its NoDOM and
    // CellAttributes settings. An MDQuery, while tracking, has its differences from shadowquery
    // patched into the tracked Rows and Columns and its Slices copied over. The superclass then
    // runs the query without sort specs.
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.msg("executeNewQuery");

    if (noDom) mSQdom = null;

    // This is how tracking resumes after an operation dropped mSQdom; on the first call
    // shadowquery is still null and nothing is built.
    if (mSQdom == null && shadowquery != null)
      mSQdom = generateStartQueryDoc((MDQuery) shadowquery);

    if (irq instanceof TextualQuery)
    {
      logger.msg("parseTextualQuery");
      String tq = ((TextualQuery) irq).getQueryText();
      try
      {
        mSQdom = XMLUtils.parseXMLString(tq);
        Element xqlElement = findXQLElement(mSQdom);
        if (xqlElement != null)
        {
          Element noDomE = XMLUtils.findElement(xqlElement, "NoDOM");
          if (null != noDomE) noDom = true;
          else noDom = false;
          Element cellAttribEl = XMLUtils.findElement(xqlElement, "CellAttributes");

          // Parse out the attributes uevInfo, writeBackInfo, editUEVInfo and formattingInfo
          if (cellAttribEl != null)
          {
            // Only attributes that are present change a flag, so a CellAttributes element without
            // one keeps the previous setting; no CellAttributes element at all clears all four.
            if (cellAttribEl.getAttributeNode("uevInfo") != null)
            {
              boolean b = ((cellAttribEl.getAttribute("uevInfo")).equalsIgnoreCase("true")) ? true
                  : false;
              setNeedUevInfo(b);
            }
            if (cellAttribEl.getAttributeNode("writeBackInfo") != null)
            {
              boolean b = ((cellAttribEl.getAttribute("writeBackInfo")).equalsIgnoreCase("true")) ? true
                  : false;
              setNeedCanWriteBack(b);
            }
            if (cellAttribEl.getAttributeNode("editUEVInfo") != null)
            {
              boolean b = ((cellAttribEl.getAttribute("editUEVInfo")).equalsIgnoreCase("true")) ? true
                  : false;
              setNeedCanEditUev(b);
            }
            if (cellAttribEl.getAttributeNode("formattingInfo") != null)
            {
              boolean b = ((cellAttribEl.getAttribute("formattingInfo")).equalsIgnoreCase("true")) ? true
                  : false;
              setNeedFormatString(b);
            }
          }
          else
          {
            setNeedUevInfo(false);
            setNeedCanWriteBack(false);
            setNeedCanEditUev(false);
            setNeedFormatString(false);
          }
        }
      }
      catch (Exception ex)
      {
        throw new DataException(ex.toString());
      }
      logger.send();
    }
    else if (mSQdom != null)
    {
      logger.msg("checkMDQuery");
      // Get the doc. tree of shadowquery
      Document shadowdom = generateStartQueryDoc((MDQuery) shadowquery);
      // Get the doc. tree of query itself.
      Document sudom = generateStartQueryDoc((MDQuery) irq);
      // Rows are patched before columns, each by comparing the shadow's regenerated axis with the
      // new query's.
      fixAxisDimensions(shadowdom, sudom, 1);
      fixAxisDimensions(shadowdom, sudom, 0);

      // The slicer is not tracked, so the new query's Slices replaces the tracked one wholesale.
      Element sliceEl = XMLUtils.findElement(sudom, "Slices");
      // get the parent node of slicerAxis element of mSQdom
      Element oldSlicesEl = XMLUtils.findElement(mSQdom, "Slices");
      Node ex = oldSlicesEl.getParentNode();
      ex.insertBefore(mSQdom.importNode(sliceEl, true), oldSlicesEl);
      ex.removeChild(oldSlicesEl);
      logger.send();
    }
    super.executeNewQuery(irq, null);
    logger.flush();
  }

  private Collection getAddedMemberList(NodeList later, NodeList earlier)
  {
    Collection ll = new ArrayList();
    int ll1 = later.getLength(), ll2 = earlier.getLength();
    for (int i = 0; i < ll1; i++)
    {
      Node n1 = later.item(i);
      if (Node.ELEMENT_NODE == n1.getNodeType()
          && ASCSUtils.cMember.equals(n1.getNodeName()))
      {
        Element e1 = (Element) n1;

        boolean found = false;
        for (int j = 0; j < ll2; j++)
        {
          Node n2 = earlier.item(j);
          if (Node.ELEMENT_NODE == n2.getNodeType()
              && ASCSUtils.cMember.equals(n2.getNodeName()))
          {
            Element e2 = (Element) n2;

            if (e1.getAttribute(ASCSUtils.cFullPath).equals(e2.getAttribute(ASCSUtils.cFullPath)))
            {
              found = true; // already exists. so no need to add it

              break;
            }
          }

        }
        if (!found) ll.add(e1);
      }
    }

    return ll;
  }

  private ArrayList convertMemberListToCollection(NodeList mbrList)
  {
    ArrayList pathList = new ArrayList();
    for (int i = 0, ll1 = mbrList.getLength(); i < ll1; i++)
    {
      Node n1 = mbrList.item(i);
      if (Node.ELEMENT_NODE == n1.getNodeType()
          && ASCSUtils.cMember.equals(n1.getNodeName()))
      {
        Element me = (Element) n1;
        pathList.add(me.getAttribute(ASCSUtils.cFullPath));
      }
    }
    return pathList;
  }

  private Element getMemberElementFromGroup(Element group, String fullPath, String ID)
  {
    Element mel = null;
    if (fullPath.length() > 0)
    {
      mel = XMLUtils.getElementWithTagAndAttrValue(group, ASCSUtils.cMember, ASCSUtils.cFullPath,
          fullPath, true);
    }
    if (mel == null && ID.length() > 0) // try getting the member element using the ID.
      mel = XMLUtils.getElementWithTagAndAttrValue(group, ASCSUtils.cMember, "ID", ID, true);
    if (mel == null)
    { // get the parent path name
      fullPath = ASCSUtils.removeLastSubname(fullPath, 0);
      mel = XMLUtils.getElementWithTagAndAttrValue(group, "Children", "qname",
          fullPath, true);
      if (mel == null)
        mel = XMLUtils.getElementWithTagAndAttrValue(group, "Children", "qname",
            ASCSUtils.getLastSubname(fullPath, 0), true);
      if (mel == null)
      {
        mel = XMLUtils.getElementWithTagAndAttrValue(group, ASCSUtils.cMember, ASCSUtils.cFullPath,
            fullPath, true);
        if (mel == null)
          mel = XMLUtils.getElementWithTagAndAttrValue(group, ASCSUtils.cMember, "name",
              ASCSUtils.getLastSubname(fullPath, 0), true);
        if (mel != null)
        {
          boolean found = false;
          NodeList nl = mel.getChildNodes();
          int length = 0;
          if (nl != null && (length = nl.getLength()) > 0)
          {
            for (int i = 0; i < length; i++)
            {
              Node child = nl.item(i);
              if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Children"))
              {
                found = true;
                mel = (Element) child;
                break;
              }
            }
          }
          if (!found) // the parent member has no Children element
          mel = null;
        }
      }
    }
    return mel;
  }

  private void insertMemberNode(Element groupMbrs, Element childMbr, String groupID)
  {
    Node nodeMbr = mSQdom.importNode(childMbr, true);
    if (groupID.length() > 0)
      ((Element) nodeMbr).setAttribute("groupID", groupID);
    else ((Element) nodeMbr).removeAttribute("groupID");
    groupMbrs.appendChild(nodeMbr);
  }

  // reorders the Member children of group to follow the order of pathList
  private void arrangeMembers(ArrayList pathList, Element group)
  {
    if (pathList == null || pathList.size() == 0) return;
    Map row = new HashMap();
    NodeList mbrList = group.getChildNodes();
    for (int i = 0, ll1 = mbrList.getLength(); i < ll1; i++)
    {
      Node n1 = mbrList.item(i);
      if (Node.ELEMENT_NODE == n1.getNodeType()
          && ASCSUtils.cMember.equals(n1.getNodeName()))
      {
        Element me = (Element) n1;
        String fullPath = me.getAttribute(ASCSUtils.cFullPath);
        int index = pathList.indexOf(fullPath);
        if (index >= 0) row.put("" + index, me);
      }
    }
    int ll = pathList.size();
    for (int i = 0; i < ll; i++)
    {
      Element e1 = (Element) row.get("" + i);
      if (e1 != null) group.appendChild(e1);
    }
  }

  /**
   * Brings one axis of the tracked document in line with the new query. An unchanged axis is left
   * alone. A different number of dimensions replaces the whole axis, which drops tracked Children.
   * Otherwise each changed dimension is replaced on its own, walking from the innermost out. The
   * nearest unchanged dimension outside a replaced one keeps its group references when it is still
   * as in the shadow (they match the regenerated groups); a tracked one has them all reset to 0.
   */
  private void fixAxisDimensions(Document shadowdom, Document sudom, int axisIndex)
  {
    // Comparison is by serialized text. In the per-dimension case, index eIter is used in both
    // regenerated documents and in mSQdom, so the tracked axis must list its Dimension elements in
    // the same order. Example with three levels where only the innermost differs: level 2 is
    // replaced; level 1, if it no longer matches the shadow, has every groupID below it set to 0;
    // level 0 is left alone.
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    String axisName = axisIndex == 0 ? "Columns" : "Rows";
    Element shadowEl = XMLUtils.findElement(shadowdom, axisName);
    String shadowelStr = XMLUtils.printToString(shadowEl);
    Element sudomEl = XMLUtils.findElement(sudom, axisName);

    boolean isMDEqual = shadowelStr.equals(XMLUtils.printToString(sudomEl));
    NodeList shadowDimList = null;
    NodeList sudomDimList = null;
    if (!isMDEqual)
    {
      shadowDimList = shadowEl.getElementsByTagName(ASCSUtils.cDimension);
      sudomDimList = sudomEl.getElementsByTagName(ASCSUtils.cDimension);
      if (shadowDimList.getLength() != sudomDimList.getLength())
      {
        // replace the axis available in mSQdom with the one available in sudom
        Element oldAxisEl = XMLUtils.findElement(mSQdom, axisName);
        Node ex = oldAxisEl.getParentNode();
        ex.insertBefore(mSQdom.importNode(sudomEl, true), oldAxisEl);
        ex.removeChild(oldAxisEl);
        logger.logMsg("executeNewQuery - tracking of Children is reset on " + axisName + " axis");
      }
      else
      {
        boolean reset = false;
        for (int eIter = sudomDimList.getLength() - 1; eIter >= 0; eIter--)
        {
          isMDEqual = XMLUtils.printToString((Element) shadowDimList.item(eIter)).equals(
              XMLUtils.printToString((Element) sudomDimList.item(eIter)));
          if (!isMDEqual)
          {
            reset = true;
            Element memDim = getDimensionElement(axisIndex, eIter);
            Node memDimPar = memDim.getParentNode();
            Node newDim = mSQdom.importNode(sudomDimList.item(eIter), true);
            memDimPar.insertBefore(newDim, memDim);
            memDimPar.removeChild(memDim);
            String sq_memDim = ((Element) newDim).getAttribute("name");
            logger.logMsg("executeNewQuery - reset tracking of Children in dimension " + sq_memDim);
          }
          else if (reset)
          { // group references down to here need to be reset, unless they are still the shadow's
            reset = false;
            Element ddd = getDimensionElement(axisIndex, eIter);
            if (!XMLUtils.printToString(ddd).equals(
                XMLUtils.printToString((Element) shadowDimList.item(eIter))))
              for (Node nen = ddd.getFirstChild(); nen != null; nen = nen.getNextSibling())
                resetIDRef(nen, "0");
          }
        }
      }
    }
  }

  /**
   * Sets groupID to tti on nen and on every element below it except Group elements, whose own IDs
   * are kept; non-element nodes are ignored.
   */
  private void resetIDRef(Node nen, String tti)
  {
    if (nen == null) return;
    if (nen.getNodeType() != Node.ELEMENT_NODE) return;
    Element ele = (Element) nen;
    String nodeName = nen.getNodeName();
    if (!nodeName.equals("Group")) ele.setAttribute("groupID", tti);
    for (Node nn2 = ele.getFirstChild(); nn2 != null; nn2 = nn2.getNextSibling())
    {
      resetIDRef(nn2, tti);
    }
  }

  public void drillUp(int axis, int dim, int hierOrToNextGen) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException
  {
    // Drills up the member at the chosen tuple and dimension by editing the tracked document and
    // rerunning. Tracking is off in the original layout and under NoDOM; in all-nested-groups mode
    // a missing document is generated. Single-group mode rewraps the tuple's group as a
    // DrillUpFromChild tuple list, on a copy when dim is not 0. All-groups mode finds the parent
    // in the metadata and edits every group. Without a document, with AutoCalc OFF, or when
    // nothing matched, the superclass does the work.
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.reset();
    logger.msg("drillUp");
    Document oldQueryDoc = null;
    try
    {
      if (mOrigAscsUri) mSQdom = null;
      if (noDom) mSQdom = null;
      else if (mSQdom == null && mdbOptions.getPerformInAllNestedGroups())
      { // generate a query doc from the current query
        mSQdom = generateStartQueryDoc((MDQuery) query);
      }
      if (mSQdom == null)
      {
        super.drillUp(axis, dim, hierOrToNextGen);
        return;
      }
      // Deep copy kept for restoring on failure.
      oldQueryDoc = (Document) mSQdom.cloneNode(true);
      // Sorting on the drilled axis is dropped from both this result set and the query.
      if (axis == 0)
      {
        columnDataSort = null;
        ((MDQuery) query).setDataSort(0, null);
      }
      else if (axis == 1)
      {
        rowDataSort = null;
        ((MDQuery) query).setDataSort(1, null);
      }

      String autoCalc = myConnection.getRpmOptionValue("AutoCalc");
      if (autoCalc != null && "OFF".equalsIgnoreCase(autoCalc))
      {
        mSQdom = null;
        logger.logMsg("drillDown - AutoCalc is OFF."
            + "Using Alphablox DrillDown() method.");
        super.drillUp(axis, dim, hierOrToNextGen);
        return;
      }
      int tupleIndex = getTupleMappingFromDisplayedRStoRawRS(axis, hierOrToNextGen);
      convertQueryFromMemberSetsToTuples();
      IQueryAxis qa = ((MDQuery) query).getAxisDescription(axis);
      if (qa == null) return;
      ITuple qTup = qa.getTuple(tupleIndex);
      IMember qDMember = qTup.getMember(dim);
      if (qDMember == null) return;
      Element dax = getDimensionElement(axis, dim);
      if (dax == null) return;
      String fullPath = qDMember.getUniqueName();
      String ID = "";
      // A unique name may carry an ID prefix: <17>Sales.Time.Q1 gives ID 17 and path
      // Sales.Time.Q1.
      if (fullPath.charAt(0) == '<')
      {
        int endID = fullPath.indexOf(">");
        ID = fullPath.substring(1, endID);
        fullPath = fullPath.substring(endID + 1);
      }
      // Trimmed with removeSubname(..., 1), which is the same form setMemberElementAttributes
      // writes into fullPath, so it can be matched against the tracked document.
      String ffp = ASCSUtils.removeSubname(fullPath, 1);
      boolean worked = false;
      if (!mdbOptions.getPerformInAllNestedGroups())
      {
        Element groupNode = null;
        Element groupForSelectedTupleNode = null;
        ITuple tup = qa.getTuple(tupleIndex);
        groupNode = getGroupForSelectedTuple(axis, dim, tup);
        if (groupNode != null)
        {
          if (dim == 0)
          {
            // In the outermost dimension the group is edited in place, since no outer member
            // refers to it.
            worked = insertDrillTupleListNode(groupNode, ffp, ID, false);
          }
          else
          {
            NodeList groupList = dax.getElementsByTagName(ASCSUtils.cGroup);
            int groupNumber = groupList.getLength();
            Element groupCopy = (Element) groupNode.cloneNode(true);
            // The copy is numbered by the Group count before it is appended, so three Groups give
            // it 3. updateDimensionNodesForDrillDown then points the tuple's outer members at it,
            // and other tuples keep the original group.
            groupCopy.setAttribute("groupID", String.valueOf(groupNumber));
            worked = insertDrillTupleListNode(groupCopy, ffp, ID, false);
            if (worked)
            {
              dax.appendChild(groupCopy);
              updateDimensionNodesForDrillDown(axis, dim, tup);
            }
          }
        }
      }
      else
      { // need to find parent of qDMember in MDMetaData
        IMember pMember = null;
        try
        {
          pMember = mdMetaData.getParentOfMember(qDMember);
        }
        catch (NotFoundException nfo)
        {
          throw new DataException(nfo.getMessage());
        }
        if (pMember == null) return;
        String pfullPath = pMember.getUniqueName();
        // The parent's ID is dropped; the parent is matched by path only.
        if (pfullPath.charAt(0) == '<')
        {
          int endID = pfullPath.indexOf(">");
          pfullPath = pfullPath.substring(endID + 1);
        }
        String pffp = ASCSUtils.removeSubname(pfullPath, 1);
        worked = performGroupDrillUp(dax, ffp, pffp);
      }
      if (worked)
      {
        try
        {
          executeQuery(query, null);
        }
        catch (Error er)
        {
          mSQdom = oldQueryDoc;
          throw er;
        }
        catch (DataException dex)
        {
          mSQdom = oldQueryDoc;
          throw dex;
        }
      }
      else
      {
        // Tracking is given up when no element matched, and the superclass performs the drill
        // instead.
        mSQdom = null;
        logger.logMsg("drillUp - failed tracking of Children, turning that off.");
        super.drillUp(axis, dim, hierOrToNextGen);
      }
    }
    catch (Exception ex)
    {
      // Any other failure, including those from the superclass or from the catches above, restores
      // the copy and becomes a DataException. The restored value is null when the failure came
      // before the copy was taken.
      mSQdom = oldQueryDoc;
      throw new DataException(ex.getLocalizedMessage());
    }
    finally
    {
      logger.flush();
    }
    return;
  }

  /**
   * Applies groupElemDrillUp to every Group in the dimension and reports whether any of them
   * changed.
   */
  private boolean performGroupDrillUp(Element dax, String ffp, String pffp)
  {
    boolean worked = false;
    NodeList gl = dax.getElementsByTagName("Group");
    for (int i = 0; i < gl.getLength(); i++)
    {
      if (groupElemDrillUp((Element) gl.item(i), ffp, pffp)) worked = true;
    }
    return worked;
  }

  /**
   * Descends from a Group. The first element on a path that findParentElem accepts has its
   * children cleared and its siblings belonging to pffp removed, and nothing below it is searched.
   */
  private boolean groupElemDrillUp(Element grelem, String ffp, String pffp)
  {
    boolean worked = false;
    Element gnew = null;
    if (!grelem.getNodeName().equals("Group"))
    {
      gnew = findParentElem(grelem, ffp, pffp);
      if (gnew != null)
      {
        XMLUtils.removeChildren(gnew);
        removeSiblings(gnew, pffp, false);
        return true;
      }
    }
    for (Node nn1 = grelem.getFirstChild(); nn1 != null;)
    {
      if (nn1.getNodeType() != Node.ELEMENT_NODE)
      {
        nn1 = nn1.getNextSibling();
        continue;
      }
      if (groupElemDrillUp((Element) nn1, ffp, pffp)) worked = true;
      nn1 = nn1.getNextSibling();
    }
    if (worked) return true;
    else return false;
  }

  private boolean performSingleDrillUp(Element dax, String ffp, String pffp)
  {
    boolean worked = false;
    Element gnew = null;
    NodeList nl;
    boolean gOK = dax.getNodeName().equals("Dimension");
    if (!gOK)
    {
      gnew = findParentElem(dax, ffp, pffp);
      if (gnew != null)
      {
        XMLUtils.removeChildren(gnew);
        removeSiblings(gnew, pffp, false);
        return true;
      }
    }
    for (Node nn1 = dax.getFirstChild(); nn1 != null;)
    {
      if (nn1.getNodeType() != Node.ELEMENT_NODE)
      {
        nn1 = nn1.getNextSibling();
        continue;
      }
      if (nn1.getNodeName().equals("Dimension")) {}
      else if (performSingleDrillUp((Element) nn1, ffp, pffp)) return true;
      nn1 = nn1.getNextSibling();
    }
    if (gOK)
    {
      // Not found, so add the parent member at the start of the dimension
      Element db = mSQdom.createElement(ASCSUtils.cMember);
      dax.insertBefore(db, dax.getFirstChild());
      XMLUtils.createAttribute(db, "", "", ASCSUtils.cQname, pffp);
      gnew = db;
      return true;
    }
    else return false;
  }

  /**
   * Removes the siblings of gnew that belong to pffp. A sibling matches when its fullPath, or its
   * qname if it has none, equals pffp, or when its prefix does. The prefix is the path without its
   * last subname if lastSuffix is set, else the first subnames up to one fewer than pffp has.
   * Scanning backwards keeps the live list's unvisited indices valid. A removed sibling that
   * points at a different group first has that group's members merged into gnew's group on the
   * next level.
   */
  private void removeSiblings(Element gnew, String pffp, boolean lastSuffix)
  {
    String groupID = gnew.getAttribute("groupID");
    int pffpSubs = ASCSUtils.getSubnameCount(pffp);
    NodeList nl = gnew.getParentNode().getChildNodes();
    String parentGID = null;
    String qname = null;
    for (int i = nl.getLength() - 1; i >= 0; i--)
    {
      Node n = nl.item(i);
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;

      Element db2 = (Element) n;
      if (n.equals(gnew)) continue;
      // Only remove a sibling if its path equals pffp, or its parent path does
      boolean removeMe = false;
      String nsib_FP = XMLUtils.getAttributeValue(db2, ASCSUtils.cFullPath);
      if (nsib_FP.length() > 0)
      {
        removeMe = pffp.equals(nsib_FP);
        if (!removeMe)
        {
          String pff = null;
          if (lastSuffix) pff = ASCSUtils.removeLastSubname(nsib_FP, 0);
          else pff = ASCSUtils.returnSubnames(nsib_FP, pffpSubs - 1);
          removeMe = pffp.equals(pff);
        }
      }
      else
      {
        qname = XMLUtils.getAttributeValue(db2, ASCSUtils.cQname);
        if (qname.length() > 0)
        {
          removeMe = pffp.equals(qname);
          if (!removeMe)
          {
            String pff = null;
            if (lastSuffix) pff = ASCSUtils.removeLastSubname(qname, 0);
            else pff = ASCSUtils.returnSubnames(qname, pffpSubs - 1);
            removeMe = pffp.equals(pff);
          }
        }
      }
      if (removeMe)
      {
        parentGID = db2.getAttribute("groupID");
        if (parentGID.length() > 0 && !parentGID.equals(groupID))
        { // we need to merge groups before OK to remove child
          // The next level is the next sibling of the Dimension that holds gnew's Group.
          Node gp = gnew.getParentNode().getParentNode();
          if (gp != null) gp = gp.getNextSibling();
          mergeGroupIntoGroup(parentGID, groupID, (Element) gp);
        }
        gnew.getParentNode().removeChild(db2);
      }
    }
  }

  /**
   * Copies the children of the Group numbered gfrom into the Group numbered gto, where a missing
   * groupID counts as 0, and leaves the source Group in place. Children are appended when gfrom is
   * the larger number and otherwise put before the existing first child, so members keep group
   * order: 2 into 0 appends, and 0 into 3 prepends. Fewer than two Groups means there is nothing
   * to do.
   */
  private void mergeGroupIntoGroup(String gfrom, String gto, Element grups)
  {
    NodeList nl = grups.getElementsByTagName("Group");
    if (nl == null || nl.getLength() <= 1) return;
    Element gsource = null;
    Element gdest = null;
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element) nl.item(i);
      String id = e.getAttribute("groupID");
      if (id.length() == 0) id = "0";
      if (id.equals(gfrom)) gsource = e;
      if (id.equals(gto)) gdest = e;
      if (gsource != null && gdest != null) break;
    }
    boolean moveToEnd = Integer.parseInt(gfrom) > Integer.parseInt(gto);
    Node n = gdest.getFirstChild();
    for (Node n2 = gsource.getFirstChild(); n2 != null; n2 = n2.getNextSibling())
    {
      Node n4 = n2.cloneNode(true);
      if (moveToEnd)
      {
        gdest.appendChild(n4);
        continue;
      }
      else gdest.insertBefore(n4, n);
    }
  }

  /**
   * Decides whether db is the element that a drill up from ffp to its parent pffp should turn into
   * the parent. A Member with fullPath qualifies when it already is pffp, or when it is ffp or a
   * sibling under pffp; in those cases it is rewritten to pffp and its ID removed. A Member
   * without fullPath is matched by name against the path rebuilt by getFullPath. A matching
   * Children element is replaced by a Member for pffp that keeps its groupID.
   */
  private Element findParentElem(Element db, String ffp, String pffp)
  {
    Element gnew = null;
    boolean gOK;
    String tag = db.getNodeName();
    if (tag.equals(ASCSUtils.cMember))
    {
      String nsib_FP = XMLUtils.getAttributeValue(db, ASCSUtils.cFullPath);
      if (nsib_FP.length() > 0)
      {
        String pffcc = ASCSUtils.removeLastSubname(nsib_FP, 0);
        if (nsib_FP.equals(pffp)) gnew = db;
        if (nsib_FP.equals(ffp) || (pffcc.length() > 0 && pffcc.equals(pffp)))
        {
          gnew = db;
          db.setAttribute(ASCSUtils.cFullPath, pffp);
          db.setAttribute(ASCSUtils.cQname, ASCSUtils.getLastSubname(pffp, 0));
          db.removeAttribute("ID");
        }
      }
      else
      {
        String iname = XMLUtils.getAttributeValue(db, ASCSUtils.cName);
        if (iname.length() > 0)
        {
          String pff = ASCSUtils.getLastSubname(ffp, 0);
          String pff2 = ASCSUtils.getLastSubname(pffp, 0);
          if (iname.equals(pff2))
          {
            String dfp = getFullPath(db);
            if (dfp.equals(pffp)) gnew = db;
          }
          if (iname.equals(pff))
          {
            String dfp = getFullPath(db);
            if (dfp.equals(pffp))
            {
              gnew = db;
              // we found the Member ..
              db.setAttribute(ASCSUtils.cName, pff2);
            }
          }
        }
      }
    }
    else if (tag.equals("Children"))
    {
      String c_qname = XMLUtils.getAttributeValue(db, ASCSUtils.cQname);
      String c_FP = XMLUtils.getAttributeValue(db, ASCSUtils.cFullPath);
      if (c_FP.length() > 0)
      {
        if (c_FP.equals(pffp)) gnew = db;
      }
      else
      {
        if (c_qname.length() > 0)
        {
          if (c_qname.equals(pffp))
          {
            String dfp = getFullPath(db);
            if (dfp.equals(pffp)) gnew = db;
          }
        }
      }
      if (gnew != null)
      { // create as Member, pffp
        Element db2 = db.getOwnerDocument().createElement("Member");
        db2.setAttribute("fullPath", pffp);
        Attr gid = db.getAttributeNode("groupID");
        if (gid != null) db2.setAttributeNode((Attr) gid.cloneNode(true));
        db.getParentNode().insertBefore(db2, db);
        db.getParentNode().removeChild(db);
        gnew = db2;
      }
    }
    return gnew;
  }

  /**
   * Returns the Dimension at position dim among all Dimension elements below the axis, in document
   * order, or null when the axis has none; in the nested layout, inner levels count as well.
   */
  private Element getDimensionElement(int axis, int dim)
  {
    Element docEl = mSQdom.getDocumentElement();
    Element daxisEl = XMLUtils.findElement(docEl, axis == 0 ? "Columns" : "Rows");
    if (daxisEl == null) return null;
    NodeList nl = daxisEl.getElementsByTagName(ASCSUtils.cDimension);
    if (nl == null || nl.getLength() < 1) return null; // just checking ....
    Node dnode = nl.item(dim);
    if (dnode.getNodeType() == Node.ELEMENT_NODE)
      return (Element) dnode;
    else return null;
  }

  /**
   * Drills down into the chosen member's children by editing the tracked document and rerunning.
   * Drill-down-to settings 3 and 5 are rejected at once. Tracking applies only to setting 1 with
   * keep-selected on and remove-unselected off, and never in the original layout. Otherwise, or
   * with AutoCalc OFF, or when nothing in the document matched, the superclass drills instead. A
   * leaf member returns without running any query.
   */
  public void drillDown(int axis, int dim, int hierOrToNextGen) throws IndexOutOfBoundsException,
      BadConnectionException, DataException, NotSupportedException
  {
    if (mdbOptions.getDrillDownTo() == 3)
      throw new NotSupportedException(ASCSUtils.lookupMsgs("SRPM23", new Object[0]));
    if (mdbOptions.getDrillDownTo() == 5)
      throw new NotSupportedException(ASCSUtils.lookupMsgs("SRPM25", new Object[0]));

    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.reset();
    logger.msg("drillDown");
    if (noDom) mSQdom = null;
    Document oldQueryDoc = null;
    try
    {
      if (mdbOptions.getDrillDownTo() != 1)
      {
        mSQdom = null;// Shouldn't track Children for other drill down types
        logger.logMsg("drillDown - not drillDownToNextGeneration, " + "turn off tracking o"
            + "f Children.");
      }
      if (!mdbOptions.getKeepSelectedMemberOnDrillDown()
          || mdbOptions.getRemoveUnselectedMembersOnDrillDown())
      {
        mSQdom = null;// Not implemented for these drill down options...
        logger.logMsg("drillDown - PerformInAllNestedGroups is false," + " turn off tracking "
            + "of Children.");
      }

      if (mOrigAscsUri) mSQdom = null;

      if (mSQdom != null)
      {
        oldQueryDoc = (Document) mSQdom.cloneNode(true);

        if (axis == 0)
        {
          columnDataSort = null;
          ((MDQuery) query).setDataSort(0, null);
        }
        else if (axis == 1)
        {
          rowDataSort = null;
          ((MDQuery) query).setDataSort(1, null);
        }

        String autoCalc = myConnection.getRpmOptionValue("AutoCalc");
        if (autoCalc != null && "OFF".equalsIgnoreCase(autoCalc))
        {
          mSQdom = null;
          logger.logMsg("drillDown - AutoCalc is OFF."
              + "Using Alphablox DrillDown() method.");
          super.drillDown(axis, dim, hierOrToNextGen);
          return;
        }
        int tupleIndex = getTupleMappingFromDisplayedRStoRawRS(axis, hierOrToNextGen);
        convertQueryFromMemberSetsToTuples();
        IQueryAxis qa = ((MDQuery) query).getAxisDescription(axis);
        if (qa == null) return;
        ITuple qTup = qa.getTuple(tupleIndex);
        IMember qDMember = qTup.getMember(dim);
        if (qDMember == null) return;
        boolean leafNode = qDMember.getIsLeaf();
        if (leafNode) return;

        String fullPath = qDMember.getUniqueName();
        String ID = null;
        // ID stays null when there is no ID prefix, so no ID attribute is added to a new Member
        // element.
        if (fullPath.charAt(0) == '<')
        {
          int endID = fullPath.indexOf(">");
          ID = fullPath.substring(1, endID);
          fullPath = fullPath.substring(endID + 1);
        }
        String ffp = ASCSUtils.removeSubname(fullPath, 1);
        Element dax = getDimensionElement(axis, dim);
        if (dax == null) return;
        boolean worked = false;

        if (!mdbOptions.getPerformInAllNestedGroups())
        {
          Element groupNode = null;
          Element groupForSelectedTupleNode = null;
          ITuple tup = qa.getTuple(tupleIndex);
          groupNode = getGroupForSelectedTuple(axis, dim, tup);
          if (groupNode != null)
          {
            if (dim == 0)
            {
              // Single-group mode rewraps the tuple's group as a DrilldownMember tuple list, in
              // place for the outermost dimension and on a renumbered copy otherwise, as in
              // drillUp.
              worked = insertDrillTupleListNode(groupNode, ffp, ID, true);
            }
            else
            {
              NodeList groupList = dax.getElementsByTagName(ASCSUtils.cGroup);
              int groupNumber = groupList.getLength();
              Element newGroup = (Element) groupNode.cloneNode(true);
              newGroup.setAttribute("groupID", String.valueOf(groupNumber));
              worked = insertDrillTupleListNode(newGroup, ffp, ID, true);
              if (worked)
              {
                dax.appendChild(newGroup);
                updateDimensionNodesForDrillDown(axis, dim, tup);
              }
            }
          }
        }
        else
        {
          // All-groups mode adds a Children element under the member wherever it appears in the
          // dimension.
          worked = insertChildrenNode(dax, ffp, ID);
        }

        if (worked)
        {
          try
          {
            executeQuery(query, null);
          }
          catch (Exception exef)
          {
            mSQdom = oldQueryDoc;
            throw new DataException(exef.getLocalizedMessage());
          }
          return;
        }
        else
        {
          mSQdom = null;
          logger.logMsg("drillDown - failed tracking of Children, turning it off.");
          super.drillDown(axis, dim, hierOrToNextGen);
          return;
        }
      } // end if mSQdom != null
      super.drillDown(axis, dim, hierOrToNextGen);
      return;
    }
    catch (Exception ex)
    {
      mSQdom = oldQueryDoc;
      throw new DataException(ex.getLocalizedMessage());
    }
    finally
    {
      logger.flush();
    }
  }

  /**
   * Searches depth-first, children before the element itself and skipping nested Dimension
   * elements, so the deepest match on each branch is used. Every branch is searched, so all groups
   * get the change. A match first loses sibling entries under the drilled path, then gets an empty
   * Children element as its only child, unless a Children element already leads its children. For
   * a matching Children element, the anchor is the new Member that findAnchorElem adds under it.
   */
  private boolean insertChildrenNode(Element dax, String ffp, String ID)
  {
    Element gnew = null;
    boolean worked = false;
    Node nn1 = dax.getFirstChild();
    while (nn1 != null)
    {
      if (nn1.getNodeType() != Node.ELEMENT_NODE)
      {
        nn1 = nn1.getNextSibling();
        continue;
      }
      if (nn1.getNodeName().equals("Dimension")) {}
      else if (insertChildrenNode((Element) nn1, ffp, ID)) worked = true;
      nn1 = nn1.getNextSibling();
    }
    if (worked) return true;
    if (!dax.getNodeName().equals("Dimension"))
    {
      gnew = findAnchorElem(dax, ffp, ID);
    }
    if (gnew != null)
    {
      removeSiblings(gnew, ffp, true);
      Node gns = gnew.getFirstChild();
      boolean need2add = gns == null ? true : (gns.getNodeName().equals("Children") ? false : true);
      if (need2add)
      {
        XMLUtils.removeChildren(gnew);
        Element db2 = mSQdom.createElement("Children");
        gnew.appendChild(db2);
      }
      return true;
    }
    else return false;
  }

  /**
   * Moves every child of grel into a target TupleList and clones the member that matches ffp into
   * a selection TupleList. Both are wrapped in DrilldownMember (non-recursive) or DrillUpFromChild
   * inside a new TupleList, which becomes grel's only child. A member matches by fullPath, else by
   * name against the last subname, else by qname, ignoring case, and the last match wins. Returns
   * false when none matched even though grel has been rewritten; the callers then drop mSQdom, so
   * the edit is discarded.
   */
  private boolean insertDrillTupleListNode(Element grel, String ffp, String ID, boolean drillDown)
  {
    Element db2 = null;
    boolean worked = false;
    Element tarlistElement = grel.getOwnerDocument().createElement("TupleList");
    Element sellistElement = grel.getOwnerDocument().createElement("TupleList");
    Element drillTupleList = grel.getOwnerDocument().createElement("TupleList");
    Element ee = null;
    while (grel.hasChildNodes())
    {
      Node kid = grel.getFirstChild();
      if (kid.getNodeName().equals(ASCSUtils.cMember))
      {
        String nsib_FP = XMLUtils.getAttributeValue(kid, ASCSUtils.cFullPath);
        if (nsib_FP.length() > 0)
        {
          if (nsib_FP.equalsIgnoreCase(ffp)) ee = (Element) kid.cloneNode(true);
        }
        else
        {
          String iname = XMLUtils.getAttributeValue(kid, ASCSUtils.cName);
          if (iname.length() > 0)
          {
            if (iname.equalsIgnoreCase(ASCSUtils.getLastSubname(ffp, 0))) ee = (Element) kid
                .cloneNode(true);
          }
          else
          {
            String c_qname = XMLUtils.getAttributeValue(kid, ASCSUtils.cQname);
            if (c_qname.equalsIgnoreCase(ffp)) ee = (Element) kid.cloneNode(true);
          }
        }
      }
      tarlistElement.appendChild(kid);
    }
    if (drillDown)
    {
      db2 = grel.getOwnerDocument().createElement("DrilldownMember");
      db2.setAttribute("recursive", "false");
    }
    else db2 = grel.getOwnerDocument().createElement("DrillUpFromChild");
    db2.appendChild(tarlistElement);
    db2.appendChild(sellistElement);
    if (ee != null)
    {
      sellistElement.appendChild(ee);
      worked = true;
    }
    drillTupleList.appendChild(db2);
    grel.appendChild(drillTupleList);
    return worked;
  }

  /**
   * Rebuilds a dotted path for a Member or Children element that lacks fullPath, by joining the
   * parent's path with the element's name, or with the last subname of qname for Children. An
   * element with neither passes on its parent's path, and any other element gives an empty string,
   * which ends the recursion. Example: Member Q1 under a Member with fullPath Year gives Year.Q1.
   */
  private String getFullPath(Element cel)
  {
    String fp = "";
    String tn = cel.getTagName();
    String potName;
    if (ASCSUtils.cMember.equals(tn) || "Children".equals(tn))
    {
      fp = XMLUtils.getAttributeValue(cel, ASCSUtils.cFullPath);
      if (fp == null || fp.length() == 0)
      {
        potName = null;
        if (tn.equals("Children"))
          potName = ASCSUtils.getLastSubname(XMLUtils.getAttributeValue(cel, ASCSUtils.cQname), 0);
        else potName = XMLUtils.getAttributeValue(cel, ASCSUtils.cName);
        Element pc = (Element) cel.getParentNode();
        if (potName != null && potName.length() > 0)
        {
          String pp = getFullPath(pc);
          if (pp.length() > 0) fp = pp + "." + potName;
          else fp = potName;
        }
        else fp = getFullPath(pc);
      }
    }
    return fp;
  }

  /**
   * This method finds the member on which the drill-down operation must take place. For a
   * matching Children element a new Member element is added under it and returned.
   * 
   * @param currElem
   * @param fullPath
   * @param ID
   * @return the anchor element, or null
   */
  private Element findAnchorElem(Element currElem, String fullPath, String ID)
  {
    // Members match by fullPath ignoring case, else by name against the last subname, else by
    // qname. A Children element matches when its fullPath is the drilled path less its last
    // subname. Without qname, it matches when it sits directly under a Dimension, or when its
    // parent's fullPath or name places the drilled member under it; with qname, it matches when
    // the drilled path starts with that qname. The added Member gets the last subname as name and
    // the unescaped ID.
    Element gnew = null;
    String tag = currElem.getNodeName();
    if (tag.equals(ASCSUtils.cMember))
    {
      String nsib_FP = XMLUtils.getAttributeValue(currElem, ASCSUtils.cFullPath);
      if (nsib_FP.length() > 0)
      {
        if (nsib_FP.equalsIgnoreCase(fullPath)) gnew = currElem;
      }
      else
      { // Handle the case where the Member has no fullPath
        String iname = XMLUtils.getAttributeValue(currElem, ASCSUtils.cName);
        if (iname.length() > 0)
        {
          if (iname.equalsIgnoreCase(ASCSUtils.getLastSubname(fullPath, 0))) gnew = currElem;
        }
        else
        {
          String c_qname = XMLUtils.getAttributeValue(currElem, ASCSUtils.cQname);
          if (c_qname.equalsIgnoreCase(fullPath)) gnew = currElem;
        }
      }
    }
    else if (tag.equals("Children"))
    {
      String c_qname = XMLUtils.getAttributeValue(currElem, ASCSUtils.cQname);
      String c_FP = XMLUtils.getAttributeValue(currElem, ASCSUtils.cFullPath);
      if (c_FP.length() > 0 && c_FP.equals(ASCSUtils.removeLastSubname(fullPath, 0)))
      {
        gnew = currElem;
      }
      else if (c_qname.length() == 0)
      {
        Element parEl = (Element) currElem.getParentNode();
        if (parEl.getNodeName().equals("Dimension"))
        {
          gnew = currElem;
        }
        else
        {
          String parFullPath = XMLUtils.getAttributeValue(parEl, ASCSUtils.cFullPath);
          if (parFullPath.length() > 0)
          {
            if (fullPath.equals(parFullPath))
            {
              gnew = null;
            }
            else if (fullPath.indexOf(parFullPath) == 0) gnew = currElem;
          }
          else
          {
            String parName = XMLUtils.getAttributeValue(parEl, ASCSUtils.cName);
            if (parName.length() > 0)
            {
              if (parName.equals(ASCSUtils.getLastSubname(fullPath, 0)))
              {
                if (getFullPath(currElem).equals(ASCSUtils.removeLastSubname(fullPath, 0)))
                  gnew = currElem;
                else gnew = null;
              }
              else if (ASCSUtils.getLastSubname(ASCSUtils.removeLastSubname(fullPath, 0), 0)
                  .equals(parName)) gnew = currElem;
            }
          }
        }
      }
      else
      {
        if (fullPath.indexOf(c_qname) == 0) gnew = currElem;
      }
      if (gnew != null)
      {
        Element db2 = mSQdom.createElement(ASCSUtils.cMember);
        gnew.appendChild(db2);
        XMLUtils.createAttribute(db2, "", "", ASCSUtils.cName, ASCSUtils
            .getLastSubname(fullPath, 0));
        if (ID != null)
        {
          XMLUtils.createAttribute(db2, "", "", "ID", XMLUtils.unEscapeHtmlSequence(ID));
        }
        gnew = db2;
      }
    }
    return gnew;
  }

  /**
   * Delegates to keepOrRemoveOnly with keep set.
   */
  public void keepOnly(int[] axes, int[] dims, int[] hierOrToNextGen)
      throws IndexOutOfBoundsException, BadConnectionException, DataException, NotSupportedException
  {
    keepOrRemoveOnly(true, axes, dims, hierOrToNextGen);
  }

  /**
   * This is a generic routine to handle both the remove and keep cases.
   * 
   * @param keep -
   *          true if it is a keep.
   * @param axes
   * @param dims
   * @param hierOrToNextGen
   * @throws IndexOutOfBoundsException
   * @throws BadConnectionException
   * @throws DataException
   * @throws NotSupportedException
   */
  private void keepOrRemoveOnly(boolean keep, int[] axes, int[] dims, int[] hierOrToNextGen)
      throws IndexOutOfBoundsException, BadConnectionException, DataException, NotSupportedException
  {
    // While tracking, the superclass edits the query with mSQdom set to null, so any query it runs
    // is generated from the query object. A fresh document is then generated from the updated
    // query, and its Rows and/or Columns replace those in the saved tracked document. Axes not
    // named in axes keep their tracked Children, and the replaced axes take effect at the next
    // execution.
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.reset();
    String cmdName = keep ? "keepOnly" : "removeOnly";
    logger.msg(cmdName);
    if (noDom) mSQdom = null;
    try
    {
      if (mOrigAscsUri) mSQdom = null;
      if (mSQdom == null)
      {
        if (keep)
        {
          super.keepOnly(axes, dims, hierOrToNextGen);
          return;
        }
        else
        {
          super.removeOnly(axes, dims, hierOrToNextGen);
          return;
        }
      }
      boolean isRow = false;
      boolean isCol = false;
      // Only axis numbers 0 and 1 are noted; other entries do not cause any axis to be replaced.
      for (int i = 0; i < axes.length; i++)
      {
        isRow = isRow ? true : axes[i] == 1;
        isCol = isCol ? true : axes[i] == 0;
      }
      if (isRow && isCol) logger.logMsg(cmdName + " - tracking of Children is now reset.");
      else if (isRow) logger.logMsg(cmdName + " - tracking of Children is now reset in row axis.");
      else if (isCol) logger.logMsg(cmdName + " - tracking of"
          + " Children is now reset in column axis.");

      Document oldSQDomain = (Document) mSQdom.cloneNode(true);
      mSQdom = null;
      if (keep) super.keepOnly(axes, dims, hierOrToNextGen);
      else super.removeOnly(axes, dims, hierOrToNextGen);
      // the query object's been updated, so it's a basis to get
      // a fresh startQuery, then replace the affected Rows or Columns
      // nodes, which also resets groupID
      logger.msg("resetXQLDom");
      Document freshStartQuery = generateStartQueryDoc((MDQuery) query);
      NodeList nl = null;
      Element sqEl = null;
      Element oldEl = null;
      Element freshEl = null;
      Node newNode = null;
      mSQdom = oldSQDomain;
      if (isRow)
      {
        freshEl = XMLUtils.findElement(freshStartQuery.getDocumentElement(), "Rows");
        newNode = mSQdom.importNode(freshEl, true);
        oldEl = XMLUtils.findElement(mSQdom.getDocumentElement(), "Rows");
        Node oldElPar = oldEl.getParentNode();
        oldElPar.insertBefore(newNode, oldEl);
        oldElPar.removeChild(oldEl);
      }
      if (isCol)
      {
        freshEl = XMLUtils.findElement(freshStartQuery.getDocumentElement(), "Columns");
        newNode = mSQdom.importNode(freshEl, true);
        oldEl = XMLUtils.findElement(mSQdom.getDocumentElement(), "Columns");
        Node oldElPar = oldEl.getParentNode();
        oldElPar.insertBefore(newNode, oldEl);
        oldElPar.removeChild(oldEl);
      }
      freshEl = null;
      freshStartQuery = null;
      logger.send();
    }
    finally
    {
      logger.flush();
    }

    return;
  }

  public void removeOnly(int[] axes, int[] dims, int[] hierOrToNextGen)
      throws IndexOutOfBoundsException, BadConnectionException, DataException, NotSupportedException
  {
    keepOrRemoveOnly(false, axes, dims, hierOrToNextGen);
  }

  /**
   * Fills a Member element from an IMember. An <ID> prefix on the unique name becomes an unescaped
   * ID attribute, the rest, trimmed by removeSubname(..., 1), becomes fullPath, and the quoted
   * member name becomes qname. isLeaf is written only when AutoCalc is OFF.
   */
  private void setMemberElementAttributes(IMember mbr, Element memElem)
  {
    String fullPath = mbr.getUniqueName();
    String IDstr = "";
    // the unique name may start with "<ID>"
    if (fullPath.charAt(0) == '<')
    {
      int endID = fullPath.indexOf(">");
      IDstr = XMLUtils.unEscapeHtmlSequence(fullPath.substring(1, endID));
      if (IDstr.charAt(IDstr.length()-1) == ':') // an ID ending in ':' gets the member name appended
      	IDstr = IDstr + mbr.getName();
      // Example: a unique name with prefix <Acct:> and member name Cash gives ID Acct:Cash.
      XMLUtils.setAttributeValue(memElem, "ID", IDstr);
      fullPath = fullPath.substring(endID + 1);
    }
    XMLUtils.setAttributeValue(memElem, ASCSUtils.cFullPath, ASCSUtils
        .removeSubname(fullPath, 1));
    memElem.setAttribute(ASCSUtils.cQname, ASCSUtils.quoteIfNeeded(mbr.getName()));
    String autoCalc = myConnection.getRpmOptionValue("AutoCalc");
    boolean allowCalc = autoCalc != null && "OFF".equalsIgnoreCase(autoCalc);
    if (allowCalc) memElem.setAttribute("isLeaf", mbr.getIsLeaf() ? "true" : "false");
  }

  /**
   * Moves a dimension between positions or axes in the tracked document, axis -1 being Slices,
   * then reruns. The source Dimension has its Groups merged and member groupIDs reset to 0, the
   * outer dimension's group links are fixed, and it is detached. A dimension moving to Slices
   * keeps only its first root member; one coming from Slices has its content wrapped in Group 0.
   * It is then inserted before the dimTo-th Dimension or appended, and group IDs are aligned with
   * its new neighbours.
   */
  public void pivot(int axisFrom, int dimsFrom, int axisTo, int dimTo)
      throws IndexOutOfBoundsException, BadConnectionException, DataException, NotSupportedException
  {
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.reset();
    logger.msg("pivot");
    if (noDom) mSQdom = null;
    try
    {
      if (mOrigAscsUri) mSQdom = null;
      if (mSQdom == null)
      {
        super.pivot(axisFrom, dimsFrom, axisTo, dimTo);
        return;
      }
      else
      {
        if (!isFunctionSupported(1))
        {
          throw new NotSupportedException(-6039);
        }
        // Moving a dimension onto its own position does nothing.
        if (axisFrom == axisTo && dimsFrom == dimTo) return;
        Document oldSQDomain = (Document) mSQdom.cloneNode(true);
        if (schema.getAxisCount() > 0 && schema.getAxisDescription(0) != null)
          schema.getAxisDescription(0).getNestedDimensionCount();
        if (schema.getAxisCount() > 1 && schema.getAxisDescription(1) != null)
          schema.getAxisDescription(1).getNestedDimensionCount();
        if (schema.getSlicerAxis() != null) schema.getSlicerAxis().getNestedDimensionCount();

        // the target axis element
        Element aEl;
        if (axisTo == -1) aEl = XMLUtils.findElement(mSQdom.getDocumentElement(), "Slices");
        else aEl = XMLUtils.findElement(mSQdom.getDocumentElement(),
            axisTo == 0 ? "Columns" : "Rows");
        if (aEl == null) return;

        NodeList nl;
        Element dimEl = null;
        Element gNode;
        // the source axis element
        Element e1;
        if (axisFrom == -1) e1 = XMLUtils.findElement(mSQdom.getDocumentElement(), "Slices");
        else e1 = XMLUtils.findElement(mSQdom.getDocumentElement(), axisFrom == 0 ? "Columns"
            : "Rows");
        if (e1 != null)
        {
          nl = e1.getElementsByTagName(ASCSUtils.cDimension);
          if (nl != null && nl.getLength() > dimsFrom) dimEl = (Element) nl.item(dimsFrom);
          // dimsFrom must index a Dimension of the source axis.
          if (dimEl == null) throw new DataException("Logic error");
          mergeGroups(dimEl, true);
          Element previous = null;
          if (axisFrom != -1)
          {
            Element previous2 = null;
            Element next = null;
            if (dimsFrom - 1 >= 0) previous = (Element) nl.item(dimsFrom - 1);

            if (dimsFrom - 2 >= 0) previous2 = (Element) nl.item(dimsFrom - 2);

            if (dimsFrom + 1 < nl.getLength()) next = (Element) nl.item(dimsFrom + 1);
            // When the moved dimension has an outer neighbour, that neighbour's links are fixed
            // against the dimension that will follow it.
            if (previous != null) fixGroupIds(previous2, previous, next);
          }
          gNode = (Element) dimEl.getParentNode().removeChild(dimEl);
          if (previous == null)
          {
            // When the outermost dimension moved, the live list now starts at the new outermost
            // one, whose Groups are merged into one without resetting IDs.
            mergeGroups((Element) nl.item(0), false);
          }
          nl = aEl.getElementsByTagName(ASCSUtils.cDimension);
          Element next = null;

          if (axisTo == -1)
          {
            // a dimension moved to the slicer keeps only its root member
            if (axisFrom != -1)
            {
              // The root member comes from the metadata; a failure is reported as SRPM27 with the
              // dimension's unique name.
              IDimension pivotDim = schema.getAxisDescription(axisFrom).getDimensions()[dimsFrom];
              IMember rootMember = null;
              try
              {
                rootMember = myConnection.getMultiDimensionalMetaData().getRootMembersOfDimension(pivotDim)[0];
              }
              catch (Exception wha)
              {
                throw new DataException(ASCSUtils.lookupMsgs("SRPM27", new Object[]
                {"getRootMembersOfDimension ", pivotDim.getUniqueName()}));
              }
              Element newMbr = mSQdom.createElement("Member");
              setMemberElementAttributes(rootMember, newMbr);
              XMLUtils.removeChildren(gNode);
              gNode.appendChild(newMbr);
            }
            if (nl != null && nl.getLength() > dimTo)
            {
              next = (Element) nl.item(dimTo);
              next.getParentNode().insertBefore(gNode, next);
            }
            if (next == null)
            {
              aEl.appendChild(gNode);
            }
          }
          else
          {
            if (axisFrom == -1)
            {
              Element aGroup = mSQdom.createElement("Group");
              Node movedAway = gNode.getFirstChild();
              gNode.appendChild(aGroup);
              aGroup.appendChild(gNode.removeChild(movedAway));
              aGroup.setAttribute("groupID", "0");
            }
            if (nl != null)
            {
              previous = null;
              if (dimTo - 1 >= 0 && nl.getLength() > dimTo - 1) previous = (Element) nl
                  .item(dimTo - 1);

              if (nl.getLength() > dimTo)
              {
                next = (Element) nl.item(dimTo);
                next.getParentNode().insertBefore(gNode, next);
              }
            }
            if (next == null)
            {
              aEl.appendChild(gNode);
            }
            fixGroupIds(previous, gNode, next);
          }
          IQuery oldQuery = (IQuery) query.clone();
          convertQueryFromMemberSetsToTuples();
          ((MDQuery) query).setDataSort(0, null);
          ((MDQuery) query).setDataSort(1, null);
          columnDataSort = null;
          rowDataSort = null;
          convertQueryFromMemberSetsToTuples();
          try
          {
            executeQuery(query, null);
            return;
          }
          catch (DataException dex)
          {
            // Only a DataException from the rerun restores both the document and the query.
            mSQdom = oldSQDomain;
            query = oldQuery;
            throw dex;
          }
        }
      }
    }
    finally
    {
      logger.flush();
    }
  }

  /**
   * Reports whether headck already has a child equal to k: same tag, then same ID. A child without
   * an ID is compared by fullPath, and one without fullPath as well is compared by qname; a child
   * whose ID differs is not compared further. Returns false for a non-element k or when nothing
   * matches.
   */
  boolean groupContains(Node headck, Node k)
  {
    if (k.getNodeType() != Node.ELEMENT_NODE) return false;
    Node tk = null;
    boolean eq1 = false;
    for (tk = headck.getFirstChild(); tk != null; tk = tk.getNextSibling())
    {
      eq1 = tk.getNodeName().equals(k.getNodeName());
      if (eq1)
      { // compare by ID, then fullPath, then qname
        String gid1 = ((Element) tk).getAttribute("ID");
        String gid2 = ((Element) k).getAttribute("ID");
        eq1 = gid1.length() > 0 && gid1.equals(gid2);
        if (eq1) return true;
        if (gid1.length() == 0)
        {
          gid1 = ((Element) tk).getAttribute("fullPath");
          gid2 = ((Element) k).getAttribute("fullPath");
          eq1 = gid1.length() > 0 && gid1.equals(gid2);
          if (eq1) return true;
          if (gid1.length() == 0)
          {
            gid1 = ((Element) tk).getAttribute("qname");
            gid2 = ((Element) k).getAttribute("qname");
            eq1 = gid1.length() > 0 && gid1.equals(gid2);
            if (eq1) return true;
          }
        } // end if have to verify name ...
      }
    } // end for loop
    return eq1;
  }

  /**
   * Folds every Group below dimEl into the first. Each child of a later Group is moved into the
   * first unless an equal one is already there, in which case it is dropped; the emptied Groups
   * are then removed, last first because the list is live. With resetToZero, each element moved or
   * dropped first gets groupID 0.
   */
  void mergeGroups(Element dimEl, boolean resetToZero)
  {
    if (dimEl == null) return;
    NodeList nl = dimEl.getElementsByTagName("Group");
    if (nl.getLength() <= 1) return;
    Node head = nl.item(0);
    for (int i = 1; i < nl.getLength(); i++)
    {
      Node gr = nl.item(i);
      for (Node k = gr.getFirstChild(); k != null;)
      {
        if (resetToZero && k.getNodeType() == Node.ELEMENT_NODE)
        {
          ((Element) k).setAttribute("groupID", "0");
        }
        if (groupContains(head, k))
        {
          gr.removeChild(k);
        }
        else head.appendChild(k);
        // Each child leaves gr either way, so the first child is always the next one to handle.
        k = gr.getFirstChild();
      }
    } // end outer for (groups)
    for (int i = nl.getLength() - 1; i > 0; i--)
    {
      Node n3 = nl.item(i);
      head.getParentNode().removeChild(n3);
    }
  }

  /**
   * Aligns groupIDs around newChild, where seq is the Dimension before it and nextChild the one
   * after. seq's references get matching Groups in newChild. With no next Dimension, newChild's
   * Member and Children elements lose groupID; otherwise each Group gets ID 0 if it has none and
   * its untagged members take that ID, or all become 0 when there is no seq. Finally, nextChild
   * gets Groups for newChild's references.
   */
  private void fixGroupIds(Element seq, Element newChild, Element nextChild)
  {
    NodeList nl;
    if (seq != null) createGroupIfNeeded(seq, newChild);
    if (nextChild == null)
    {
      nl = newChild.getElementsByTagName("Member");
      for (int i = 0; i < nl.getLength(); i++)
      {
        ((Element) nl.item(i)).removeAttribute("groupID");
      }
      nl = newChild.getElementsByTagName("Children");
      for (int i = 0; i < nl.getLength(); i++)
      {
        ((Element) nl.item(i)).removeAttribute("groupID");
      }
      return;
    }
    else
    {
      NodeList nl3;
      String groupID;
      Element group;
      Element e2;
      nl = newChild.getElementsByTagName("Group");
      for (int i = 0; i < nl.getLength(); i++)
      {
        group = (Element) nl.item(i);
        groupID = group.getAttribute("groupID");
        if (groupID.length() == 0)
        {
          groupID = "0";
          group.setAttribute("groupID", groupID);
        }
        nl3 = group.getElementsByTagName("Member");
        for (int ii = 0; ii < nl3.getLength(); ii++)
        {
          e2 = (Element) nl3.item(ii);
          if (e2.getAttribute("groupID").length() == 0)
          {
            e2.setAttribute("groupID", groupID);
          }
          if (seq == null) e2.setAttribute("groupID", "0");
        }
        nl3 = group.getElementsByTagName("Children");
        for (int ii = 0; ii < nl3.getLength(); ii++)
        {
          e2 = (Element) nl3.item(ii);
          if (e2.getAttribute("groupID").length() == 0)
          {
            e2.setAttribute("groupID", groupID);
          }
          if (seq == null) e2.setAttribute("groupID", "0");
        }
      }
    }
    // Add new group(s) if groupID unique to element compared to last nodes
    createGroupIfNeeded(newChild, nextChild);
  }

  /**
   * Collects the distinct groupIDs of the Member and Children elements below ofChild, writing 0
   * where one is missing, and drops those that afterChild already has as Groups. For each
   * remaining ID, a copy of afterChild's first child is renumbered to it and appended. Example:
   * references 0, 1 and 2 against a lone Group 0 add copies numbered 1 and 2.
   */
  void createGroupIfNeeded(Element ofChild, Element afterChild)
  {
    List gids = new ArrayList();
    String groupID;
    Element group;
    NodeList nl = ofChild.getElementsByTagName("Member");
    for (int i = 0; i < nl.getLength(); i++)
    {
      group = (Element) nl.item(i);
      groupID = XMLUtils.getAttributeValue(group, "groupID");
      if (groupID.length() == 0)
      {
        groupID = "0";
        group.setAttribute("groupID", groupID);
      }
      if (!gids.contains(groupID)) gids.add(groupID);
    }
    nl = ofChild.getElementsByTagName("Children");
    for (int i = 0; i < nl.getLength(); i++)
    {
      group = (Element) nl.item(i);
      groupID = XMLUtils.getAttributeValue(group, "groupID");
      if (groupID.length() == 0)
      {
        groupID = "0";
        group.setAttribute("groupID", groupID);
      }
      if (!gids.contains(groupID)) gids.add(groupID);
    }
    nl = afterChild.getElementsByTagName("Group");
    for (int i = 0; i < nl.getLength(); i++)
    {
      group = (Element) nl.item(i);
      groupID = XMLUtils.getAttributeValue(group, "groupID");
      if (groupID.length() == 0)
      {
        groupID = "0";
        group.setAttribute("groupID", groupID);
      }
      if (gids.contains(groupID)) gids.remove(groupID);
    }
    for (int i = 0; i < gids.size(); i++)
    {
      Element groupE2 = (Element) afterChild.getFirstChild().cloneNode(true);
      groupE2.setAttribute("groupID", (String) gids.get(i));
      afterChild.appendChild(groupE2);
    }
  }

  /**
   * While tracking, the data sorts are swapped, and the children of Columns and Rows exchange
   * places through new Columns and Rows elements created where the old ones were; then the query
   * reruns. If anything throws, the finally block swaps the sorts back and restores the document.
   */
  public void swapRowAndColumnAxes() throws DataException, BadConnectionException,
      NotSupportedException
  {
    LogCompletion logger = myConnection.getSharedAscsConnection().getLogger();
    logger.reset();
    logger.msg("swapAxes");
    if (noDom) mSQdom = null;
    try
    {
      if (mOrigAscsUri) mSQdom = null;
      if (mSQdom != null)
      {
        IDataSort c = columnDataSort;
        setColumnDataSort(rowDataSort);
        setRowDataSort(c);
        boolean worked = false;
        Document oldQueryDoc = (Document) mSQdom.cloneNode(true);
        try
        {
          Element elem0 = mSQdom.getDocumentElement();
          Element rows = XMLUtils.findElement(elem0, "Rows");
          Element nrow = null, ncol = null;
          Node nrow_p = rows.getParentNode();
          Node col = XMLUtils.findElement(elem0, "Columns");
          nrow = mSQdom.createElement("Rows");
          ncol = mSQdom.createElement("Columns");
          nrow_p.insertBefore(ncol, col);
          nrow_p.insertBefore(nrow, rows);
          Node k;
          for (k = col.getFirstChild(); k != null; k = col.getFirstChild())
          {
            nrow.appendChild(col.removeChild(k));
          }
          for (k = rows.getFirstChild(); k != null; k = rows.getFirstChild())
          {
            ncol.appendChild(rows.removeChild(k));
          }
          nrow_p.removeChild(col);
          nrow_p.removeChild(rows);
          executeQuery(query, null);
          worked = true;
        }
        finally
        {
          if (!worked)
          {
            c = columnDataSort;
            setColumnDataSort(rowDataSort);
            setRowDataSort(c);
            mSQdom = oldQueryDoc;
          }
        }
      }
      else
      {
        super.swapRowAndColumnAxes();
      }
    }
    finally
    {
      logger.flush();
    }
    return;
  }

  /**
   * Follows the tuple from the outermost dimension to dim. At level 0 the member is looked for in
   * the first Group; from the found element the search walks up to the nearest element with a
   * groupID, whose value selects the Group to search on the next level. Returns the Group matched
   * at the last level reached, or null. Example: A found at level 0 under groupID 2, then X found
   * in level 1 Group 2, returns that Group.
   */
  private Element getGroupForSelectedTuple(int axis, int dim, ITuple tup) throws Exception
  {
    Element groupNode = null;
    Element docEl = mSQdom.getDocumentElement();
    Element daxEl = XMLUtils.findElement(docEl, axis == 0 ? "Columns" : "Rows");
    if (daxEl == null) return null;
    NodeList nl = daxEl.getElementsByTagName(ASCSUtils.cDimension);
    if (dim > nl.getLength() - 1) return null;
    String groupID = "";
    for (int i = 0; i <= dim; i++) // scan dims (implies mbrs)
    {
      String fullPath = tup.getMember(i).getUniqueName();
      String ID = "";
      // Paths are put in the trimmed form the tracked document uses, with any <ID> prefix split
      // off.
      String nFullPath = ASCSUtils.removeSubname(fullPath, 1);
      if (fullPath.indexOf("<") == 0 && fullPath.indexOf(">") > 0)
      {
        ID = fullPath.substring(1, fullPath.indexOf(">"));
        nFullPath = fullPath.substring(fullPath.indexOf(">") + 1);
        nFullPath = ASCSUtils.removeSubname(nFullPath, 1);
      }
      Element dEl = (Element) nl.item(i);
      NodeList gl = dEl.getElementsByTagName(ASCSUtils.cGroup);
      Element groupElement = null;
      Element ogroup = null;
      Element foundMbr = null;
      if (i == 0)
      {
        groupElement = (Element) gl.item(0);
        foundMbr = isMemberPresentInElement(groupElement, nFullPath, ID);
        if (foundMbr != null)
        {
          boolean hasgid = true;
          // With no groupID found up to the Group, the previous ID is kept; at level 0 it stays
          // empty and then matches Groups that have no groupID.
          while (!foundMbr.hasAttribute("groupID"))
          {
            Node pn = foundMbr.getParentNode();
            if (pn.getNodeName().equals(ASCSUtils.cGroup))
            {
              hasgid = false; // reached the Group without finding a groupID
              break;
            }
            foundMbr = (Element) pn; // walk up presumably to a Children Node
          }
          if (hasgid) groupID = foundMbr.getAttribute("groupID");
          groupNode = (Element) gl.item(0);
        }
      }
      else
      { // should be one OK element with same groupID
        for (int t = 0; t < gl.getLength(); t++)
        {
          groupElement = (Element) gl.item(t);
          if (groupElement.getAttribute("groupID").equals(groupID))
          {
            foundMbr = isMemberPresentInElement(groupElement, nFullPath, ID);
            if (foundMbr != null)
            {
              boolean hasgid = true;
              while (!foundMbr.hasAttribute("groupID"))
              {
                Node pn = foundMbr.getParentNode();
                if (pn.getNodeName().equals(ASCSUtils.cGroup))
                {
                  hasgid = false; // reached the Group without finding a groupID
                  break;
                }
                foundMbr = (Element) pn; // walk up presumably to a Children Node
              }
              if (hasgid) groupID = foundMbr.getAttribute("groupID");
              groupNode = (Element) gl.item(t);
            }
          }
        }
      }
    }
    return groupNode;
  }

  /**
   * After drillUp or drillDown appends a renumbered copy of a group on level dim, this re-points
   * the tuple's path at it. On each outer level the member's group reference is set to the number
   * of Groups on the next level, less one on the level just outside dim, since the new Group is
   * already counted there. Below level 0, the matched Group is first cloned to the end, keeping
   * its old ID for other members, and then renumbered to the count taken before the clone, which
   * matches the reference written on the level above. Example: dim 1 with four Groups after the
   * append sets the level-0 reference to 3.
   */
  public void updateDimensionNodesForDrillDown(int axis, int dim, ITuple tup) throws Exception
  {
    Element foundMbr = null;
    Element docEl = mSQdom.getDocumentElement();
    Element daxEl = XMLUtils.findElement(docEl, axis == 0 ? "Columns" : "Rows");
    if (daxEl == null) return;
    NodeList nl = daxEl.getElementsByTagName(ASCSUtils.cDimension);
    int nl_rl = nl.getLength();
    if (dim > nl_rl - 1) return;
    String groupID = "";

    for (int i = 0; i < dim; i++) // scan dims (implies mbrs)
    {
      String fullPath = tup.getMember(i).getUniqueName();
      String ID = "";
      String nFullPath = ASCSUtils.removeSubname(fullPath, 1);
      if (fullPath.indexOf("<") == 0 && fullPath.indexOf(">") > 0)
      {
        ID = fullPath.substring(1, fullPath.indexOf(">"));
        nFullPath = fullPath.substring(fullPath.indexOf(">") + 1);
        nFullPath = ASCSUtils.removeSubname(nFullPath, 1);
      }
      Element dEl = (Element) nl.item(i);
      NodeList gl = dEl.getElementsByTagName(ASCSUtils.cGroup);
      Element groupElement = null;
      if (i == 0)
      {
        groupElement = (Element) gl.item(0);
        foundMbr = isMemberPresentInElement(groupElement, nFullPath, ID);
        if (foundMbr != null)
        {
          boolean hasgid = true;
          while (!foundMbr.hasAttribute("groupID"))
          {
            Node pn = foundMbr.getParentNode();
            if (pn.getNodeName().equals(ASCSUtils.cGroup))
            {
              hasgid = false; // reached the Group without finding a groupID
              break;
            }
            foundMbr = (Element) pn; // walk up presumably to a Children Node
          }
          if (hasgid)
          {
            // The old ID is read before being replaced, since it selects the Group searched on the
            // next level.
            groupID = foundMbr.getAttribute("groupID");
            if (nl_rl >= i + 1)
            {
              int glength = ((Element) nl.item(i + 1)).getElementsByTagName(ASCSUtils.cGroup)
                  .getLength();
              if (i == dim - 1) glength = glength - 1;
              foundMbr.setAttribute("groupID", String.valueOf(glength));
            }
          }
          groupElement = (Element) gl.item(0);
        }
      }
      else
      { // should be one OK element with same groupID
        int glCount = gl.getLength();
        for (int t = 0; t < glCount; t++)
        {
          groupElement = (Element) gl.item(t);
          if (groupElement.getAttribute("groupID").equals(groupID))
          {
            foundMbr = isMemberPresentInElement(groupElement, nFullPath, ID);
            if (foundMbr != null)
            {
              boolean hasgid = true;
              while (!foundMbr.hasAttribute("groupID"))
              {
                Node pn = foundMbr.getParentNode();
                if (pn.getNodeName().equals(ASCSUtils.cGroup))
                {
                  hasgid = false; // reached the Group without finding a groupID
                  break;
                }
                foundMbr = (Element) pn; // walk up presumably to a Children Node
              }
              if (hasgid)
              {
                groupID = foundMbr.getAttribute("groupID");
                if (nl_rl >= i + 1)
                {
                  int glength = ((Element) nl.item(i + 1)).getElementsByTagName(ASCSUtils.cGroup)
                      .getLength();
                  if (i == dim - 1) glength = glength - 1;
                  dEl.appendChild((Element) groupElement.cloneNode(true));
                  groupElement.setAttribute("groupID", String.valueOf(glCount));
                  foundMbr.setAttribute("groupID", String.valueOf(glength));
                }
              }
              groupElement = (Element) gl.item(t);
            }
          }
        }
      }
    }
  }

  /**
   * Depth-first search of memChildElement's descendants for the first element that
   * findAnchorElemwithoutAddingMember accepts; each child is tested before its own descendants.
   */
  private Element isMemberPresentInElement(Element memChildElement, String nFullPath, String ID)
      throws Exception
  {
    Element foundAnchor = null;
    Node memberElement = memChildElement.getFirstChild();
    while (memberElement != null)
    {
      foundAnchor = findAnchorElemwithoutAddingMember((Element) memberElement, nFullPath, ID);
      if (foundAnchor != null) return foundAnchor;
      foundAnchor = isMemberPresentInElement((Element) memberElement, nFullPath, ID);
      if (foundAnchor != null) return foundAnchor;
      memberElement = memberElement.getNextSibling();
    }
    return foundAnchor;
  }

  /**
   * Applies the same tests as findAnchorElem but adds nothing. A Children element directly under a
   * Dimension gets no shortcut here and is judged by its parent's attributes.
   */
  private Element findAnchorElemwithoutAddingMember(Element currElem, String fullPath, String ID)
  {
    Element gnew = null;
    String tag = currElem.getNodeName();
    if (tag.equals(ASCSUtils.cMember))
    {
      String nsib_FP = XMLUtils.getAttributeValue(currElem, ASCSUtils.cFullPath);
      if (nsib_FP.length() > 0)
      {
        if (nsib_FP.equalsIgnoreCase(fullPath)) gnew = currElem;
      }
      else
      { // Handle the case where the Member has no fullPath
        String iname = XMLUtils.getAttributeValue(currElem, ASCSUtils.cName);
        if (iname.length() > 0)
        {
          if (iname.equalsIgnoreCase(ASCSUtils.getLastSubname(fullPath, 0))) gnew = currElem;
        }
        else
        {
          String c_qname = XMLUtils.getAttributeValue(currElem, ASCSUtils.cQname);
          if (c_qname.equalsIgnoreCase(fullPath)) gnew = currElem;
        }
      }
    }
    else if (tag.equals("Children"))
    {
      String c_qname = XMLUtils.getAttributeValue(currElem, ASCSUtils.cQname);
      String c_FP = XMLUtils.getAttributeValue(currElem, ASCSUtils.cFullPath);
      if (c_FP.length() > 0 && c_FP.equals(ASCSUtils.removeLastSubname(fullPath, 0)))
      {
        gnew = currElem;
      }
      else if (c_qname.length() == 0)
      {
        Element parEl = (Element) currElem.getParentNode();
        String parFullPath = XMLUtils.getAttributeValue(parEl, ASCSUtils.cFullPath);
        if (parFullPath.length() > 0)
        {
          if (fullPath.equals(parFullPath))
          {
            gnew = null;
          }
          else if (fullPath.indexOf(parFullPath) == 0) gnew = currElem;
        }
        else
        {
          String parName = XMLUtils.getAttributeValue(parEl, ASCSUtils.cName);
          if (parName.length() > 0)
          {
            if (parName.equals(ASCSUtils.getLastSubname(fullPath, 0)))
            {
              if (getFullPath(currElem).equals(ASCSUtils.removeLastSubname(fullPath, 0)))
                gnew = currElem;
              else gnew = null;
            }
            else if (ASCSUtils.getLastSubname(ASCSUtils.removeLastSubname(fullPath, 0), 0).equals(
                parName)) gnew = currElem;
          }
        }
      }
      else
      {
        if (fullPath.indexOf(c_qname) == 0) gnew = currElem;
      }
    }
    return gnew;
  }

  // Unwraps Symphony cells to their plain values.

  public Object getValue(int[] coordinate) throws IndexOutOfBoundsException
  {
    // Other values are returned as stored.
    Object o = super.getValue(coordinate);
    if (o instanceof ISymphonyCell)
    {
      o = ((ISymphonyCell) o).getValue();
    }
    return o;
  }

  /*
   * @see com.alphablox.server.data.IServerAdapterIQueryResultSet#getCell(int[])
   */
  public Object getCell(int[] coordinate) throws IndexOutOfBoundsException
  {
    // Walks the nested arrays of data, one index per coordinate, so {2, 5} reads data[2][5]. A
    // null sub-array yields null, and an index out of range on an inner level becomes an
    // IndexOutOfBoundsException. Cells are returned without the unwrapping getValue does.
    Object value = null;
    int lastIndex = coordinate.length - 1;
    Object[] pointer = data;

    try
    {
      for (int j = 0; j < lastIndex; j++)
      {
        if (pointer != null)
        {
          pointer = (Object[]) pointer[coordinate[j]];
        }
        else return null;
      }
    }
    catch (ArrayIndexOutOfBoundsException arex)
    {
      throw new IndexOutOfBoundsException();
    }
    if (pointer == null) return null;
    value = pointer[coordinate[lastIndex]];
    return value;
  }

  private boolean getNeedIncludeDataType()
  {
    return mNeedIncludeDataType;
  }

  private boolean getNeedIncludeFormat()
  {
    return mNeedIncludeFormat;
  }

  private boolean getNeedReturnLevelName()
  {
    return mNeedReturnLevelName;
  }

  private void setNeedIncludeDataType(boolean val)
  {
    mNeedIncludeDataType = val;
  }

  private void setNeedIncludeFormat(boolean val)
  {
    mNeedIncludeFormat = val;
  }

  private void setNeedReturnLevelName(boolean val)
  {
    mNeedReturnLevelName = val;
  }
}
