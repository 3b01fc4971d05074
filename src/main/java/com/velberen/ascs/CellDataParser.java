/*
 * Turns a cell-data result into a row-and-column array of cell objects; the input is either a DOM
 * element with one child element per cell or a binary byte buffer. getResultData sizes the array
 * and hands off to an XML or binary filler. The filler calls the matching getCellObject overload
 * once per cell. That overload returns the cell and leaves its target index and repeat count in
 * two shared fields, which the filler reads straight after. The fillers place cells in
 * column-major order through get1stIndex and get2ndIndex and pad every unplaced slot with a
 * missing-value cell. Failure outcomes mostly become CellError values with looked-up message text,
 * and the binary path can mask them as missing cells.
 */
package com.velberen.ascs;

import com.alphablox.server.data.utils.ErrorValue;
import com.alphablox.server.data.utils.MissingValue;
import com.alphablox.server.data.utils.NoAccessValue;
import com.velberen.abxadapter.ErrorValueCell;
import com.velberen.abxadapter.MissingValueCell;
import com.velberen.abxadapter.NoAccessValueCell;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance holds one input source and the substitute values; each cell read writes mcellIndex
 * and mrepeatCount on the instance, so one instance parses one result at a time.
 */
public class CellDataParser {

    /**
     * XML source; when it is set, getResultData uses it in preference to mBuf.
     */
    private Element mStart = null;
    private byte[] mBuf = null;

    /**
     * Target slot of the cell just read by getCellObject; the fillers treat -1 as no index given,
     * and the binary reader writes 0 when its index flags are clear.
     */
    private long mcellIndex;
    /**
     * Number of consecutive slots the cell just read fills; 0 and 1 both yield a single placement,
     * because the fillers add only mrepeatCount - 1 extra copies.
     */
    private long mrepeatCount;

    private DateFormat myDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Substitute objects for error, missing and no-access outcomes; setDefaults makes each
     * non-null at construction.
     */
    private Object mErrorValue = null;
    private Object mMissingValue = null;
    private Object mNoAccessValue = null;
    /**
     * When true, the binary reader turns error and no-access cells into missing cells.
     */
    private boolean maskErrorCells = false;
    /**
     * Only the binary path reads this; its last path segment supplies the protocol version.
     */
    private String xqlURI = null;

    /**
     * Sets up XML parsing; mBuf stays null, so getResultData takes the XML route.
     */
    public CellDataParser(Element start, Object errorValue, Object missingValue, Object noAccessValue,String xqlUri) {
	mStart = start;
	setDefaults(errorValue, missingValue, noAccessValue);
	xqlURI = xqlUri;
    }

    /**
     * Sets up binary parsing; xqlUri must be non-null and end in a version segment, because
     * getBinaryResultData parses it.
     */
    public CellDataParser(byte[] buf, Object errorValue, Object missingValue, Object noAccessValue,String xqlUri) {
	mBuf = buf;
	setDefaults(errorValue, missingValue, noAccessValue);
	xqlURI = xqlUri;
    }

    /**
     * Null arguments are replaced: missing becomes an empty MissingValueCell, and no-access and
     * error become CellError objects whose text comes from ASCSUtils.lookupMsgs.
     */
    private void setDefaults(Object errorValue, Object missingValue, Object noAccessValue) {
	mErrorValue = errorValue;
	mMissingValue = missingValue;
	mNoAccessValue = noAccessValue;
	if (mMissingValue == null) {
	    mMissingValue = new MissingValueCell(false, false, false, "");
	}
	if (mNoAccessValue == null) {
	    mNoAccessValue = new CellError(ASCSUtils.lookupMsgs("SRPM18", new Object[0]));
	}
	if (mErrorValue == null) {
	    mErrorValue = new CellError(ASCSUtils.lookupMsgs("SRPM15", new Object[0]));
	}
    }

