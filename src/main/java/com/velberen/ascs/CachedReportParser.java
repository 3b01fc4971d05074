/*
 * Serves a scheduled report from a per-user file cache. The constructor deserializes a
 * ScheduledReportCache that holds a response document string, an attachment byte array and an
 * index map. getResponse trims a fresh copy of the cached XQLCellSet to the row group picked by
 * the request's slices and swaps in the request's XQL element. getAttachment returns the
 * attachment byte range for the same slice. Both query methods find the request's XQL in cXQLURI
 * first and in any namespace after that. getAttachment drops the cached object, so any getResponse
 * call on an instance must come before it.
 */
package com.velberen.ascs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Responsible for parsing the cached report and returning the appropriate slice of data
 * either in an XML format or as an attachment.
 */

public class CachedReportParser {

    /**
     * A cache file is named with this prefix plus the report id, with each ':' turned into '_';
     * for example, id "a:b" gives "Cache_ScheduledRpt_a_b".
     */
    private static final String  schldRptFileNameHeader = "Cache_ScheduledRpt_";

    /**
     * Set by the constructor and cleared at the end of a successful getAttachment; both query
     * methods dereference it.
     */
    private ScheduledReportCache cacheObj = null;

    /**
     * The XQL namespace of this parser's requests and cached responses.
     */
    private String cXQLURI = "*";

