/*
 * Example that plays the host's part (stand-in): it creates the adapter, connects, browses the
 * metadata, runs a query, drills down on the first row and closes the session.
 * Arguments: host port user password.
 */
package stubs.example;

import com.alphablox.server.data.ICube;
import com.alphablox.server.data.IDimension;
import com.alphablox.server.data.IMDMetaData;
import com.alphablox.server.data.IMember;
import com.alphablox.server.data.IQueryAxis;
import com.alphablox.server.data.IResultSet;
import com.alphablox.server.data.ISchema;
import com.alphablox.server.data.ITuple;
import com.alphablox.server.data.MDQuery;
import com.alphablox.server.data.SchemaAxis;
import com.alphablox.server.data.SlicerAxis;
import com.alphablox.server.data.Tuple;
import com.alphablox.server.data.UserDetails;
import com.velberen.abxadapter.AnalyticServerAdapter;
import com.velberen.abxadapter.AnalyticServerConnection;
import com.velberen.ascs.ASCSConnectionFactory;
import com.velberen.ascs.SharedAscsConnection;

/**
 * Wraps each member in a one-member tuple to build query axes, and prints a result as a grid with
 * axis 0 across and axis 1 down, reading each cell by {column, row} and labelling tuples by member
 * names joined with slashes; the shared connection is taken before disconnecting and then closed
 * through the factory.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		AnalyticServerAdapter adapter = new AnalyticServerAdapter("ascs", args[0], args[1], 1000, 1000);
		AnalyticServerConnection conn = adapter.connect(new UserDetails(args[2], args[3], "example"));
		System.out.println("Server version: " + conn.getDBVersion());
		IMDMetaData md = conn.getMultiDimensionalMetaData();

		ICube[] cubes = md.getCubes();
		for (int i = 0; i < cubes.length; i++)
			System.out.println("Cube: " + cubes[i].getName());
		IDimension[] dims = md.getDimensions(cubes[0]);
		for (int i = 0; i < dims.length; i++)
			System.out.println("Dimension: " + dims[i].getUniqueName());

		// Columns: the measures; rows: the root members of the second dimension; slicer: the root
		// member of the first.
		IDimension measures = md.resolveDimension(cubes[0].getName() + ".Measures", cubes);
		MDQuery query = new MDQuery(new IQueryAxis[] {
				axis(md.getRootMembersOfDimension(measures)),
				axis(md.getRootMembersOfDimension(dims[1])) },
				new SlicerAxis(new Tuple(new IMember[] { md.getRootMembersOfDimension(dims[0])[0] }), null));
		IResultSet rs = conn.executeQuery(query);
		print(rs);

		rs.drillDown(1, 0, 0);
		System.out.println("After drilling down on the first row:");
		print(rs);

		SharedAscsConnection shared = conn.getSharedAscsConnection();
		conn.disconnect();
		ASCSConnectionFactory.getInstance().closeConnection(shared);
		System.out.println("Session closed.");
	}

	private static SchemaAxis axis(IMember[] members) {
		ITuple[] tuples = new ITuple[members.length];
		for (int i = 0; i < members.length; i++)
			tuples[i] = new Tuple(new IMember[] { members[i] });
		return new SchemaAxis(tuples, null);
	}

	private static void print(IResultSet rs) {
		ISchema schema = rs.getSchema();
		int cols = schema.getAxisDescription(0).getTupleCount();
		int rows = schema.getAxisDescription(1).getTupleCount();
		StringBuilder line = new StringBuilder(String.format("%-12s", ""));
		for (int c = 0; c < cols; c++)
			line.append(String.format("%14s", name(schema.getAxisDescription(0).getTuple(c))));
		System.out.println(line);
		for (int r = 0; r < rows; r++) {
			line = new StringBuilder(String.format("%-12s", name(schema.getAxisDescription(1).getTuple(r))));
			for (int c = 0; c < cols; c++)
				line.append(String.format("%14s", rs.getValue(new int[] { c, r })));
			System.out.println(line);
		}
	}

	private static String name(ITuple tuple) {
		String s = "";
		for (int i = 0; i < tuple.getMemberCount(); i++)
			s += (i > 0 ? "/" : "") + tuple.getMember(i).getName();
		return s;
	}
}
