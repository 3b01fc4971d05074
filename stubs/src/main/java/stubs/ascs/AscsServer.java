/*
 * Stand-in of the analytic server (ASCS): the real server cannot be had, so this small server
 * speaks its framed SOAP socket protocol on 127.0.0.1 and computes every answer from the model
 * file (stubs/model.xml) and the request. Independent of the adapter code; not part of it.
 *
 * Start: java stubs.ascs.AscsServer <port> <modelFile> [maxVersion]
 * Tests: AscsServer.start(0, "stubs/model.xml", null), getPort(), stop().
 */
package stubs.ascs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class AscsServer {

	static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
	static final String ASCS_BASE = "http://velberen.com/ascs/";
	static final String XQL_BASE = "http://velberen.com/xql/";
	/** protocol versions, oldest first, and the XQL version paired with each */
	static final String[] VERSIONS = { "1.1", "1.2", "1.2.1", "1.3", "1.4", "1.5", "1.6" };
	static final String[] XQL_VERSIONS = { "1.1", "1.2", "1.2", "1.3", "1.4", "1.5", "1.6" };
	static final int SIGNATURE = -1951535091;
	static final int ATTACHMENT_SIGNATURE = 732951021;

	final AscsModel model;
	private final int maxVersion;
	private final ServerSocket serverSocket;
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	static class Session {
		String id;
		String user;
		Set<String> openModels = Collections.synchronizedSet(new LinkedHashSet<String>());
	}

	/** A fault answer: env:Text, Message and the ascs Error code. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;
		final String text;

		Fault(String code, String text, String message) {
			super(message);
			this.code = code;
			this.text = text;
		}
	}

	/** One request being answered: its ascs version and what goes into the response. */
	static class Exchange {
		int version;
		String ascsUri;
		String xqlUri;
		Document out;
		Element body;
		List<byte[]> attachments = new ArrayList<byte[]>();
	}

	private AscsServer(int port, String modelFile, String maxVersion) throws Exception {
		model = AscsModel.load(modelFile);
		int max = VERSIONS.length - 1;
		if (maxVersion != null && maxVersion.length() > 0) {
			max = Arrays.asList(VERSIONS).indexOf(maxVersion);
			if (max < 0)
				throw new IllegalArgumentException("unknown ascs version " + maxVersion);
		}
		this.maxVersion = max;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts a server on 127.0.0.1 (port 0: any free port); maxVersion null means 1.6. */
	public static AscsServer start(int port, String modelFile, String maxVersion) throws Exception {
		final AscsServer server = new AscsServer(port, modelFile, maxVersion);
		Thread t = new Thread(new Runnable() {
			public void run() {
				server.acceptLoop();
			}
		}, "ascs-accept");
		t.setDaemon(true);
		t.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: AscsServer <port> <modelFile> [maxVersion]");
			System.exit(2);
		}
		AscsServer server = new AscsServer(Integer.parseInt(args[0]), args[1],
				args.length > 2 ? args[2] : null);
		System.out.println("ASCS stand-in listening on 127.0.0.1:" + server.getPort()
				+ " (ascs " + VERSIONS[server.maxVersion] + ")");
		server.acceptLoop();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket s = serverSocket.accept();
				clients.add(s);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "ascs-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int sig;
				try {
					sig = in.readInt();
				} catch (EOFException e) {
					break;
				}
				if (sig != SIGNATURE)
					break;
				int len = in.readInt();
				int cnt = in.readInt();
				byte[] soap = new byte[len];
				in.readFully(soap);
				// request attachments: marker, length, bytes (none are sent by the client)
				for (int i = 0; i < cnt; i++) {
					in.readInt();
					in.skipBytes(in.readInt());
				}
				Exchange ex = new Exchange();
				byte[] answer = handle(soap, ex).getBytes("UTF-8");
				out.writeInt(SIGNATURE);
				out.writeInt(answer.length);
				out.writeInt(ex.attachments.size());
				out.write(answer);
				for (byte[] a : ex.attachments) {
					out.writeInt(ATTACHMENT_SIGNATURE);
					out.writeInt(a.length);
					out.writeInt(0);
					out.write(a);
				}
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	// ------------------------------------------------------------------ requests

	String handle(byte[] soap, Exchange ex) {
		Document req;
		try {
			req = parse(soap);
		} catch (Exception e) {
			ex.ascsUri = ASCS_BASE + VERSIONS[maxVersion];
			return fault(ex, new Fault("130", "Bad request", "The request is not well-formed XML: "
					+ e.getMessage()));
		}
		Element envelope = req.getDocumentElement();
		Element bodyIn = first(envelope, ENV, "Body");
		List<Element> elems = bodyIn == null ? new ArrayList<Element>() : AscsModel.children(bodyIn, null);
		String ns = elems.isEmpty() ? null : elems.get(0).getNamespaceURI();
		ex.ascsUri = ns != null && ns.startsWith(ASCS_BASE) ? ns : ASCS_BASE + VERSIONS[maxVersion];
		try {
			if (elems.isEmpty())
				throw new Fault("130", "Bad request", "The request has no body element.");
			for (Element e : elems) {
				String v = e.getNamespaceURI() == null || !e.getNamespaceURI().startsWith(ASCS_BASE) ? null
						: e.getNamespaceURI().substring(ASCS_BASE.length());
				int vi = Arrays.asList(VERSIONS).indexOf(v);
				if (vi < 0 || vi > maxVersion)
					throw new Fault("100", "Version mismatch", "The server does not speak " + e.getNamespaceURI()
							+ "; it speaks ascs up to " + VERSIONS[maxVersion] + ".");
				ex.version = vi;
			}
			ex.xqlUri = XQL_BASE + XQL_VERSIONS[ex.version];
			newResponse(ex);

			int i = 0;
			Session session = null;
			if ("openSession".equals(AscsModel.localName(elems.get(0)))) {
				openSession(ex, elems.get(0));
				i = 1;
			} else {
				Element hdr = first(envelope, ENV, "Header");
				Element sid = hdr == null ? null : first(hdr, null, "SessionID");
				session = sid == null ? null : sessions.get(sid.getTextContent().trim());
				if (session == null)
					throw new Fault("102", "Session error", "The request carries no open session.");
				if ("setActiveProxySession".equals(AscsModel.localName(elems.get(0)))) {
					Element psid = first(elems.get(0), null, "SessionID");
					String id = psid == null ? "" : psid.getTextContent().trim();
					session = sessions.get(id);
					if (session == null)
						throw new Fault("103", "Session error", "Unknown proxy session " + id + ".");
					i = 1;
				}
			}
			for (; i < elems.size(); i++)
				dispatch(ex, session, elems.get(i));
			return serialize(ex.out);
		} catch (Fault f) {
			ex.attachments.clear();
			return fault(ex, f);
		} catch (Exception e) {
			ex.attachments.clear();
			return fault(ex, new Fault("140", "Server error", String.valueOf(e)));
		}
	}

	private void dispatch(Exchange ex, Session session, Element req) throws Exception {
		String op = AscsModel.localName(req);
		if (session == null)
			throw new Fault("102", "Session error", op + " needs an open session.");
		if (op.equals("closeSession")) {
			sessions.remove(session.id);
			response(ex, op);
		} else if (op.equals("openModel")) {
			AscsModel.Cube cube = cube(req.getAttribute("modelName"));
			session.openModels.add(cube.name);
			response(ex, op);
		} else if (op.equals("closeModel")) {
			AscsModel.Cube cube = cube(req.getAttribute("modelName"));
			session.openModels.remove(cube.name);
			response(ex, op);
		} else if (op.equals("getModels")) {
			Element r = response(ex, op);
			for (AscsModel.Cube c : model.cubes.values())
				add(r, "Model").setAttribute("name", c.name);
		} else if (op.equals("getDimensions")) {
			AscsModel.Cube cube = openCube(session, req.getAttribute("modelName"));
			Element r = response(ex, op);
			for (AscsModel.Dim d : cube.dims) {
				Element de = add(r, "Dimension");
				de.setAttribute("name", d.name);
				add(de, "Type").setTextContent(d.type);
			}
		} else if (op.equals("getMembers")) {
			getMembers(ex, session, req);
		} else if (op.equals("getQueryResults")) {
			new AscsQuery(this, ex, session).run(req);
		} else {
			throw new Fault("130", "Bad request", "Unknown request " + op + ".");
		}
	}

	private void openSession(Exchange ex, Element req) throws Fault {
		Element u = first(req, null, "UserName");
		Element p = first(req, null, "Password");
		String user = u == null ? "" : u.getTextContent();
		String password = p == null ? "" : p.getTextContent();
		String known = model.users.get(user);
		if (known == null || !known.equals(password))
			throw new Fault("101", "Login failed", "Wrong user name or password for user " + user + ".");
		Session s = new Session();
		s.id = UUID.randomUUID().toString();
		s.user = user;
		sessions.put(s.id, s);
		Element r = response(ex, "openSession");
		Element sid = ex.out.createElementNS(ex.ascsUri, "m:SessionID");
		sid.setTextContent(s.id);
		r.appendChild(sid);
		add(r, "AnalyticServerVersion").setTextContent(model.serverVersion);
	}

	private void getMembers(Exchange ex, Session session, Element req) throws Fault {
		AscsModel.Cube cube = openCube(session, req.getAttribute("modelName"));
		String dimName = req.getAttribute("dimensionName");
		AscsModel.Dim dim = cube.dim(dimName);
		if (dim == null)
			throw new Fault("120", "Unknown dimension", "Model " + cube.name + " has no dimension " + dimName + ".");
		String relation = req.getAttribute("relation");
		AscsModel.Mbr m = null;
		String which = null;
		if (req.hasAttribute("memberID")) {
			which = req.getAttribute("memberID");
			m = dim.byId(which);
		} else if (req.hasAttribute("fullPath")) {
			which = req.getAttribute("fullPath");
			m = dim.byPath(which);
		} else if (req.hasAttribute("qname")) {
			which = req.getAttribute("qname");
			m = dim.byQname(which);
		}
		if (which != null && m == null)
			throw new Fault("121", "Unknown member", "Dimension " + dim.name + " has no member " + which + ".");
		Element r = response(ex, "getMembers");
		if (m == null) {
			// the dimension's members from the roots, nested to depth generations
			int depth = 1;
			if (req.getAttribute("depth").length() > 0)
				depth = Integer.parseInt(req.getAttribute("depth"));
			for (AscsModel.Mbr root : dim.roots)
				addMember(r, root, depth - 1);
		} else if (relation.equals("Children")) {
			for (AscsModel.Mbr c : m.children)
				addMember(r, c, 0);
		} else if (relation.equals("Descendants")) {
			for (AscsModel.Mbr c : m.children)
				addMember(r, c, Integer.MAX_VALUE);
		} else if (relation.equals("Parents")) {
			if (m.parent != null)
				addMember(r, m.parent, 0);
		} else if (relation.equals("Self") || relation.length() == 0) {
			r.setAttribute("fullPath", m.path());
			addMember(r, m, 0);
		} else {
			throw new Fault("130", "Bad request", "Unknown relation " + relation + ".");
		}
	}

	private void addMember(Element parent, AscsModel.Mbr m, int depth) {
		Element e = add(parent, "Member");
		e.setAttribute("name", m.name);
		e.setAttribute("ID", m.id);
		e.setAttribute("isLeaf", String.valueOf(m.isLeaf()));
		if (depth > 0) {
			for (AscsModel.Mbr c : m.children)
				addMember(e, c, depth - 1);
		}
	}

	AscsModel.Cube cube(String name) throws Fault {
		AscsModel.Cube c = model.cubes.get(name);
		if (c == null)
			throw new Fault("110", "Unknown model", "There is no model " + name + ".");
		return c;
	}

	AscsModel.Cube openCube(Session session, String name) throws Fault {
		AscsModel.Cube c = cube(name);
		if (!session.openModels.contains(c.name))
			throw new Fault("111", "Model not open", "Model " + name + " is not open in this session.");
		return c;
	}

	// ------------------------------------------------------------------ XML

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static Document newDocument() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}

	/** Starts the response envelope: env and m (the request's ascs namespace) declared on it. */
	private static void newResponse(Exchange ex) throws Exception {
		ex.out = newDocument();
		Element env = ex.out.createElementNS(ENV, "env:Envelope");
		env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:env", ENV);
		env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:m", ex.ascsUri);
		ex.out.appendChild(env);
		ex.body = ex.out.createElementNS(ENV, "env:Body");
		env.appendChild(ex.body);
	}

	/** Adds m:&lt;op&gt;Response to the response body. */
	static Element response(Exchange ex, String op) {
		Element r = ex.out.createElementNS(ex.ascsUri, "m:" + op + "Response");
		ex.body.appendChild(r);
		return r;
	}

	/** Adds a child without namespace: the elements the client looks up by plain tag name. */
	static Element add(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElementNS(null, name);
		parent.appendChild(e);
		return e;
	}

	/** Adds env:Text holding text. */
	static Element addText(Element parent, String text) {
		Element t = parent.getOwnerDocument().createElementNS(ENV, "env:Text");
		t.setTextContent(text);
		parent.appendChild(t);
		return t;
	}

	private String fault(Exchange ex, Fault f) {
		try {
			newResponse(ex);
			Document d = ex.out;
			Element fault = d.createElementNS(ENV, "env:Fault");
			ex.body.appendChild(fault);
			Element code = d.createElementNS(ENV, "env:Code");
			fault.appendChild(code);
			Element value = d.createElementNS(ENV, "env:Value");
			value.setTextContent(f.code.startsWith("14") ? "env:Receiver" : "env:Sender");
			code.appendChild(value);
			Element reason = d.createElementNS(ENV, "env:Reason");
			fault.appendChild(reason);
			addText(reason, f.text);
			Element detail = d.createElementNS(ENV, "env:Detail");
			fault.appendChild(detail);
			Element error = d.createElementNS(ex.ascsUri, "m:Error");
			error.setAttribute("code", f.code);
			detail.appendChild(error);
			add(error, "Message").setTextContent(f.getMessage());
			return serialize(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String serialize(Document d) {
		DOMImplementationLS ls = (DOMImplementationLS) d.getImplementation();
		LSSerializer ser = ls.createLSSerializer();
		ser.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		return ser.writeToString(d);
	}

	/** First descendant element with that namespace (null: any) and local name. */
	static Element first(Element parent, String ns, String localName) {
		for (Element e : AscsModel.children(parent, null)) {
			if (localName.equals(AscsModel.localName(e)) && (ns == null || ns.equals(e.getNamespaceURI())))
				return e;
			Element found = first(e, ns, localName);
			if (found != null)
				return found;
		}
		return null;
	}
}
