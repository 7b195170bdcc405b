/*
 * Runs a window that lists the records of one sound database and edits it through a File menu,
 * with a Help entry that opens the About dialog. List positions mirror record indexes: Open
 * rebuilds the list in record order, Import appends one item for the appended record, and the
 * Delete key removes the same index from both. Every menu command runs in actionPerformed, and any
 * IOException there prints the error and ends the program.
 */
import java.awt.AWTEvent;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

public class PalmMidiDesktop extends Frame implements ActionListener {
    SndPDB soundfile;
    List list;
    /**
     * Delete removes the record outright rather than marking it, so list and record indexes stay
     * aligned.
     */
    static class KeyEventHandler extends KeyAdapter {
    private PalmMidiDesktop desktop;
    KeyEventHandler(PalmMidiDesktop desktop) {
	    this.desktop = desktop;
    }
    public void keyPressed(KeyEvent e) {
	    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            int index = desktop.list.getSelectedIndex();
            // The list holds items only after a file has been opened, so a selected index means
            // soundfile is set.
            if (index != -1) {
        		desktop.soundfile.removeRecord(index);
        		desktop.list.remove(index);
            }
	    } 
    }
    }
    public PalmMidiDesktop() {
	super("Palm MIDI Dekstop");
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	soundfile = null;
	MenuBar menubar = new MenuBar();
	
	Menu menu = new Menu("File");
	
	MenuItem item = new MenuItem("Open");
	menu.add(item);
	item.addActionListener(this);
	
	item = new MenuItem("Save");
	menu.add(item);
	item.addActionListener(this);
	
	item = new MenuItem("Save As");
	menu.add(item);
	item.addActionListener(this);
	
	menu.addSeparator();
	
	item = new MenuItem("Import");
	menu.add(item);
	item.addActionListener(this);
	
	item = new MenuItem("Export");
	menu.add(item);
	item.addActionListener(this);
	
	menu.addSeparator();
	
	item = new MenuItem("Exit");
	menu.add(item);
	item.addActionListener(this);
	menubar.add(menu);
	
	menu = new Menu("Help");
	item = new MenuItem("About");
	menu.add(item);
	item.addActionListener(this);
	menubar.add(menu);
	
	setMenuBar(menubar);
	list = new List(10, false);
	KeyEventHandler kl = new KeyEventHandler(this);
	list.addKeyListener(kl);
	add(list);
	pack();
	show();
    }
    
    public void actionPerformed(ActionEvent e) {
	try {
	    String command = e.getActionCommand();
	    
	    if (command.equals("Exit")) {
		System.exit(0);
	    } else if (command.equals("Open")) {
		FileDialog fd = new FileDialog(this, "Open", FileDialog.LOAD);
		fd.setDirectory(".");
		fd.show(); /* blocked */
		String dir = fd.getDirectory();
		String file = fd.getFile();
		if (file != null && file != "") {
		    // A file whose type check fails throws here, which ends the program through the catch
		    // below.
		    soundfile = new SndPDB(new File(dir, file).getPath());
		    list.removeAll();
		    long size = soundfile.getNumOfRecords();
		    for (int i=0; i < size; i++) {
			// Records marked deleted stay listed with a suffix, so positions still match record
			// indexes.
			if (!soundfile.IsDeleted(i)) {
			    list.addItem(soundfile.getName(i));
			} else {
			    list.addItem(soundfile.getName(i) + " [Deleted]");
			}
		    }
		    if (soundfile != null) {
			setTitle("PalmMidiDesktop - " + (new File(file)).getName());
		    }
		}
	    } else if (command.equals("Save")) {
		if (soundfile != null) {
		    soundfile.save();
		}
	    } else if (command.equals("Save As")) {
		FileDialog fd = new FileDialog(this, "Save As", FileDialog.SAVE);
		fd.setDirectory(".");
		fd.show(); /* blocked */
		String dir = fd.getDirectory();
		String file = fd.getFile();
		if (soundfile != null && file != null) {
		    soundfile.saveAs(new File(dir, file).getPath());
		}
	    } else if (command.equals("Import")) {
		// Requiring fewer than 32767 records keeps index 32767 at or past the end, so importSMF
		// appends a new record.
		if (soundfile != null && soundfile.getNumOfRecords() < 32767) {
		    // Ask the name of midi file
		    int index = 32767; // past the last record, so the import is appended
		    FileDialog fd = new FileDialog(this, "Import MIDI file", FileDialog.LOAD);
		    fd.setDirectory(".");
		    fd.setFile("*.MID");
		    
		    fd.show(); /* blocked */
		    String dir = fd.getDirectory();
		    String file = fd.getFile();
		    
		    if( file != null && file != ""){
			soundfile.importSMF(index, (new File(dir, file).getPath()));
			// The appended record is the last one, so with five records before the import, idx is
			// 5.
			int idx = (int)soundfile.getNumOfRecords() - 1;
			String name = soundfile.getName(idx);
			list.addItem(name);
		    }
		} 
	    } else if (command.equals("Export")) {
		// If there is no record, return 
		int index = list.getSelectedIndex();
		if (index != -1) {
		    // Ask the name of midi file; don't forget to add '.MID' in the filename 
		    FileDialog fd = new FileDialog(this, "Export MIDI file", FileDialog.SAVE);
		    
		    // The suggested file name is the record's stored name with .MID added.
		    fd.setFile(soundfile.getName(index) + ".MID");
		    fd.show(); /* blocked */
		    String file = fd.getFile();
		    String dir = fd.getDirectory();
		    if( file != null && file != "")
		    if (soundfile != null) {
			// exportSMF writes the record bytes from the offset stored in byte 4, which is the
			// MIDI file without its name prefix.
			soundfile.exportSMF(index, new File(dir, file).getPath());
		    }
		}
	    } else if (command.equals("About")) {
		new About(this);
	    }
	} catch (IOException ex) {
	    System.out.println(ex);
	    System.exit(1);
	}
    }
    /**
     * Closing the main window ends the program; the constructor enables window events so this
     * override receives them.
     */
    public void processWindowEvent(WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	    System.exit(0);
	}
    }
    public static void main(String[] args) {
	PalmMidiDesktop pmd = new PalmMidiDesktop();
	pmd.setSize(300, 200);
	pmd.show();
    }
}
