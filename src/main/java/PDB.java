/*
 * Reads and writes a database file made of a 78-byte header, a table of 8-byte record entries and
 * then the record bytes, with every multi-byte value big endian. open fills the header fields and
 * builds one Record per table entry, and each Record reads its own bytes. Callers then edit the
 * in-memory list, and saveAs rewrites the whole file from the fields and the list. numOfRecords
 * must match the list size, which setRecord and removeRecord keep by changing both together.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class PDB {
    String filename; /* filename of this database */
    String title; /* database title */
    short attr;    /* database attribute */
    short version; /* version */
    int creationDate; /* creation time */
    int modificationDate; /* modification time */
    int lastBackupDate; /* last backup time */
    int modificationNumber;
    int appInfoArea; /* for palm internal use */
    int sortInfoArea; /* for palm internal use */
    int type; /* pdb type */
    int creator; /* 4letters. pdb creator */
    int uniqueIDSeed; /* for palm internal use */
    int nextRecordListID; /* for palm internal use */
    int numOfRecords; /* number of records */
    private Vector recordList; /* each record list */
    /**
     * The header is 32 bytes of title, two shorts, ten ints and a final short for the record
     * count: 32 + 4 + 40 + 2 = 78.
     */
    public static final int HEADERSIZE = 78; /* HEADERSIZE is actual header size */
    public PDB() {
	title = null;
	attr = 2;
	version = 0;
	creationDate = 1;
	modificationDate = 1;
	lastBackupDate = 1;
	modificationNumber = 0;
	type = 0;
	creator = 0;
	uniqueIDSeed = 0;
	nextRecordListID = 0;
	numOfRecords = 0;
    }
    public PDB(String filename) throws IOException {
	try {
	    open(filename);
	} catch (IOException e) {
	    throw e;
	}
    }
    public int getType() {
	return type;
    }
    public void  setType(int type) {
	this.type = type;
    }
    public int getCreator() {
	return creator;
    }
    public void setCreator(int creator) {
	this.creator = creator;
    }
    public void open(String filename) throws IOException {
	RandomAccessFile fp = null;
	try {
	    recordList = new Vector();
	    fp = new RandomAccessFile(filename, "r");
	    this.filename = filename;
	    
	    byte[] bytearray = new byte[32];
	    fp.seek(0);
	    fp.read(bytearray);
	    int i = 0;
	    // The title runs to the first zero byte, or is all 32 bytes if none is found.
	    for (i = 0; i < bytearray.length && bytearray[i] != 0; i++);
	    title = new String(bytearray, 0, i);
	    // readInt() and readShort() read data in big endian.
	    fp.seek(32);
	    attr = fp.readShort();
	    version = fp.readShort();
	    creationDate = fp.readInt();
	    modificationDate = fp.readInt();
	    lastBackupDate = fp.readInt();
	    modificationNumber = fp.readInt();
	    appInfoArea = fp.readInt();
	    sortInfoArea = fp.readInt();
	    type = fp.readInt();
	    creator = fp.readInt();
	    uniqueIDSeed = fp.readInt();
	    nextRecordListID = fp.readInt();
	    // After this read the pointer sits at byte 78, where the record table starts, and each
	    // Record constructor leaves it at the next entry.
	    numOfRecords = fp.readUnsignedShort();
	    for (i = 0; i < numOfRecords; i++) {
		Record record = new Record(this, i, fp);
		recordList.addElement(record);
	    }
	    fp.close();
	} catch (IOException e) {
	    // A failed read still closes the file before the exception goes on.
	    if (fp != null) {
		fp.close();
	    }
	    throw e;
	}
    }
    public void setRecord(int index, Record record) {
	// The whole attribute byte is replaced, which also clears any deleted mark.
	record.setAttr(Record.ATTR_DIRTY);
	// Any index at or past the end appends, so index 32767 on a five-record list stores the record
	// at index 5.
	if (index >= numOfRecords) {
	    recordList.addElement(record);
	    numOfRecords++;
	} else {
	    recordList.setElementAt(record, index);
	}
    }
    public Record getRecord(int index) {
	if (index < 0 || index >= numOfRecords) {
	    return null;
	}
	return (Record)recordList.elementAt(index);
    }
    /**
     * Unlike deleteRecord, this drops the record from both the list and the count; out-of-range
     * indexes are ignored.
     */
    public void removeRecord(int index) {
	if (numOfRecords > 0 && index >= 0 && index < numOfRecords) {
	    recordList.removeElementAt(index);
	    numOfRecords--;
	}
    }
    public boolean IsDeleted(int index) {
	Record record = getRecord(index);
	if (record != null) {
	    return record.IsDeleted();
	}
	return false;
    }
    public void deleteRecord(int index) {
	Record record = getRecord(index);
	if (record != null) {
	    record.markDeleted(true);
	}  
    }
    public void undeleteRecord(int index) {
	Record record = getRecord(index);
	if (record != null) {
	    record.markDeleted(false);
	}  
    }
    public long getNumOfRecords() {
	return numOfRecords;
    }
    public void save() throws IOException {
	try {
	    saveAs(filename);
	} catch (IOException e) {
	    throw e;
	}
    }
    public void saveAs(String filename) throws IOException {
	RandomAccessFile fp = null;
	try {
	    // Any file under the target name is deleted first, so no bytes from an old, longer file
	    // remain.
	    File file = new File(filename);
	    file.delete();
	    fp = new RandomAccessFile(filename, "rw");
	    long pos;
	    modificationDate = lastBackupDate + 1;
	    /* startHeader */
	    fp.seek(0);
	    fp.writeBytes(title);
	    // writeBytes writes one byte per character, so title.length() is the offset just past the
	    // title, where its terminating zero goes.
	    fp.seek(title.length());
	    fp.writeByte(0);
	    fp.seek(32);
	    fp.writeShort(attr);
	    fp.writeShort(version);
	    fp.writeInt(creationDate);
	    fp.writeInt(modificationDate);
	    fp.writeInt(lastBackupDate);
	    fp.writeInt(modificationNumber);
	    fp.writeInt(appInfoArea);
	    fp.writeInt(sortInfoArea);
	    fp.writeInt(type);
	    fp.writeInt(creator);
	    fp.writeInt(uniqueIDSeed);
	    fp.writeInt(nextRecordListID);
	    fp.writeShort(numOfRecords);
	    
	    // Record data begins right after the header and the table; three records of 10, 20 and 5
	    // bytes get offsets 102, 112 and 132.
	    pos = HEADERSIZE + numOfRecords * Record.SIZE;
	    for (int i=0; i < numOfRecords; i++) {
		Record record = (Record)recordList.elementAt(i);
		record.offset = pos;
		/* Write record header */
		record.saveHeader(fp);
		pos += record.data.length;
	    }
	    // Data goes out in a second pass, seeking to each offset set above.
	    for (int i=0; i < numOfRecords; i++) {
		Record record = (Record)recordList.elementAt(i);
		fp.seek(record.offset);
		record.saveData(fp);
	    }
	    fp.close();
	    
	} catch (IOException e) {
	    if (fp != null) {
		fp.close();
	    }
	    throw e;
	}
    }
    /**
     * Wraps the file named by the first argument into a record with the same layout
     * SndPDB.importSMF builds, cutting the name to 31 bytes, appends it to a fixed database file
     * and saves that file.
     */
    public static void main(String[] argv) {
	try {
	    RandomAccessFile input = new RandomAccessFile(argv[0], "r");
	    byte[] filename = argv[0].getBytes();
	    byte[] data = new byte[6 + Math.min(filename.length, 31) + 1 + (int)input.length()];
	    data[0] = 'P';
	    data[1] = 'M';
	    data[2] = 'r';
	    data[3] = 'c';
	    data[5] = 0;
	    /* name is limited to 31 bytes */
	    int i;
	    for (i=0; i < 31 && i < filename.length; i++) {
		data[6 + i] = filename[i];
	    }
	    data[6 + i] = 0;
	    
	    input.read(data, 6 + i + 1, (int)input.length());
	    // Byte 4 holds where the file bytes start, past the six lead bytes, the name and its zero;
	    // a 4-byte name gives 11.
	    data[4] = (byte)(6 + i + 1);
	    PDB db = new PDB("System_MIDI_Sounds.PDB");
	    Record r = new Record();
	    r.setData(data, data.length);
	    db.setRecord(32767, r);
	    db.save();
	    input.close();
	} catch (Exception e) {
	    System.out.println(e);
	    System.exit(1);
	}
    }

}
