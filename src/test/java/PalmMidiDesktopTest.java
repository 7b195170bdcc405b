/*
 * Exercises the desktop window against a copy of the sound database in a temporary folder, with
 * each test starting from that copy already opened through the Open menu. File dialogs are
 * answered by a background thread that waits for the dialog to show, sets its directory and file
 * name on the event thread, and hides it. That answerer is always started before the menu action
 * that opens the dialog, because the handler runs on the test thread and stays inside the modal
 * dialog until it is hidden. Results are checked through the window's list and title or by
 * reopening the written files.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The window's jobs, driven through its menu handler and its list's key listener. */
public class PalmMidiDesktopTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A dialog that nobody answers would block the test thread forever, so this limit turns that
     * into a failure.
     */
    @Rule public Timeout timeout = Timeout.seconds(60);
    PalmMidiDesktop pmd;
    File dir;

    /**
     * Copies a root classpath resource into the folder, replacing any existing file; SndPDBTest
     * reuses it.
     */
    static File copy(String name, File dir) throws Exception {
        File f = new File(dir, name);
        Files.copy(PalmMidiDesktopTest.class.getResourceAsStream("/" + name), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Waits on another thread for a shown dialog of the given type, then acts on it on the event thread. */
    static <T extends Dialog> void answer(Class<T> type, Consumer<T> action) {
        new Thread(() -> {
            try {
                // Polls every 100 ms for up to 200 rounds, about 20 seconds; if no dialog shows,
                // the thread ends quietly and the blocked test falls to the timeout.
                for (int n = 0; n < 200; n++) {
                    Thread.sleep(100);
                    for (Window w : Window.getWindows()) {
                        if (type.isInstance(w) && w.isShowing()) {
                            // Acts on the first match only, on the event thread where AWT
                            // components are changed.
                            EventQueue.invokeAndWait(() -> action.accept(type.cast(w)));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures here are only printed; the test notices them through wrong results or
                // the timeout.
                e.printStackTrace();
            }
        }).start();
    }

    void menu(String label, String file) {
        // Hiding the dialog ends its modal wait, and the handler then reads the chosen directory
        // and file.
        answer(FileDialog.class, fd -> { fd.setDirectory(dir.getPath()); fd.setFile(file); fd.setVisible(false); });
        pmd.actionPerformed(new ActionEvent(pmd, ActionEvent.ACTION_PERFORMED, label));
    }

    /**
     * Reads names from the file on disk, so assertions see what was saved rather than what the
     * window holds.
     */
    String[] names(String path) throws Exception {
        SndPDB db = new SndPDB(path);
        String[] names = new String[(int)db.getNumOfRecords()];
        for (int i = 0; i < names.length; i++) names[i] = db.getName(i);
        return names;
    }

    @Before public void open() throws Exception {
        dir = tmp.getRoot();
        copy("System_MIDI_Sounds.PDB", dir);
        pmd = new PalmMidiDesktop();
        menu("Open", "System_MIDI_Sounds.PDB");
    }

    @After public void close() {
        pmd.dispose();
    }

    @Test public void openListsNamesAndMarksDeleted() {
        assertEquals(10, pmd.list.getItemCount());
        assertEquals("Alarm", pmd.list.getItem(0));
        // Deleted records stay in the list, shown with a suffix after their name.
        assertEquals("Chime [Deleted]", pmd.list.getItem(1));
        assertEquals("Knock", pmd.list.getItem(9));
        assertEquals("PalmMidiDesktop - System_MIDI_Sounds.PDB", pmd.getTitle());
    }

    @Test public void importAppendsAndExportGivesBackTheMidiBytes() throws Exception {
        File tune = copy("tune.mid", dir);
        menu("Import", "tune.mid");
        assertEquals(11, pmd.soundfile.getNumOfRecords());
        assertEquals("tune", pmd.soundfile.getName(10));
        assertEquals("tune", pmd.list.getItem(10));

        pmd.list.select(10);
        menu("Export", "out.mid");
        // Export must give back exactly the bytes that were imported.
        assertArrayEquals(Files.readAllBytes(tune.toPath()), Files.readAllBytes(new File(dir, "out.mid").toPath()));
    }

    @Test public void deleteKeyThenSaveDropsTheRecord() throws Exception {
        pmd.list.select(2);
        KeyEvent del = new KeyEvent(pmd.list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        // Calling the listeners directly makes the key press take effect before the next line.
        for (KeyListener l : pmd.list.getKeyListeners()) l.keyPressed(del);
        // Unlike a deleted record, a removed record vanishes from the list, and later items move
        // up one place.
        assertEquals(9, pmd.list.getItemCount());
        assertEquals("Bird", pmd.list.getItem(2));

        // Save writes to the opened file without a dialog, so no answerer is needed.
        pmd.actionPerformed(new ActionEvent(pmd, ActionEvent.ACTION_PERFORMED, "Save"));
        String[] names = names(new File(dir, "System_MIDI_Sounds.PDB").getPath());
        assertEquals(9, names.length);
        assertFalse(Arrays.asList(names).contains("Fanfare"));
    }

    @Test public void saveAsWritesTheChosenFile() throws Exception {
        menu("Save As", "copy.PDB");
        assertArrayEquals(names(new File(dir, "System_MIDI_Sounds.PDB").getPath()), names(new File(dir, "copy.PDB").getPath()));
    }

    @Test public void aboutClosesWithOk() {
        // A one-element array lets the lambda hand the dialog back to the test.
        About[] seen = new About[1];
        answer(About.class, about -> {
            seen[0] = about;
            for (Component c : about.getComponents()) {
                // Fires each button's action listeners, whatever the button's label.
                if (c instanceof Button) c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "OK"));
            }
        });
        pmd.actionPerformed(new ActionEvent(pmd, ActionEvent.ACTION_PERFORMED, "About"));
        // The handler returns only after the dialog is gone, so it must be modal and no longer
        // showing.
        assertTrue(seen[0].isModal());
        assertFalse(seen[0].isShowing());
    }
}
