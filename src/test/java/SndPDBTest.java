/*
 * Runs the PDB and SndPDB command-line tools in a separate JVM whose working directory is the
 * temporary folder holding the database copy. It also checks the database classes directly: type
 * and name checks on import, removal of a mid extension, record layout against Standard MIDI File
 * chunk lengths, delete and undelete flags, removal by index, and saving over an existing file.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two command-line tools, and the database rules that the window and the tools rest on. */
public class SndPDBTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File dir, pdb;

    @Before public void setUp() throws Exception {
        dir = tmp.getRoot();
        pdb = PalmMidiDesktopTest.copy("System_MIDI_Sounds.PDB", dir);
    }

    String run(String... args) throws Exception {
        // Finds the classes' location from where PDB was loaded, so the child JVM runs the same
        // build.
        String cp = new File(PDB.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String[] cmd = new String[3 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = cp;
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Relative paths given to the tools resolve against the temporary folder, and merged
        // stderr lets a failure's output be seen.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waiting keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // The output is the failure message, so a nonzero exit shows what the tool printed.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test public void sndPdbToolListsAndMarksSevenToNineDeleted() throws Exception {
        // The first line is the record count, followed by one name per line; unlike the window,
        // the tool adds no deleted mark.
        String[] lines = run("SndPDB").split("\n");
        assertEquals("10", lines[0].trim());
        assertEquals("Alarm", lines[1].trim());
        assertEquals("Chime", lines[2].trim());
        assertEquals("Knock", lines[10].trim());
        SndPDB db = new SndPDB(pdb.getPath());
        assertFalse(db.IsDeleted(6));
        assertTrue(db.IsDeleted(7) && db.IsDeleted(8) && db.IsDeleted(9));
    }

    @Test public void pdbToolAppendsTheFileUnderItsCappedName() throws Exception {
        String arg = "a_rather_long_folder_name_for_songs/tune.mid";
        new File(dir, "a_rather_long_folder_name_for_songs").mkdir();
        File tune = PalmMidiDesktopTest.copy("tune.mid", new File(dir, "a_rather_long_folder_name_for_songs"));
        run("PDB", arg);
        SndPDB db = new SndPDB(pdb.getPath());
        assertEquals(11, db.getNumOfRecords());
        // The stored name is the argument as given, folder included, cut to its first 31
        // characters.
        assertEquals(arg.substring(0, 31), db.getName(10));
        File out = new File(dir, "out.mid");
        db.exportSMF(10, out.getPath());
        assertArrayEquals(Files.readAllBytes(tune.toPath()), Files.readAllBytes(out.toPath()));
    }

    static void assertRefused(String message, File file, String smf) throws Exception {
        try {
            // Index 32767 makes the record land at the end, as the last test shows with index 10.
            new SndPDB(file.getPath()).importSMF(32767, smf);
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test public void refusesOtherTypesAndLongNamesAndStripsMid() throws Exception {
        File other = new File(dir, "other.PDB");
        PDB db = new PDB(pdb.getPath());
        db.setType(0x44415441);
        db.saveAs(other.getPath());
        // With a null MIDI path, the refusal can only come from the database type check.
        assertRefused("This is not a SMF database", other, null);

        File longName = new File(dir, "abcdefghijklmnopqrstuvwxyz012345.mid");
        Files.write(longName.toPath(), new byte[] {1});
        // The 32-character base name is refused before the one-byte content matters.
        assertRefused("Too long filename", pdb, longName.getPath());

        SndPDB snd = new SndPDB(pdb.getPath());
        snd.importSMF(32767, PalmMidiDesktopTest.copy("Bell.MID", dir).getPath());
        // The uppercase MID extension is stripped from the record name as well.
        assertEquals("Bell", snd.getName(10));
    }

    @Test public void recordLengthsMatchTheirMidiData() throws Exception {
        SndPDB db = new SndPDB(pdb.getPath());
        for (int i = 0; i < db.getNumOfRecords(); i++) {
            Record r = db.getRecord(i);
            byte[] data = new byte[r.getDataLength()];
            r.getData(data, data.length);
            // Byte 4 gives the offset where the MIDI data starts. By the SMF layout, a 14-byte
            // header chunk and the track chunk's 8-byte header put the track length, read
            // big-endian, at start+18; a record of exactly one track therefore spans 22 + track
            // bytes.
            int start = data[4];
            int track = ((data[start + 18] & 0xff) << 24) | ((data[start + 19] & 0xff) << 16) | ((data[start + 20] & 0xff) << 8) | (data[start + 21] & 0xff);
            assertEquals(db.getName(i), data.length - start, 22 + track);
        }
    }

    @Test public void deleteUndeleteAndRemove() throws Exception {
        SndPDB db = new SndPDB(pdb.getPath());
        assertTrue(db.IsDeleted(1));
        assertFalse(db.IsDeleted(0));
        db.deleteRecord(0);
        assertTrue(db.IsDeleted(0));
        db.undeleteRecord(0);
        assertFalse(db.IsDeleted(0));
        // Undeleting leaves only the dirty flag set.
        assertEquals(Record.ATTR_DIRTY, db.getRecord(0).getAttr());

        db.removeRecord(10);
        // Indexes past either end are ignored, leaving the count at 10.
        db.removeRecord(-1);
        assertEquals(10, db.getNumOfRecords());
        db.removeRecord(0);
        assertEquals(9, db.getNumOfRecords());
        // Later records shift down one place after a removal.
        assertEquals("Chime", db.getName(0));
    }

    @Test public void saveAsOverALongerFileKeepsOnlyWhatWasSaved() throws Exception {
        File target = new File(dir, "old.PDB");
        Files.write(target.toPath(), new byte[2000]);
        SndPDB db = new SndPDB(pdb.getPath());
        db.saveAs(target.getPath());
        // The target's old 2000 bytes must not survive past what was written, so its length
        // follows the source, two bytes shorter.
        assertEquals(pdb.length() - 2, target.length());
        SndPDB back = new SndPDB(target.getPath());
        assertEquals(10, back.getNumOfRecords());
        Record last = db.getRecord(9), again = back.getRecord(9);
        byte[] a = new byte[last.getDataLength()], b = new byte[again.getDataLength()];
        last.getData(a, a.length);
        again.getData(b, b.length);
        assertArrayEquals(a, b);
    }
}
