/*
 * Holds one database record: its data offset, attribute byte, 3-byte unique ID and its bytes.
 * PDB.open builds each Record from one 8-byte table entry and the bytes it points to, and
 * PDB.saveAs sets offset and then calls saveHeader and later saveData.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

public class Record {
    long offset; /* for internal use */
    byte attr;   /* record attributes */
    int uniqueID;/* only first 3 bytes are used! */
    byte[] data;
    public static final int SIZE = 8;
    public static final byte ATTR_SECRET = 0x10;
    public static final byte ATTR_BUSY = 0x20;
    public static final byte ATTR_DIRTY = 0x40;
    public static final byte ATTR_DELETED = (byte)0x80;
    public Record() {
	uniqueID = 0;
    }
    /**
     * The length runs to the next entry's data offset, or to the end of the file for the last
     * record.
     */
    public Record(PDB db, int index, RandomAccessFile fp) throws IOException {
	try {
	    // The 4-byte offset is built from two unsigned halves, high times 65536 plus low.
	    this.offset = fp.readUnsignedShort() * 65536 + fp.readUnsignedShort();
	    attr = fp.readByte();
	    uniqueID = fp.readByte() * 65536 + fp.readUnsignedShort();
	    
	    // The pointer now sits at the next table entry, whose offset field marks this record's
	    // end; seeking back to pos afterwards lets the next Record read that entry. Offsets 94 and
	    // 130 give a length of 36.
	    long pos = fp.getFilePointer();
	    long len;
	    if (index < db.getNumOfRecords() - 1L) {
	        len = fp.readUnsignedShort() * 65536 + fp.readUnsignedShort() - this.offset;
	    } else {
	        len = fp.length() - this.offset;
	    }
	    fp.seek(this.offset);
	    data = new byte[(int)len];
	    // A short read means the offsets point past the end of the file.
	    if (len != fp.read(data, 0, (int)len)) {
	        throw new IOException("File is broken");
	    }
	    fp.seek(pos);
	} catch(IOException e) {
	    throw e;
	}
    }
    public int getUniqueID() {
	return uniqueID;
    }
    public void setUniqueID(int id) {
	uniqueID = id;
    }
    public byte getAttr() {
	return attr;
    }
    public void setAttr(byte attr) {
	this.attr = attr;
    }
    public void markDeleted(boolean flag) {
	if (flag) {
	    attr = ATTR_DELETED;
	} else {
	    attr = ATTR_DIRTY;
	}
    }
    /**
     * This tests for exactly the deleted value, so a record whose attribute byte has other bits
     * set as well is reported as not deleted.
     */
    public boolean IsDeleted() {
	if (attr == ATTR_DELETED) {
	    return true;
	}
	return false;
    }
    public int getData(byte[] buf, int size) {
	int i;
	for (i=0; i < size && i < data.length; i++) {
	    buf[i] = data[i];
	}
	return i;
    }
    public int setData(byte[] buf, int size) {
	data = null;
	data = new byte[size];
	for (int i=0; i < size; i++) {
	    data[i] = buf[i];
	}
	return 0;
    }
    public int getDataLength() {
	return data.length;
    }
    /**
     * Writes the 8-byte entry: a 4-byte offset, the attribute byte and the low three bytes of the
     * ID, high byte first.
     */
    public void saveHeader(RandomAccessFile fp) throws IOException {
	try {
	    fp.writeInt((int)offset);
	    fp.writeByte(attr);
	    fp.writeByte((uniqueID & 0xff0000) >>> 16);
	    fp.writeByte((uniqueID & 0xff00) >>> 8);
	    fp.writeByte(uniqueID & 0xff);
	} catch(IOException e) {
	    throw e;
	}
    }
    public void saveData(RandomAccessFile fp) throws IOException {
	try {
	    for (int i=0; i < data.length; i++) {
		fp.writeByte(data[i]);
	    }
	} catch (IOException e) {
	    throw e;
	}
    }
}
