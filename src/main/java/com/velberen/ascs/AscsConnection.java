package com.velberen.ascs;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One socket connection carrying one ASCS session. Every request and response round trip runs
 * under the lock on mOpenModels. login settles the protocol version by trying the namespace URIs
 * from newest to oldest.
 */
public class AscsConnection {

    //--------------------------------------------------------------------------
    private Transport mTransport;
    private String mSessionID;
    private boolean mLoggedIn = false;
    private ASCSUtils mAscsUtils;
    private String mAscsVersion = "unknown";
    private LogCompletion mLogger = null;
    private byte [] [] mAttachments = null;
    private HashMap mOpenModels;

    // Proxy session
    private boolean isProxySession = false;
    private String proxyUserSessionId = null;

    /**
     * Ordered from oldest to newest. The constructor starts at the last entry, and login steps
     * toward index 0 after each fault. Entries pair by index with mXQLUris, so both arrays must
     * stay the same length.
     */
    private String[] mAscsUris = {
        "http://velberen.com/ascs/1.1",
        "http://velberen.com/ascs/1.2",
        "http://velberen.com/ascs/1.2.1",
        "http://velberen.com/ascs/1.3",
        "http://velberen.com/ascs/1.4",
        "http://velberen.com/ascs/1.5",
        "http://velberen.com/ascs/1.6"
    };

    /**
     * Paired by index with mAscsUris. login always switches both URIs to entry i-1 together.
     */
    private String[] mXQLUris = {
        "http://velberen.com/xql/1.1",
        "http://velberen.com/xql/1.2",
        "http://velberen.com/xql/1.2",
        "http://velberen.com/xql/1.3",
        "http://velberen.com/xql/1.4",
        "http://velberen.com/xql/1.5",
        "http://velberen.com/xql/1.6"
    };

    // Connection and login details
    String mMachineName;
    String mPort;
    String mUserId;
    String mPassword;

    static {
        // These pairs feed the DebugUtils substitutions applied when messages are printed.
        // Password is paired with a mask string.
        DebugUtils.addTagSubstitution("Created", "Created_DT");
        DebugUtils.addTagSubstitution("LastModified", "LastModified_DT");
        DebugUtils.addTagSubstitution("LastModifier", "LastModifier");
        DebugUtils.addTagSubstitution("Owner", "Owner");
        DebugUtils.addTagSubstitution("Password", "******");
    }

