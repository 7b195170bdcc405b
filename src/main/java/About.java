/*
 * Shows a modal dialog with two text labels and an OK button, laid out north, center and south.
 * Pressing OK or closing the window disposes it.
 */
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class About extends Dialog implements ActionListener{
    static class WindowEventHandler extends WindowAdapter {
	private About about;
	WindowEventHandler(About about) {
	    this.about = about;
	}
	public void windowClosing(WindowEvent e) {
	    about.dispose();
	}
    }
    public About(Frame parent) {
	super(parent, "About Palm MIDI Desktop", true);
	// Window events must be enabled so processWindowEvent receives the closing event, and the
	// override then disposes the dialog.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	Button button;
	button = new Button("OK");
	add("North", new Label("Palm MIDI Desktop 0.1"));
	add("Center", new Label("(c)Taro Example All Rights Reserved."));
	add("South", button);
	button.addActionListener(this);
	pack();
	show();
    }
    public void actionPerformed(ActionEvent e) { 
	dispose();
    }
    public void processWindowEvent(WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING)
	    dispose();
    }
}