    /**
     * A zero count means that axis is absent; the axis is treated as size 1 while filling, and the
     * result is flattened afterwards. For example, rowCount 4 with colCount 0 gives a 4-element
     * array of cells. rowCount 0 and colCount 0 with pageCount 1 gives a single cell. rowCount 0
     * with colCount 3 stays a 1 by 3 nested array. pageCount only enters the all-zero check.
     */
    public Object[] getResultData(int rowCount, int colCount, int pageCount) throws Exception {
	if (rowCount == 0 && colCount == 0 && pageCount == 0) {
	    return null;
	}
	int newRowCount = rowCount == 0 ? 1 : rowCount;
	int newColCount = colCount == 0 ? 1 : colCount;
	// The outer array is indexed by row; each element is an Object[] of columns.
	Object[] result = new Object[newRowCount];
	for (int i = 0; i < newRowCount; i++) {
	    result[i] = new Object[newColCount];
	}
	if (mStart != null) {
	    getXMLResultData(mStart, result, newRowCount, newColCount);
	} else if (mBuf != null) {
	    getBinaryResultData(mBuf, result, newRowCount, newColCount);
	} else {
	    // Neither source was given, so there is nothing to parse.
	    return null;
	}

	// if rowCount and colCount both 0, no layout, one Cell value
	if (rowCount == 0 && colCount == 0) {
	    // newRowCount is 1 here, so the outer array ends up holding just this one cell.
	    result[0] = ((Object[])result[0])[0];
	    // one dimension, either column or row major
	}
	else if (rowCount != 0 && colCount == 0) {
	    for (int row = 0; row < newRowCount; row++) {
		result[row] = ((Object[])result[row])[0];
	    }
	    // Otherwise 2D result object - already handled
	}

	return result;
    }

    /**
     * Walks the element children of start in document order, skipping non-element nodes such as
     * whitespace text. An explicit index ahead of nextCellIndex pads the gap with missing cells;
     * an index behind it is ignored and the cell goes at nextCellIndex. Example with 2 rows and 3
     * columns: a cell with index 0, then a cell with index 3 and repeatCount 2. That fills slot 0,
     * puts missing cells at 1 and 2, the second cell at 3 and 4, and a missing cell at 5 through
     * the tail fill.
     */
    private void getXMLResultData(Element start, Object[] result, int newRowCount, int newColCount) {
	long nextCellIndex = 0;
	Cell myErrorCell = null;
	Cell myNoAccessCell = null;
	Cell myMissingCell = null;
	
	// The same instance fills every padded slot.
	ISymphonyCell missingCell;
	if (mMissingValue instanceof MissingValue) {
		missingCell = new MissingValueCell();
	} else {
		missingCell =  new Cell(mMissingValue, false, false, false, "");
	}
	
	NodeList nl = start.getChildNodes();
	int size = nl.getLength();
	ISymphonyCell cell;
	Node curnode;
	for (int i = 0; i < size; i++) {
	    curnode = nl.item(i);
	    if (curnode.getNodeType() == Node.ELEMENT_NODE) {
		// Reset before each read; the XML reader sets the repeat count only when the attribute
		// yields a value above -1, so without this reset a cell would inherit the previous repeat.
		mcellIndex = -1;
		mrepeatCount = 0;
		cell = getCellObject((Element)nl.item(i));
		if (mcellIndex == -1) {
		    mcellIndex = nextCellIndex;
		} else if (mcellIndex >= nextCellIndex) {
		    if (mcellIndex > nextCellIndex) {
			// fill in all the cells
			for (long j = nextCellIndex; j < mcellIndex; j++) {
			    ((Object[])result[get1stIndex(j, newRowCount, newColCount)])[get2ndIndex(j, newRowCount,
				    newColCount)] = missingCell;
			}
			nextCellIndex = mcellIndex;
		    }
		}
		((Object[])result[get1stIndex(nextCellIndex, newRowCount, newColCount)])[get2ndIndex(nextCellIndex,
			newRowCount, newColCount)] = cell;
		nextCellIndex++;
		// A repeat count of n stores the same cell object in n consecutive slots.
		for (int j = 0; j < mrepeatCount - 1; j++) {
		    ((Object[])result[get1stIndex(nextCellIndex, newRowCount, newColCount)])[get2ndIndex(nextCellIndex,
			    newRowCount, newColCount)] = cell;
		    nextCellIndex++;
		}
	    }
	}

	// Pads the slots after the last cell; the product is the grid size, so 3 rows by 2 columns
	// covers slots 0 to 5.
	if (nextCellIndex < newColCount * newRowCount) {
	    // fill in all the cells
	    for (long j = nextCellIndex; j < newColCount * newRowCount; j++) {
		((Object[])result[get1stIndex(j, newRowCount, newColCount)])[get2ndIndex(j, newRowCount, newColCount)] = missingCell;
	    }
	}
    }

