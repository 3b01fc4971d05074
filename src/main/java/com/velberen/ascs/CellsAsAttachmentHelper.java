package com.velberen.ascs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class is a utility class to get the sliced cell blocks of an attached filter array, it re-calculates
 * the cell index and repeate count to match the new data block.
 */

public class CellsAsAttachmentHelper {

    //The index of last cell read from cell array.
    private long mCellIndex = -1;

    //The repeate count of last cell read from cell array.
    private long mRepeateCount = 1;

    //The index of the section where the data will be used.
    private int sectionIndex = -1;

    //The URI String of the XQL request, including the request XQL file.
    private String xqlURI = "";

    /**
     * This is the constructor of this helper class.
     *
     * @param xqlURI the URI String of the current request XQL file.
     */
    public CellsAsAttachmentHelper(String xqlURI) {

        // The file name at the end of this URI must start with a number such as "1.5"; the slicing
        // method reads the format version from it.
        this.xqlURI = xqlURI;
    }

    /**
     * This method gets the sliced section cell block from the compressed binary cell block.
     *
     * @param binaryFilterArray the original in out byte array which holds the "cells as attachment".
     * @param startIndex the first cell index of the desired cell block.
     * @param endIndex the final cell index of the desired cell block.
     * @return the sliced section cell block containing cells between start and end index.
     */
    public byte[] getCompressedSlicedAttachment(byte[] binaryFilterArray, long startIndex, long endIndex) throws Exception {

        byte[] attachmentBytes = null;

        try {
            // Null or empty input, a negative start, or a start after the end skips all work and
            // returns null.
            if (binaryFilterArray != null && binaryFilterArray.length > 0 && startIndex >= 0 && startIndex <= endIndex) {
                long repeateCounter = 0;

                DataInputStream dis = null;
                long cellCounter = 0;
                mCellIndex = -1;
                mRepeateCount = 1;
                sectionIndex = -1;
                // The version is the file name up to one character past its first dot. For
                // example, ".../1.5x.xql" gives "1.5". An unparsable prefix throws
                // NumberFormatException, which is rethrown below.
                int index = xqlURI.lastIndexOf("/");
                String fileName = xqlURI.substring(index + 1);
                int indexCounter = fileName.indexOf(".");
                Double xqlVersion = Double.valueOf(fileName.substring(0, indexCounter + 2));

                // From version 1.5 the cells are wrapped in a section header. The header is
                // removed before the walk and rebuilt around the slice afterwards.
                if (xqlVersion.floatValue() >= 1.5) {
                    binaryFilterArray = stripOffHeaderAndGetSectionBytes(binaryFilterArray);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dis = new DataInputStream(new ByteArrayInputStream(binaryFilterArray));
                // The loop ends when the running position passes endIndex or no further cell can
                // be read.
                while (cellCounter <= endIndex) {
                    repeateCounter = 1;
                    byte[] tmpBytes = getCellAsByteArray(dis);
                    if (tmpBytes == null) {
                        break;
                    }
                    // getCellAsByteArray has already moved mCellIndex to this cell's start. An
                    // explicit index can jump ahead of the running position, so the larger of the
                    // two wins.
                    if (mCellIndex >= cellCounter) {
                        cellCounter = mCellIndex;
                    } else {
                        mCellIndex = cellCounter;
                    }

                    // This run begins before the window but reaches into it, so it is rebased to
                    // index 0 and clipped. For example, a cell at 3 repeating 5 covers 3..7. With
                    // start 5 and end 6 this gives 3+5-5=3, clipped to 6-5+1=2.
                    if (mCellIndex < startIndex && (mCellIndex + mRepeateCount - 1) >= startIndex) {
                        repeateCounter = mCellIndex + mRepeateCount - startIndex;
                        if (startIndex + repeateCounter - 1 > endIndex) {
                            repeateCounter = endIndex - startIndex + 1;
                        }
                        tmpBytes = setCellIndex(tmpBytes, 0);
                        tmpBytes = setRepeateCount(tmpBytes, repeateCounter);
                        dos.write(tmpBytes, 0, tmpBytes.length);
                        cellCounter = startIndex + repeateCounter;
                    } else if (mCellIndex >= startIndex && mCellIndex <= endIndex) {
                        long newIndex = mCellIndex - startIndex;
                        if (mCellIndex + mRepeateCount - 1 <= endIndex) {
                            repeateCounter = mRepeateCount;
                        } else {
                            repeateCounter = endIndex - mCellIndex + 1;
                        }
                        tmpBytes = setCellIndex(tmpBytes, newIndex);
                        tmpBytes = setRepeateCount(tmpBytes, repeateCounter);
                        dos.write(tmpBytes, 0, tmpBytes.length);
                        cellCounter = startIndex + newIndex + repeateCounter;
                    } else {
                        // Runs wholly before the window are skipped over by their repeat count and
                        // not written.
                        cellCounter += mRepeateCount;
                    }
                }

                attachmentBytes = bos.toByteArray();
                if (xqlVersion.floatValue() >= 1.5) {
                    attachmentBytes = addSectionHeaderBytesToSlicedAttachment(attachmentBytes);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return attachmentBytes;
    }

    /**
     * This method gets the info of the cell from the DataInputStream, it holds the cell index and repeate count too.
     *
     * @param dis the DataInputStream stream to be read.
     * @return the byte array of the read cell, or null if no cell could be read.
     */
    private byte[] getCellAsByteArray(DataInputStream dis) {
        // Reads one cell and returns its bytes in the same order as the input: two flag bytes,
        // then index, repeat count, data, extra A and extra B. Absent parts take no bytes.
        byte[] tmpBytes = null;
        byte[] cellIndexBytes = null;
        byte[] repeateCountBytes = null;
        byte[] dataBytes = null;
        byte[] cellExtraA = null;
        byte[] cellExtraB = null;
        long cellIndex = 0;
        long repeateCount = 1;
        int dataBytesLen = 0;

        try {
            // First flag byte: 1 or 2 means a 32- or 64-bit index, 4 or 8 a 32- or 64-bit repeat
            // count, and 16 that data follows.
            byte cellbits1 = dis.readByte();
            boolean hasCellIndex32bits = ((cellbits1 & (byte)1) > 0);
            boolean hasCellIndex64bits = ((cellbits1 & (byte)2) > 0);
            boolean hasRepeateCountd32bits = ((cellbits1 & (byte)4) > 0);
            boolean hasRepeateCountd64bits = ((cellbits1 & (byte)8) > 0);
            boolean hasNonNullData = ((cellbits1 & (byte)16) > 0);

            // Second flag byte: 32 and 64 mark the extra blocks, and the low four bits give the
            // data type.
            byte cellbits2 = dis.readByte();
            boolean hasCellExtraA = ((cellbits2 & (byte)32) > 0);
            boolean hasCellExtraB = ((cellbits2 & (byte)64) > 0);
            byte type = (byte)(cellbits2 & 0x0f);

            if (hasCellIndex32bits) {
                cellIndexBytes = getBytes(dis, 4);
                cellIndex = new DataInputStream(new ByteArrayInputStream(cellIndexBytes)).readInt();
            } else if (hasCellIndex64bits) {
                cellIndexBytes = getBytes(dis, 8);
                cellIndex = new DataInputStream(new ByteArrayInputStream(cellIndexBytes)).readLong();
            }

            if (hasRepeateCountd32bits) {
                repeateCountBytes = getBytes(dis, 4);
                repeateCount = new DataInputStream(new ByteArrayInputStream(repeateCountBytes)).readInt();
            } else if (hasRepeateCountd64bits) {
                repeateCountBytes = getBytes(dis, 8);
                repeateCount = new DataInputStream(new ByteArrayInputStream(repeateCountBytes)).readLong();
            }

            // The first cell takes its own index, or 0 if it has none. After that, a missing or
            // zero index means the cell follows the previous run. For example, a run at 4
            // repeating 3 puts the next cell at 7.
            if (mCellIndex == -1) {
                mCellIndex = cellIndex;
            } else {
                if (cellIndex == 0) {
                    mCellIndex += mRepeateCount;
                } else {
                    mCellIndex = cellIndex;
                }
            }
            // A cell without a repeat count stands for exactly one position.
            mRepeateCount = repeateCount;

            if (hasNonNullData) {
                // Types 1 and 3 carry 8 bytes and type 2 carries 4. Types 4, 6 and 7 carry
                // length-prefixed blocks, and types not listed here read no payload.
                switch (type) {
                    case 0: {
                        break;
                    }
                    case 1:
                        dataBytes = getBytes(dis, 8);
                        break;
                    case 2:
                        dataBytes = getBytes(dis, 4);
                        break;
                    case 3:
                        dataBytes = getBytes(dis, 8);
                        break;
                    case 4: {
                        byte[]  boolLenBytes = getBytes(dis, 4);
                        int boolLen = new DataInputStream(new ByteArrayInputStream(boolLenBytes)).readInt();
                        byte[]  boolBytes = getBytes(dis, boolLen);
                        dataBytes = new byte[4 + boolLen];
                        for (int i = 0; i < 4 + boolLen; i++) {
                            if (i < 4) {
                                dataBytes[i] = boolLenBytes[i];
                            } else {
                                dataBytes[i] = boolBytes[i - 4];
                            }
                        }
                        break;
                    }
                    case 6: {

                        byte[]  intLenBytes = getBytes(dis, 4);
                        int intLen = new DataInputStream(new ByteArrayInputStream(intLenBytes)).readInt();
                        byte[]  intBytes = getBytes(dis, intLen);
                        byte[]  strLenBytes = getBytes(dis, 4);
                        int strLen = new DataInputStream(new ByteArrayInputStream(strLenBytes)).readInt();
                        byte[]  strBytes = getBytes(dis, strLen);
                        dataBytes = new byte[4 + intLen + 4 + strLen];
                        for (int i = 0; i < 4 + intLen + 4 + strLen; i++) {
                            if (i < 4) {
                                dataBytes[i] = intLenBytes[i];
                            } else if (i >= 4 && i < 4 + intLen) {
                                dataBytes[i] = intBytes[i - 4];
                            } else if (i >= 4 + intLen && i < 4 + intLen + 4){
                                dataBytes[i] = strLenBytes[i - (4 + intLen)];
                            } else {
                                dataBytes[i] = strBytes[i - (4 + intLen + 4)];
                            }
                        }

                        break;
                    }
                    case 7: {
                        byte[]  strLenBytes = getBytes(dis, 4);
                        int strLen = new DataInputStream(new ByteArrayInputStream(strLenBytes)).readInt();
                        // The prefix counts 8-byte units, so a count of 3 is followed by 24 bytes.
                        byte[]  strBytes = getBytes(dis, strLen * 8);
                        dataBytes = new byte[4 + strLen * 8];
                        for (int i = 0; i < 4 + strLen * 8; i++) {
                            if (i < 4) {
                                dataBytes[i] = strLenBytes[i];
                            } else {
                                dataBytes[i] = strBytes[i - 4];
                            }
                        }
                        break;
                    }
                }
            } else if (type == (byte)0x06) {
                byte[]  intLenBytes = null;
                boolean isResetSupported = false;
                isResetSupported = dis.markSupported();
                if (isResetSupported) {
                    dis.mark(0);
                }
                int intLen = dis.readInt();
                if (intLen > -1 && isResetSupported) {
                    dis.reset();
                    intLenBytes = getBytes(dis, 4);
                }

                if (intLenBytes == null) {
                	ByteArrayOutputStream intLenbos = new ByteArrayOutputStream(4);
                    new DataOutputStream(intLenbos).writeInt(intLen);
                    intLenBytes = intLenbos.toByteArray();
                }
                if (intLen > -1) {
                    byte[]  intBytes = null;
                    if (intLen > 0)
                        intBytes = getBytes(dis, intLen);
                    dataBytes = new byte[4 + intLen];
                    for (int i = 0; i < 4 + intLen; i++) {
                        if (i < 4) {
                            dataBytes[i] = intLenBytes[i];
                        } else {
                            dataBytes[i] = intBytes[i - 4];
                        }
                    }
                } else {
                    // A negative length stands for no message; the cell keeps its four bytes.
                    dataBytes = intLenBytes;
                }
            }

            if (hasCellExtraA) {
                byte[]  extraALenBytes = getBytes(dis, 4);
                int extraALen = new DataInputStream(new ByteArrayInputStream(extraALenBytes)).readInt();
                byte[]  extraABytes = getBytes(dis, extraALen);
                cellExtraA = new byte[4 + extraALen];
                for (int i = 0; i < extraALen + 4; i++) {
                    if (i < 4) {
                        cellExtraA[i] = extraALenBytes[i];
                    } else {
                        cellExtraA[i] = extraABytes[i - 4];
                    }
                }
            }

            if (hasCellExtraB) {
                byte[]  extraBLenBytes = getBytes(dis, 4);
                int extraBLen = new DataInputStream(new ByteArrayInputStream(extraBLenBytes)).readInt();
                byte[]  extraBBytes = getBytes(dis, extraBLen);
                cellExtraB = new byte[4 + extraBLen];
                for (int i = 0; i < extraBLen + 4; i++) {
                    if (i < 4) {
                        cellExtraB[i] = extraBLenBytes[i];
                    } else {
                        cellExtraB[i] = extraBBytes[i - 4];
                    }
                }
            }

            // Absent parts become empty arrays so the length sum and copy need no null checks. For
            // example, a 4-byte index and 8 bytes of data give 2+4+8=14 bytes.
            cellIndexBytes = (cellIndexBytes==null?new byte[0]:cellIndexBytes);
            repeateCountBytes = (repeateCountBytes==null?new byte[0]:repeateCountBytes);
            dataBytes = (dataBytes==null?new byte[0]:dataBytes);
            cellExtraA = (cellExtraA==null?new byte[0]:cellExtraA);
            cellExtraB = (cellExtraB==null?new byte[0]:cellExtraB);

            dataBytesLen = 2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length + cellExtraA.length + cellExtraB.length;
            tmpBytes = new byte[dataBytesLen];
            tmpBytes[0] = cellbits1;
            tmpBytes[1] = cellbits2;
            for (int i = 2; i < dataBytesLen; i++) {
                if (i < 2 + cellIndexBytes.length) {
                    tmpBytes[i] = cellIndexBytes[i - 2];
                } else if (i >= 2 + cellIndexBytes.length && i < 2 + cellIndexBytes.length + repeateCountBytes.length) {
                    tmpBytes[i] = repeateCountBytes[i - (2 + cellIndexBytes.length)];
                } else if (i >= 2 + cellIndexBytes.length + repeateCountBytes.length && i < 2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length){
                    tmpBytes[i] = dataBytes[i - (2 + cellIndexBytes.length + repeateCountBytes.length)];
                } else if (i >= 2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length && i < 2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length + cellExtraA.length) {
                    tmpBytes[i] = cellExtraA[i - (2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length)];
                } else if (i >= 2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length + cellExtraA.length && i < 2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length + cellExtraA.length + cellExtraB.length) {
                    tmpBytes[i] = cellExtraB[i - (2 + cellIndexBytes.length + repeateCountBytes.length + dataBytes.length + cellExtraA.length)];
                }
            }
        } catch (Exception e) {
            return null;
        }
        return tmpBytes;
    }

    /**
     * This method sets the cell index of a single cell byte array.
     *
     * @param tmpBytes the single cell byte array.
     * @param cellIndex the new cell index.
     * @return the new single cell byte array with new cell index.
     */
    private byte[] setCellIndex(byte[] tmpBytes, long cellIndex) throws Exception {
        // An existing index is overwritten in place at the same width, and the 32-bit form keeps
        // only the low 32 bits. A cell without an index gets the 64-bit flag and 8 bytes inserted
        // after the flag bytes.
        byte indexbits = new DataInputStream(new ByteArrayInputStream(tmpBytes)).readByte();
        boolean hasCellIndex32bits = ((indexbits & (byte)1) > 0);
        boolean hasCellIndex64bits = ((indexbits & (byte)2) > 0);
        byte[] newCellIndexBytes = null;
        int bsize = 0;
        if (hasCellIndex32bits) {
            bsize = 4;
        } else if (hasCellIndex64bits) {
            bsize = 8;
        } else {
            bsize = 8;
            indexbits = (byte)(indexbits | (byte)2);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bsize);
        DataOutputStream dos = new DataOutputStream(bos);
        if (hasCellIndex32bits) {
            dos.writeInt((int)cellIndex);
        } else if (hasCellIndex64bits) {
            dos.writeLong(cellIndex);
        } else {
            dos.writeLong(cellIndex);
        }
        newCellIndexBytes = bos.toByteArray();
        if (!hasCellIndex32bits && !hasCellIndex64bits) {
            byte[] newTmpBytes = new byte[tmpBytes.length + bsize];
            newTmpBytes[0] = indexbits;
            newTmpBytes[1] = tmpBytes[1];
            System.arraycopy(newCellIndexBytes, 0, newTmpBytes, 2, bsize);
            System.arraycopy(tmpBytes, 2, newTmpBytes, 2 + bsize, tmpBytes.length - 2);
            tmpBytes = newTmpBytes;
        } else {
            // This branch changes the caller's array rather than a copy.
            for (int i = 2; i < bsize + 2; i++) {
                tmpBytes[i] = newCellIndexBytes[i - 2];
            }
        }
        return tmpBytes;
    }

    /**
     * This method sets the repeate count of a single cell byte array.
     *
     * @param tmpBytes the single cell byte array.
     * @param repeateCount the new repeate count.
     * @return the new single cell byte array with new repeate count.
     */
    private byte[] setRepeateCount(byte[] tmpBytes, long repeateCount) throws Exception {
        // The repeat count sits right after the index, so its offset is 2 plus the current index
        // width. A cell without one gets the 64-bit flag and 8 inserted bytes.
        byte indexbits = new DataInputStream(new ByteArrayInputStream(tmpBytes)).readByte();
        boolean hasCellIndex32bits = ((indexbits & (byte)1) > 0);
        boolean hasCellIndex64bits = ((indexbits & (byte)2) > 0);
        boolean hasRepeateCountd32bits = ((indexbits & (byte)4) > 0);
        boolean hasRepeateCountd64bits = ((indexbits & (byte)8) > 0);
        byte[] repeateCountBytes = null;
        int bsize = 0;
        if (hasRepeateCountd32bits) {
            bsize = 4;
        } else if (hasRepeateCountd64bits) {
            bsize = 8;
        } else {
            bsize = 8;
            indexbits = (byte)(indexbits | (byte)8);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(bsize);
        DataOutputStream dos = new DataOutputStream(bos);
        if (hasRepeateCountd32bits) {
            dos.writeInt((int)repeateCount);
        } else if (hasRepeateCountd64bits) {
            dos.writeLong(repeateCount);
        } else {
            dos.writeLong(repeateCount);
        }

        repeateCountBytes = bos.toByteArray();
        int ilen = 0;
        if (hasCellIndex32bits) {
            ilen = 4;
        } else if (hasCellIndex64bits) {
            ilen = 8;
        }
        int repeateCountIndex = 2 + ilen;

        if (!hasRepeateCountd32bits && !hasRepeateCountd64bits) {
            byte[] newTmpBytes = new byte[tmpBytes.length + bsize];
            newTmpBytes[0] = indexbits;
            newTmpBytes[1] = tmpBytes[1];
            System.arraycopy(tmpBytes, 2, newTmpBytes, 2, ilen);
            System.arraycopy(repeateCountBytes, 0, newTmpBytes, repeateCountIndex, bsize);
            System.arraycopy(tmpBytes, repeateCountIndex, newTmpBytes, repeateCountIndex + bsize, tmpBytes.length - repeateCountIndex);
            tmpBytes = newTmpBytes;
        } else {
            for (int i = repeateCountIndex; i < bsize + repeateCountIndex; i++) {
                tmpBytes[i] = repeateCountBytes[i - repeateCountIndex];
            }
        }
        return tmpBytes;
    }

    /**
     * This method gets the cell index of a single cell byte array.
     *
     * @param tmpBytes the single cell byte array.
     * @return the cell index of a single cell.
     */
    private long getCellIndex(byte[] tmpBytes) throws Exception {
        // Returns -1 when the cell has no index field.
        long cellIndex = -1;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tmpBytes));
        byte indexbits = dis.readByte();
        boolean hasCellIndex32bits = ((indexbits & (byte)1) > 0);
        boolean hasCellIndex64bits = ((indexbits & (byte)2) > 0);
        indexbits = dis.readByte();
        if (hasCellIndex32bits) {
            cellIndex = dis.readInt();
        } else if (hasCellIndex64bits) {
            cellIndex = dis.readLong();
        }

        return cellIndex;
    }

    /**
     * This method reads a byte array from a data inputstream.
     *
     * @param dis the data input stream to be read.
     * @param numOfBytes the number of byte to be read.
     * @return the numOfBytes of byte array which is readed from the input stream.
     */
    private byte[] getBytes(DataInputStream dis, int numOfBytes) throws Exception {
        // read may return fewer bytes than asked, hence the loop. At end of stream it stops early
        // and the rest of the array stays zero, so the returned array is always numOfBytes long.
        int readBytes = 0;
        int resultBytesNum = numOfBytes;
        byte[] tmpBytes = new byte[numOfBytes];
        while (numOfBytes > 0) {
            readBytes = dis.read(tmpBytes, resultBytesNum - numOfBytes, numOfBytes);
            if (readBytes == -1) {
                break;
            }
            numOfBytes -= readBytes;
        }
        return tmpBytes;
    }

    /**
     * This method gets the section content bytes and strip off the section header
     *
     * @param binaryFilterArray the original in out byte array which holds the "cells as attachment".
     * @return the section content bytes without header
     */
    private byte[] stripOffHeaderAndGetSectionBytes(byte[] binaryFilterArray) throws Exception {
        // Header byte: 4 means a section index int comes first, 1 means a 32-bit body length
        // follows, and 2 means a 64-bit length, which is rejected. With no length flag the body
        // length is 0 and the result is empty.
        int bodyLength = 0;

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(binaryFilterArray));
            byte typeByte = dis.readByte();
            boolean hasContentLength32bits = ((typeByte & (byte)1) > 0);
            boolean hasContentLength64bits = ((typeByte & (byte)2) > 0);
            boolean hasSectionIndex = ((typeByte & (byte)4) > 0);

            if (hasSectionIndex) {
                // Kept so the same index can be written back when the header is rebuilt.
                sectionIndex = dis.readInt();
            }

            if (hasContentLength32bits) {
                bodyLength = dis.readInt();
            } else if (hasContentLength64bits) {
                throw new Exception("64 bit section length is not suppported. byte Array can support max size in the range of integer.");
            }

            binaryFilterArray = getBytes(dis, bodyLength);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return binaryFilterArray;
    }

    /**
     * This method adds the section header bytes to the sliced section bytes which is got from the original section.
     *
     * @param attachmentBytes the sliced section bytes without header.
     * @return the sliced section bytes with header.
     */
    private byte[] addSectionHeaderBytesToSlicedAttachment(byte[] attachmentBytes) throws Exception {
        int bodyLen = 0;
        int indexSize = 0;
        byte typeByte;
        byte[] indexSizeBytes = null;
        byte[] bodyLenBytes = null;


        if (attachmentBytes != null) {
            bodyLen = attachmentBytes.length;
        }

        // 0x05 combines the section index flag 4 with the 32-bit length flag 1. For example, index
        // 2 with a 30-byte body gives a 9-byte header and 39 bytes in all. A sectionIndex still at
        // -1 writes 0x01 and no index.
        if (sectionIndex >= 0) {
            typeByte = 0x05;
            indexSize = 4;

            ByteArrayOutputStream si_bos = new ByteArrayOutputStream();
            DataOutputStream si_dos = new DataOutputStream(si_bos);
            si_dos.writeInt(sectionIndex);
            indexSizeBytes = si_bos.toByteArray();
        } else {
            typeByte = 0x01;
        }

        ByteArrayOutputStream bl_bos = new ByteArrayOutputStream();
        DataOutputStream bl_dos = new DataOutputStream(bl_bos);
        bl_dos.writeInt(bodyLen);
        bodyLenBytes = bl_bos.toByteArray();

        indexSize = (indexSizeBytes != null)?indexSizeBytes.length:0;
        int bodyLenSize = (bodyLenBytes != null)?bodyLenBytes.length:0;
        byte[] sectionHeader = new byte[1 + indexSize + bodyLenSize];
        sectionHeader[0] = typeByte;
        if (indexSize > 0) {
            System.arraycopy(indexSizeBytes, 0, sectionHeader, 1, indexSize);
        }

        if (bodyLenSize > 0) {
            System.arraycopy(bodyLenBytes, 0, sectionHeader, 1 + indexSize, bodyLenSize);
        }

        byte[] sectionBytes = new byte[sectionHeader.length + bodyLen];
        System.arraycopy(sectionHeader, 0, sectionBytes, 0, sectionHeader.length);
        if (bodyLen > 0) {
            System.arraycopy(attachmentBytes, 0, sectionBytes, sectionHeader.length, bodyLen);
        }

        return sectionBytes;

    }
}
