/*
 * Handles MIDI sound records: the constructor rejects files of any other type, importSMF wraps a
 * MIDI file into a record, exportSMF writes it back out, and getName reads the stored name. Each
 * record holds four marker bytes, a byte giving where the MIDI data starts, a zero byte, the name
 * and its zero, then the MIDI file unchanged.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SndPDB extends PDB{
    public SndPDB(String filename) throws IOException {
	try {
	    open(filename);
        // The four type characters are packed high byte first, matching how open read the type
        // field with readInt.
        if (getType() != (('s'<<24) | ('m'<<16) | ('f'<<8) | 'r')) {
		throw new IOException("This is not a SMF database");
	    }
	} catch (IOException e) {
	    throw e;
	}
    }
    public void importSMF(int index, String smf) throws IOException {
        Record r;
        if (index >= numOfRecords) {
            r = new Record();
        } else {
        r = getRecord(index);
        }
        // r is null only for a negative index, and then the call does nothing.
        if (r != null) {
        try {
                String title = (new File(smf)).getName();
        // The .mid suffix is stripped ignoring case. The remaining name must be under 32
        // bytes to fit with its NUL.
        if (title.toLowerCase().endsWith(".mid")) {
                title = title.substring(0, title.length() - 4);
        }
        byte[] titleBuf = title.getBytes();
        if (titleBuf.length < 32) {
            RandomAccessFile fp = new RandomAccessFile(smf, "r");
            try {
            int i;
            // The zero after the name needs no write, since a new Java array starts as all zeros;
            // a 4-byte name places the MIDI data at 11.
            byte[] data = new byte[(int)(6 + titleBuf.length + 1 + fp.length())];
            fp.read(data, 6 + titleBuf.length + 1, (int)fp.length());
            data[0] = 'P';
            data[1] = 'M';
            data[2] = 'r';
            data[3] = 'c';
                data[4] = (byte)(6 + titleBuf.length + 1);
            data[5] = 0;
            for (i=0; i < titleBuf.length; i++){
                data[6 + i] = titleBuf[i];
                }

            r.setData(data, data.length);
            // An existing record has its data replaced in place, so only a new one goes through
            // setRecord to be appended.
            if (index >= numOfRecords) {
                setRecord(index, r);
            }   
            } finally {
            fp.close();
            }
        } else throw new IOException("Too long filename");
        } catch (IOException e) {
                throw e;
        }
        }
    }

    public void exportSMF(int index, String smf) throws IOException {
        try {
        Record r = getRecord(index);
        if (r == null) {
            return;
        }
        byte[] data = new byte[r.getDataLength()];
        r.getData(data, r.getDataLength());
        // With a 4-byte name, byte 4 is 11 and size is the record length minus 11, which is the
        // length of the imported file.
        byte offset = data[4];
        int size = r.getDataLength() - offset;
        FileOutputStream fp = new FileOutputStream(smf);
        try {
        fp.write(data, offset, size);
        } finally {
        fp.close();
        }
        } catch (IOException e) {
        throw e;
        }
    }

    public String getName(int index) {
        Record r = getRecord(index);
        if (r != null) {
        // 6 header bytes followed by a name of up to 32 bytes
        byte[] buf = new byte[6 + 32];
        r.getData(buf, buf.length);
        int i;
        // The scan stops at the first zero or after 32 name bytes; when the record is shorter,
        // getData copies fewer bytes and the rest of buf stays zero.
        for (i=0; 6 + i < buf.length && buf[6 + i] != 0; i++);
        return new String(buf, 6, i);
        }
        return null;
    }
    
    public static void main(String[] argv) {
    try {
        SndPDB sndfile = new SndPDB("System_MIDI_Sounds.PDB");
        long n = sndfile.getNumOfRecords();
        System.out.println(n);
        for (int i=0; i < n; i++) {
        System.out.println(sndfile.getName(i));
        }
        // deleteRecord only marks records, and ignores indexes past the end.
        int pos = 9;
        sndfile.deleteRecord(pos);
        pos = 8;
        sndfile.deleteRecord(pos);
        pos = 7;
        sndfile.deleteRecord(pos);
                sndfile.save();
            
    } catch (Exception e) {
        System.out.println(e);
        System.exit(1);
    }
    }
}
