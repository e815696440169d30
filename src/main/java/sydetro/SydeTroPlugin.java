package sydetro;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Standalone Swing frame started through main. It shows the bundled index page with the bundled
 * stylesheet and lets the base font size be stepped.
 */
public class SydeTroPlugin 
{
	private JFrame frame;
	private JEditorPane editor;
	private JButton incr;
	private JButton decr;
	private JButton reload;
	
	public static void main(String[] args)
	{
		try
		{
			new SydeTroPlugin().run();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		System.out.println("Done. Exiting.");
	}
	
	public void dumpStyles()
	{
		StyleSheet styles =
			((HTMLEditorKit)editor.getEditorKit()).getStyleSheet();
		
		Enumeration rules = styles.getStyleNames();
		while (rules.hasMoreElements())
		{
			String name = (String) rules.nextElement();
			Style rule = styles.getStyle(name);
			System.out.println(rule.toString());
		}
	}
	
	private void run()
	{
		try
		{
			frame = new JFrame("SydeTro");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setLayout(new BorderLayout());
			
			JToolBar tb = new JToolBar();
			frame.getContentPane().add(tb, BorderLayout.NORTH);
			
			incr = new JButton("+");
			decr = new JButton("-");
			reload = new JButton("R");
			
			tb.add(incr);
			tb.add(decr);
			tb.add(reload);
			
			ActionListener actions = new ActionHandler();
			incr.addActionListener(actions);
			decr.addActionListener(actions);
			reload.addActionListener(actions);
			
			JScrollPane spn = new JScrollPane();
			frame.getContentPane().add(spn, BorderLayout.CENTER);
			
			editor = new JEditorPane();
			editor.setEditable(false);
			
			spn.getViewport().add(editor);
			
			frame.setSize(1000, 500);
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			frame.setVisible(true);
			
			/////////////////////////////////////
			
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							load();
						}
					}
			);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void load()
	{
		try
		{
			// Any exception, including a missing page or stylesheet resource, is printed here and
			// the remaining steps are skipped.
			editor.setPage(firstURL());
			HTMLEditorKit kit = (HTMLEditorKit) editor.getEditorKit();
			StyleSheet sst = kit.getStyleSheet();
			
			Reader r = getCSS();
			// Rules are added to the kit's stylesheet after the page is set. The null base URL
			// means relative references inside the CSS have no base to resolve against.
			sst.loadRules(r, null);
			r.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 Locates the page that shows up when the viewer is
	 first displayed, as a class resource.
	 @return a URL for the resource or <code>null</code>
	 if the resource could not be found
	 */
	private URL firstURL()
	{
		URL url = null;
		
		try
		{
			String path = null;
			try
			{
				path = "/resources/index.html";
				url = getClass().getResource(path);
			}
			catch (Exception e)
			{
				System.err.println("Failed to open " + path);
				url = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return url;
	}

	/**
	 Opens the CSS file that applies to the page when the viewer is
	 first displayed, as a class resource.
	 @return a reader for the resource or <code>null</code>
	 if the resource could not be found
	 */
	private Reader getCSS()
	{
		Reader reader = null;
		
		try
		{
			String path = null;
			try
			{
			    path = "/resources/index.css";
				InputStream is = 
				    getClass().getResourceAsStream(path);
				// getResourceAsStream returns null for a missing resource. The reader constructor
				// then throws, and this method returns null. The platform default charset decodes
				// the file.
				reader = new InputStreamReader(is);
			}
			catch (Exception e)
			{
				System.err.println("Failed to open " + path);
				reader = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return reader;
	}

	/*********************************************************************/
	
	class ActionHandler implements ActionListener
	{
		/**
		 * Base font size index, kept within 1..7. At either bound the same size is reapplied
		 * instead of stepping past it. It starts at 4, the stylesheet's default base size.
		 */
		int size = 4;
		
		public void actionPerformed(ActionEvent evt)
		{
			Object source = evt.getSource();
			
			if (source == incr)
			{
				HTMLEditorKit kit = 
					(HTMLEditorKit) editor.getEditorKit();
				StyleSheet sst = kit.getStyleSheet();
				
				if (7 == size)
					sst.setBaseFontSize(size);
				else
					sst.setBaseFontSize(++size);

				// HTMLEditorKit.setStyleSheet replaces the default stylesheet shared by all
				// HTMLEditorKit instances, not just this editor's.
				kit.setStyleSheet(sst);
				System.out.println("INCR!");
			}
			else if (source == decr)
			{
				HTMLEditorKit kit = 
					(HTMLEditorKit) editor.getEditorKit();
				StyleSheet sst = kit.getStyleSheet();
			
				if (1 == size)
					sst.setBaseFontSize(size);
				else
					sst.setBaseFontSize(--size);
				
				kit.setStyleSheet(sst);
				System.out.println("DECR!");
			}
			else if (source == reload)
			{
				// Reloading sets the page and adds the CSS rules again, then prints every style
				// rule to standard output.
				load();
				dumpStyles();
			}
		}
	}
}
