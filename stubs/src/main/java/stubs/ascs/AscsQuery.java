/*
 * Stand-in of the analytic server: answers one getQueryResults request of the ASCS server
 * stand-in (AscsServer). Evaluates the XQL axes and slices against the model, sums the cells from
 * the model's facts and writes the cell set and the cell attachment. Not part of the adapter.
 */
package stubs.ascs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;

class AscsQuery {

	/** XQL children this server evaluates or may leave aside; any other one gets a warning. */
	private static final Set<String> KNOWN = new HashSet<String>(Arrays.asList("Columns", "Rows",
			"Slices", "CellAttributes", "MemberAttributes", "HiddenValues", "NoDOM"));

	private final AscsServer server;
	private final AscsServer.Exchange ex;
	private final AscsServer.Session session;
	private AscsModel.Cube cube;
	/** text and code of each warning, in the order found */
	private final Set<String> warnings = new LinkedHashSet<String>();

	/** One member on an axis level, with the group of the next dimension it names. */
	static class Entry {
		AscsModel.Mbr m;
		String gid;

		Entry(AscsModel.Mbr m, String gid) {
			this.m = m;
			this.gid = gid;
		}
	}

	/** One axis: its dimensions, their Dimension elements in the request, and its tuples. */
	class Axis {
		List<AscsModel.Dim> dims = new ArrayList<AscsModel.Dim>();
		List<Element> dimElems = new ArrayList<Element>();
		List<AscsModel.Mbr[]> tuples = new ArrayList<AscsModel.Mbr[]>();
		boolean hide;
	}

	/** A computed cell: missing, a number, or a failure type. */
	static class Cell {
		boolean missing = true;
		double value;
		int errorType;
		boolean integer;
		String format;
	}

	AscsQuery(AscsServer server, AscsServer.Exchange ex, AscsServer.Session session) {
		this.server = server;
		this.ex = ex;
		this.session = session;
	}