    /**
     * Reads the serialized cache from a file named after uniqueReportId inside the directory
     * userName; every failure is printed and then rethrown unchanged.
     */
    public CachedReportParser(String uniqueReportId, String userName, String cXQLURI) throws Exception {
        this.cXQLURI = cXQLURI;

        try {
            String fileName = schldRptFileNameHeader + uniqueReportId.replace(':','_');
            // getName drops any parent path, so a name that carries a path separator no longer
            // equals itself and is reported as a missing file; the read stays with a file directly
            // inside userName.
            if (!new File(fileName).getName().equals(fileName)) {
                throw new FileNotFoundException(fileName);
            }
            File reportCacheFile = new File(userName, fileName);

            // The file stream is closed in the finally block even when building the object stream
            // or readObject throws.
            FileInputStream restoreFChannel = new FileInputStream(reportCacheFile);
            try {
                BufferedInputStream buffStream = new BufferedInputStream(restoreFChannel);
                ObjectInputStream restoreStream = new ObjectInputStream(buffStream);
                cacheObj = (ScheduledReportCache) restoreStream.readObject();
                restoreStream.close();
            } finally {
                restoreFChannel.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     *  rootNode holds the request containing the XQL element.
     */
    public Document getResponse(Element rootNode) throws Exception {
        Document respSoap = null;

        try {
            Node sliceDim = null;

            // The namespace lookup falls back to the "*" wildcard when cXQLURI finds nothing;
            // every XQL and XQLCellSet lookup below does the same.
            Element xqlFrag = XMLUtils.findElementNS(rootNode, cXQLURI, "XQL");
            if(xqlFrag == null)
                xqlFrag = XMLUtils.findElementNS(rootNode, "*", "XQL");

            // Slices may be null; parseNodeForScheduledReport then collects no row dimensions and
            // returns before touching the cached slices, so the cell set is unchanged.
            Element slicesFrag = XMLUtils.findElement(xqlFrag, "Slices");

            // Each call parses a new document from the cached string, so trimming it leaves the
            // cache itself unaltered.
            respSoap = XMLUtils.parseXMLString(cacheObj.getRespDoc());

            Element nRXqlFrag = XMLUtils.findElementNS(respSoap, cXQLURI, "XQL");
            if(nRXqlFrag == null)
                nRXqlFrag = XMLUtils.findElementNS(respSoap, "*", "XQL");

            Element nRCellSetFrag = XMLUtils.findElementNS(respSoap, cXQLURI, "XQLCellSet");
            if(nRCellSetFrag == null)
                nRCellSetFrag = XMLUtils.findElementNS(respSoap, "*", "XQLCellSet");

            parseNodeForScheduledReport(respSoap, nRCellSetFrag, slicesFrag);

            // The request's XQL is imported whole and put in place of the cached one, so the
            // response echoes the query that asked for this slice.
            sliceDim = respSoap.importNode(xqlFrag, true);
            Node xqlParent = nRXqlFrag.getParentNode();
            xqlParent.insertBefore(sliceDim, nRXqlFrag);
            xqlParent.removeChild(nRXqlFrag);
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }

        return (respSoap);
    }

    /*
     *  rootNode holds the request containing the XQL element.
     */
    public byte [] [] getAttachment(Element rootNode) throws Exception{
        // Single-slot result; the whole array becomes null when no bytes or no index entry are
        // found.
        byte [] [] ret = new byte [1][];

        try {
            Element rowsDim = null;
            Element rowDim = null;

            Element xqlFrag = XMLUtils.findElementNS(rootNode, cXQLURI, "XQL");
            if(xqlFrag == null)
                xqlFrag = XMLUtils.findElementNS(rootNode, "*", "XQL");

            Element slicesFrag = XMLUtils.findElement(xqlFrag, "Slices");

            Document respSoapDoc = XMLUtils.parseXMLString(cacheObj.getRespDoc());

            Element nRCellSetFrag = XMLUtils.findElementNS(respSoapDoc, cXQLURI, "XQLCellSet");
            if(nRCellSetFrag == null)
                nRCellSetFrag = XMLUtils.findElementNS(respSoapDoc, "*", "XQLCellSet");

            // The xql namespace declared on the cached cell set is handed to
            // CellsAsAttachmentHelper further down.
            String ns = nRCellSetFrag.getAttribute(SOAPUtils.getXmlnsString() +":"+"xql");

            rowsDim = XMLUtils.findElement(nRCellSetFrag, "Rows");

            NodeList rowsDims = null;
            int rdLen = -1;
            if(rowsDim != null) {
                rowsDims = rowsDim.getElementsByTagName("Dimension");
            }

            // The key joins, in slice order, the escaped ID of the first Member of each slice
            // Dimension that also names a Rows dimension. For example, slices Region=East and
            // Product=Widgets, both row dimensions, give "East,Widgets"; slice dimensions absent
            // from Rows add nothing.
            String lookupKey = "";
            if(slicesFrag != null) {
                NodeList slcDims = slicesFrag.getElementsByTagName("Dimension");

                if(slcDims != null && rowsDims != null) {
                    int sdLen = slcDims.getLength();
                    for (int i = 0; i < sdLen; ++i) {
                        String sdName = ((Element)slcDims.item(i)).getAttribute("name");

                        rdLen = rowsDims.getLength();
                        for(int j =0; j < rdLen; ++j) {
                            rowDim = (Element)rowsDims.item(j);

                            String rdName = rowDim.getAttribute("name");
                            if(rdName.equals(sdName)) {
                                // The member is taken as the first Member element of the slice
                                // Dimension element.
                                Element slcMember = (Element)((Element)slcDims.item(i)).getElementsByTagName("Member").item(0);

                                String memberId = slcMember.getAttributeNode("ID").getValue();
                                memberId = XMLUtils.escapeXML(memberId);
                                lookupKey = lookupKey + memberId + ",";
                                break;
                            }
                        }
                    }
                    // Drops the comma left after the last appended ID.
                    if(lookupKey != null && lookupKey.length() >= 1 && lookupKey.charAt(lookupKey.length()-1) == ',') {
                        lookupKey = lookupKey.substring(0, lookupKey.length()-1);
                    }
                }
            }

            // With no key, because there are no slices or no slice names a row dimension, the
            // whole cached attachment is returned unsliced.
            if(lookupKey == null || "".equals(lookupKey.trim())) {
                byte [] resp = cacheObj.getAttachment();
                if(resp != null){
                    ret[0] = resp;
                }
                else
                    ret = null;
            } else {
                // NOTE! Index Map may NOT be a good thing to be storing here in future. It may become a large map if
                // hundreds of indices, and bringing this back into memory every time a call is made
                // is not very efficient.
                HashMap cMap = cacheObj.getIndexMap();
                byte [] resp = cacheObj.getAttachment();
                // Index entries are "offset-length" strings split at the first '-'. For example,
                // "1200-300" gives rEnd 1200 and len 300 for the helper to cut and compress. A key
                // missing from the map yields null.
                String ranges = (String)cMap.get(lookupKey);
                if(resp != null && ranges != null && !"".equals(ranges)) {
                    int dPos = ranges.indexOf("-");
                    long rEnd = Long.parseLong(ranges.substring(0, dPos));
                    long len = Long.parseLong(ranges.substring(dPos+1));

                    CellsAsAttachmentHelper attachmentProcessor = new CellsAsAttachmentHelper(ns);
                    ret[0] = attachmentProcessor.getCompressedSlicedAttachment(resp, rEnd, len);
                }
                else
                    ret = null;
            }
            // From here on this instance can serve no further getResponse or getAttachment call.
            cacheObj = null;

            return (ret);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Trims rCellSetNode in place and then merges the request's Slices into it. The first pass
     * collects the row dimensions named by slices, pairing rowDims[i] with the slice member ID in
     * rowIds[i]. The second pass follows a groupID chain through them. The last pass prunes the
     * remaining row groups or dimensions.
     */
    private void parseNodeForScheduledReport(Document respDoc, Element rCellSetNode, Element slicesNode) throws Exception {
        Element rowDim = null;
        Element rowGroup = null;
        Element childNode = null;
        Node importedNode = null;
        ArrayList rowIds = null;
        ArrayList rowDims = null;

        NodeList slDims = null;

        if(slicesNode != null)
            slDims = slicesNode.getElementsByTagName("Dimension");

        if(rCellSetNode != null) {
            rowIds = new ArrayList();
            rowDims = new ArrayList();

            rowDim = XMLUtils.findElement(rCellSetNode, "Rows");
            if(rowDim != null) {
                NodeList rowDimensions = rowDim.getElementsByTagName("Dimension");

                // Without request slices nothing is collected, and both pruning branches below are
                // skipped.
                if(rowDimensions != null && slDims != null) {
                    int rdLen = rowDimensions.getLength();
                    for(int i = 0; i< rdLen; ++i) {
                        // Each matching dimension is removed from Rows, so the live list then
                        // shows the next dimension at index 0.
                        Element rDmnnl = (Element)rowDimensions.item(0);

                        int sDLen = slDims.getLength();
                        for(int j=0; j<sDLen; ++j) {
                            Element slDimensionNode = (Element) slDims.item(j);

                            if((rDmnnl.getAttribute("name")).equals(slDimensionNode.getAttribute("name"))) {
                                rowDims.add(rDmnnl);

                                childNode = (Element) slDimensionNode.getElementsByTagName("Member").item(0);
                                String cachedKey = XMLUtils.escapeXML(childNode.getAttribute("ID"));
                                rowIds.add(cachedKey);

                                rowDim.removeChild(rDmnnl);
                                break;
                            }
                        }
                    }
                }
            }

            int rDmsLen = -1;
            if(rowDims != null)
                rDmsLen = rowDims.size();
            else
                rDmsLen = 0;

            String defGrpId = "";
            String targetGrpId = "";
            int rows = 0;
            // For the first collected dimension, its first Group is searched for the member whose
            // ID matches its slice member; that member's groupID selects the Group searched in the
            // next dimension. For example, East with groupID g2, then Widgets with groupID g7 in
            // Group g2, makes g7 the target.
            for(int i=0; i<rDmsLen;++i) {
                NodeList rowGrp = ((Element)rowDims.get(i)).getElementsByTagName("Group");

                if(i == 0) {
                    NodeList grpMems = ((Element)rowGrp.item(rows)).getElementsByTagName("Member");

                    int gMLen = grpMems.getLength();
                    for(int j=0; j<gMLen; ++j) {
                        Element grpMem = (Element)grpMems.item(j);
                        String mData = XMLUtils.escapeXML(grpMem.getAttribute("ID"));

                        if(((String)rowIds.get(i)).equals(mData)) {
                            defGrpId = grpMem.getAttribute("groupID");
                            if(i == rDmsLen-1) {
                                targetGrpId = defGrpId;
                            }
                            // go to next dimension level
                            break;
                        }
                    }
                } else {
                    int rwGLen = rowGrp.getLength();
                    for(int j=0; j<rwGLen; ++j) {
                        rowGroup = (Element)rowGrp.item(j);

                        String grpId = rowGroup.getAttribute("groupID");
                        if(defGrpId.equals(grpId)) {
                            NodeList grpMems = rowGroup.getElementsByTagName("Member");

                            int gMLen = grpMems.getLength();
                            for(int k=0; k<gMLen; ++k) {
                                Element grpMem = (Element)grpMems.item(k);
                                String mData = XMLUtils.escapeXML(grpMem.getAttribute("ID"));

                                if(((String)rowIds.get(i)).equals(mData)) {
                                    defGrpId = grpMem.getAttribute("groupID");
                                    if(i == rDmsLen-1) {
                                        targetGrpId = defGrpId;
                                    }
                                    // go to next dimension level
                                    break;
                                }
                            }
                            // Only the first Group carrying defGrpId is searched, whether or not a
                            // member matched.
                            break;
                        }
                    }
                }
            }

            // The first Dimension still under Rows keeps only the Group reached at the end of the
            // chain.
            if(targetGrpId != null && !"".equals(targetGrpId.trim())) {
                Element rwDim = (Element)((rowDim.getElementsByTagName("Dimension")).item(0));
                NodeList rowGroups = rwDim.getElementsByTagName("Group");

                int rwGLen = rowGroups.getLength();
                for(int i=0; i<rwGLen; ++i) {
                    rowGroup = (Element)rowGroups.item(i);
                    String grpId = rowGroup.getAttribute("groupID");

                    if(!targetGrpId.equals(grpId)) {
                        rwDim.removeChild(rowGroup);
                        // Removing from the live list shifts later groups down, so the index and
                        // length step back and position i is checked again.
                        rwGLen--;
                        i--;
                    }
                }
            } else if(rDmsLen > 0){
                // Slices matched row dimensions but no target group was found, so every remaining
                // row Dimension is removed, each time from index 0 of the live list.
                NodeList dim = rowDim.getElementsByTagName("Dimension");
                int dLen = -1;
                if(dim != null)
                    dLen = dim.getLength();
                else
                    dLen = 0;

                for(int i=0; i<dLen; ++i) {
                    rowDim.removeChild((Element)dim.item(0));
                }
            }

            // A request without slices leaves the cached slices as they are.
            if(slicesNode == null)
                return;
            // Importing lets the request's Slices become part of respDoc.
            importedNode = respDoc.importNode(slicesNode, true);

            Element sliceFrag = XMLUtils.findElement(rCellSetNode, "Slices");

            if(sliceFrag != null) {
                NodeList currSliceDims = sliceFrag.getElementsByTagName("Dimension");
                NodeList newSliceDims = ((Element)importedNode).getElementsByTagName("Dimension");

                int nSDimsLen = newSliceDims == null? 0 : newSliceDims.getLength();
                int cSDimsLen = currSliceDims == null? 0 : currSliceDims.getLength();

                // replaceChild takes the new child first: the cached dimension replaces the
                // request's dimension of the same name. Moving it out of sliceFrag shifts the live
                // list past it, hence the walk from the end.
                for(int i = cSDimsLen - 1; i >= 0; --i) {
                    Element currSliceMember = (Element)currSliceDims.item(i);
                    for(int j = 0; j < nSDimsLen; ++j) {
                        Element newSliceMember = (Element)newSliceDims.item(j);
                        if(currSliceMember.getAttribute("name").equals(newSliceMember.getAttribute("name"))) {
                            importedNode.replaceChild(currSliceMember, newSliceMember);
                            break;
                        }
                    }
                }
                // The merged Slices element takes the place of the cached Slices; without cached
                // Slices it is appended to the cell set instead.
                Node sliceParent = sliceFrag.getParentNode();
                sliceParent.insertBefore(importedNode, sliceFrag);
                sliceParent.removeChild(sliceFrag);
            } else
                rCellSetNode.appendChild(importedNode);
        }
    }
}
