/*
 * Builds binary cell streams with DataOutputStream and checks how CellDataParser decodes them.
 * getResultData returns one array per column, so cell(i) reads column i % cols and row i / cols,
 * which numbers cells row by row with the columns fastest. Streams for the 1.5 namespace are
 * wrapped by section first, while 1.4 streams are passed raw. Inline XML cells and
 * CellsAsAttachmentHelper slices must decode through the same path.
 */
package com.velberen.ascs;

import static org.junit.jupiter.api.Assertions.*;

import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.velberen.abxadapter.MissingValueCell;
import com.velberen.abxadapter.NoAccessValueCell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Decoding of result cells, from an attachment and from inline CellValues, and slicing of an
 * attachment.
 */
class CellDataParserTest {

	static final String XQL14 = "http://velberen.com/xql/1.4";
	static final String XQL15 = "http://velberen.com/xql/1.5";

	/** Fourteen cells: every value type, every kind of failure, an index jump and a repeat. */
	static byte[] allTypes() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Fourteen cells are written, which the first test reads as 2 columns × 7 rows.
		o.write(new byte[] { 0x10, 0x23 }); o.writeDouble(2.5); str(o, "#,##0.00");
		o.write(new byte[] { 0x10, 1 }); o.writeLong(7);
		o.write(new byte[] { 0x10, 2 }); o.writeInt(2460385); // julian day of 2024-03-15
		o.write(new byte[] { 0x10, 4 }); str(o, "abc");
		o.write(new byte[] { 0x10, (byte) 0x85 });
		o.write(new byte[] { 0, 4 }); // math error
		o.write(new byte[] { 0, 6 }); str(o, "bad");
		o.write(new byte[] { 0, 7 }); // no access
		o.write(new byte[] { 0, 1 }); // null
		// Per the assertions, this record leaves cell 9 missing and fills cells 10 and 11 with
		// 1.0.
		o.write(new byte[] { 0x15, 3 }); o.writeInt(10); o.writeInt(2); o.writeDouble(1.0);
		o.write(new byte[] { 0x10, 6 }); str(o, "image/png"); o.writeInt(2); o.write(new byte[] { 9, 8 });
		o.write(new byte[] { 0x10, 7 }); o.writeInt(2); o.writeDouble(0.5); o.writeDouble(1.5);
		return b.toByteArray();
	}

	static void str(DataOutputStream o, String s) throws Exception {
		// Writes the length as a four-byte int, then one byte per char, because writeBytes keeps
		// only the low byte of each char.
		o.writeInt(s.length());
		o.writeBytes(s);
	}

	static byte[] section(byte[] body) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// The body goes after one header byte and its length as a four-byte int.
		o.writeByte(1);
		o.writeInt(body.length);
		o.write(body);
		return b.toByteArray();
	}

	static Object[] decode(byte[] buf, String xql, boolean mask, int cols, int rows) throws Exception {
		CellDataParser p = new CellDataParser(buf, new ErrorValue(), new MissingValue(), new NoAccessValue(), xql);
		// With masking on, error and no-access cells come back as MissingValueCell.
		p.setMaskErrorCells(mask);
		return p.getResultData(cols, rows, 0);
	}

	static Object cell(Object[] data, int i, int cols) {
		// Example: i = 5 with 2 columns reads column 1, row 2.
		return ((Object[]) data[i % cols])[i / cols];
	}

	static Object value(Object[] data, int i, int cols) {
		return ((ISymphonyCell) cell(data, i, cols)).getValue();
	}

	@Test
	void decodesEveryValueAndFailureTypeColumnsFastest() throws Exception {
		Object[] d = decode(allTypes(), XQL14, false, 2, 7);
		assertEquals(2.5, value(d, 0, 2));
		assertEquals("#,##0.00", ((Cell) cell(d, 0, 2)).getFormattingInfo());
		assertEquals(7L, value(d, 1, 2));
		assertEquals(java.sql.Date.valueOf("2024-03-15").toString(), value(d, 2, 2).toString());
		assertEquals("abc", value(d, 3, 2));
		assertEquals(Boolean.TRUE, value(d, 4, 2));
		assertEquals("Math error", ((CellError) value(d, 5, 2)).getMessage());
		assertEquals("bad", ((CellError) value(d, 6, 2)).getMessage());
		assertTrue(value(d, 7, 2) instanceof NoAccessValue);
		assertTrue(cell(d, 7, 2) instanceof NoAccessValueCell);
		assertTrue(value(d, 8, 2) instanceof MissingValue);
		assertTrue(value(d, 9, 2) instanceof MissingValue, "gap before an explicit index");
		assertEquals(1.0, value(d, 10, 2));
		assertEquals(1.0, value(d, 11, 2), "repeat count");
		Binary bin = (Binary) value(d, 12, 2);
		assertEquals("image/png", bin.getMimeType());
		assertArrayEquals(new byte[] { 9, 8 }, bin.getBytes());
		assertArrayEquals(new Double[] { 0.5, 1.5 }, ((FloatArray) value(d, 13, 2)).getValues());

		// a user error without a message still takes its length field
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Cell 1 decoding to 5 shows the zero length was consumed; the empty message is replaced
		// by the SRPM21 text.
		o.write(new byte[] { 0, 6 }); o.writeInt(0);
		o.write(new byte[] { 0x10, 1 }); o.writeLong(5);
		d = decode(b.toByteArray(), XQL14, false, 2, 1);
		assertEquals(ASCSUtils.lookupMsgs("SRPM21", new Object[0]), ((CellError) value(d, 0, 2)).getMessage());
		assertEquals(5L, value(d, 1, 2));
	}

	@Test
	void sectionHeaderFromOnePointFiveAndMaskedErrors() throws Exception {
		// Values before and after the masked cells stay at their indexes, so masking does not
		// shift alignment.
		Object[] d = decode(section(allTypes()), XQL15, true, 2, 7);
		assertEquals(2.5, value(d, 0, 2));
		assertEquals(1.0, value(d, 11, 2));
		assertTrue(cell(d, 5, 2) instanceof MissingValueCell);
		assertTrue(cell(d, 6, 2) instanceof MissingValueCell);
		assertTrue(cell(d, 7, 2) instanceof MissingValueCell);
		// Without masking, the no-access cell is not turned into a MissingValueCell.
		assertFalse(cell(decode(section(allTypes()), XQL15, false, 2, 7), 7, 2) instanceof MissingValueCell);
	}

	@Test
	void inlineCellValues() throws Exception {
		// The attributes index and repeatCount place cells on a 3 × 2 grid: index 2 leaves cell 1
		// missing, and the repeat fills cells 2 and 3 with 4 and the format "0%".
		String xml = "<CellValues><Cell><V>1.5</V></Cell>"
				+ "<Cell index=\"2\" repeatCount=\"2\" formattingInfo=\"0%\"><V valueType=\"integer\">4</V></Cell>"
				+ "<Cell><V valueType=\"noaccess\"/></Cell><Cell><V valueType=\"matherror\"/></Cell></CellValues>";
		CellDataParser p = new CellDataParser(XMLUtils.parseXMLString(xml).getDocumentElement(),
				new ErrorValue(), new MissingValue(), new NoAccessValue(), XQL14);
		Object[] d = p.getResultData(3, 2, 0);
		assertEquals(1.5, value(d, 0, 3));
		assertTrue(value(d, 1, 3) instanceof MissingValue);
		assertEquals(4L, value(d, 2, 3));
		assertEquals("0%", ((Cell) cell(d, 3, 3)).getFormattingInfo());
		assertTrue(cell(d, 4, 3) instanceof NoAccessValueCell);
		assertEquals("Math error", ((CellError) value(d, 5, 3)).getMessage());
	}

	@Test
	void slicedAttachmentKeepsTheWindowRebased() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(new byte[] { 0x10, 3 }); o.writeDouble(1);
		o.write(new byte[] { 0x14, 3 }); o.writeInt(3); o.writeDouble(2);
		o.write(new byte[] { 0x10, 3 }); o.writeDouble(3);
		o.write(new byte[] { 0x10, 3 }); o.writeDouble(4);
		o.write(new byte[] { 0, 6 }); o.writeInt(-1); // a user error whose message is null
		o.write(new byte[] { 0x10, 3 }); o.writeDouble(7);
		CellsAsAttachmentHelper helper = new CellsAsAttachmentHelper(XQL15);
		// Both bounds are inclusive, so 2 to 4 yields three cells. The slice is re-based so that
		// cell 2 becomes cell 0, and decoding reads it as one row of three.
		byte[] slice = helper.getCompressedSlicedAttachment(section(b.toByteArray()), 2, 4);
		Object[] d = decode(slice, XQL15, false, 3, 1);
		assertEquals(2.0, value(d, 0, 3));
		assertEquals(2.0, value(d, 1, 3));
		assertEquals(3.0, value(d, 2, 3));
		// the same helper slices again from the start
		d = decode(helper.getCompressedSlicedAttachment(section(b.toByteArray()), 5, 7), XQL15, false, 3, 1);
		assertEquals(4.0, value(d, 0, 3));
		// A message length of -1 also yields the SRPM21 text.
		assertEquals(ASCSUtils.lookupMsgs("SRPM21", new Object[0]), ((CellError) value(d, 1, 3)).getMessage());
		assertEquals(7.0, value(d, 2, 3));
		// A start past the end returns null instead of an empty slice.
		assertNull(new CellsAsAttachmentHelper(XQL15).getCompressedSlicedAttachment(section(b.toByteArray()), 3, 2));
	}
}
