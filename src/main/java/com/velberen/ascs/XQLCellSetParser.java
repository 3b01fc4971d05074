/*
 * Turns an XML dimension list into a collection of SymphonyDimension objects, each holding
 * SymphonyMember objects built from its Member elements. The string is parsed with
 * XMLUtils.parseXMLString, and every Dimension element under the root is visited. Within each
 * dimension, every Member descendant with a usable dataType or format attribute becomes a member
 * whose fields are filled from its attributes. Dimensions that end up with no members are left
 * out, and any failure is printed and then rethrown.
 */
package com.velberen.ascs;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XQLCellSetParser
{

    public XQLCellSetParser()
    {
    }

    /**
     * Returns an empty collection when no Dimension element carries a kept member. A malformed
     * string makes parsing throw, and that exception reaches the caller.
     */
    public static Collection getSymphonyDimensions(String dimListXML)
            throws Exception
    {
        Collection dimensions = new ArrayList();
        try
        {
            Document document = XMLUtils.parseXMLString(dimListXML);
            Element documentElement = document.getDocumentElement();
            // getElementsByTagName searches all descendants, not only direct children, in document
            // order.
            NodeList dimensionsList = documentElement.getElementsByTagName("Dimension");
            int dimCount = 0;
            dimCount = dimensionsList == null ? 0 : dimensionsList.getLength();
            for (int i = 0; i < dimCount; i++)
            {
                Element dimension = (Element)dimensionsList.item(i);
                // getAttribute gives "" when the attribute is absent, so such a dimension gets an
                // empty name rather than null.
                String dimName = dimension.getAttribute("name");
                SymphonyDimension sDimension = new SymphonyDimension();
                sDimension.setDimensionName(dimName);
                // Member elements are collected from any depth inside this dimension, so a Member
                // nested inside another Member is read as well.
                NodeList membersList = dimension.getElementsByTagName("Member");
                int memberCount = 0;
                memberCount = membersList == null ? 0 : membersList.getLength();
                for (int j = 0; j < memberCount; j++)
                {
                    Element member = (Element)membersList.item(j);
                    String format = null;
                    boolean ok = false;
                    // only members with a non-blank dataType or format are kept
                    if (member.hasAttribute("dataType") || member.hasAttribute("format"))
                    {
                        format = member.getAttribute("dataType");
                        // A blank dataType falls back to format. For dataType="" and
                        // format="0.00", the tested value is "0.00", and the member is kept.
                        if (format == null || "".equals(format.trim()))
                            format = member.getAttribute("format");
                        if (format != null && !"".equals(format.trim()))
                            ok = true;
                    }
                    if (!ok)
                        continue;
                    SymphonyMember sMember = new SymphonyMember();
                    NamedNodeMap nodeMap = member.getAttributes();
                    int nodeCount = 0;
                    nodeCount = nodeMap == null ? 0 : nodeMap.getLength();
                    for (int k = 0; k < nodeCount; k++)
                    {
                        Node node = nodeMap.item(k);
                        String nodeName = node.getNodeName();
                        String nodeValue = node.getNodeValue();
                        // Attribute names are matched without regard to case, attributes with any
                        // other name are ignored, and when both dataType and format are present
                        // both setters are called. isLeaf becomes true only for the text "true",
                        // in any case. A non-numeric childCount makes Integer.parseInt throw,
                        // which fails the whole call through the catch below.
                        if (nodeName.equalsIgnoreCase("ID"))
                            sMember.setMemberId(nodeValue);
                        else
                        if (nodeName.equalsIgnoreCase("name"))
                            sMember.setMemberName(nodeValue);
                        else
                        if (nodeName.equalsIgnoreCase("dataType"))
                            sMember.setDataType(nodeValue);
                        else
                        if (nodeName.equalsIgnoreCase("format"))
                            sMember.setFormat(nodeValue);
                        else
                        if (nodeName.equalsIgnoreCase("isLeaf"))
                            sMember.setLeaf(Boolean.valueOf(nodeValue));
                        else
                        if (nodeName.equalsIgnoreCase("levelName"))
                            sMember.setLevelName(nodeValue);
                        else
                        if (nodeName.equalsIgnoreCase("childCount"))
                            sMember.setChildCount(Integer.parseInt(nodeValue));
                    }

                    sDimension.addSymphonyMember(sMember);
                }

                // A dimension whose getMembers() reports no kept member is dropped.
                if (sDimension.getMembers().size() > 0)
                    dimensions.add(sDimension);
            }

        }
        catch (Exception e)
        {
            // The stack trace is printed here, and the same exception is rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
        return dimensions;
    }

}