    /**
     * Reads cells one after another until getCellObject returns null, which happens on any
     * IOException, including reaching the end of the buffer. Placement and padding follow the same
     * rules as the XML filler.
     */
    private void getBinaryResultData(byte[] buf, Object[] result, int newRowCount, int newColCount) throws Exception {
	long nextCellIndex = 0;
	Cell myErrorCell = null;
	Cell myNoAccessCell = null;
	Cell myMissingCell = null;
	ISymphonyCell missingCell;

	if (mMissingValue instanceof MissingValue) {
		missingCell = new MissingValueCell();
	} else {
		missingCell =  new Cell(mMissingValue, false, false, false, "");
	}

	// Takes the text after the last slash and keeps it up to one character past the first dot, so
	// a segment of 1.52 yields 1.5 and 2.0.1 yields 2.0.
	String protoVersionString = xqlURI.substring(xqlURI.lastIndexOf("/") +1);
	double protoVersion = Double.valueOf(protoVersionString.substring(0, protoVersionString.indexOf(".") + 2)).floatValue();

	// From version 1.5 on, the buffer begins with a header that must be removed before cells are
	// read; an empty buffer is left as it is.
	if (protoVersion >= 1.5){
	    // parse high byte array length
	    if (buf.length > 0) {
		buf = stripOffHeaderAndGetSectionBytes(buf);
	    }
	}

	if (buf.length > 0) {
	    DataInputStream bis = new DataInputStream(new ByteArrayInputStream(buf));
	    ISymphonyCell cell;
	    while (true) {//LOOP
		// The binary reader writes 0 here when no index flag is set; 0 reaches nextCellIndex only
		// for the first cell, so such cells still land in the next free slot.
		mcellIndex = -1;
		mrepeatCount = 0;
		cell = getCellObject(bis);
		// Null marks end of input; nothing else stops this loop.
		if (cell == null) {
		    break;
		}
		if (mcellIndex == -1) {
		    mcellIndex = nextCellIndex;
		} else if (mcellIndex >= nextCellIndex) {
		    if (mcellIndex > nextCellIndex) {
			// fill in all the cells
			for (long j = nextCellIndex; j < mcellIndex; j++) {
			    ((Object[])result[get1stIndex(j, newRowCount, newColCount)])[get2ndIndex(j, newRowCount,
				    newColCount)] = missingCell;
			}
			nextCellIndex = mcellIndex;
		    }
		}
		((Object[])result[get1stIndex(nextCellIndex, newRowCount, newColCount)])[get2ndIndex(nextCellIndex,
			newRowCount, newColCount)] = cell;
		nextCellIndex++;
		for (int j = 0; j < mrepeatCount - 1; j++) {
		    ((Object[])result[get1stIndex(nextCellIndex, newRowCount, newColCount)])[get2ndIndex(nextCellIndex,
			    newRowCount, newColCount)] = cell;
		    nextCellIndex++;
		}
	    }//LOOP
	}

	if (nextCellIndex < newColCount * newRowCount) {
	    // fill in all the cells
	    for (long j = nextCellIndex; j < newColCount * newRowCount; j++) {
		((Object[])result[get1stIndex(j, newRowCount, newColCount)])[get2ndIndex(j, newRowCount, newColCount)] = missingCell;
	    }
	}
    }

