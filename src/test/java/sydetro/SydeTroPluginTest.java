/*
 * Starts the standalone viewer through its main method and checks its window, page stylesheet,
 * font buttons and print button. The static helpers are shared with the jEdit test: waitFor runs a
 * check on the event thread and retries it until it gives a value, and find and click locate
 * buttons by text and press them there.
 */
package sydetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.junit.Test;

/**
 The standalone viewer, started as a user starts it, through main.
 */
public class SydeTroPluginTest
{
	@Test
	public void mainShowsStyledPageAndStepsFontSize() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is captured so that what the R button prints can be checked; the finally
		// block restores it even when an assertion fails.
		System.setOut(new PrintStream(out, true));
		try
		{
			SydeTroPlugin.main(new String[0]);
			// The frame is looked up by title among all frames and taken only once it is showing.
			final JFrame frame = (JFrame) waitFor(new Callable<Object>()
			{
				public Object call()
				{
					for (Frame f : Frame.getFrames())
						if ("SydeTro".equals(f.getTitle()) && f.isShowing())
							return f;
					return null;
				}
			});
			assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());

			final JEditorPane editor = find(frame, JEditorPane.class, null);
			// The kit's stylesheet is read here, not the document's; its point size for "+0" is
			// the base size checked after the + and - clicks.
			final StyleSheet kitStyles = ((HTMLEditorKit) editor.getEditorKit()).getStyleSheet();
			waitForH1Color(editor, new Color(0x1f4e79));
			assertTrue(editor.getPage().toString().endsWith("/resources/index.html"));

			click(frame, "+", 8);
			assertEquals(36f, kitStyles.getPointSize("+0"), 0f);
			click(frame, "-", 8);
			assertEquals(8f, kitStyles.getPointSize("+0"), 0f);

			// Cleared here so only what R prints is searched.
			out.reset();
			click(frame, "R", 1);
			assertTrue(out.toString().contains("NamedStyle:.intro"));
		}
		finally
		{
			System.setOut(stdout);
		}
	}

	/**
	 Clicks the button with the given text, on the event thread.
	 */
	static void click(Container root, String text, final int times) throws Exception
	{
		final AbstractButton button = find(root, AbstractButton.class, text);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// doClick(0) clicks with no press delay, and all clicks run in one event-thread
				// task, so they have finished when click returns.
				for (int i = 0; i < times; i++)
					button.doClick(0);
			}
		});
	}

	/**
	 Finds the first component of the given type, and with the given text
	 when it is a button.
	 */
	static <T> T find(Container root, Class<T> type, String text)
	{
		// The search is depth first; a null text matches any component of the type, while a text
		// matches only buttons whose text equals it, and null comes back when nothing matches.
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && ((null == text)
				|| ((c instanceof AbstractButton) && text.equals(((AbstractButton) c).getText()))))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type, text);
				if (null != found)
					return found;
			}
		}
		return null;
	}

	/**
	 Waits for the page's h1 rule to give the color.
	 */
	static void waitForH1Color(final JEditorPane editor, final Color color) throws Exception
	{
		waitFor(new Callable<Object>()
		{
			public Object call()
			{
				// The h1 rule of the document's own stylesheet is read, so the color shows only
				// once the page and its added rules are in place.
				StyleSheet styles = ((HTMLDocument) editor.getDocument()).getStyleSheet();
				Color h1 = styles.getForeground(styles.getRule("h1"));
				return color.equals(h1) ? h1 : null;
			}
		});
	}

	/**
	 Waits up to 20 seconds for the condition to give a value.
	 */
	static Object waitFor(Callable<Object> condition) throws Exception
	{
		// Each of the 200 tries, 100 ms apart, runs the condition on the event thread through a
		// FutureTask; get rethrows any exception the condition threw, wrapped in an
		// ExecutionException.
		for (int i = 0; i < 200; i++)
		{
			FutureTask<Object> task = new FutureTask<Object>(condition);
			SwingUtilities.invokeAndWait(task);
			Object value = task.get();
			if (null != value)
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}
}
