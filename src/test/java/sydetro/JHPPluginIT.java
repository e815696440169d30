/*
 * Runs jEdit in this JVM against a new settings folder that holds the built plug-in jar, then
 * drives the dockable viewer and its option pane through Swing components found by type, label or
 * button text. startJEdit must finish first, since both tests use the view it stores. The tests
 * run in name order, and that order matters: the second saves settings, such as a 120% largest
 * font size and new key bindings, that the first test's checks of the defaults would fail under.
 * The helpers from SydeTroPluginTest run each check and each click on the event thread.
 */
package sydetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sydetro.SydeTroPluginTest.click;
import static sydetro.SydeTroPluginTest.find;
import static sydetro.SydeTroPluginTest.waitFor;
import static sydetro.SydeTroPluginTest.waitForH1Color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.gjt.sp.jedit.BeanShell;
import org.gjt.sp.jedit.EditPlugin;
import org.gjt.sp.jedit.OptionPane;
import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.Log;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 The plug-in in the real jEdit, started in this JVM with the built jar
 installed in a new settings folder. The plug-in's classes come from
 that jar, so they are reached through jEdit and Swing only.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JHPPluginIT
{
	/**
	 * Temporary folder that jEdit takes as its settings folder; the tests also write their pages
	 * and stylesheets into it.
	 */
	private static File settings;
	/**
	 * Active view of the started jEdit, set only once startup is done.
	 */
	private static View view;

	@BeforeClass
	public static void startJEdit() throws Exception
	{
		settings = Files.createTempDirectory("sydetro").toFile();
		File jars = new File(settings, "jars");
		jars.mkdir();
		// The system property sydetro.jar must give the built jar's path; jEdit loads plug-ins
		// from the jars folder under its settings folder.
		Files.copy(Paths.get(System.getProperty("sydetro.jar")), new File(jars, "SydeTro.jar").toPath());
		write(new File(settings, "properties"), "firstTime=false\ntip.show=false\n");

		jEdit.main(new String[] { "-settings=" + settings, "-noserver", "-nosplash", "-norestore" });
		// The view is polled for, since it is usable only once isStartupDone reports true and an
		// active view exists.
		view = (View) waitFor(new Callable<Object>()
		{
			public Object call()
			{
				return jEdit.isStartupDone() ? jEdit.getActiveView() : null;
			}
		});
	}

	@Test
	public void a_dockableShowsPageAndRunsItsActions() throws Exception
	{
		EditPlugin plugin = jEdit.getPlugin("sydetro.JHPPlugin");
		assertNotNull(plugin);
		// A plug-in whose jar failed to load is listed as EditPlugin.Broken, so this check shows
		// that the jar's classes loaded.
		assertFalse(plugin instanceof EditPlugin.Broken);

		final JEditorPane editor = openViewer();
		// The blue h1 color comes from the default stylesheet, so seeing it means the page has
		// loaded and the rules were added to it.
		waitForH1Color(editor, new Color(0x1f4e79));
		assertTrue(editor.getPage().toString().endsWith("/resources/index.html"));
		// The rules go to the page's own stylesheet, not to the one every HTML view shares.
		StyleSheet shared = new HTMLEditorKit().getStyleSheet();
		assertFalse(new Color(0x1f4e79).equals(shared.getForeground(shared.getRule("h1"))));

		// A link, then back and forward, which do nothing at the ends of the history
		File other = new File(settings, "other.html");
		write(other, "<html><body><p>Other page</p></body></html>");
		final URL otherURL = other.toURI().toURL();
		// The link event is fired on the event thread, and the viewer's link handler opens the
		// page as a new entry after the current one.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				editor.fireHyperlinkUpdate(
					new HyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, otherURL));
			}
		});
		waitForPage(editor, "other.html");
		Container viewer = view.getDockableWindowManager().getDockable(JHPPlugin.NAME);
		// From other.html, the first Back returns to index.html and the second finds no earlier
		// entry and does nothing; the second Forward below likewise finds no later entry, so the
		// Back after it lands on index.html again.
		click(viewer, "Back", 2);
		waitForPage(editor, "/resources/index.html");
		click(viewer, "Forward", 1);
		waitForPage(editor, "other.html");
		click(viewer, "Forward", 1);
		click(viewer, "Back", 1);
		waitForPage(editor, "/resources/index.html");

		// Font size within its bounds, from the shipped defaults
		click(viewer, "Larger font", 6);
		// With the default bounds of 75 to 150 and a step of 10, starting at 100, five clicks
		// reach 150 and the sixth stays there.
		assertEquals("150%", fontSize(editor));
		click(viewer, "Smaller font", 9);
		// Nine clicks from 150 go 140, 130 and so on to 80, then 75 twice, because 70 is below the
		// minimum.
		assertEquals("75%", fontSize(editor));
		click(viewer, "Normal font", 1);
		assertEquals("100%", fontSize(editor));

		// The toggle key hides the nav bar and shows it again
		JToolBar nav = find(viewer, JToolBar.class, null);
		// The key goes to the editor, while the binding lives in the viewer's input map for a
		// focused descendant, which Swing searches from the editor upward.
		press(editor, "ctrl shift N");
		assertFalse(nav.isVisible());
		press(editor, "ctrl shift N");
		assertTrue(nav.isVisible());
	}

	@Test
	public void b_optionPaneSavesAndViewerApplies() throws Exception
	{
		final JEditorPane editor = openViewer();
		final OptionPane[] pane = new OptionPane[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// The pane is built by evaluating the BeanShell code held in the
				// options.sydetro.code property; init creates its fields and fills them from the
				// saved settings.
				pane[0] = (OptionPane) BeanShell.eval(view, BeanShell.getNameSpace(),
					jEdit.getProperty("options.sydetro.code"));
				pane[0].init();
			}
		});
		Container panel = (Container) pane[0].getComponent();
		// These read the shown defaults before anything is changed.
		assertEquals("alt LEFT", ((JTextField) field(panel, "Back")).getText());
		assertEquals(150, ((JSpinner) field(panel, "Largest font size (%)")).getValue());

		File css = new File(settings, "red.css");
		write(css, "h1 { color: #ff0000; }");
		((JTextField) find((Container) field(panel, "CSS:"), JTextField.class, null))
			.setText(css.getCanonicalPath());
		((JTextField) field(panel, "Show nav bar")).setText("alt T");
		// The toggle action's key field follows the label "Show nav bar", and the check box
		// carries that same text, so the field is found by label and the box by its button text.
		find(panel, JCheckBox.class, "Show nav bar").setSelected(false);
		((JTextField) field(panel, "Refresh")).setText("not a key");
		((JSpinner) field(panel, "Largest font size (%)")).setValue(120);
		// save runs on the event thread and writes the fields to jEdit properties.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				pane[0].save();
			}
		});

		assertEquals(css.getCanonicalPath(), jEdit.getProperty(JHPOptionPane.PKEY_CSS_FILE));
		assertEquals("alt T", jEdit.getProperty(JHPPlugin.PROPERTY_PREFIX + "toggle.keystroke"));
		assertFalse(jEdit.getBooleanProperty(JHPPlugin.PROPERTY_PREFIX + "show-nav"));
		// The invalid Refresh key is not saved: the property keeps F5, and a message naming the
		// field is logged.
		assertEquals("F5", jEdit.getProperty(JHPPlugin.PROPERTY_PREFIX + "refresh.keystroke"));
		assertEquals(120, jEdit.getIntegerProperty(JHPPlugin.PROPERTY_PREFIX + "font-size-max", 0));
		// All log messages are joined into one string so a single search covers them.
		ListModel<String> log = Log.getLogListModel();
		String logged = "";
		for (int i = 0; i < log.getSize(); i++)
			logged += log.getElementAt(i);
		assertTrue(logged.contains("Key stroke for 'Refresh' is not valid"));

		// The open viewer takes the new stylesheet, nav bar setting and key bindings
		waitForH1Color(editor, Color.RED);
		JToolBar nav = find(view.getDockableWindowManager().getDockable(JHPPlugin.NAME), JToolBar.class, null);
		// The open viewer has read the changed settings: its bar is hidden, ctrl shift N no longer
		// toggles it because the input map is cleared before being filled again, and alt T does.
		assertFalse(nav.isVisible());
		press(editor, "ctrl shift N");
		assertFalse(nav.isVisible());
		press(editor, "alt T");
		assertTrue(nav.isVisible());
	}

	/**
	 Opens the SydeTro dockable as its menu item does, and returns its page view.
	 */
	private static JEditorPane openViewer() throws Exception
	{
		// The dockable is shown through invokeAndWait, so it exists before it is looked up below.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				view.getDockableWindowManager().showDockableWindow(JHPPlugin.NAME);
			}
		});
		Container viewer = view.getDockableWindowManager().getDockable(JHPPlugin.NAME);
		assertEquals("sydetro.JHPHelpViewer", viewer.getClass().getName());
		return find(viewer, JEditorPane.class, null);
	}

	/**
	 The component added beside the label with the given text.
	 */
	private static Component field(Container pane, String label)
	{
		Component[] all = pane.getComponents();
		// The loop stops one short of the end because a label in last place has no field after it;
		// a missing label fails the test with its text.
		for (int i = 0; i < all.length - 1; i++)
			if ((all[i] instanceof JLabel) && label.equals(((JLabel) all[i]).getText()))
				return all[i + 1];
		throw new AssertionError("No field " + label);
	}

	private static String fontSize(JEditorPane editor)
	{
		StyleSheet styles = ((HTMLDocument) editor.getDocument()).getStyleSheet();
		// The body rule's font size is read back as text, such as "150%", as the viewer last added
		// it.
		return styles.getRule("body").getAttribute(CSS.Attribute.FONT_SIZE).toString();
	}

	private static void waitForPage(final JEditorPane editor, final String end) throws Exception
	{
		waitFor(new Callable<Object>()
		{
			public Object call()
			{
				URL page = editor.getPage();
				// A matching URL alone does not count as loaded; the document must also hold some
				// text.
				return ((null != page) && page.toString().endsWith(end)
					&& (0 < editor.getDocument().getLength())) ? page : null;
			}
		});
	}

	/**
	 Presses the key on the component, as the keyboard does.
	 */
	private static void press(final Component target, String key) throws Exception
	{
		// The key is given in KeyStroke's text form, such as "ctrl shift N", and its modifiers and
		// key code are copied into a KEY_PRESSED event.
		final KeyStroke stroke = KeyStroke.getKeyStroke(key);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					stroke.getModifiers(), stroke.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	private static void write(File file, String text) throws Exception
	{
		Writer w = new FileWriter(file);
		w.write(text);
		w.close();
	}
}