    /**
     * Reads one cell record in this order: a flags byte, a second flags byte, the optional index,
     * the optional repeat count, the value, then optional formatting text and optional extra info.
     * Any IOException, such as running out of bytes mid-record, yields null. The index and repeat
     * count are left in mcellIndex and mrepeatCount.
     */
    private ISymphonyCell getCellObject(DataInputStream data) {
	int cellIndexLengthBits = 0; // bit flags for length, zero means not
	// present
	int cellRepeatCountBits = 0;
	Object value = null;
	Number numberValue = null; // numeric cell value
	int valLen=0;
	String formattingInfo="";
	boolean isUEV = false;
	boolean canWriteBack = false;
	boolean canEditUEV = false;

	try {
	    byte flags = data.readByte();
	    // In the first flags byte, bits 0x1 and 0x2 select a 4- or 8-byte index and bits 0x4 and
	    // 0x8 a 4- or 8-byte repeat count; the 8-byte bit wins when both are set. Bit 0x10 marks a
	    // successful value, and the top three bits are the cell's edit flags.
	    cellIndexLengthBits = (flags & 1) > 0 ? 1 : 0;
	    cellRepeatCountBits = (flags & 4) > 0 ? 4 : 0;
	    cellIndexLengthBits = (flags & 2) > 0 ? cellIndexLengthBits=2: cellIndexLengthBits;
	    cellRepeatCountBits = (flags & 8) > 0 ? cellRepeatCountBits=8: cellRepeatCountBits;
	    boolean isSuccess =   (flags & 0x10) > 0;
	    isUEV =   (flags & 0x20) > 0;
	    canWriteBack =   (flags & 0x40) > 0;
	    canEditUEV =   (flags & 0x80) > 0;

	    // In the second flags byte the low four bits are the value type, read as a data type on
	    // success and as an error kind otherwise; bit 0x80 carries a boolean value.
	    byte flags2 = data.readByte();
	    boolean hasFormatting =   (flags2 & 0x20) > 0;
	    boolean hasExtValInfo =   (flags2 & 0x40) > 0;
	    byte valueType = (byte)(flags2 & 0x0f);

	    // With neither index bit set the index is 0, not -1; getBinaryResultData still places such
	    // a cell in the next free slot.
	    mcellIndex = 0;
	    if (cellIndexLengthBits == 2) {
		// 8-byte index
		mcellIndex = data.readLong();
	    } else if (cellIndexLengthBits == 1) {
		// 4-byte index
		mcellIndex =  data.readInt();
	    }
	    mrepeatCount = 0;
	    if (cellRepeatCountBits == 8) {
		// 8-byte repeat count
		mrepeatCount =  data.readLong();
	    } else if (cellRepeatCountBits == 4) {
		// 4-byte repeat count
		mrepeatCount=  data.readInt();
	    }

	    //read value
	    if (isSuccess) {
		switch (valueType) {
		    case 1: //     IntegerType
			numberValue = new Long(data.readLong());
			break;

		    // The stored int is a Julian day number, turned into year, month and day by the
		    // arithmetic below. Tracing 2451605 gives d 20, m 0, day 1 and year 2000, and m below
		    // 10 gives month 3.
		    case 2: //     DateType
			long julian=0;
			long month, day, year;

			int jdate = data.readInt();

			if (jdate < 0) {
			    // we're reading an unsigned int so while Java
			    // doesn't have unsigned ints we can get the same effect
			    // by doing bit magic rather than persuading the value to
			    // be positive, hence using "|" rather than simply "+"
			    julian = Math.abs((long) Integer.MIN_VALUE) | Math.abs(jdate);
			} else {
			    julian = jdate;
			}
			// Parse the 32 bit julian date into a java date struct
			long c, d, e, m;
			c = julian - 1721119; // Julian is days since Jan 1 4713BC
			d=(4*c-1)/146097;
			e=4*c-1-146097*d;
			c=e/4;
			e = (4*c+3)/1461;
			c=(4*c+3-1461*e+4)/4;
			m = (5*c-3)/153;
			day = (5*c-3-153*m+5)/5;
			year = 100*d+e;
			if (m < 10) {
			    month=m+3;
			} else {
			    month = m - 9;
			    year = year + 1;
			}

			// GregorianCalendar months are zero-based, hence month-1; the default time zone
			// decides which midnight instant the java.sql.Date holds.
			GregorianCalendar calendarDate = new GregorianCalendar((int)year, (int)(month-1), (int)day);
			Date date = calendarDate.getTime();

			value = new java.sql.Date(date.getTime());
			break;

		    case 3: //     DoubleType
			double value1 = data.readDouble();

			numberValue = new Double(value1);
			break;

		    case 4: //     CellString
			// Strings use the length-prefixed layout read by getByteBuffer and are decoded with
			// the platform default charset.
			value = new String(getByteBuffer(data));
			break;

		    case 5: //     BooleanType
			if ((flags2 & 0x80) > 0) {
			    value = new Boolean(true);
			} else {
			    value = new Boolean(false);
			}
			break;

		    // Two length-prefixed blocks: the MIME type text, then the raw bytes.
		    case 6: //     BinaryType
			String mimeType = new String(getByteBuffer(data));
			value = new Binary(mimeType,getByteBuffer(data));
			break;

		    // A 4-byte count followed by that many 8-byte doubles.
		    case 7: //     FloatArrayType
			int length = data.readInt();
			Double[] data1 = new Double[length];
			for (int i=0; i<length; i++) {
			    data1[i] = new Double(data.readDouble());
			}
			value = new FloatArray(data1);
			break;

		    // An unknown type reads no value bytes and yields a Cell holding a descriptive string.
		    default:
			value = new String("Unknown value type:"+valueType);
			break;

		}
	    } else {
		// On failure the value type names the error kind; most kinds map to a CellError with
		// looked-up message text and read no payload bytes.
		switch (valueType) {
		    case 1: //     ePAdbNullExc
			// The configured missing value; if it is a MissingValue, the code below turns it into
			// a MissingValueCell.
			value = mMissingValue;
			break;

		    case 2: //     ePAdbRuleMiss
			value = new CellError(ASCSUtils.lookupMsgs("SRPM20", new Object[0]));
			break;

		    case 3: //     ePAdbRuleConf
			value = new CellError(ASCSUtils.lookupMsgs("SRPM19", new Object[0]));
			break;

		    case 4: //     ePAdbMathError
			value = new CellError(ASCSUtils.lookupMsgs("SRPM15", new Object[0]));
			break;

		    case 5: //     ePAdbYourBad
			value = new CellError(ASCSUtils.lookupMsgs("SRPM14", new Object[0]));
			break;

		    case 6: //     ePAdbUser
			// The length is peeked at. When it is positive, the stream is rewound to the mark so
			// getByteBuffer re-reads it as its own length prefix. When it is zero or less, the 4
			// bytes stay consumed and a default message is used.
			boolean isMarked = data.markSupported();
			if (isMarked) {
			    data.mark(0);
			}
			valLen = data.readInt();
			if (valLen > 0 && isMarked) {
			    data.reset();
			}

			// Read the error message into a string
			if (valLen > 0) {
			    value = new CellError(new String(getByteBuffer(data)));
			} else {
			    value = new CellError(ASCSUtils.lookupMsgs("SRPM21", new Object[0]));
			}
			break;

		    case 7: //     ePAdbNoAccess
			value = (mNoAccessValue != null) ? mNoAccessValue : new CellError(ASCSUtils.lookupMsgs("SRPM18", new Object[0]));
			break;

		    case 8: //      ePAdbDataTypeMismatch
			value = new CellError(ASCSUtils.lookupMsgs("SRPM12", new Object[0]));
			break;

		    case 9: //      ePAdbMbrNotInLevel
			value = new CellError(ASCSUtils.lookupMsgs("SRPM16", new Object[0]));
			break;

		    case 10: //     ePAdbMultipleValues
			value = new CellError(ASCSUtils.lookupMsgs("SRPM17", new Object[0]));
			break;

		    case 11: //     ePAdbInvalidParam
			value = new CellError(ASCSUtils.lookupMsgs("SRPM13", new Object[0]));
			break;

		    default:
			value = new String("Unkown cell error type:"+valueType);
			break;

		}
	    }

	    //read formatting info
	    if (hasFormatting) {
		formattingInfo = new String(getByteBuffer(data));
	    }

	    //read extValInfo
	    if (hasExtValInfo) {
		// Read only to move past it; the bytes are discarded.
		getByteBuffer(data);
	    }

	} catch (IOException e) {
	    return null;
	}

	//verify value
	ISymphonyCell returnCell = null;

	// A number becomes a NumberCell; otherwise the value's type picks the cell class.
	if (numberValue != null) {
	    returnCell = (ISymphonyCell)new NumberCell(numberValue, isUEV, canWriteBack, canEditUEV,
		    formattingInfo);
	} else {
	    if (value instanceof MissingValue) {
		returnCell = new  MissingValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
	    } else if (value instanceof ErrorValue) {
		returnCell = new  ErrorValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
	    } else if (value instanceof NoAccessValue) {
		returnCell = new  NoAccessValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
	    }
	    // Masking swaps error and no-access cells for missing cells, keeping the edit flags and
	    // formatting.
	    if ((returnCell != null) && isMaskErrorCells()) {
		if ((returnCell instanceof ErrorValueCell)||(returnCell instanceof NoAccessValueCell ))
		{
		    returnCell = new  MissingValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
		}
	    } else if (returnCell == null) {
		// Any other value, including a CellError, is wrapped in a plain Cell; with masking on, a
		// CellError value is still turned into a missing cell.
		returnCell = new Cell(value, isUEV, canWriteBack, canEditUEV, formattingInfo);
		if ((returnCell != null) && isMaskErrorCells()) {
		    if (returnCell.getValue() instanceof CellError) {
			returnCell = new MissingValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
		    }
		}
	    }
	}//else

	return returnCell;
    }

