package sydetro;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

import org.gjt.sp.jedit.AbstractOptionPane;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.gui.HistoryTextField;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.Log;

/**
 Manages plug-in options, developing the option panel and saving the
 result into jEdit's properties.
  
*/
public class JHPOptionPane extends AbstractOptionPane
{
	/**
	 * Key under which the chosen stylesheet path is stored. It is read here, in _save and when the
	 * file chooser is first opened.
	 */
	static final String PKEY_CSS_FILE = JHPPlugin.OPTION_PREFIX + ".css-file";
	/**
	 * Fallback used when no path is stored. It is a class-resource path rather than a file on
	 * disk, so the chooser does not treat it as a starting directory.
	 */
	static final String DEFAULT_CSS = "/resources/index.css";

	private JButton selectCSS;
	private HistoryTextField cssLocation;
	private JTextField backTF;
	private JTextField forwardTF;
	private JTextField refreshTF;
	private JTextField incrTF;
	private JTextField decrTF;
	private JTextField resetTF;
	private JTextField toggleTF;
	private JSpinner fontSizeSNR;
	private JSpinner fontMaxSNR;
	private JSpinner fontMinSNR;
	private JSpinner fontChgSNR;
	private JCheckBox toggleCB;
	
	public JHPOptionPane()
	{
		super("sydetro");
	}

	/****************************************************************************/
	
	protected void _init()
	{
	    JPanel panel = null;
        
		// CSS File selection
		addSeparator(JHPPlugin.OPTION_PREFIX + "css-file-sep");
		// The field is read-only, so the path changes only through the file chooser. The loaded
		// value is put into the history first so it stays selectable.
		cssLocation =
		    new HistoryTextField("sydetro.css-file-history", false, true);
		cssLocation.setColumns(40);
		String def = jEdit.getProperty(PKEY_CSS_FILE, DEFAULT_CSS);
		cssLocation.setText(def);
		cssLocation.addCurrentToHistory();
		cssLocation.setEditable(false);
		selectCSS = new JButton("...");
		selectCSS.addActionListener(new PickCSSFile());
		
		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    panel.add(cssLocation);
	    panel.add(selectCSS);
	    addComponent("CSS:", panel);
		
		// Key bindings
		addSeparator(JHPPlugin.OPTION_PREFIX + "keybinding-sep");
		backTF =
			addTextField("sydetro.back.label", 
					JHPPlugin.PROPERTY_PREFIX + "back.keystroke");
		forwardTF =
			addTextField("sydetro.forward.label", 
					JHPPlugin.PROPERTY_PREFIX + "forward.keystroke");
		refreshTF =
			addTextField("sydetro.refresh.label",
					JHPPlugin.PROPERTY_PREFIX + "refresh.keystroke");
		incrTF =
			addTextField("sydetro.increment.label",
					JHPPlugin.PROPERTY_PREFIX + "increment.keystroke");
		resetTF =
			addTextField("sydetro.reset.label",
                    JHPPlugin.PROPERTY_PREFIX + "reset.keystroke");
		decrTF =
			addTextField("sydetro.decrement.label",
					JHPPlugin.PROPERTY_PREFIX + "decrement.keystroke");
		toggleTF =
			addTextField("sydetro.toggle.label",
					JHPPlugin.PROPERTY_PREFIX + "toggle.keystroke");
		
		// Other settings...
		addSeparator(JHPPlugin.OPTION_PREFIX + "other-sep");
		toggleCB =
			new JCheckBox(
					jEdit.getProperty("sydetro.toggle.label",
							"show-nav"),
					jEdit.getBooleanProperty(JHPPlugin.PROPERTY_PREFIX + "show-nav"));
		addComponent(toggleCB);
		
		fontSizeSNR =
			addSpinner("sydetro.font-size-pct.label",
					JHPPlugin.PROPERTY_PREFIX + "font-size-pct", 75, 150);
		fontMaxSNR =
			addSpinner("sydetro.font-size-max.label",
					JHPPlugin.PROPERTY_PREFIX + "font-size-max", 100, 150);
		fontMinSNR =
			addSpinner("sydetro.font-size-min.label",
					JHPPlugin.PROPERTY_PREFIX + "font-size-min", 75, 100);
		fontChgSNR =
			addSpinner("sydetro.font-size-chg.label",
					JHPPlugin.PROPERTY_PREFIX + "font-size-chg", 1, 20);
	}

