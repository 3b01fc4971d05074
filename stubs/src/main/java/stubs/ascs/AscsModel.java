/*
 * Stand-in of the analytic server: the model of the ASCS server stand-in (AscsServer), read from
 * stubs/model.xml. Users, cubes with their dimension trees, and leaf-level facts; cells are summed
 * from the facts here. Not part of the adapter.
 */
package stubs.ascs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AscsModel {

	/** Error words a fact may hold, with the failure type the cell bytes carry. */
	static final Map<String, Integer> ERROR_TYPES = new HashMap<String, Integer>();
	static {
		ERROR_TYPES.put("rulemissing", 2);
		ERROR_TYPES.put("ruleconflict", 3);
		ERROR_TYPES.put("matherror", 4);
		ERROR_TYPES.put("invalidreference", 5);
		ERROR_TYPES.put("noaccess", 7);
		ERROR_TYPES.put("datatypemismatch", 8);
		ERROR_TYPES.put("membernotinlevel", 9);
		ERROR_TYPES.put("multiplevalues", 10);
		ERROR_TYPES.put("invalidparameter", 11);
	}

	String serverVersion;
	Map<String, String> users = new LinkedHashMap<String, String>();
	Map<String, Cube> cubes = new LinkedHashMap<String, Cube>();

	static class Cube {
		String name;
		List<Dim> dims = new ArrayList<Dim>();
		List<Fact> facts = new ArrayList<Fact>();

		Dim dim(String dimName) {
			for (Dim d : dims) {
				if (d.name.equals(dimName))
					return d;
			}
			return null;
		}
	}

	static class Dim {
		String name;
		String type;
		int index;
		List<Mbr> roots = new ArrayList<Mbr>();
		/** every member, parents before children */
		List<Mbr> all = new ArrayList<Mbr>();

		boolean isMeasures() {
			return "Measures".equals(type);
		}

		Mbr byId(String id) {
			for (Mbr m : all) {
				if (m.id.equals(id))
					return m;
			}
			return null;
		}

		Mbr byName(String name) {
			for (Mbr m : all) {
				if (m.name.equals(name))
					return m;
			}
			return null;
		}

		/** A dot-separated path of names from a root, quoted as the client quotes them. */
		Mbr byPath(String path) {
			List<String> names = splitPath(path);
			if (names.isEmpty())
				return null;
			List<Mbr> level = roots;
			Mbr found = null;
			for (String n : names) {
				found = null;
				for (Mbr m : level) {
					if (m.name.equals(n)) {
						found = m;
						break;
					}
				}
				if (found == null)
					return null;
				level = found.children;
			}
			return found;
		}

		/** A qname: a path, the dimension name and a path, or a plain member name. */
		Mbr byQname(String qname) {
			Mbr m = byPath(qname);
			if (m != null)
				return m;
			List<String> names = splitPath(qname);
			if (names.size() > 1 && names.get(0).equals(name)) {
				m = byPath(joinPath(names.subList(1, names.size())));
				if (m != null)
					return m;
			}
			if (names.size() == 1)
				return byName(names.get(0));
			return null;
		}
	}

	static class Mbr {
		String name;
		String id;
		String dataType;
		String format;
		Dim dim;
		Mbr parent;
		List<Mbr> children = new ArrayList<Mbr>();

		boolean isLeaf() {
			return children.isEmpty();
		}

		boolean isAtOrBelow(Mbr ancestor) {
			for (Mbr m = this; m != null; m = m.parent) {
				if (m == ancestor)
					return true;
			}
			return false;
		}

		String path() {
			return parent == null ? quote(name) : parent.path() + "." + quote(name);
		}

		void collectDescendants(List<Mbr> out) {
			for (Mbr c : children) {
				out.add(c);
				c.collectDescendants(out);
			}
		}
	}

	static class Fact {
		Mbr[] coord;
		/** null when the fact holds an error word */
		Double number;
		int errorType;
	}

	static AscsModel load(String file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new File(file));
		Element root = doc.getDocumentElement();
		AscsModel model = new AscsModel();
		model.serverVersion = root.getAttribute("serverVersion");
		for (Element e : children(root, "User"))
			model.users.put(e.getAttribute("name"), e.getAttribute("password"));
		for (Element ce : children(root, "Model")) {
			Cube cube = new Cube();
			cube.name = ce.getAttribute("name");
			for (Element de : children(ce, "Dimension")) {
				Dim dim = new Dim();
				dim.name = de.getAttribute("name");
				dim.type = de.hasAttribute("type") ? de.getAttribute("type") : "Standard";
				dim.index = cube.dims.size();
				cube.dims.add(dim);
				for (Element me : children(de, "Member"))
					dim.roots.add(readMember(me, dim, null));
			}
			for (Element fe : children(ce, "Fact")) {
				Fact fact = new Fact();
				fact.coord = new Mbr[cube.dims.size()];
				for (Dim dim : cube.dims) {
					String ref = fe.getAttribute(dim.name);
					Mbr m = dim.byId(ref);
					if (m == null)
						m = dim.byName(ref);
					if (m == null)
						throw new Exception("model: fact names no member of " + dim.name + ": " + ref);
					fact.coord[dim.index] = m;
				}
				String value = fe.getAttribute("value").trim();
				Integer err = ERROR_TYPES.get(value.toLowerCase());
				if (err != null)
					fact.errorType = err.intValue();
				else
					fact.number = Double.valueOf(value);
				cube.facts.add(fact);
			}
			model.cubes.put(cube.name, cube);
		}
		return model;
	}

	private static Mbr readMember(Element me, Dim dim, Mbr parent) {
		Mbr m = new Mbr();
		m.name = me.getAttribute("name");
		m.id = me.getAttribute("ID");
		m.dataType = me.hasAttribute("dataType") ? me.getAttribute("dataType") : null;
		m.format = me.hasAttribute("format") ? me.getAttribute("format") : null;
		m.dim = dim;
		m.parent = parent;
		dim.all.add(m);
		for (Element ce : children(me, "Member"))
			m.children.add(readMember(ce, dim, m));
		return m;
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& (localName == null || localName.equals(localName(n))))
				list.add((Element) n);
		}
		return list;
	}

	static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** A name holding a dot is quoted, embedded quotes doubled (as the client's quoteIfNeeded). */
	static String quote(String name) {
		if (name.indexOf('.') < 0)
			return name;
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	static String joinPath(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(quote(n));
		}
		return sb.toString();
	}

	/** Splits a dot-separated path into unquoted names. */
	static List<String> splitPath(String path) {
		List<String> names = new ArrayList<String>();
		int i = 0;
		int len = path.length();
		while (i < len) {
			if (path.charAt(i) == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < len) {
					char c = path.charAt(i);
					if (c == '"') {
						if (i + 1 < len && path.charAt(i + 1) == '"') {
							sb.append('"');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(c);
					i++;
				}
				names.add(sb.toString());
				if (i < len && path.charAt(i) == '.')
					i++;
			} else {
				int dot = path.indexOf('.', i);
				if (dot < 0) {
					names.add(path.substring(i));
					break;
				}
				names.add(path.substring(i, dot));
				i = dot + 1;
			}
		}
		return names;
	}
}
