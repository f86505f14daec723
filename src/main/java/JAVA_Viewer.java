import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: hands its Display to Navigator and shows the login form.
 */
public class JAVA_Viewer extends MIDlet
{
	protected void startApp()
	{
		Navigator.midlet = this;
		Navigator.display = Display.getDisplay(this);
		Navigator.ShowLogin();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