	/**
	 Adds a new text field to the panel, linked to the 
	 given property. 
	 @param labelProp The property key for the field's label.
	 @param valueProp The property key for the field's value.
	 @return The JTextField being added
	*/
	private JTextField addTextField(String labelProp, String valueProp)
	{
		JTextField tf = new JTextField(10);
		tf.setText(jEdit.getProperty(valueProp, ""));
		addComponent(jEdit.getProperty(labelProp, labelProp), tf);
		return tf;
	}
	
	/**
	 Adds a numeric spinner to the panel, linked to the given
	 property.
	 
	 @param labelProp The property key for the spinner's label.
	 @param valueProp The property key for the spinner's value.
	 @return The spinner being added
	 */
	private JSpinner addSpinner(String labelProp, String valueProp,
			int min, int max)
	{
		// The stored value must already lie within min..max. SpinnerNumberModel's constructor
		// throws IllegalArgumentException for a value outside its bounds, and an unset property
		// falls back to 100.
		SpinnerNumberModel model =
			new SpinnerNumberModel(
					jEdit.getIntegerProperty(valueProp, 100), 
					min, max, 1);
		model.setValue(new Integer(jEdit.getIntegerProperty(valueProp, 100)));
		JSpinner snr = new JSpinner(model);
		addComponent(jEdit.getProperty(labelProp, labelProp), snr);
		return snr;
	}
	
	/****************************************************************************/
	
	protected void _save()
	{
		StringBuffer errors = null;
		String sel, cur;
		
		// CSS file setting
		sel = cssLocation.getText();
		cur = jEdit.getProperty(PKEY_CSS_FILE, DEFAULT_CSS);
		// Paths are compared as File objects, not as raw strings, so the property is rewritten
		// only when the selected path differs from the stored one.
		if (! (new File(sel)).equals(new File(cur)))
		{
		    jEdit.setProperty(PKEY_CSS_FILE, sel);
		}
		
		// Keys
		errors = new StringBuffer();
		saveKeyStroke("back", backTF, errors);
		saveKeyStroke("forward", forwardTF, errors);
		saveKeyStroke("refresh", refreshTF, errors);
		saveKeyStroke("increment", incrTF, errors);
		saveKeyStroke("reset", resetTF, errors);
		saveKeyStroke("decrement", decrTF, errors);
		saveKeyStroke("toggle", toggleTF, errors);
		if (0 < errors.length())
			Log.log(Log.WARNING, this, errors.toString());

		// Other...
		jEdit.setBooleanProperty(JHPPlugin.PROPERTY_PREFIX + "show-nav", 
				toggleCB.isSelected());
		// Each spinner's own bounds fall inside the range checked here, so values entered through
		// the spinners pass. An out-of-range value is logged and the old setting kept.
		errors = new StringBuffer();
		saveFontSetting("font-size-pct", fontSizeSNR, 50, 200, errors);
		saveFontSetting("font-size-max", fontMaxSNR, 50, 200, errors);
		saveFontSetting("font-size-min", fontMinSNR, 50, 100, errors);
		saveFontSetting("font-size-chg", fontChgSNR, 1, 20, errors);
		if (0 < errors.length())
			Log.log(Log.WARNING, this, errors.toString());
		
		// Let the plug-in know..
		
		// First, see if it's currently loaded:
		View view = jEdit.getActiveView();
		JHPHelpViewer viewer =
			(JHPHelpViewer)view.getDockableWindowManager().getDockable(JHPPlugin.NAME);
		if (null != viewer)
		{
			viewer.propertiesChanged();
		}
	}
	
	/**
	 Saves the key stroke in property
	 PROPERTY_PREFIX + prop + ".keystroke".  Adds an error
	 message to <code>errors</code> if the given key
	 stroke text is invalid.

	 @param prop The property that will receive
	 the key stroke.
	 @param tf The text field panel component
	 that defines the key stroke.  Must define
	 a valid Swing key stroke string.
	 @param errors Buffer collecting any error
	 messages.
	 */
	private void saveKeyStroke(String prop, JTextField tf, StringBuffer errors)
	{
		// KeyStroke.getKeyStroke returns null for empty or malformed text, so an empty field never
		// clears a binding. It is reported as invalid instead.
		if (isValidKeyStroke(tf))
		{
			jEdit.setProperty(JHPPlugin.PROPERTY_PREFIX + prop + 
					".keystroke", tf.getText());
		}
		else
		{
			errors.append( "Key stroke for '" + jEdit.getProperty(
					"sydetro." + prop + ".label", prop) + "' is not valid, " +
					"not saving. ");
		}
	}
	
