package sydetro;

import org.gjt.sp.jedit.EditPlugin;

/**
 jEdit Plugin type.  Essentially a constants object
 defining general constants.
  
*/
public class JHPPlugin extends EditPlugin 
{
    /**
     Plug-in name.  This defines the window 
     ("Dockable") identifier
     */
	public static final String NAME = "SydeTro";
	
	/**
	 Menu resource prefix.
	 */
	public static final String MENU = "sydetro.menu";
	
	/**
	 Properties file prefix for the plug-in's settings.
	 NOT the same as the MENU prefix!
	 */
	public static final String PROPERTY_PREFIX =
	    "plugin." + "sydetro" + "." + "JHPPlugin" + ".";
	
	/**
	 Prefix of the option pane's property keys.
	 */
	public static final String OPTION_PREFIX =
		"options." + "sydetro" + ".";
	
	public JHPPlugin() 
	{
		
	}
	
	/**
	 * The plug-in holds no state. Start and stop have nothing to set up or release, and settings
	 * are read from jEdit properties whenever they are needed.
	 */
	public void start()
	{
		
	}
	
	public void stop()
	{
		
	}
}