	void run(Element req) throws Exception {
		Element sq = AscsServer.first(req, null, "startQuery");
		if (sq == null)
			throw new AscsServer.Fault("130", "Bad request", "getQueryResults holds no startQuery.");
		cube = server.openCube(session, sq.getAttribute("modelName"));
		Element xql = AscsServer.first(sq, null, "XQL");
		if (xql == null)
			throw new AscsServer.Fault("130", "Bad request", "startQuery holds no XQL.");

		for (Element e : AscsModel.children(xql, null)) {
			String n = AscsModel.localName(e);
			if (!KNOWN.contains(n))
				warn("200", "The XQL element " + n + " is not evaluated by this server");
		}
		Element cellAttrs = AscsServer.first(xql, null, "CellAttributes");
		Element mbrAttrs = AscsServer.first(xql, null, "MemberAttributes");
		Element hidden = AscsServer.first(xql, null, "HiddenValues");
		boolean formatting = cellAttrs != null && "true".equalsIgnoreCase(cellAttrs.getAttribute("formattingInfo"));
		boolean withDataType = mbrAttrs != null && "true".equalsIgnoreCase(mbrAttrs.getAttribute("includeDataType"));
		boolean withFormat = mbrAttrs != null && "true".equalsIgnoreCase(mbrAttrs.getAttribute("includeFormat"));
		boolean hideNulls = hidden == null || "true".equalsIgnoreCase(hidden.getAttribute("nulls"));
		boolean hideZeros = hidden != null && "true".equalsIgnoreCase(hidden.getAttribute("zeros"));

		Axis cols = axis(child(xql, "Columns"));
		Axis rows = axis(child(xql, "Rows"));

		// the coordinate every cell starts from: slices, else the first root member
		AscsModel.Mbr[] base = new AscsModel.Mbr[cube.dims.size()];
		for (AscsModel.Dim d : cube.dims)
			base[d.index] = d.roots.isEmpty() ? null : d.roots.get(0);
		List<AscsModel.Mbr> slices = new ArrayList<AscsModel.Mbr>();
		Element slicesIn = child(xql, "Slices");
		if (slicesIn != null) {
			for (Element de : AscsModel.children(slicesIn, "Dimension")) {
				AscsModel.Dim d = dim(de.getAttribute("name"));
				List<Entry> entries = new ArrayList<Entry>();
				evalNodes(d, content(de, null), null, null, entries);
				if (entries.isEmpty())
					continue;
				slices.add(entries.get(0).m);
				base[d.index] = entries.get(0).m;
			}
		}

		// cells of the full grid, rows by columns
		int nc = cols.dims.isEmpty() ? 1 : cols.tuples.size();
		int nr = rows.dims.isEmpty() ? 1 : rows.tuples.size();
		Cell[][] grid = new Cell[nr][nc];
		for (int r = 0; r < nr; r++) {
			for (int c = 0; c < nc; c++) {
				AscsModel.Mbr[] coord = base.clone();
				if (!cols.dims.isEmpty())
					place(coord, cols.tuples.get(c));
				if (!rows.dims.isEmpty())
					place(coord, rows.tuples.get(r));
				grid[r][c] = cell(coord, formatting);
			}
		}

		// suppression: drop rows / columns whose cells are all hidden values
		List<Integer> keepRows = new ArrayList<Integer>();
		for (int r = 0; r < nr; r++) {
			boolean all = true;
			for (int c = 0; c < nc; c++)
				all &= hideable(grid[r][c], hideNulls, hideZeros);
			if (!(rows.hide && !rows.dims.isEmpty() && all))
				keepRows.add(r);
		}
		List<Integer> keepCols = new ArrayList<Integer>();
		for (int c = 0; c < nc; c++) {
			boolean all = true;
			for (int r = 0; r < nr; r++)
				all &= hideable(grid[r][c], hideNulls, hideZeros);
			if (!(cols.hide && !cols.dims.isEmpty() && all))
				keepCols.add(c);
		}
		if (!rows.dims.isEmpty())
			rows.tuples = pick(rows.tuples, keepRows);
		if (!cols.dims.isEmpty())
			cols.tuples = pick(cols.tuples, keepCols);

		// cells go row by row, columns fastest
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int r : keepRows) {
			for (int c : keepCols)
				writeCell(out, grid[r][c]);
		}
		out.flush();
		byte[] cells = bytes.toByteArray();
		if (ex.version >= 5) {
			// from ascs 1.5 on, the block is one section: flag 1 (32-bit length), length, bytes
			ByteArrayOutputStream sec = new ByteArrayOutputStream();
			DataOutputStream so = new DataOutputStream(sec);
			so.writeByte(1);
			so.writeInt(cells.length);
			so.write(cells);
			so.flush();
			cells = sec.toByteArray();
		}
		ex.attachments.add(cells);