    //--------------------------------------------------------------------------
    /**
     * Constructor
     * @param  machineName        - The name of the machine we are connecting to.
     * @param  port               - The port number of the ASCS we are connecting to
     * @param  userId             - User id we are logging in as
     * @param  password           - The user's password
     * @param  language           - The preferred language for error messages
     * @param  applicationName    - Name of the calling application
     * @param  applicationVersion - Version of the calling application
     */
    public AscsConnection(
            String machineName,
            String port,
            String userId,
            String password,
            String language,
            String applicationName,
            String applicationVersion) throws Exception {

        // Begins with the newest protocol URI. login may later fall back to an older one.
        mAscsUtils =
                new ASCSUtils(mAscsUris[mAscsUris.length - 1], "m");
        mAscsUtils.setXQLUri(mXQLUris[mXQLUris.length - 1]);

        mTransport = new SocketImpl();
        // An empty session id means no session yet. login refuses to run once this is non-empty.
        mSessionID = new String();
        mOpenModels = new HashMap();
        mLogger = new LogCompletion();

        // Connect to the server
        mTransport.connect(machineName, port);

        // Remember the connection parameters
        this.mMachineName = machineName;
        this.mPort = port;

        // login runs from the constructor, so a constructed instance either has a session or the
        // constructor closed the transport and threw.
        try {
            login(userId, password, language, applicationName, applicationVersion);
        } catch (Exception e) {
            mTransport.close();
            throw e;
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Returns the logger in case something else wants to use it.
     */
    public LogCompletion getLogger() {
        return mLogger;
    }

    //--------------------------------------------------------------------------
    /**
     * Adds a new portion to the SOAP msg being built.
     */
    public Element appendSOAPMsg(Document doc, String outerTagName) {
        return mAscsUtils.appendSOAPMsg(doc, outerTagName);
    }

    /**
     * Finds the element with the given tag name in the document.
     */
    public Element findElementNS(Document doc, String tagName) {
        return mAscsUtils.findElementNS(doc, tagName);
    }

    //--------------------------------------------------------------------------
    public Document createSimpleMessage(String tagName) throws Exception {
        // The body holds one element named tagName, and the header carries the SessionID. Callers
        // find that body element with findElementNS to add attributes.
        DocumentImpl doc = new DocumentImpl();
        Element env = mAscsUtils.createEnvelope(doc);
        mAscsUtils.createElement(env, tagName);

        Element hdr = SOAPUtils.createHeader(doc);
        // add the session id header to the msg
        addSessionID(hdr);
        return doc;
    }

    //--------------------------------------------------------------------------
    /**
     * add a session id text node to the message -
     * @param hdr - DOM header element
     */
    private void addSessionID(Element hdr) {

        // The header has mustUnderstand="true" and the "next" role. Before login the session id is
        // the empty string.
        Element pMsg = mAscsUtils.createElementTextNodeNS(hdr, "SessionID",
                mSessionID);
        SOAPUtils.createAttribute(pMsg, "role",
                "http://www.w3.org/2000/06/soap-envelope/role/next");
        SOAPUtils.createAttribute(pMsg, "mustUnderstand", "true");
    }

    //--------------------------------------------------------------------------
    // For printing byte [] to screen for debugging
    private String bytesToHex(byte [] b) {
        // Each byte is written as its signed decimal value plus a space. For example, {15, -1}
        // gives "15 -1 ".
        String temp = "";
        for (int i = 0; i < b.length; i++) {
            temp = temp + b[i] + " ";
        }
        return (temp);
    }

    //--------------------------------------------------------------------------
    private void printAttachments(byte [] [] attachments) {
        if (attachments != null) {
            DebugUtils.println("<attachments>");
            for (int i = 0; i < attachments.length; i++) {
                DebugUtils.println("<attachment>" + bytesToHex(attachments[i])
                        + "</attachment>");
            }
            DebugUtils.println("</attachments>");
        }
    }

    //--------------------------------------------------------------------------
    private Document receiveDocument(boolean printOutput) throws Exception {
        // The fault check runs before mAttachments is stored. A faulted response therefore leaves
        // the previous response's attachments in place.
        CompoundSOAP compoundSOAP = mTransport.receiveSOAP();

        // Should we print the doc to the screen?
        if (printOutput) {
            DebugUtils.substituteAndPrint("recv",
                    new String(compoundSOAP.getSoapBytes(), "UTF-8"));
            printAttachments(compoundSOAP.getAttachments());
        }

        // Now we can build the document
        Document doc = XMLUtils.parseXMLString(new String(compoundSOAP
                .getSoapBytes(), "UTF-8"));

        // Throws if the response holds a fault
        mAscsUtils.handleFault(doc);
        // Overwritten by each response that passes the fault check, so getAttachments reflects
        // only the latest one.
        mAttachments = compoundSOAP.getAttachments();
        return doc;
    }

    //--------------------------------------------------------------------------
    /**
     * Sends a soap msg to the server.
     * @param string - a string representation of the document being sent.
     */
    private void sendSOAP(String string, boolean printOutput) throws Exception {
        mTransport.sendSOAP(string);

        // Should we print the doc to the screen?
        if (printOutput) {
            DebugUtils.substituteAndPrint("sent", string);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Send document and returns a document response
     * @param doc     - Document being sent
     * @param request - Request string for logging
     */
    public Document sendDocument(Document doc, String request) throws Exception {
        // Send and receive both happen under the mOpenModels lock. Concurrent callers cannot
        // interleave on the single transport and read each other's responses. openModel and
        // closeModel hold the same lock and re-enter here.
        Document ret;

        // An empty request label only prints a warning and a stack trace. The request is still
        // sent.
        if (request.length() == 0) {
            System.err.println("\nsendDocument: Empty request string");
            (new Exception()).printStackTrace();
        }

        // Monitor interfaces for openModel and closeModel calls should be
        // synchronized
        // since concurrent threads are possible
        synchronized (mOpenModels) {

            // Log this request
            mLogger.msg("ASCS " + request);

            // Check if we are testing things
            boolean printOutput = DebugUtils.getDoTestOutput();

            //Check if it is a proxy session and add the proxy session command
            // if needed.
            if (isProxySession)
                this.appendProxySessionMessage(doc, this.proxyUserSessionId);

            // Send the document to the server
            sendSOAP(XMLUtils.documentToXML(doc), printOutput);

            // Wait for the server to get back to us
            ret = receiveDocument(printOutput);

            // Log this request
            mLogger.send();
        }

        return ret;
    }

    //--------------------------------------------------------------------------
    /**
     * Perform login.
     * @param userId             - User id we are logging in as
     * @param password           - The user's password
     * @param language           - The preferred language for error messages
     * @param applicationName    - Name of the calling application
     * @param applicationVersion - Version of the calling application
     */
    public void login(
            String userId,
            String password,
            String language,
            String applicationName,
            String applicationVersion) throws Exception {

        // The credentials are stored before the check below. getUserId and getPassword therefore
        // reflect this call even when it is refused.
        mUserId = userId;
        mPassword = password;

        // mSessionID is never cleared. This also refuses a second login after logout on the same
        // instance.
        if (mSessionID.length() != 0)
            throw new Exception(ASCSUtils.lookupMsgs("SRPM0", new Object [] {
                    userId
                }));

        // Default the language if it isn't set
        if ((language == null) || language.equals("")) {
            language = "en-US";
        }

        // open the session up to get one
        DocumentImpl doc = new DocumentImpl();
        Element env = mAscsUtils.createEnvelope(doc);

        Element openSession = mAscsUtils.createElement(env, "openSession");
        mAscsUtils.setAttributeNS(openSession, "language", language);

        mAscsUtils.setAttributeNS(openSession, "applicationName",
                applicationName);

        mAscsUtils.setAttributeNS(openSession, "applicationVersion",
                applicationVersion);

        XMLUtils.createElementTextNode(openSession, "UserName", userId);

        // This is the envelope's namespace declaration for the ascs prefix. Each retry rewrites
        // its value in place and resends the same document.
        Element env_elem = doc.getDocumentElement();
        Attr ascsUriAttr = env_elem.getAttributeNode(SOAPUtils.getXmlnsString()
                + ":" + mAscsUtils.mAscsPrefix);

        XMLUtils.createElementTextNode(openSession, "Password", password);

        String resultString = null;

        Document resultDocument = null;

        // Try again with other reverse version of ascs
        for (int i = mAscsUris.length - 1; i >= 0; i--) {
            // Tries at most mAscsUris.length times. With seven URIs the order is 1.6, 1.5, ...
            // down to 1.1. A fault at index 0 is rethrown.
            boolean result_error = false;

            resultString = XMLUtils.documentToXML(doc);
            // Send the document to the server
            mLogger.msg("ASCS openSession");
            // Printing is suppressed in sendSOAP, but the next line traces the openSession request
            // every time, regardless of the test-output flag.
            sendSOAP(resultString, false);
            DebugUtils.substituteAndPrint("sent", resultString);

            // Login reads the transport directly instead of using sendDocument. This means no
            // proxy message, no lock, and no fault-throwing receive, so a fault can trigger the
            // fallback below.
            CompoundSOAP compoundSOAP = mTransport.receiveSOAP();

            // Attachments abort the login at once, with no retry on an older URI.
            if (compoundSOAP.getAttachments() != null)
                throw new Exception(
                        "login does not expect attachments");

            resultString = new String(compoundSOAP.getSoapBytes(), "UTF-8");

            // Parse the xml into a DOM document
            resultDocument = XMLUtils.parseXMLString(resultString);

            // Log this request
            mLogger.send();
            try {
                // Check for fault, if so this throws an exception
                mAscsUtils.handleFault(resultDocument);
            } catch (Exception e) {
                // If we are here we did not get to the server, try again
                result_error = true;
                mLogger.reset();

                if (i == 0)
                    // Could not get to the server, throw error
                    throw new Exception(e.getMessage());
                // Try different AscsUri
                else {
                    // Move both URIs to the next older pair and update the declaration inside the
                    // already-built request.
                    mAscsUtils.setAscsUri(mAscsUris[i - 1]);
                    mAscsUtils.setXQLUri(mXQLUris[i - 1]);
                    ascsUriAttr.setNodeValue(mAscsUtils.getAscsUri());
                }

            }
            // Break out of the loop since it worked
            if (!result_error)
                break;

        }
        // Looks good so we got the session id now we have to parse for it.

        Element sessId = mAscsUtils.findElementNS(resultDocument, "SessionID");
        // A successful response without a SessionID throws SRPM24, and mLoggedIn stays false.
        if (sessId != null) {
            mSessionID = new String(XMLUtils.getElementString(sessId));
            // Registered so debug output shows the literal SESSIONID instead of the real id.
            DebugUtils.addSubstitution(mSessionID, "SESSIONID");
            mLoggedIn = true;

            // The server version is optional. mAscsVersion stays "unknown" when it is absent.
            Element version = XMLUtils.findElement(
                                  resultDocument.getDocumentElement(),
                                  "AnalyticServerVersion");

            if (version != null) {
                mAscsVersion = new String(
                                   XMLUtils.getElementString(version));
                DebugUtils.addSubstitution(mAscsVersion,
                                           "AnalyticServerVersion");
            }
            DebugUtils.substituteAndPrint("recv", resultString);
        } else
            throw new Exception(ASCSUtils.lookupMsgs("SRPM24",
                                new Object[] {
                                }));
    }

    //--------------------------------------------------------------------------
    public void logout() throws Exception {
        // closeOpenModels catches its own errors, so closeSession is still sent if closing models
        // fails.
        closeOpenModels();
        sendDocument(createSimpleMessage("closeSession"), "closeSession");
        // Reached only if closeSession returned without a fault. Otherwise the connection still
        // counts as logged in.
        mLoggedIn = false;
        mUserId = null;
        mPassword = null;
    }

    //--------------------------------------------------------------------------
    public String getSessionId() {

        // Returns null after logout even though mSessionID keeps its value.
        if (mLoggedIn)
            return mSessionID;
        else
            return null;
    }

    //--------------------------------------------------------------------------
    public String getUserId() {
        return mUserId;
    }

    //--------------------------------------------------------------------------
    public String getPassword() {
        return mPassword;
    }

    //--------------------------------------------------------------------------
    public String getMachineName() {
        return mMachineName;
    }

    //--------------------------------------------------------------------------
    public String getPortNumber() {
        return mPort;
    }

    //--------------------------------------------------------------------------
    /**
     * Close the Connection.
     */
    public void close() throws Exception {
        // Check if we are logged on - if so, log off
        try {
            if (mLoggedIn)
                logout();
        } finally {
            // Close the tranport
            mTransport.close();
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Basic message , no params , no complex stuff
     */
    public void sendSimpleMsg(String tagName) throws Exception {
        sendDocument(createSimpleMessage(tagName), tagName);
    }

    //--------------------------------------------------------------------------
    /**
     * Basic message , one param , no complex stuff
     */
    public void sendSimpleMsgOneParam(String tagName, String param, String value)
            throws Exception {
        // Adds one attribute to the body element named tagName.
        Document doc = createSimpleMessage(tagName);
        Element facetDescrip = mAscsUtils.findElementNS(doc, tagName);
        ASCSUtils.createElementAttribute(facetDescrip, param, value);
        sendDocument(doc, tagName);
    }

    //--------------------------------------------------------------------------
    /**
     *  If the model is already open then this method increases the open call
     * count and returns, else it opens the model on the server and sets the
     * open call count to 1.
     */
    public void openModel(String modelName) throws Exception {
        Integer count = null;

        synchronized (mOpenModels) {

            // Already open: only the count rises, with no server call. For example, two opens
            // leave a count of 2.
            if (mOpenModels.containsKey(modelName)) {
                count = (Integer) mOpenModels.get(modelName);
                mOpenModels.put(modelName,
                        new Integer(count.intValue() + 1));
                return;
            }

            count = new Integer(1);
            sendSimpleMsgOneParam("openModel", "modelName", modelName);
            // Recorded only after the server accepted openModel. A thrown send leaves the model
            // untracked.
            mOpenModels.put(modelName, count);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * If the open call count is > 1 then this method will just decrease the
     * open call count and return.
     * If the opencallcount is less than or equal to 1,
     * it sends a closeModel
     * message to the server to close the model. DEBUG: It will not decrement
     * below
     * 0
     */
    public void closeModel(String modelName) throws Exception {
        synchronized (mOpenModels) {

            if (mOpenModels.containsKey(modelName)) {
                int count = ((Integer) mOpenModels.get(modelName)).intValue();
                count--;
                // The server is told only when the count reaches zero. Opened twice, the first
                // close leaves 1 and the second sends closeModel and removes the entry.
                if (count <= 0) {
                    sendSimpleMsgOneParam("closeModel", "modelName",
                            modelName);
                    mOpenModels.remove(modelName);
                } else {
                    mOpenModels.put(modelName, new Integer(count));
                }
                return;
            }
        }
        // A model that is not tracked still gets a closeModel. This runs outside the lock;
        // sendDocument takes it itself.
        sendSimpleMsgOneParam("closeModel", "modelName", modelName);
    }

    //--------------------------------------------------------------------------
    /**
     * Close models that were left open.
     */
    private void closeOpenModels() {
        synchronized (mOpenModels) {

            // Sends one batched request with a closeModel element per model, whatever each count
            // is.
            if (!mOpenModels.isEmpty()) {
                try {
                    // Build up the message, one closeModel tag for each model
                    Document doc = null;
                    Element facetDescrip;
                    Iterator it = mOpenModels.keySet().iterator();
                    String key;
                    Integer curCount;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        curCount = (Integer) mOpenModels.get(key);

                        if (curCount != null) {
                            // Need to append another closeModel element to the
                            // current body
                            if (doc == null) {
                                doc = createSimpleMessage("closeModel");
                                facetDescrip =
                                        mAscsUtils.findElementNS(doc,
                                        "closeModel");

                                ASCSUtils.createElementAttribute(facetDescrip,
                                        "modelName", key);
                                // Append another closeModel tag
                            } else {
                                facetDescrip = mAscsUtils.appendSOAPMsg(doc,
                                        "closeModel");
                                ASCSUtils.createElementAttribute(facetDescrip,
                                        "modelName", key);
                            }
                        }
                    }

                    if (doc != null)
                        sendDocument(doc, "closeModel");
                } catch (Exception e) {
                    // Errors are printed, not propagated, so logout carries on to closeSession.
                    e.printStackTrace();
                }
                // The map is cleared even if the batched close failed.
                mOpenModels.clear();
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Executes an XQL query document and returns a document.
     */
    public Document executeSynchronousQuery(Document queryDoc) throws Exception {
        return (sendDocument(queryDoc, "startQuery"));
    }

    //--------------------------------------------------------------------------
    public byte [] [] getAttachments() {
        return mAttachments;
    }

    //--------------------------------------------------------------------------
    public String getASCSVersion() {
        return mAscsVersion;
    }

    //--------------------------------------------------------------------------
    /**
     * Provide ascs uri to others, allows testing done after login
     * @return String this ASCS uri is talking to
     */
    public String getAscsUri() {
        return mAscsUtils.getAscsUri();
    }

    //--------------------------------------------------------------------------
    /**
     * Provide xql uri to others, allows testing done after login
     * @return String this ASCS uri is talking to
     */
    public String getXQLUri() {
        return mAscsUtils.getXQLUri();
    }

    //--------------------------------------------------------------------------
    /**
     * Has the assumed ascs uri worked and does it need to be set, if successful
     * is already set.
     * @return boolean is set already
     */
    public boolean usingFirstAscsUri() {
        // Always returns false.
        return false;
    }

    //---------------------------------------------------------------------
    /**
     * Method to check whether this session is a proxy session or not.
     * @return boolean flag to indicate proxy session status
     */
    public boolean isProxySession() {
        return isProxySession;
    }

    //---------------------------------------------------------------------
    /**
     * Method to get the proxy user session id
     * @return String user session id
     */
    public String getProxyUserSessionId() {
        return proxyUserSessionId;
    }

    //---------------------------------------------------------------------
    /**
     * Marks this connection as a proxy session or not.
     * @param isProxy boolean flag indicating whether this is a proxy session
     * or not
     */
    public void setProxySession(boolean isProxy) {
        isProxySession = isProxy;
    }

    //---------------------------------------------------------------------
    /**
     * Sets the proxy user session id.
     * @param usessionId user session id
     */
    public void setProxyUserSessionId(String usessionId) {
        proxyUserSessionId = usessionId;
    }

    //---------------------------------------------------------------------
    /**
     * method for appending a proxy session message to the current request
     * @param doc DOM document that needs to be updated for this message
     * @param usessionId user session id that needs to be communicated to
     * the AS/admin
     */
    public void appendProxySessionMessage(Document doc, String usessionId) {
        // Inserts setActiveProxySession as the first child of the body. sendDocument calls this on
        // the caller's document, so sending the same document again adds another one. The body is
        // found by the qualified name "env:Body". Nothing is inserted when the body is missing or
        // empty, and DOM errors are ignored.
        try {
            Element envElem = doc.getDocumentElement();
            NodeList nodeList = null;
            if (envElem != null)
                nodeList = envElem.getElementsByTagName("env:Body");
            Element bodyElem = null;
            if (nodeList != null && nodeList.getLength() > 0) {
                bodyElem = (Element) nodeList.item(0);
            }
            Node firstChild = null;

            if (bodyElem != null) {
                firstChild = bodyElem.getFirstChild();
            }

            if (firstChild != null) {

                Element newProxySessionElement = doc.createElementNS(this
                        .getAscsUri(), "setActiveProxySession");
                newProxySessionElement.setPrefix("ascs");
                // The explicit xmlns:ascs attribute puts the prefix declaration on the element
                // itself.
                newProxySessionElement.setAttribute("xmlns:ascs", this
                        .getAscsUri());
                Element sessionElem = doc.createElement("SessionID");
                sessionElem.appendChild(doc.createTextNode(usessionId));
                newProxySessionElement.appendChild(sessionElem);

                bodyElem.insertBefore(newProxySessionElement, firstChild);
            }
        } catch (DOMException e) {

        } catch (Exception ex) {

        }
    }
}
