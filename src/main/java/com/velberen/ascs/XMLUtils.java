/*
 * Static helpers that build DOM nodes, find elements, read text and attributes, parse and
 * serialize documents, and convert characters to and from decimal character references. Parsing
 * goes through getParser, which builds a new namespace-aware parser for each call, so
 * parseXMLString and loadDocument share no parser state. The search helpers either walk children
 * with getFirstChild and getNextSibling or use the DOM's descendant queries. Each search returns
 * the first match it reaches, or null. escape and escapeXML write references of the form &#NN; or
 * &#NNN;, which unEscapeHtmlSequence can decode; unEscapeDOT decodes only the reference for the
 * dot.
 */
package com.velberen.ascs;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *
 * Helper methods for building, searching, parsing and serializing
 * DOM documents.
 *
 */

public class XMLUtils {
    private static DOMParser   mParser = null;

    /** creates an element named tag_name in the node parent.
     */
    static public Element createElement(Node parent, String tag_name) {
        // The parent must belong to a document. A Document passed as parent has no owner document
        // under DOM rules, so d would be null and the createElement call below would fail.
        Document d = parent.getOwnerDocument();
        Element e = null;
        {
            e = d.createElement(tag_name);
        }

        // The new element is appended after any existing children, so repeated calls keep their
        // call order.
        parent.appendChild(e);
        return e;
    }


    /** return the text that is between an open and close tag.
     *
     *  @param  e Element which should have text node children.
     *
     *  @return The concatenated values of the text node children of the input element.
     */
     static public String getElementString(Element e) {
        String result = new String();

        // A null element gives an empty string rather than null, so getTextForId and
        // getTextForSoapId return "" when their lookup finds nothing.
        if (e == null) return result;

        // Only direct text children are joined. CDATA sections and text inside child elements are
        // skipped, so <a>x<b>y</b>z</a> gives "xz".
        for (Node c=e.getFirstChild();c != null;c=c.getNextSibling()) {
            if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                result += ((org.w3c.dom.Text)c).getData();
            }
        }

