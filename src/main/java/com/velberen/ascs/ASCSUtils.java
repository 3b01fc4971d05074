/*
 * Wraps XML and SOAP helpers around a namespace URI and prefix held by each instance. The instance
 * methods build and read elements and attributes in that namespace and turn a SOAP 1.2 Fault in a
 * response into an exception. Static helpers parse dot-separated qualified names in which a
 * subname holding a dot is wrapped in double quotes, and look up localized error messages. A
 * static builder turns a request's XQL element into a complete getQueryResultsResponse document,
 * rewriting each Member's qname or fullPath attribute into a short name. Every instance method
 * reads the URI and prefix at call time, so setters take effect on the next call.
 */
package com.velberen.ascs;

import com.velberen.abxadapter.AnalyticServerConnection;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ASCSUtils {
    /**
     * Namespace URI used by every instance method that creates, finds or reads ascs elements and
     * attributes, including the Error element inside a fault; it stays empty unless set.
     */
    String mAscsUri = "";
    String mAscsPrefix = "";
    /**
     * Only stored and returned here; it stays empty until setXQLUri is called, because the
     * constructor does not set it.
     */
    String mXQLUri = "";

    /**
     * Element and attribute names used in ascs messages. convertQNameToName writes "Member",
     * "qname", "fullPath" and "name" as literals, so changing these fields does not change what
     * that method matches or writes.
     */
    public static String cMember = "Member";
    public static String cFullPath = "fullPath";
    public static String cDimension = "Dimension";
    public static String cDimensionName = "dimensionName";
    public static String cDimensionCount = "dimensionCount";
    public static String cGetMembers = "getMembers";
    public static String cName = "name";
    public static String cQname = "qname";
    public static String cModelName = "modelName";
    public static String cGroup = "Group";

    public String getXQLUri() {
        return mXQLUri;
    }

    public String getAscsUri() {
        return mAscsUri;
    }

    public String getAscsPrefix() {
        return mAscsPrefix;
    }

    public void setAscsUri(String aUri) {
        mAscsUri = aUri;
    }

    public ASCSUtils(String aUri, String aPrefix) {
        mAscsUri = aUri;
        mAscsPrefix = aPrefix;
    }

    public void setXQLUri(String aXQLUri) {
        mXQLUri = aXQLUri;
    }

    public void setAscsPrefix(String aPrefix) {
        mAscsPrefix = aPrefix;
    }

    /**
     * This method takes a response document and sees if response contains a fault
     * element.  If so, it processes the element and throws an exception with the
     * appropriate error code and message.
     * @param aDocument XML document response.
     * @exception Exception
     */
    public void handleFault(Document aDocument) throws Exception {
        // The Body and Fault are looked up in the fixed SOAP 1.2 envelope namespace, not in
        // mAscsUri. When the Body has no Fault child the method returns normally.
        Element lBody = XMLUtils.findElementNS(aDocument.getDocumentElement(), 
          "http://www.w3.org/2003/05/soap-envelope",
          "Body");
        Element lFault = XMLUtils.getElementChild(lBody,  
          "http://www.w3.org/2003/05/soap-envelope",
          "Fault");
        if(lFault != null){
            // The message is built as Text, a newline, Message, then the Error code in
            // parentheses. For example, Text "Receiver", Message "Bad query" and code "42" give
            // "Receiver\nBad query(42)". Any part that is absent is left out.
            String msg = "";
            Element text = 
              XMLUtils.findElementNS(lFault, 
                                     "http://www.w3.org/2003/05/soap-envelope", 
                                     "Text");
            if(text != null){
                Node textval = text.getFirstChild();
                msg = msg + textval.getNodeValue() + "\n";
            }
            Element message = XMLUtils.findElement(lFault, "Message");
            
            if(message != null){
                Node messageval = message.getFirstChild();
                msg = msg + messageval.getNodeValue();
            }
            // The Error element is matched in the ascs namespace, so mAscsUri must be set before
            // faults are checked or the code is not found.
            Element error = XMLUtils.findElementNS(lFault, mAscsUri, "Error");
            if(error != null){
                String code = XMLUtils.getAttributeValue(error, "code");
                msg = msg +"(" + code + ")";
            }
            throw new Exception(msg);
        }
    }

    /**
     * This method finds an element with the given name in the ascs namespace.
     * @param aDocument Document
     * @param aName String
     * @return Element
     */
    public Element findElementNS(Document aDocument, String aName) {
        return XMLUtils.findElementNS(aDocument, mAscsUri, aName);
    }

    /**
     * This method creates an ascs element with the ascs namespace and
     * prefix.
     * @param aNode Element
     * @param aName String
     * @return Element
     */
    public Element createElement(Element aNode, String aName) {
        // Both the URI and the prefix come from this instance, so a setter called earlier changes
        // the namespace of every element created afterwards.
        return XMLUtils.createElement(aNode, mAscsUri, mAscsPrefix, aName);
    }

    /**
     * This method takes a node and creates an element with an ascs
     * namespace with the given node name and value.
     * @param aNode Node
     * @param aName String
     * @param aValue String
     * @return Element
     */
    public Element createElementTextNodeNS(Element aNode, String aName,
                                           String aValue) {
        return XMLUtils.createElementTextNodeNS(aNode, mAscsUri, 
                                                mAscsPrefix, aName, aValue);
    }

    /**
     * Creates a SOAPMessage with an ascs SOAPEnvelope.
     * @param aDoc Document
     * @return Element
     * @exception Exception
     */
    public Element createEnvelope(Document aDoc) throws Exception {
        return SOAPUtils.createEnvelope(aDoc, mAscsUri, mAscsPrefix);
    }

    /**
     * This is a wrapper method to setAttributeNS.
     * @param aNode Element
     * @param aName String
     * @param aValue String
     */
    public void setAttributeNS(Element aNode, String aName, String aValue) {
        // The attribute is qualified by mAscsUri. getAttributeNS below reads only attributes in
        // that same namespace, so it does not see a plain unqualified attribute of the same name.
        aNode.setAttributeNS(mAscsUri, aName, aValue);
    }

    /**
     * Wrapper method to getAttributeNS.
     * @param aNode Element
     * @param aName String
     * @return String
     */
    public String getAttributeNS(Element aNode, String aName) {
        return aNode.getAttributeNS(mAscsUri, aName);
    }

    /**
     * This method appends a SOAP message to a document.
     * @param aDoc Document
     * @param aName String
     * @return Element
     */
    public Element appendSOAPMsg(Document aDoc, String aName) {
        // The Body is located by SOAPUtils, so the document must already hold an envelope, for
        // example one made by createEnvelope.
        Element lBody = SOAPUtils.getBodyElement(aDoc);
        return createElement(lBody, aName);
    }

    /**
     * This method returns an attribute from a createAttribute.
     * @param aEle Element to create the attribute on
     * @param aName Name of the attribute
     * @param aValue Value of the attribute
     * @return Atribute holding aName and aValue as data.
     */
    public static Attr createElementAttribute(Element aEle, 
                                              String aName, String aValue) {
        // An empty namespace and an empty prefix are passed, so the attribute is unqualified. The
        // method is static and does not use this instance's URI.
        return XMLUtils.createAttribute(aEle, "", "", aName, aValue);
    }

    // Qualified names are dot-separated subnames; a subname containing a dot
    // is enclosed in double quotes, with embedded quotes doubled.
    public static String unquote(String aSubname) {
        String qaSubname = new String();
        // The input must not be empty, because charAt(0) is read first. Only a leading quote
        // triggers unquoting.
        if (aSubname.charAt(0) == '"') {
            // The first and last characters are both dropped. The last one is not checked for
            // being a quote.
            for (int i = 1; i < aSubname.length() - 1; i++) {
                char ch = aSubname.charAt(i);
                // A quote is kept once and the character after it is skipped, so a doubled quote
                // collapses. For example, "a""b.c" in quotes becomes a"b.c.
                if (ch == '"') {
                    i++;
                }
                qaSubname = qaSubname + ch;
            }
        } else {
            qaSubname = aSubname;
        }
        return qaSubname;
    }

    public static String quoteIfNeeded(String aSubname) {
        String qaSubname;
        // A name that already starts and ends with a quote is returned unchanged. Otherwise a name
        // containing a dot is wrapped in quotes and each embedded quote is doubled, so a.b becomes
        // "a.b". An empty input fails at charAt(0).
        if (aSubname.charAt(0) == '"' && aSubname.charAt(aSubname.length() - 1) == '"')
            qaSubname = aSubname;
        else if (aSubname.indexOf('.') > -1) {
            qaSubname = new String("\"");
            for (int i = 0; i < aSubname.length(); i++) {
                char ch = aSubname.charAt(i);
                if (ch == '"')
                    qaSubname = qaSubname + '"';
                qaSubname = qaSubname + ch;
            }
            qaSubname = qaSubname + '"';
        } else
            qaSubname = aSubname;
        return qaSubname;
    }

    public static int getSubnameCount(String qualifiedName) {
        // Each pass counts one subname and moves k to the dot that ends it, or to the end of the
        // string. For a."b.c".d the passes stop at 1, 7 and 9, which gives 3. An empty string
        // gives 0.
        int dotAt, i = 0, j = -1, k = 0, count = 0;

        while (k != qualifiedName.length()) {
            ++count;
            if (qualifiedName.charAt(i) == '"') {
                // For a quoted subname, the search looks for a closing quote followed by a dot, so
                // dots inside the quotes are not treated as separators.
                dotAt = qualifiedName.indexOf("\".", i + 1);
                if (dotAt > -1) {
                    k = dotAt + 1;
                } else
                    k = qualifiedName.length();
            } else {
                dotAt = qualifiedName.indexOf('.', i);
                if (dotAt > -1) {
                    k = dotAt;
                } else
                    k = qualifiedName.length();
            }

            i = k + 1;
        }

        return count;

    }

    /**
     * Returns the subname at the zero-based position with its quotes removed. For a."b.c".d,
     * position 1 takes substring(2, 7), which is "b.c" in quotes and is unquoted to b.c.
     */
    public static String getSubname(String qualifiedName, int position) {
        String qname;
        int dotAt, i = 0, j = -1, k = 0, count = position;
        qname = new String();
        while (count >= 0) {
            if (qualifiedName.charAt(i) == '"') {
                dotAt = qualifiedName.indexOf("\".", i + 1);
                if (dotAt > -1) {
                    k = dotAt + 1;
                } else
                    k = qualifiedName.length();
            } else {
                dotAt = qualifiedName.indexOf('.', i);
                if (dotAt > -1) {
                    k = dotAt;
                } else
                    k = qualifiedName.length();
            }

            qname = qualifiedName.substring(i, k);
            count--;
            i = k + 1;
            // When the position lies past the last subname, the loop stops here and the last
            // subname is returned. For example, position 5 on a."b.c".d gives d.
            if (i > qualifiedName.length())
                break;
        }

        return unquote(qname);

    }

    /**
     * Returns the prefix up to and including the subname at the position, with quotes kept and no
     * trailing dot. For a."b.c".d, position 1 gives a."b.c". A position beyond the end gives the
     * whole name.
     */
    public static String returnSubnames(String qualifiedName, int position) {
        int dotAt, i = 0, j = -1, k = 0, count = position;

        while (count >= 0) {
            if (qualifiedName.charAt(i) == '"') {
                dotAt = qualifiedName.indexOf("\".", i + 1);
                if (dotAt > -1) {
                    k = dotAt + 1;
                } else
                    k = qualifiedName.length();
            } else {
                dotAt = qualifiedName.indexOf('.', i);
                if (dotAt > -1) {
                    k = dotAt;
                } else
                    k = qualifiedName.length();
            }
            count--;
            i = k + 1;
            if (i > qualifiedName.length())
                break;
        }


        String qname = qualifiedName.substring(0, k);

        return qname;

    }

    /**
     * Returns everything after the subname at the position. For a."b.c".d, position 0 gives
     * "b.c".d in quotes and position 1 gives d.
     */
    public static String removeSubname(String qualifiedName, int position) {
        String qname;
        qname = new String();
        int dotAt = -1, i = 0, j = -1, k = 0, count = position;
        while (count >= 0) {
            if (qualifiedName.charAt(i) == '"') {
                dotAt = qualifiedName.indexOf("\".", i + 1);
                if (dotAt > -1) {
                    k = dotAt + 1;
                } else
                    k = qualifiedName.length() - 1;
            } else {
                dotAt = qualifiedName.indexOf('.', i);
                if (dotAt > -1) {
                    k = dotAt;
                } else
                    k = qualifiedName.length() - 1;
            }


            count--;
            i = k + 1;
            if (i > qualifiedName.length())
                break;
        }
        // When no dot follows, k was set to length-1, so substring(k + 1) is empty. Position 2 on
        // a."b.c".d therefore returns an empty string.
        qname = qualifiedName.substring(k + 1);

        return qname;

    }

    /**
     * Works from the right end of the name. Each of the position+1 passes cuts the buffer at the
     * dot before its last subname, and the text after the kept prefix is returned unquoted. For
     * a."b.c".d, position 0 gives d, and for a."b.c", position 0 gives b.c.
     */
    public static String getLastSubname(String qualifiedName, int position) {
        int j = -1, k = 0, count = position;
        StringBuffer qname = new StringBuffer(qualifiedName);
        if (qname.length() == 0)
            return qname.toString();
        while (count >= 0) {
            if (qname.charAt(qname.length() - 1) == '"') {

                // When the name ends in a quote, the scan starts left of that quote, so the search
                // below finds the dot before the matching opening quote.
                for (k = qname.length() - 2; qname.charAt(k) == '.'; k--)
                    ;
                k = qname.lastIndexOf(".\"", k);
            } else {
                k = qname.lastIndexOf(".", qname.length() - 1);
            }

            if (k > -1) {
                qname = qname.delete(k, qname.length());
            }
            count--;
        }
        // If nothing was cut, because there is no dot, the whole name is passed to unquote. An
        // empty input is returned at once.
        if (qname.length() < qualifiedName.length()) {
            qualifiedName = qualifiedName.substring(qname.length() + 1);
        } else {
            qualifiedName = qname.toString();
        }
        return unquote(qualifiedName.toString());
    }

    /**
     * Drops position+1 subnames from the right. For a."b.c".d, position 0 gives a."b.c" and
     * position 1 gives a.
     */
    public static String removeLastSubname(String qualifiedName, int position) {
        int j = -1, k = 0, count = position;
        StringBuffer qname;
        // If the name has no more subnames than are being dropped, the result is an empty string,
        // so position 2 on a three-part name returns "".
        if (getSubnameCount(qualifiedName) <= position + 1) {
            return new String("");
        }
        qname = new StringBuffer(qualifiedName);
        while (count >= 0) {
            if (qname.charAt(qname.length() - 1) == '"') {

                for (k = qname.length() - 2; qname.charAt(k) == '.'; k--)
                    ;
                k = qname.lastIndexOf(".\"", k);
            } else {
                k = qname.lastIndexOf(".", qname.length() - 1);
            }

            if (k > -1) {
                qname = qname.delete(k, qname.length());
            }

            count--;
        }
        return qname.toString();
    }

    /**
     * Reads the message for id from the Symphony_errMsgs bundle in the default locale. When there
     * are replacement values, {n} placeholders are filled by MessageFormat.
     */
    public static String lookupMsgs(String id, Object replaceStrings[]) {
        String res = "", stg = "";
        try {

            res = PropertyResourceBundle.getBundle("com.velberen.ascs.Symphony_errMsgs",
                                                   Locale.getDefault()).getString(id);

            // With an empty array the text is returned raw, so quotes and braces are not processed
            // by MessageFormat.
            if (replaceStrings.length == 0)
                stg = res;
            else {
                MessageFormat msgFormatter = new MessageFormat(res);
                stg = msgFormatter.format(replaceStrings);
            }
        } catch (Exception e) {
            // A missing bundle or key, or a null array, is caught here, and a "Cannot lookup" text
            // is returned instead of an exception.
            stg = "Cannot lookup " + id + " - " + e.getMessage();
        }
        return stg;
    }

    /**
     * Same quoting as quoteIfNeeded but with no check for an existing pair of quotes, so an
     * already quoted name containing a dot is quoted again.
     */
    private String quote(String subname) {
        String qaSubname;
        if (subname.indexOf('.') > -1) {
            qaSubname = new String("\"");
            for (int i = 0; i < subname.length(); i++) {
                char ch = subname.charAt(i);
                if (ch == '"')
                    qaSubname = qaSubname + '"';
                qaSubname = qaSubname + ch;
            }
            qaSubname = qaSubname + '"';
        } else
            qaSubname = subname;
        return qaSubname;
    }

    /**
     * This method takes doc (request document) as input and returns an
     * equivalent getQueryResultsResponse document.
     * (This is for AutoCalc Off)
     * @param aDoc Document - request doc
     * @param aASC AnalyticServerConnection - connection holding the shared ascs connection
     * @return Document - getQueryResultResponse doc
     */
    public static Document createResponseFrmReqForAutoCaclOff(Document aDoc, AnalyticServerConnection aASC) throws Exception{
        // Builds the response in a new Xerces document using the shared connection's URIs and the
        // fixed prefix "ascs". It adds a SessionID header, unqualified QueryType, QueryStatus and
        // PercentComplete elements set to XQL, ResultsReady and 100, then QueryResults holding a
        // copy of the request's XQL and an XQLCellSet.
        try{        
            Document lDoc = new DocumentImpl();
            SharedAscsConnection lSharedAscsConn = aASC.getSharedAscsConnection();
            ASCSUtils lASCSUtils = new ASCSUtils(lSharedAscsConn.getAscsUri(), "ascs");
            lASCSUtils.setXQLUri(lSharedAscsConn.getXQLUri());
            Element lEnvelope =
            lASCSUtils.createElement(SOAPUtils.createResponseEnvelope(lDoc, lASCSUtils.getAscsUri(), lASCSUtils.getAscsPrefix()),"getQueryResultsResponse");
            Element lHeader = SOAPUtils.createHeader(lDoc);
            lASCSUtils.createElementTextNodeNS(lHeader,  "SessionID", lSharedAscsConn.getSessionId());
            Node lTmpNode =  lDoc.createElement("QueryType");
            lTmpNode.appendChild(lDoc.createTextNode("XQL"));
            lEnvelope.appendChild(lTmpNode);
            lTmpNode =  lDoc.createElement("QueryStatus");
            lTmpNode.appendChild(lDoc.createTextNode("ResultsReady"));
            lEnvelope.appendChild(lTmpNode);
            lTmpNode =  lDoc.createElement("PercentComplete");
            lTmpNode.appendChild(lDoc.createTextNode("100"));
            lEnvelope.appendChild(lTmpNode);
            Element lQueryResults =  lDoc.createElement("QueryResults");
            lEnvelope.appendChild(lQueryResults);
            // The XQL element is sought in the shared XQL namespace first, then in any namespace
            // through the "*" wildcard.
            Element lXQL = XMLUtils.findElementNS(aDoc, lSharedAscsConn.getXQLUri(), "XQL");
            if (lXQL ==  null)
                lXQL = XMLUtils.findElementNS(aDoc,"*", "XQL");
            
            // The node is imported with its subtree because nodes from the request document cannot
            // be appended to the new document.
            lXQL = (Element)lDoc.importNode(lXQL, true);
            lQueryResults.appendChild(lXQL);
            // The cell set reuses the request XQL's prefix. The attribute built from
            // SOAPUtils.getXmlnsString(), a colon and that prefix carries the XQL URI. The
            // cellsAsAttachment attribute is set to "true".
            Element lResponseXQL = lDoc.createElementNS(lSharedAscsConn.getXQLUri(),"XQLCellSet");
            lResponseXQL.setPrefix(lXQL.getPrefix());
            Attr lAttr = lDoc.createAttribute(SOAPUtils.getXmlnsString() +":"  + lXQL.getPrefix());
            lAttr.setValue(lSharedAscsConn.getXQLUri());
            lResponseXQL.setAttributeNode(lAttr);
            lResponseXQL.setAttribute("cellsAsAttachment", "true");
            Element lSlices = XMLUtils.findElement(lXQL, "Slices");
            Element lRows = XMLUtils.findElement(lXQL, "Rows");
            Element lCols = XMLUtils.findElement(lXQL, "Columns");
            // Slices, Rows and Columns are cloned from the imported copy, so the clones already
            // belong to lDoc and the originals stay under the XQL in QueryResults. All three
            // elements must exist, because a missing one fails at cloneNode.
            lResponseXQL.appendChild(convertQNameToName((Element)lSlices.cloneNode(true)));
            lResponseXQL.appendChild(convertQNameToName((Element)lRows.cloneNode(true)));
            lResponseXQL.appendChild(convertQNameToName((Element)lCols.cloneNode(true)));
            lQueryResults.appendChild(lResponseXQL);
            return lDoc;
        } catch (Exception e) {
            // Any failure, including a missing XQL element, is replaced by this fixed message, and
            // the cause is not attached.
            throw new Exception("Exception while creating dummy response document for AutoCalcOFF.");
        }
    }
    
    /**
     * Matches Member elements at any depth under aElement by tag name. A null element is returned
     * as null.
     */
    private static Element convertQNameToName(Element aElement) throws Exception {
        if(aElement != null) {
            int lMemCount = 0;
            NodeList lListOfMembers = aElement.getElementsByTagName("Member");
            Element lMember;
            if(lListOfMembers != null)
                lMemCount = lListOfMembers.getLength();
            for(int k = 0; k < lMemCount; k++){
                lMember = (Element)lListOfMembers.item(k);
                // A qname becomes name and the qname attribute is removed. For example,
                // Year."Q1.2" gives name Q1.2. A fullPath also sets name but stays on the element.
                if(lMember.hasAttribute("qname")){
                    lMember.setAttribute("name", getLastSubname(lMember.getAttribute("qname"),0));
                    lMember.removeAttribute("qname");
                } else if(lMember.hasAttribute("fullPath")){
                    lMember.setAttribute("name", getLastSubname(lMember.getAttribute("fullPath"),0));
                }
            }
        }
        return aElement;   
    }
}
