package com.velberen.ascs;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds and searches SOAP envelopes in the SOAP 1.2 envelope namespace under the prefix "env".
 */
public class SOAPUtils
{
  public static final String cSoapSchemaURI = "http://www.w3.org/2003/05/soap-envelope";
  private static final String cSoapEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
  private static final String cSoapEnv_Prefix  = "env";
  private static final String cXmlnsString     = "xmlns";

  public static Element findSoapElement(Element tElem, String tLocalName)
  {
    return XMLUtils.findElementNS(tElem, cSoapSchemaURI, tLocalName);
  }


  /**
   * Finds or creates the Header element.
   */
  public static Element createHeader(Document doc)
         throws Exception
  {
    Element envElem = doc.getDocumentElement();
    // The document root must already be an Envelope; no envelope is created here.
    if (envElem == null || !envElem.getLocalName().equals("Envelope"))
    {
      throw new Exception("SOAPUtils.createHeader: no envelope");
    }

    Element headerElem =
      XMLUtils.findElementNS(envElem, cSoapSchemaURI, "Header");
    if (headerElem == null)
    {
      headerElem = doc.createElementNS(cSoapSchemaURI, "Header");
      headerElem.setPrefix(cSoapEnv_Prefix);

      Element bodyElem =
        XMLUtils.findElementNS(envElem, cSoapSchemaURI, "Body");
      if (bodyElem == null)
      {
        throw new Exception("SOAPUtils.createHeader: no body");
      }

      // Inserted before Body, since a SOAP Header has to come before the Body.
      envElem.insertBefore(headerElem, bodyElem);
    }

    return headerElem;
  }


  public static Attr createAttribute(Element tElem, String tLocalName, String tValue)
  {
    return XMLUtils.createAttribute(tElem, cSoapSchemaURI, "", tLocalName, tValue);
  }


  public static String getXmlnsString()
  {
    return cXmlnsString;
  }


  public static Element createEnvelope(Document xmlDoc, String reqUri,
                                       String nsName)
  {
    Element bodyElement = createEnvelope(xmlDoc);

      // declare the namespace of the request node
    Element envNode = xmlDoc.getDocumentElement();
    // Declares the request namespace as a plain attribute on the envelope so nsName can be used as
    // a prefix under it.
    Attr tempAttr   =
      xmlDoc.createAttribute(getXmlnsString() + ":" + nsName);
    tempAttr.setValue(reqUri);
    envNode.setAttributeNode(tempAttr);

    return bodyElement;
  }


  public static Element createEnvelope(Document xmlDoc)
  {
    Attr tempAttr;

      // Create the SOAP Envelope element and add it to the document
    Element envElement =
      xmlDoc.createElementNS(cSoapSchemaURI, "Envelope");
    envElement.setPrefix(cSoapEnv_Prefix);
    // Appending to the document fails under DOM if it already has a root element, so xmlDoc must
    // be empty.
    xmlDoc.appendChild(envElement);

      // Declare SOAP schema's namespace for the envelope
    tempAttr = xmlDoc.createAttribute("xmlns:" + cSoapEnv_Prefix);
    tempAttr.setValue(cSoapSchemaURI);
    envElement.setAttributeNode(tempAttr);

      // Declare encoding style on the envelope
    tempAttr = xmlDoc.createAttributeNS(cSoapSchemaURI, "encodingStyle");
    tempAttr.setPrefix(cSoapEnv_Prefix);
    tempAttr.setValue(cSoapEncodingURI);
    envElement.setAttributeNode(tempAttr);

      // Create the SOAP Body element and add it to the document
    Element bodyElement =
      xmlDoc.createElementNS(cSoapSchemaURI, "Body");
    bodyElement.setPrefix(cSoapEnv_Prefix);
    envElement.appendChild(bodyElement);

    return bodyElement;
  }


  public static Element getBodyElement(Document xmlDoc)
  {
    // The Envelope is the root node of the soap xml document
    Element envelopeNode = xmlDoc.getDocumentElement();
      // The request is in the Body of the Envelope
    return XMLUtils.findElementNS(envelopeNode, cSoapSchemaURI, "Body");
  }


  public static Element createResponseEnvelope(Document xmlDoc, String reqUri,
                                               String nsName) throws Exception
  {
    Element bodyElement = createResponseEnvelope(xmlDoc);

      // declare the namespace of the request node
    Element envNode = xmlDoc.getDocumentElement();
    Attr tempAttr   =
      xmlDoc.createAttribute(getXmlnsString() + ":" + nsName);
    tempAttr.setValue(reqUri);
    envNode.setAttributeNode(tempAttr);

    return bodyElement;
  }


  /**
   * Same as createEnvelope but without the encodingStyle attribute.
   */
  public static Element createResponseEnvelope(Document xmlDoc) throws Exception
  {
    Attr tempAttr;

      // Create the SOAP Envelope element and add it to the document
    Element envElement =
      xmlDoc.createElementNS(cSoapSchemaURI, "Envelope");
    envElement.setPrefix(cSoapEnv_Prefix);
    xmlDoc.appendChild(envElement);

      // Declare SOAP schema's namespace for the envelope
    tempAttr = xmlDoc.createAttribute("xmlns:" + cSoapEnv_Prefix);
    tempAttr.setValue(cSoapSchemaURI);
    envElement.setAttributeNode(tempAttr);

      // Create the SOAP Body element and add it to the document
    Element bodyElement =
      xmlDoc.createElementNS(cSoapSchemaURI, "Body");
    bodyElement.setPrefix(cSoapEnv_Prefix);
    envElement.appendChild(bodyElement);

    return bodyElement;
  }

}