        return result;
    }


    /** creates an element named name in the node parent, holding a text node
     *  with the value text_val.
     */
     static public Element createElementTextNode(
        Element parent, 
        String  name, 
        String  text_val
    ) {
        // text node constructed
        Document   document = parent.getOwnerDocument();
        // The element is appended to parent before its text node is added, so it ends up as the
        // last child of parent, holding exactly one text node.
        Element    child = createElement(parent, name);

        // putting it all together    
            child.appendChild(document.createTextNode(text_val));        
        
        return child;
    }

    /**
     * Returns the first node of the list only when it is an element. A null or empty list, or a
     * first node of another type, gives null.
     */
    private static Element findElementNS (NodeList children) {
        if (children == null) return null;
        if (children.getLength() < 1) return null;
        Node temp = children.item(0);
        if (temp.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) return null;
        
        return (Element)temp;
    }

    /**
     * Searches every descendant of the document in document order, matching namespace URI and
     * local name, and keeps the first hit.
     */
    public static Element findElementNS(Document doc, String nameSpace, String name) {
        NodeList children = doc.getElementsByTagNameNS(nameSpace, name);
        return findElementNS(children);
    }
    
    /**
     * Same search, limited to the descendants of the given element; the element itself is not a
     * candidate.
     */
    public static Element findElementNS(Element doc, String nameSpace, String name) {
        NodeList children = doc.getElementsByTagNameNS(nameSpace, name);
        return findElementNS(children);
    }
    
    /**
     * Depth-first, pre-order search over element descendants: each child is compared, and then its
     * own subtree is searched before its next sibling. The parent itself is never compared. For
     * <r><a><x/></a><x/></r>, searching from r for "x" returns the x inside a. Names are compared
     * as full tag names, including any prefix.
     */
    static public Element findElement(Element parent,String name) {
        org.w3c.dom.Element return_value = null;
        for (Node c=parent.getFirstChild();c != null;c=c.getNextSibling()) {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element p_element = (org.w3c.dom.Element)c;
                String p_name = p_element.getTagName();

                if (p_name.equals(name)) {
                    return_value = p_element;
                    break;
                } else if ((return_value = findElement (p_element,name)) != null) {
                    break;
                }
            }

        }

        return return_value;
    }


    /**
     * Returns the first Element in the document with the provided name
     */
    public static Element findElement(Document doc, String name) {
        // The root is checked first because the Element overload only looks at the descendants of
        // the node it receives.
        Element ge = doc.getDocumentElement();
        String tag_name = ge.getTagName();
        if (tag_name.equals(name)) return ge;
        return findElement(ge, name);
    }

       /** creates an attribute with given name and value in the element.
     *
     *  @param  e  Element the element that gets the attribute.
     *  @param  nameSpace  String the attribute namespace URI
     *  @param  namePrefix  String the attribute namespace prefix
     *  @param  name  String the attribute name
     *  @param  value String the attribute value
     */
    static public Attr createAttribute(Element e, String nameSpace, String namePrefix, String name, String value) {
        Document d = e.getOwnerDocument();
        Attr a = null;
        {
            // name is passed as the qualified name, and setPrefix below then replaces its prefix,
            // so namePrefix decides the final prefix.
            a = d.createAttributeNS(nameSpace, name);
        }
        // Under DOM rules, setPrefix raises a namespace error when a non-null prefix is set on a
        // node whose namespace URI is null.
        a.setPrefix(namePrefix);
        a.setValue(value);
        // setAttributeNode replaces any attribute with the same name already on e.
        e.setAttributeNode(a);
        return a;
    }
    
   /**
    * Namespace-aware counterpart of createElement(Node, String). name goes in as the qualified
    * name, namePrefix then sets the prefix, and the element is appended as the last child of e.
    */
   static public Element createElement(Element e, String nameSpace, String namePrefix, String name) {
        Document d = e.getOwnerDocument();
        Element el = null;
        {
            el = d.createElementNS(nameSpace, name);
        }
        el.setPrefix(namePrefix);
        e.appendChild(el);
        return el;
    }
    
   static public Element createElementTextNodeNS(
        Element parent, 
        String  nameSpace, 
        String  namePrefix,
        String  name, 
        String  text_val
    ) {
        // text node constructed
        Document   document = parent.getOwnerDocument();
        // Builds the namespaced element through the createElement overload above, so the same
        // prefix rules apply, and then gives it one text node holding text_val.
        Element    child = createElement(parent, nameSpace, namePrefix, name);
        
        // putting it all together    
            child.appendChild(document.createTextNode(text_val));            
        return child;
    }
    
    /**
     * Only five node types have names here; any other type, such as a comment or an attribute,
     * gives "unknown".
     */
    public static String nodeTypeString(int nodeType) {

        String result = "unknown";
        switch (nodeType) {
            case org.w3c.dom.Node.DOCUMENT_NODE :
                result = "DOCUMENT_NODE"; break;
            case org.w3c.dom.Node.ELEMENT_NODE :
                result = "ELEMENT_NODE"; break;
            case org.w3c.dom.Node.TEXT_NODE :
                result = "TEXT_NODE"; break;
            case org.w3c.dom.Node.CDATA_SECTION_NODE :
                result = "CDATA_SECTION_NODE"; break;
            case org.w3c.dom.Node.ENTITY_REFERENCE_NODE :
                result = "ENTITY_REFERENCE_NODE"; break;
            default:
                break;
        }

        return result;
    }

    /**
     * Follows only the first child at each level, printing each one on the same line after a
     * [child] marker; later siblings of any node are never printed. Each call ends with its own
     * println, so a chain of nested calls ends with one line break per level.
     */
    static public void printNode(Node n) {
        System.out.print("type: " + nodeTypeString(n.getNodeType()));
        System.out.print(" name: " + n.getNodeName());
        System.out.print(" value: " + n.getNodeValue());
        if (n.getFirstChild() != null) {
            System.out.print(" [child]:");
            printNode(n.getFirstChild());
        }
        
        System.out.println("");
    }

    /**
     * Builds the markup with walk and returns it; the node and all of its descendants are
     * included.
     */
    static public String printToString(Node q) {
        StringBuffer sb = new StringBuffer();
        walk(q, sb);
        return new String(sb);
    }


    /**
     * Writes n0 in pre-order: first the opening markup chosen by node type, then every child
     * through a recursive call, then a closing tag for elements. Elements always get a separate
     * end tag, so an empty element comes out as <a></a>. Node types not listed, such as comments,
     * add nothing themselves, but their children are still walked.
     */
    private static void walk(final Node n0, StringBuffer buffer) {
    
    
        org.w3c.dom.Node node = null;
        short type = n0.getNodeType();
        switch (type) {
            case org.w3c.dom.Node.DOCUMENT_NODE : {
                buffer.append("<?xml version=\"1.0\" ?>");
                break;
            }
    
            case org.w3c.dom.Node.ELEMENT_NODE : {
                buffer.append("<" + n0.getNodeName());
    
                // output attributes
                org.w3c.dom.NamedNodeMap attribs = n0.getAttributes();
                if (attribs != null) {
                    for (int j = 0; j < attribs.getLength(); j++) {
                        org.w3c.dom.Attr attr = (org.w3c.dom.Attr)attribs.item(j);
                        // Attribute names and values are written as stored in the DOM; no
                        // characters are turned into references here.
                        buffer.append(" " + attr.getNodeName() + "=\"" + attr.getNodeValue() + "\"");
                    }
                }
    
                buffer.append(">");
                break;
            }
    
            case org.w3c.dom.Node.ENTITY_REFERENCE_NODE : {
                // The entity is written back as a reference, and the child walk below still runs
                // for this node, so any children it holds are written after the reference.
                buffer.append("&" + n0.getNodeName() + ";");
                break;
            }

            case org.w3c.dom.Node.TEXT_NODE : {
                buffer.append(n0.getNodeValue());
                break;
            }
    
            case org.w3c.dom.Node.CDATA_SECTION_NODE : {
                buffer.append("<![CDATA[" + n0.getNodeValue() + "]]>");
                break;
            }
    
            case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE : {
                buffer.append("<?" + n0.getNodeName());
                {
                    buffer.append(" " + n0.getNodeValue() + "?>");
                }
                break;
            }
            default:
                break;
        }

        // recurse on each child
        node = n0.getFirstChild();
        while (node != null) {
            walk(node, buffer);
            node = node.getNextSibling();
        }
        
        // The end tag is written after all children, which keeps the nesting in the same order as
        // the tree.
        if (type == org.w3c.dom.Node.ELEMENT_NODE) {
            buffer.append("</" + n0.getNodeName() + ">");
        }

    }

    private static String getTextForId(NodeList idElement, String id) throws Exception {
        // An empty list gives an empty string. More than one node, or a first node that is not an
        // element, raises an Exception that names the id.
        if (idElement.getLength() == 0) return new String();
        
        if (idElement.getLength() != 1) {
            throw new Exception("XMLUtils.getTextForId: Should be only one node for id: " + id);
        }
        
        if (idElement.item(0).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
            throw new Exception("XMLUtils.getTextForId: node is not Element for id: " + id);
        }
        
        return getElementString((Element)idElement.item(0));    
     
    }
    
    public static String getTextForId(Element doc, String id) throws Exception {
        // Finds the first descendant element whose tag name equals id, through findElement, and
        // returns its direct text, or "" when there is none.
        Element idElement = findElement(doc, id);
        return getElementString(idElement);
    }
    
    public static String getTextForSoapId(Element doc, String id) throws Exception {
        // Same as getTextForId, except that SOAPUtils.findSoapElement locates the element; a null
        // result from it also gives "".
        Element idElement = SOAPUtils.findSoapElement(doc, id);
        return getElementString(idElement);
        
    }
    
    //  Load and save XML files
    
        private static DOMParser getParser() throws Exception {
        // A fresh parser is built for each call, so no two parses share parser state.
        DOMParser result = new DOMParser();
	    // Namespace support makes parsed nodes carry namespace URIs and local names, which
	    // findElementNS and the namespace form of getElementChild depend on.
	    result.setFeature( "http://xml.org/sax/features/namespaces",   true );
        // do not resolve external entities
        result.setFeature( "http://xml.org/sax/features/external-general-entities",   false );
        result.setFeature( "http://xml.org/sax/features/external-parameter-entities",   false );
        return result;
    	}
    
    public static Document parseXMLString(String xmlString) throws  Exception {
        Document result = null;
        DOMParser parser = getParser();
        // A character stream is given, so the encoding named in any XML declaration plays no part
        // in decoding the string.
        parser.parse(new InputSource(new java.io.StringReader(xmlString)));
        result = parser.getDocument();
        return result;
            
    }

    public static Document loadDocument(String qName) throws  Exception {
        Document result = null;
        DOMParser parser = getParser();
        // FileReader decodes the file with the platform default charset. Because the parser
        // receives a character stream, the file's own encoding declaration is not used for
        // decoding.
        parser.parse(new InputSource(new java.io.FileReader(qName)));
        result = parser.getDocument();
        return result;
    }
    public static String documentToXML(Document document) throws Exception {
        OutputFormat  format;
        format = new OutputFormat(document);
        java.io.StringWriter stringOut = new java.io.StringWriter();
        XMLSerializer serial = new XMLSerializer(stringOut, format);
        serial.asDOMSerializer();
        // Only the subtree of the document element is passed to the serializer, so nodes outside
        // the root, such as comments or processing instructions before it, are not written.
        serial.serialize(document.getDocumentElement());
        String s = stringOut.toString();
        return s;
    }

    public static String elementToXML(Element element) throws Exception {
        OutputFormat  format;
        // A default output format is used here, while documentToXML builds its format from the
        // document.
        format = new OutputFormat();
        java.io.StringWriter stringOut = new java.io.StringWriter();
        XMLSerializer serial = new XMLSerializer(stringOut, format);
        serial.asDOMSerializer();
        serial.serialize(element);
        String s = stringOut.toString();
        return s;
    }
    
     public static Element getElementChild(Node parent, String childName) {
        // A null namespace makes the lookup accept any namespace, and an empty childName returns
        // the first element child.
        return getElementChild(parent, null, childName);
    }
    
    /**
     * Skips text, comments and other non-element siblings, and returns null when no element
     * follows.
     */
    public static Element getNextElementSibling(Node sibling) {
        Element result = null;
        for (Node temp=sibling.getNextSibling(); temp != null; temp = temp.getNextSibling()) {
            if (temp.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                result = (Element)temp;
                break;
            }
        }
        return result;
    }
    
    /**
     * Looks only at direct children, in order, and returns the first match or null. When a
     * namespace is given, both the local name and the exact namespace URI must match, so a child
     * with no namespace URI never matches. With nameSpace null and childName "", the first element
     * child is returned whatever its name.
     */
    public static Element getElementChild(Node parent, String nameSpace, String childName) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element childElement = (Element)child;
                // Matching uses the local name, so a prefix on the child is ignored. An element
                // made without a namespace has no local name and is matched by its tag name.
                String localName = childElement.getLocalName() != null ? childElement.getLocalName() : childElement.getTagName();
                if (nameSpace == null) {
                    if (childName.equals("") || localName.equals(childName)) {
                        return childElement;
                    }
                } else if (localName.equals(childName)) {
                    if (childElement.getNamespaceURI() != null && childElement.getNamespaceURI().equals(nameSpace)) {
                        return childElement;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Compares each attribute's full node name, prefix included, without regard to case, and
     * returns the first value found in map order. A node without attributes, such as a text node,
     * or a missing attribute gives "".
     */
    public static String getAttributeValue(Node element, String attributeName) {
        String result = "";
        NamedNodeMap attributes = element.getAttributes();
        if (attributes != null) {
            for (int i = 0, length = attributes.getLength(); i < length; i++) {
                org.w3c.dom.Attr att = (org.w3c.dom.Attr)attributes.item(i);
                if (att.getNodeName().equalsIgnoreCase(attributeName)) {
                    result = att.getNodeValue();
                    break;
                }
            }  
        }
        return result;
    }
    
    public static int getAttributeValueAsInt(Node element, String attributeName) {
        // An absent or empty attribute gives -1, and a value that is not a decimal int makes
        // Integer.parseInt throw NumberFormatException. An attribute that really holds -1 cannot
        // be told apart from a missing one.
        String value = XMLUtils.getAttributeValue(element, attributeName);
        if (value.length() > 0) {
            return Integer.parseInt(value);
        }
        return -1;
    }
    
    public static Element getElementWithTagAndAttrValue(
        Element parent, String tagName, String attrName, String atrrValue, boolean bForPartners) {
            
            // With bForPartners true, every descendant of parent is searched in document order
            // through getElementsByTagName; with it false, only direct children are checked,
            // through the four-argument overload. In both cases the result is the first element
            // named tagName whose attrName value equals atrrValue exactly, case included, or null.
            Element returnValue = null;
            Attr   attrNode     = null;
            NodeList dimensions = null;
            Element  dimension  = null;
            
            if (bForPartners == true) {
                dimensions = parent.getElementsByTagName(tagName); 
                for(int i = 0; i <  dimensions.getLength(); i++) {
                    dimension = (Element)dimensions.item(i);
                    attrNode = dimension.getAttributeNode(attrName);
                    if (attrNode != null) {
                        if (attrNode.getNodeValue().equals(atrrValue)) {
                            returnValue = dimension;
                            break;
                        }
                    }
                }
            }
            else
                returnValue = getElementWithTagAndAttrValue(parent, tagName, attrName, atrrValue);
            return returnValue;
        }

    public static Element getElementWithTagAndAttrValue(
        Element parent, String tagName, String attrName, String atrrValue) {
        org.w3c.dom.Element return_value = null;
        org.w3c.dom.Attr attrNode = null;

        // Only direct children of parent are checked. An element with a matching tag but a missing
        // or different attribute is skipped, and the scan goes on to the next sibling.
        for (Node c=parent.getFirstChild();c != null;c=c.getNextSibling()) {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element p_element = (org.w3c.dom.Element)c;
                String p_name = p_element.getTagName();

                if (p_name.equals(tagName)) {
                    attrNode  = p_element.getAttributeNode(attrName);
                    if (attrNode != null) {
                        if (attrNode.getNodeValue().equals(atrrValue)) {
                            return_value = p_element;
                            break;
                        }
                    }
                } 
            }

        }

        return return_value;
    }

         /** creates=sets the attribute value with given name and value in the element.
     *
     *  @param  e  Element the element that gets the attribute.
     *  @param  name  String the attribute name
     *  @param  value String the attribute value
     
     */
    public static void setAttributeValue(Element e, String name,String value) {
        org.w3c.dom.Document d = e.getOwnerDocument();
        // A non-namespace attribute is created. setAttributeNode replaces any attribute of the
        // same name already on e, so this call both creates and updates.
        org.w3c.dom.Attr a = d.createAttribute(name);

        a.setValue(value);
        e.setAttributeNode(a);
        return;
    }

	public static void removeChildren(Node node) {
        while (true) {
            // The current first child is removed on every pass until none remain, which avoids the
            // index shifts that a forward loop over the live child list would run into.
            Node child = node.getFirstChild();
            if (child == null) return;
            node.removeChild(child);
        }
    }
    
    public static boolean isCharToBeEscaped(int charCode, boolean skipDotAndSpaceEscape) {
        // spaces, digits and ASCII letters are kept; dots are kept only when the flag is false
        if (skipDotAndSpaceEscape) {
            // Every code outside the kept ranges must be escaped, all non-ASCII codes included.
            // For example, '_' (0x5F) returns true under either flag value.
            if (charCode == 0x20 || (charCode >= 0x30 && charCode <= 0x39 ) || (charCode >= 0x41 && charCode <= 0x5A ) || (charCode >= 0x61 && charCode <= 0x7A )) {
                return false;
            }
            return true;
        }    
        
        if (charCode == 0x2e || (charCode == 0x20 || (charCode >= 0x30 && charCode <= 0x39 ) || (charCode >= 0x41 && charCode <= 0x5A ) || (charCode >= 0x61 && charCode <= 0x7A ))) {
            return false;
        }
        
        return true;
    }
        
    /**
     * Every kept character is copied unchanged, and every other char becomes a decimal character
     * reference. For example, '-' gives "&#45;" and 'é' gives "&#233;". With the flag true, "a.b"
     * gives "a&#46;b"; with it false, "a.b" stays as it is. Null input gives null.
     */
    public static String escape(String rawString, boolean skipDotAndSpaceEscape) {
        if (rawString == null) {
            return null;
        }
        // Each char is handled on its own, so a character outside the Basic Multilingual Plane
        // becomes two references, one for each surrogate.
        char[] charArray = rawString.toCharArray();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < charArray.length; i++) {
            char myChar = charArray[i];
            if (XMLUtils.isCharToBeEscaped((int)myChar, skipDotAndSpaceEscape)) {
                result.append("&#" +(int)myChar + ";");
            }
            else {
                result.append(charArray[i]);
            }
        }
        return result.toString();
    }
    
    /**
     * rawString must not be null. Besides the XML specials, braces, backslash, pipe and comma are
     * also encoded, so "a,b" gives "a&#44;b". Every code produced here has two or three digits,
     * which unEscapeHtmlSequence can decode.
     */
    public static String escapeXML(String rawString) {
        char[] charArray = rawString.toCharArray();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < charArray.length; i++) {
            char myChar = charArray[i];
            // Every character not named in a case below, non-ASCII ones included, is copied
            // unchanged.
            switch(myChar)
            {
                case '<':
                {
                    result.append("&#60;");
                    break;
                }
                case '{':
                {
                    result.append("&#123;");
                    break;
                }
                case '}':
                {
                    result.append("&#125;");
                    break;
                }
                case '>':
                {
                    result.append("&#62;");
                    break;
                }
                case '&':
                {
                    result.append("&#38;");
                    break;
                }
                case '\\':
                {
                    result.append("&#92;");
                    break;
                }
                case '"':
                {
                    result.append("&#34;");
                    break;
                }
                case '\'':
                {
                    result.append("&#39;");
                    break;
                }
                case '|':
                {
                    result.append("&#124;");
                    break;
                }
                case ',':
                {
                    result.append("&#44;");
                    break;
                }
                default :
                {
                    result.append(charArray[i]);
                    break;
                }           
            }
            
        }
        return result.toString();
    }
    
    public static String escape(String rawString) {
        // Passes the flag as false, so spaces, dots, digits and ASCII letters are all kept.
        return escape(rawString, false);
    }
    
    public static String unEscapeHtmlSequence(String escapedString) {
        return unEscapeHtmlSequence(escapedString, true);
        
    }
    
    public static String unEscapeDOT(String escapedString) {
        if (escapedString == null) {
            return null;
        }
        // This is "&#46;", since '.' has code 46. Only this exact sequence is decoded; "a&#46;b"
        // gives "a.b", and any other reference is copied unchanged.
        String DOTEntity ="&#" + (int)'.' + ";";

        char[] charArray = escapedString.toCharArray();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < charArray.length; i++) {
            
            // An ampersand is tested as an entity only when '#' follows it and a ';' sits four
            // places on, which fits exactly two digits.
            if (charArray[i] == '&' && i + 1 < charArray.length && charArray[i+1] == '#') {
                String myEntity = "";
                if (charArray.length > (i+4) && charArray[i+4] == ';') {
                    myEntity += charArray[i];
                    myEntity += charArray[i+1];
                    myEntity += charArray[i+2];
                    myEntity += charArray[i+3];
                    myEntity += charArray[i+4];
                    if (DOTEntity.equals(myEntity)) {
                        String hexValue = "";
                        hexValue += charArray[i+2];
                        hexValue += charArray[i+3];
                        try {
                            char uni = (char)Integer.parseInt(hexValue);
                            result.append(uni);
                            // Moving i past the digits and the ';' lets the loop increment step
                            // over the whole five-char sequence.
                            i += 4;
                        }
                        catch (NumberFormatException nfe) {
                            result.append(charArray[i]);
                                        
                        }
                        
                    } 
                    else {
                        result.append(charArray[i]);
                    }
                }
                else {
                    result.append(charArray[i]);
                }
            }
            else {
                result.append(charArray[i]);
            }
        }
        return result.toString();
    }

    
    /**
     * Only two- and three-digit decimal references are decoded. For example, "&#60;" gives '<' and
     * "&#123;" gives '{'. One-digit references such as "&#9;", and references with four or more
     * digits, are copied unchanged.
     */
    private static String unEscapeHtmlSequence(String escapedString, boolean escapeQuotes) {
        if (escapedString == null) {
            return null;
        }
        String QuoteEntity = "&quot;";

        char[] charArray = escapedString.toCharArray();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < charArray.length; i++) {
            boolean quote = false;
            
            // A candidate needs "&#" followed by a ';' four or five places on, which is where a
            // two- or three-digit code ends. Any other char is copied, and the scan moves on by
            // one.
            if (charArray[i] == '&' && i + 1 < charArray.length && charArray[i+1] == '#' && ((charArray.length > (i+4) && charArray[i+4] == ';') || (charArray.length > (i+5) && charArray[i+5] == ';'))) {
                String myEntity = "";
                // With escapeQuotes true, as in the public overload, "&#34;" is decoded to '"'
                // like any other reference.
                if (!escapeQuotes) {
                    myEntity = "";
                    myEntity += charArray[i];
                    myEntity += charArray[i+1];
                    myEntity += charArray[i+2];
                    myEntity += charArray[i+3];
                    myEntity += charArray[i+4];
                    // keep encoded double quotes as a named entity
                    if ("&#34;".equals(myEntity)) {
                        result.append(QuoteEntity);
                        i += 4;
                        quote = true;
                    }
                    
                }
                // quote shows that "&#34;" has already been written and skipped, so it is not
                // decoded a second time.
                if (!quote) {
                
                    int entityLength = 1;
                    boolean validEntity = true;
                    // The shorter form is tried first. For "&#60;" the ';' is at i+4, so
                    // entityLength is 1 and the digits are "60". For "&#123;" it is at i+5, so
                    // entityLength is 2 and the digits are "123".
                    if (charArray[i+4] == ';') {
                        entityLength = 1;
                    }
                    else if (charArray[i+5] == ';') {
                        entityLength = 2;            
                    }
                    else {
                        validEntity = false;
                    }
                    if (validEntity) {
                        String hexValue = "";
                        hexValue += charArray[i+2];
                        hexValue += charArray[i+3];
                        if (entityLength == 2) {
                            hexValue += charArray[i+4];
                        }
                        try {
                            // The digits are parsed as decimal. A non-digit among them, as in
                            // "&#a1;", makes parseInt throw; then only the '&' is copied, and
                            // scanning resumes at the next char.
                            char uni = (char)Integer.parseInt(hexValue);
                            result.append(uni);
                            // Adds 4 for two digits or 5 for three, which together with the loop
                            // increment moves i just past the ';'.
                            i += entityLength + 3;
                        }
                        catch (NumberFormatException nfe) {
                            result.append(charArray[i]);
                                        
                        }
                        
                    } else {
                        result.append(charArray[i]);
                    }
                }
            }
            else {
                result.append(charArray[i]);
            }
        }
        return result.toString();
    }


    
    
}