		// the response, in the shape of a getQueryResultsResponse
		Element r = AscsServer.response(ex, "getQueryResults");
		AscsServer.add(r, "QueryType").setTextContent("XQL");
		AscsServer.add(r, "QueryStatus").setTextContent("ResultsReady");
		AscsServer.add(r, "PercentComplete").setTextContent("100");
		Element results = AscsServer.add(r, "QueryResults");
		results.appendChild(ex.out.importNode(xql, true));
		Element set = ex.out.createElementNS(ex.xqlUri, "xql:XQLCellSet");
		set.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xql", ex.xqlUri);
		set.setAttribute("cellsAsAttachment", "true");
		results.appendChild(set);
		Element slicesOut = AscsServer.add(set, "Slices");
		for (AscsModel.Mbr m : slices) {
			Element de = AscsServer.add(slicesOut, "Dimension");
			de.setAttribute("name", m.dim.name);
			memberElement(de, m, withDataType, withFormat);
		}
		writeAxis(AscsServer.add(set, "Rows"), rows, withDataType, withFormat);
		writeAxis(AscsServer.add(set, "Columns"), cols, withDataType, withFormat);
		for (String w : warnings) {
			int bar = w.indexOf('|');
			Element we = ex.out.createElementNS(ex.ascsUri, "m:Warning");
			we.setAttribute("code", w.substring(0, bar));
			AscsServer.addText(we, w.substring(bar + 1));
			r.appendChild(we);
		}
	}

	// ------------------------------------------------------------------ axes

	private Axis axis(Element axisElem) throws AscsServer.Fault {
		Axis a = new Axis();
		if (axisElem == null)
			return a;
		a.hide = "true".equalsIgnoreCase(axisElem.getAttribute("hideValues"));
		for (Element de : AscsModel.children(axisElem, "Dimension")) {
			a.dims.add(dim(de.getAttribute("name")));
			a.dimElems.add(de);
		}
		if (!a.dims.isEmpty())
			expand(a, 0, content(a.dimElems.get(0), null), new AscsModel.Mbr[a.dims.size()]);
		return a;
	}

	private void expand(Axis a, int level, Element container, AscsModel.Mbr[] prefix) {
		List<Entry> entries = new ArrayList<Entry>();
		evalNodes(a.dims.get(level), container, null, null, entries);
		for (Entry e : entries) {
			prefix[level] = e.m;
			if (level + 1 == a.dims.size())
				a.tuples.add(prefix.clone());
			else
				expand(a, level + 1, content(a.dimElems.get(level + 1), e.gid), prefix);
		}
	}

	/** The Group with that groupID, else the first Group, else the Dimension element itself. */
	private static Element content(Element dimElem, String gid) {
		List<Element> groups = AscsModel.children(dimElem, "Group");
		if (groups.isEmpty())
			return dimElem;
		if (gid != null) {
			for (Element g : groups) {
				if (gid.equals(g.getAttribute("groupID")))
					return g;
			}
		}
		return groups.get(0);
	}

	/**
	 * Evaluates the children of container into members of one dimension: Member (with its own
	 * Children), Children, TupleList, DrilldownMember and DrillUpFromChild. ctx is the member the
	 * names are relative to, gid the group a member without its own groupID takes.
	 */
	private void evalNodes(AscsModel.Dim d, Element container, AscsModel.Mbr ctx, String gid, List<Entry> out) {
		for (Element e : AscsModel.children(container, null)) {
			String n = AscsModel.localName(e);
			String g = e.hasAttribute("groupID") ? e.getAttribute("groupID") : gid;
			if (n.equals("Member")) {
				AscsModel.Mbr m = resolve(d, e, ctx);
				if (m == null)
					continue;
				out.add(new Entry(m, g));
				for (Element c : AscsModel.children(e, null)) {
					if (AscsModel.localName(c).equals("Children"))
						children(d, c, m, g, out);
				}
				// members nested in a member follow it, named relative to it
				if (!AscsModel.children(e, "Member").isEmpty())
					evalNodes(d, memberOnly(e), m, g, out);
			} else if (n.equals("Children")) {
				AscsModel.Mbr parent = ctx;
				if (e.hasAttribute("fullPath") || e.hasAttribute("qname")) {
					parent = resolve(d, e, null);
					if (parent == null)
						continue;
				}
				children(d, e, parent, g, out);
			} else if (n.equals("TupleList")) {
				evalNodes(d, e, ctx, g, out);
			} else if (n.equals("DrilldownMember") || n.equals("DrillUpFromChild")) {
				List<Element> lists = AscsModel.children(e, "TupleList");
				List<Entry> target = new ArrayList<Entry>();
				List<Entry> selection = new ArrayList<Entry>();
				if (lists.size() > 0)
					evalNodes(d, lists.get(0), ctx, g, target);
				if (lists.size() > 1)
					evalNodes(d, lists.get(1), ctx, g, selection);
				Set<AscsModel.Mbr> selected = new HashSet<AscsModel.Mbr>();
				for (Entry s : selection)
					selected.add(s.m);
				if (n.equals("DrilldownMember"))
					drillDown(target, selected, out);
				else
					drillUp(target, selected, out);
			}
		}
	}

	/** Each selected member is followed by its children. */
	private static void drillDown(List<Entry> target, Set<AscsModel.Mbr> selected, List<Entry> out) {
		for (Entry t : target) {
			out.add(t);
			if (selected.contains(t.m)) {
				for (AscsModel.Mbr c : t.m.children)
					out.add(new Entry(c, t.gid));
			}
		}
	}

	/** Each selected member is replaced by its parent; the parent's other descendants go. */
	private static void drillUp(List<Entry> target, Set<AscsModel.Mbr> selected, List<Entry> out) {
		Set<AscsModel.Mbr> parents = new LinkedHashSet<AscsModel.Mbr>();
		for (AscsModel.Mbr s : selected) {
			if (s.parent != null)
				parents.add(s.parent);
		}
		Set<AscsModel.Mbr> placed = new HashSet<AscsModel.Mbr>();
		for (Entry t : target) {
			AscsModel.Mbr p = null;
			for (AscsModel.Mbr cand : parents) {
				if (t.m.isAtOrBelow(cand))
					p = cand;
			}
			if (p == null)
				out.add(t);
			else if (placed.add(p))
				out.add(new Entry(p, t.gid));
		}
	}

	/**
	 * The children of parent (the roots when null), each followed by its own children when the
	 * Children element holds a Member for it that has a Children element.
	 */
	private void children(AscsModel.Dim d, Element childrenElem, AscsModel.Mbr parent, String gid, List<Entry> out) {
		List<AscsModel.Mbr> kids = parent == null ? d.roots : parent.children;
		List<Element> inner = AscsModel.children(childrenElem, "Member");
		for (AscsModel.Mbr k : kids) {
			Element expand = null;
			for (Element me : inner) {
				if (resolve(d, me, parent, false) == k)
					expand = me;
			}
			String g = expand != null && expand.hasAttribute("groupID") ? expand.getAttribute("groupID") : gid;
			out.add(new Entry(k, g));
			if (expand != null) {
				for (Element c : AscsModel.children(expand, "Children"))
					children(d, c, k, g, out);
			}
		}
	}

	/** A copy of e holding only its Member children. */
	private static Element memberOnly(Element e) {
		Element copy = (Element) e.cloneNode(false);
		for (Element c : AscsModel.children(e, "Member"))
			copy.appendChild(c.cloneNode(true));
		return copy;
	}

	private AscsModel.Mbr resolve(AscsModel.Dim d, Element e, AscsModel.Mbr ctx) {
		return resolve(d, e, ctx, true);
	}

	/** By ID, else fullPath, else qname or name (first among ctx's children). */
	private AscsModel.Mbr resolve(AscsModel.Dim d, Element e, AscsModel.Mbr ctx, boolean warn) {
		AscsModel.Mbr m = null;
		String which = null;
		if (e.getAttribute("ID").length() > 0) {
			which = e.getAttribute("ID");
			m = d.byId(which);
		}
		if (m == null && e.getAttribute("fullPath").length() > 0) {
			which = e.getAttribute("fullPath");
			m = d.byPath(which);
		}
		String name = e.getAttribute("qname").length() > 0 ? e.getAttribute("qname") : e.getAttribute("name");
		if (m == null && name.length() > 0) {
			which = name;
			if (ctx != null) {
				List<String> names = AscsModel.splitPath(name);
				String last = names.isEmpty() ? name : names.get(names.size() - 1);
				for (AscsModel.Mbr c : ctx.children) {
					if (c.name.equals(last))
						m = c;
				}
			}
			if (m == null)
				m = d.byQname(name);
			if (m == null && e.getAttribute("qname").length() == 0)
				m = d.byName(name);
		}
		if (m == null && warn)
			warn("201", "Member " + (which == null ? "(unnamed)" : which) + " of dimension " + d.name
					+ " was not found");
		return m;
	}

	private AscsModel.Dim dim(String name) throws AscsServer.Fault {
		AscsModel.Dim d = cube.dim(name);
		if (d == null)
			throw new AscsServer.Fault("120", "Unknown dimension", "Model " + cube.name + " has no dimension "
					+ name + ".");
		return d;
	}

	private static Element child(Element parent, String localName) {
		List<Element> l = AscsModel.children(parent, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	private void warn(String code, String text) {
		warnings.add(code + "|" + text);
	}

	private static void place(AscsModel.Mbr[] coord, AscsModel.Mbr[] tuple) {
		for (AscsModel.Mbr m : tuple)
			coord[m.dim.index] = m;
	}

	private static <T> List<T> pick(List<T> list, List<Integer> keep) {
		List<T> l = new ArrayList<T>();
		for (int i : keep)
			l.add(list.get(i));
		return l;
	}

	// ------------------------------------------------------------------ cells

	/** The sum of the facts at or below every coordinate member. */
	private Cell cell(AscsModel.Mbr[] coord, boolean formatting) {
		Cell cell = new Cell();
		for (AscsModel.Fact f : cube.facts) {
			boolean in = true;
			for (int i = 0; i < coord.length && in; i++)
				in = coord[i] == null || f.coord[i].isAtOrBelow(coord[i]);
			if (!in)
				continue;
			if (f.number == null) {
				if (cell.errorType == 0)
					cell.errorType = f.errorType;
			} else {
				cell.value += f.number.doubleValue();
			}
			cell.missing = false;
		}
		for (AscsModel.Mbr m : coord) {
			if (m != null && m.dim.isMeasures()) {
				cell.integer = "integer".equalsIgnoreCase(m.dataType);
				if (formatting)
					cell.format = m.format;
			}
		}
		return cell;
	}

	private static boolean hideable(Cell c, boolean nulls, boolean zeros) {
		if (c.errorType != 0)
			return false;
		if (c.missing)
			return nulls || zeros;
		return zeros && c.value == 0;
	}

	/** One cell as CellDataParser reads it: flags, type, value, optional format. */
	private static void writeCell(DataOutputStream out, Cell c) throws IOException {
		int fmt = c.format != null ? 0x20 : 0;
		if (c.errorType != 0) {
			out.writeByte(0);
			out.writeByte(c.errorType | fmt);
		} else if (c.missing) {
			out.writeByte(0);
			out.writeByte(1 | fmt);
		} else if (c.integer && c.value == Math.rint(c.value)) {
			out.writeByte(0x10);
			out.writeByte(1 | fmt);
			out.writeLong((long) c.value);
		} else {
			out.writeByte(0x10);
			out.writeByte(3 | fmt);
			out.writeDouble(c.value);
		}
		if (fmt != 0) {
			byte[] b = c.format.getBytes("UTF-8");
			out.writeInt(b.length);
			out.write(b);
		}
	}

	// ------------------------------------------------------------------ cell set

	/**
	 * One Dimension per nesting level; the first holds Group 0; each member of a non-last level
	 * names, by groupID, the Group of the next Dimension that holds what follows it.
	 */
	private void writeAxis(Element axisOut, Axis a, boolean withDataType, boolean withFormat) {
		if (a.dims.isEmpty())
			return;
		Element[] dimOut = new Element[a.dims.size()];
		for (int i = 0; i < dimOut.length; i++) {
			dimOut[i] = AscsServer.add(axisOut, "Dimension");
			dimOut[i].setAttribute("name", a.dims.get(i).name);
		}
		writeGroup(dimOut, 0, a.tuples, 0, a.tuples.size(), withDataType, withFormat);
	}

	private int writeGroup(Element[] dimOut, int level, List<AscsModel.Mbr[]> tuples, int from, int to,
			boolean withDataType, boolean withFormat) {
		int gid = AscsModel.children(dimOut[level], "Group").size();
		Element g = AscsServer.add(dimOut[level], "Group");
		g.setAttribute("groupID", String.valueOf(gid));
		int i = from;
		while (i < to) {
			AscsModel.Mbr m = tuples.get(i)[level];
			int j = i + 1;
			if (level + 1 < dimOut.length) {
				while (j < to && tuples.get(j)[level] == m)
					j++;
			}
			Element me = memberElement(g, m, withDataType, withFormat);
			if (level + 1 < dimOut.length)
				me.setAttribute("groupID",
						String.valueOf(writeGroup(dimOut, level + 1, tuples, i, j, withDataType, withFormat)));
			i = j;
		}
		return gid;
	}

	private static Element memberElement(Element parent, AscsModel.Mbr m, boolean withDataType, boolean withFormat) {
		Element e = AscsServer.add(parent, "Member");
		e.setAttribute("name", m.name);
		e.setAttribute("fullPath", m.path());
		e.setAttribute("ID", m.id);
		e.setAttribute("isLeaf", String.valueOf(m.isLeaf()));
		if (withDataType && m.dataType != null)
			e.setAttribute("dataType", m.dataType);
		if (withFormat && m.format != null)
			e.setAttribute("format", m.format);
		return e;
	}
}
