package sydetro;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.gjt.sp.jedit.View;
import org.gjt.sp.jedit.jEdit;
import org.gjt.sp.util.Log;

/**
 The plug-in's dockable window: an HTML viewer with a nav bar,
 a history of the pages visited and a font size, set up from
 the settings that JHPOptionPane stores.
 */
public class JHPHelpViewer extends JPanel
{
	/**
	 Names of the viewer's actions. Each has a label property
	 "sydetro." + name + ".label" and a key stroke property
	 PROPERTY_PREFIX + name + ".keystroke".
	 */
	private static final String[] ACTIONS =
		{ "back", "forward", "refresh", "increment", "decrement", "reset", "toggle" };

	private JToolBar nav;
	private JEditorPane editor;
	private List<URL> history = new ArrayList<URL>();
	private int current = -1;
	private int fontSize;
	private int fontMax;
	private int fontMin;
	private int fontChg;

	public JHPHelpViewer(View view, String position)
	{
		super(new BorderLayout());

		nav = new JToolBar();
		nav.setFloatable(false);
		add(nav, BorderLayout.NORTH);

		editor = new JEditorPane();
		editor.setEditable(false);
		editor.addHyperlinkListener(new LinkHandler());
		// Each page is read into a new document: its stylesheet gets the rules
		// before the page is shown.
		editor.addPropertyChangeListener("document", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				applyStyles();
			}
		});
		// The page loads after the window is laid out, so it does not size the window.
		JScrollPane scroll = new JScrollPane(editor);
		scroll.setPreferredSize(new Dimension(500, 400));
		add(scroll, BorderLayout.CENTER);

		for (String name : ACTIONS)
		{
			Action action = new ViewerAction(name);
			getActionMap().put(name, action);
			if (! name.equals("toggle"))
				nav.add(new JButton(action));
		}

		fontSize = normalFontSize();
		readSettings();
		go(getClass().getResource("/resources/index.html"));
	}

	/**
	 Reads the settings again and applies them to the viewer:
	 key bindings, nav bar, font size bounds and the stylesheet,
	 which the page is refreshed to take.
	 */
	public void propertiesChanged()
	{
		readSettings();
		refresh();
	}

	/**
	 Reads the key bindings, the nav bar setting and the font size
	 bounds, keeping the font size within the bounds.
	 */
	private void readSettings()
	{
		InputMap keys = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		keys.clear();
		for (String name : ACTIONS)
		{
			KeyStroke key = KeyStroke.getKeyStroke(
				jEdit.getProperty(JHPPlugin.PROPERTY_PREFIX + name + ".keystroke", ""));
			if (null != key)
				keys.put(key, name);
		}

		nav.setVisible(jEdit.getBooleanProperty(JHPPlugin.PROPERTY_PREFIX + "show-nav", true));

		fontMax = jEdit.getIntegerProperty(JHPPlugin.PROPERTY_PREFIX + "font-size-max", 150);
		fontMin = jEdit.getIntegerProperty(JHPPlugin.PROPERTY_PREFIX + "font-size-min", 75);
		fontChg = jEdit.getIntegerProperty(JHPPlugin.PROPERTY_PREFIX + "font-size-chg", 10);
		fontSize = Math.max(fontMin, Math.min(fontMax, fontSize));
	}

	/**
	 The font size that the viewer starts with and resets to, in percent.
	 */
	private int normalFontSize()
	{
		return jEdit.getIntegerProperty(JHPPlugin.PROPERTY_PREFIX + "font-size-pct", 100);
	}

	/**
	 Opens a page as the next one in the history, dropping the
	 pages that lay ahead of the current one.
	 */
	private void go(URL url)
	{
		history.subList(current + 1, history.size()).clear();
		history.add(url);
		open(++current);
	}

	/**
	 Shows the page at the given place in the history, if there is one.
	 */
	private void open(int index)
	{
		if ((0 > index) || (history.size() <= index))
			return;

		current = index;
		try
		{
			editor.setPage(history.get(index));
		}
		catch (Exception ex)
		{
			Log.log(Log.ERROR, this, ex);
		}
	}

	/**
	 Reads the current page again from its source, with the
	 stylesheet.
	 */
	private void refresh()
	{
		// setPage does not read the same page twice.
		editor.getDocument().putProperty(Document.StreamDescriptionProperty, null);
		open(current);
	}

	/**
	 Adds the stylesheet's rules and the font size to the shown
	 document's own stylesheet.
	 */
	private void applyStyles()
	{
		if (! (editor.getDocument() instanceof HTMLDocument))
			return;

		StyleSheet styles = ((HTMLDocument) editor.getDocument()).getStyleSheet();
		String path = jEdit.getProperty(JHPOptionPane.PKEY_CSS_FILE, JHPOptionPane.DEFAULT_CSS);
		try
		{
			URL url = path.equals(JHPOptionPane.DEFAULT_CSS)
				? getClass().getResource(path) : new File(path).toURI().toURL();
			Reader r = new InputStreamReader(url.openStream(), "UTF-8");
			styles.loadRules(r, url);
			r.close();
		}
		catch (Exception ex)
		{
			Log.log(Log.ERROR, this, "Failed to read the stylesheet " + path + ": " + ex);
		}
		applyFontSize();
	}

	/**
	 Sets the font size of the shown page, in percent of its normal size.
	 */
	private void applyFontSize()
	{
		if (editor.getDocument() instanceof HTMLDocument)
		{
			((HTMLDocument) editor.getDocument()).getStyleSheet().addRule(
				"body { font-size: " + fontSize + "% }");
		}
	}

	/*********************************************************************/

	/**
	 One of the viewer's actions, run by its button or its key.
	 */
	private class ViewerAction extends AbstractAction
	{
		private final String name;

		ViewerAction(String name)
		{
			super(jEdit.getProperty("sydetro." + name + ".label", name));
			this.name = name;
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (name.equals("back"))
				open(current - 1);
			else if (name.equals("forward"))
				open(current + 1);
			else if (name.equals("refresh"))
				refresh();
			else if (name.equals("toggle"))
				nav.setVisible(! nav.isVisible());
			else
			{
				if (name.equals("increment"))
					fontSize = Math.min(fontMax, fontSize + fontChg);
				else if (name.equals("decrement"))
					fontSize = Math.max(fontMin, fontSize - fontChg);
				else
					fontSize = normalFontSize();
				applyFontSize();
			}
		}
	}

	/**
	 Opens the page of an activated link.
	 */
	private class LinkHandler implements HyperlinkListener
	{
		public void hyperlinkUpdate(HyperlinkEvent evt)
		{
			if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				go(evt.getURL());
		}
	}
}