    // Calculates the julian day number from the given year, month and day
    private long julnum(int y, int m, int d)  {
	long cC, cY, cM, cD, cJ;
	if (m > 2) {
	    cM = m-3;
	} else {
	    cM = m + 9;
	    y--;
	}
	cC = y/100;
	cY = y - cC * 100;
	cJ = 146097 * cC / 4;
	cJ = cJ + ((1461 * cY) / 4);
	cJ = cJ + (153 * cM + 2) / 5 + d + 1721119 ;

	return cJ;
    }

    /**
     * Reads a 4-byte length, then that many bytes, looping because read may return fewer bytes
     * than asked; an IOException yields an empty array.
     */
    private byte[] getByteBuffer(DataInputStream data) {
	try {
	    int len = data.readInt();
	    byte[] dataBuf = new byte[len];

	    int bytesRead = 0;
	    int offset = 0;
	    while (len > 0) {
		bytesRead = data.read(dataBuf, offset, len);
		offset = offset + bytesRead;
		len = len - bytesRead;

	    }
	    return dataBuf;
	} catch (IOException e) {
	    return new byte[0];
	}
    }

    /**
     * Reads the index and repeatCount attributes into the shared fields, and the three edit flags
     * and formatting text from other attributes. The value comes from the first element child: its
     * valueType attribute, compared in lower case, picks how that child's first text node is
     * converted. This reader never consults maskErrorCells.
     */
    private ISymphonyCell getCellObject(Element cell) {
	Number numberValue = null; // numeric cell value
	Object value = null;

	//set cell index
	mcellIndex = XMLUtils.getAttributeValueAsInt(cell, "index");
	int rep = XMLUtils.getAttributeValueAsInt(cell, "repeatCount");
	if (rep > -1) {
	    mrepeatCount = rep;
	}

	boolean isUEV = false;
	boolean canWriteBack = false;
	boolean canEditUEV = false;
	String isUEVStr = XMLUtils.getAttributeValue(cell, "isUEV");
	String canWriteBackStr = XMLUtils.getAttributeValue(cell, "canWriteBack");
	String canEditUEVStr = XMLUtils.getAttributeValue(cell, "canEditUEV");
	String formattingInfo = XMLUtils.getAttributeValue(cell, "formattingInfo");

	// Only the text true, in any case, sets a flag; empty or other text leaves it false.
	if (isUEVStr.length() > 0) {
	    isUEV = isUEVStr.equalsIgnoreCase("true");
	}
	if (canWriteBackStr.length() > 0) {
	    canWriteBack = canWriteBackStr.equalsIgnoreCase("true");
	}
	if (canEditUEVStr.length() > 0) {
	    canEditUEV = canEditUEVStr.equalsIgnoreCase("true");
	}
	NodeList nl = cell.getChildNodes();
	Node kid = null;
	for (int i = 0; i < nl.getLength(); i++) {
	    kid = nl.item(i);
	    if (kid.getNodeType() == Node.ELEMENT_NODE) {
		break;
	    }
	}
	String valueType = XMLUtils.getAttributeValue(kid, "valueType").toLowerCase();
	Node n = kid.getFirstChild();
	String s = n != null ? n.getNodeValue() : "";

	//set value depending on type
	if ((0 == valueType.length() && s.length() > 0) || valueType.equals("float")) {
	    numberValue = new Double(s);
	} else if (valueType.equals("date")) {
	    // Must parse out the date from the string, then
	    // put it into a date format.
	    try {
		// Expects the yyyy-MM-dd pattern; a ParseException gives the configured error value
		// instead.
		Date dateValue = myDF.parse(s);
		value = new java.sql.Date(dateValue.getTime());
	    } catch (ParseException e) {
		value = (mErrorValue != null) ? mErrorValue : new String("InvalidDate");
	    }
	} else if (valueType.equals("integer")) {
	    numberValue = new Long(s);
	} else if (valueType.equals("string")) {
	    value = new String(s);
	} else if (valueType.equals("boolean")) {
	    // Boolean(s) is true only for the text true, ignoring case; anything else gives false.
	    value = new Boolean(s);
	} else if (valueType.equals("null")) {
	    value = mMissingValue;
	} else if (valueType.equals("rulemissing")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM20", new Object[0]));
	} else if (valueType.equals("ruleconflict")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM19", new Object[0]));
	} else if (valueType.equals("matherror")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM15", new Object[0]));
	} else if (valueType.equals("invalidreference")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM14", new Object[0]));
	} else if (valueType.equals("userdefinederror")) {
	    // The node text becomes the message only when hasErrorString is true; otherwise a default
	    // message is looked up.
	    value = "true".equals(XMLUtils.getAttributeValue(kid, "hasErrorString").toLowerCase()) ? (Object)new CellError(s)
		    : new CellError(ASCSUtils.lookupMsgs("SRPM21", new Object[0]));
	} else if (valueType.equals("noaccess")) {
	    value = (mNoAccessValue != null) ? mNoAccessValue : new CellError(ASCSUtils.lookupMsgs("SRPM18", new Object[0]));
	} else if (valueType.equals("datatypemismatch")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM12", new Object[0]));
	} else if (valueType.equals("membernotinlevel")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM16", new Object[0]));
	} else if (valueType.equals("multiplevalues")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM17", new Object[0]));
	} else if (valueType.equals("invalidparameter")) {
	    value = new CellError(ASCSUtils.lookupMsgs("SRPM13", new Object[0]));
	} else if (valueType.equals("binary")) {
	    // Binary and float-array nodes produce objects from no-argument constructors; the node
	    // text is not used.
	    value = new Binary();
	} else if (valueType.equals("floatarray")) {
	    value = new FloatArray();
	} else {
	    value = new String("Unhandled cell type "+valueType);
	}

	ISymphonyCell retcell = null;

	if (numberValue != null) {
	    retcell = (ISymphonyCell)new NumberCell(numberValue, isUEV, canWriteBack, canEditUEV,
		    formattingInfo);
	} else {
	    // Marker values return their dedicated cell types directly, so a MissingValue supplied as
	    // the missing value yields a MissingValueCell.
	    if (value instanceof MissingValue) {
		return new  MissingValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
	    } else if (value instanceof ErrorValue) {
		return new  ErrorValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
	    } else if (value instanceof NoAccessValue) {
		return new  NoAccessValueCell(isUEV, canWriteBack, canEditUEV, formattingInfo);
	    }
	    retcell = (ISymphonyCell)new Cell(value, isUEV, canWriteBack, canEditUEV, formattingInfo);
	}

	return retcell;
    }