	/**
	 Reads the spinner value from JSpinner 
	 <code>snr</code>, and if it fits between
	 <code>min</code> and <code>max</code> saves
	 this new value as an integer property
	 <code>PROPERTY_PREFIX + prop</code>.  If
	 the value does not fall between <code>min</code>
	 and <code>max</code>, adds an appropriate
	 message to buffer <code> errors</code>.
	 */
	private void saveFontSetting(String prop, JSpinner snr,
			int min, int max, StringBuffer errors)
	{
		SpinnerNumberModel model = (SpinnerNumberModel) snr.getModel();
		// The cast holds because the model was built from int values with an int step.
		int val = ((Integer)model.getValue()).intValue();
		if ((min <= val) && (max >= val))
		{
			jEdit.setIntegerProperty(JHPPlugin.PROPERTY_PREFIX + prop, val);
		}
		else
		{
			errors.append(
					jEdit.getProperty("sydetro." + prop  + ".label", prop) +
					" should be between " + min + " and " + max +
					". Not saved.");
		}
	}
	
	/**
	 returns <code>true</code> if the key stroke in
	 <code>tf</code>'s text is a valid Swing key stroke string
	 */
	private boolean isValidKeyStroke(JTextField tf)
	{
		return (null != KeyStroke.getKeyStroke(tf.getText()));
	}
	
	/****************************************************************************/
	
	/**
	 Manages the little dialog that lets the
	 user select the CSS file
	 */
	private class PickCSSFile implements ActionListener
	{
	    JFileChooser chooser;
	    
	    public PickCSSFile() 
	    { 
	    }
	    
		public void actionPerformed(ActionEvent evt)
		{
		    // One chooser is kept for the life of this listener, so later clicks reopen it in the
		    // directory last browsed.
		    JFileChooser chooser = newFileChooser(); 

		    int retVal = chooser.showOpenDialog(JHPOptionPane.this);
            if (retVal == JFileChooser.APPROVE_OPTION ) {
                File file = chooser.getSelectedFile();
                if (null != file) {
                    try {
                        // The canonical path is stored so the equality check in _save compares
                        // resolved paths. If resolution fails, the field and history are left
                        // unchanged.
                        String path = file.getCanonicalPath();
                        cssLocation.setText(path);
                        cssLocation.addCurrentToHistory();
                    }
                    catch (IOException e) {}
                }
            }  
		}
		
		/**
		 Creates a new file dialog if one does not already exist.
		 The init is all in here, so if it's never needed it's never 
		 setup.
		 */
		private JFileChooser newFileChooser() {
		    if (null == chooser) {
		        chooser = new JFileChooser();
		        
                chooser.setDialogTitle(jEdit.getProperty(
                        JHPPlugin.OPTION_PREFIX + "choose-css-file-dlg-title", 
                        "Select File"));
                
                chooser.setApproveButtonText(jEdit.getProperty(
                        JHPPlugin.OPTION_PREFIX + "choose-css-file-dlg-approve", 
                        "OK"));

                FileFilter cssFilter = new FileFilter() {
                    public boolean accept(File f) {
                        // Directories must pass the filter or the user could not navigate into
                        // them. The suffix test is case-sensitive, so a file named "STYLE.CSS" is
                        // hidden.
                        return ((f.isDirectory()) 
                                || (f.getName().endsWith(".css")));
                    }
                    public String getDescription() {
                        return ("CSS Files (*.css)");
                    }
                };
                
                chooser.addChoosableFileFilter(cssFilter);
                chooser.setFileFilter(cssFilter); 

                // Set the current processing directory to the last
                // css setting, if any
                String cur = jEdit.getProperty(PKEY_CSS_FILE, DEFAULT_CSS);
                // JFileChooser uses the parent directory when given a file, so the dialog opens
                // beside the stored stylesheet.
                if (! cur.equals(DEFAULT_CSS)) {
                    chooser.setCurrentDirectory((new File(cur)));
                }
		    }
            return chooser;
		}
	}
}