    /**
     * Cells are laid out column-major: index modulo the row count gives the row, with index
     * narrowed to int first. With 3 rows, index 4 is row 1.
     */
    public int get1stIndex(long index, int row, int column) {
    	return (int) index % row;
    }

    /**
     * Index divided by the row count gives the column; with 3 rows, index 4 is column 1.
     */
    public int get2ndIndex(long index, int row, int column) {
    	return (int) index / row;
    }

    /**
     * @return Returns the maskErrorCells.
     */
    public boolean isMaskErrorCells() {
	return maskErrorCells;
    }

    /**
     * @param maskErrorCells
     *            The maskErrorCells to set.
     */
    public void setMaskErrorCells(boolean maskErrorCells) {
	// Affects only cells read after it is set, so call it before getResultData.
	this.maskErrorCells = maskErrorCells;
    }

    /*
     * When protocol version is at least 1.5 we need to parse high byte array length
     */
    private byte[] stripOffHeaderAndGetSectionBytes(byte[] buf) throws Exception {
	try {
	    DataInputStream bis = new DataInputStream(new ByteArrayInputStream(buf));
	    byte flags = bis.readByte();
	    boolean issectionLength32Bit = (flags & 1) > 0 ;
	    boolean issectionLength64Bit = (flags & 2) > 0 ;
	    boolean presenceOfSkip32BitLength = (flags & 4) > 0 ;
	    int headerLength = -1 ;
	    if(presenceOfSkip32BitLength){
		headerLength = bis.readInt();
	    }

	    int sectionLength =0;
	    if (issectionLength32Bit) {
		sectionLength =  bis.readInt();
	    } else if (issectionLength64Bit) {
		throw new Exception("64 bit section length is not suppported. byte Array can support max size in the range of integer.");
	    }
	    buf = getBytes(bis,sectionLength);
	} catch (Exception ignore) {
	    ignore.printStackTrace();
	    throw ignore;
	}
	return buf;
    }

    /**
     * Fills up to len bytes; if the stream ends first, the remaining bytes stay zero and no error
     * is raised.
     */
    private byte[] getBytes(DataInputStream data, int len) throws Exception {
	byte[] dataBuf = new byte[len];
	int bytesRead = 0;
	int offset = 0;
	while (len > 0) {
	    bytesRead = data.read(dataBuf, offset, len);
	    if (bytesRead == -1) {
		break;
	    }
	    offset = offset + bytesRead;
	    len = len - bytesRead;

	}

	return dataBuf;
    }

}
