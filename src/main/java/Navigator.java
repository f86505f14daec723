import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The static hub: the state that the screens and threads share, and flow, which acts on the labels
 * that they send it.
 */
public class Navigator
{
	// Commands are padded with these to 32 bytes, as ShowImage pads PTZCmd.
	static final String Spaces = "                                ";
	static final String[] Messages = {"", "", "", "Connection failed", "Login refused", "Stream broken"};

	public static MIDlet midlet;
	public static Display display;

	public static int current = 0;
	// Set by one thread and read in another thread's loop.
	public static volatile int NetworkState = 0;
	public static volatile int StopGet = 0;
	public static volatile int Reconnect = 0;
	public static volatile int CheckAliveCounter = 0;
	public static volatile int change = 1;
	public static int VideoLoss = 0;
	public static int CamNum = 0;
	public static int EnableCam = 0;
	public static int EnablePTZ = 0;
	public static int IsPTZ = 0;
	public static int CurCamID = 1;
	public static String szCurCamID = "1";
	public static String GetJPEGCmd = "GetJPEG 1" + Spaces;
	public static String PTZCmd = "";
	public static String LoginCmd = "";
	public static byte[] bPTZCmd;
	public static byte[] bCmd;
	public static byte[] bHeader = new byte[32];
	public static byte[] bImage = new byte[65536];

	public static SocketConnection conn;
	public static InputStream is;
	public static OutputStream os;
	public static DataInputStream dis;
	public static DataOutputStream dos;

	static String url;
	static Displayable view;
	static Form loginForm;
	static Form helpForm;
	static TextField address;
	static TextField port;
	static TextField user;
	static TextField password;

	static CommandListener listener = new CommandListener()
	{
		public void commandAction(Command c, Displayable s)
		{
			flow(c.getLabel());
		}
	};

	// synchronized: the threads that ShowImage.getInstance starts may report a state before the
	// live view is shown.
	public static synchronized void flow(String command)
	{
		if (command.equals("Login"))
		{
			url = "socket://" + address.getString() + ":" + port.getString();
			LoginCmd = ("Login " + user.getString() + " " + password.getString() + Spaces).substring(0, 32);
			Login();
		}
		else if (command.equals("Exit"))
		{
			midlet.notifyDestroyed();
		}
		else if (command.equals("NetState") && current == 2)
		{
			if (NetworkState == 2)
			{
				view = ShowImage.getInstance();
				display.setCurrent(view);
			}
			else if (NetworkState == 6)
			{
				// The watchdog found the stream stalled: log in again to the same server. The pause
				// lets the download thread end on the closed socket while Reconnect is still 1; the
				// next DownLoadImage clears it.
				CleanSocket();
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {}
				Login();
			}
			else
			{
				StopGet = 1;
				CleanSocket();
				final Alert alert = new Alert("JAVA-Viewer", Messages[NetworkState], null, AlertType.ERROR);
				// Queued, so that a live view still waiting to be shown can't cover the alert.
				display.callSerially(new Runnable()
				{
					public void run()
					{
						display.setCurrent(alert, loginForm);
					}
				});
			}
		}
		else if (command.startsWith("CH "))
		{
			// "CH n" or "CH n  (PTZ)"
			String label = command + " ";
			CurCamID = Integer.parseInt(label.substring(3, label.indexOf(' ', 3)));
			szCurCamID = Integer.toString(CurCamID);
			IsPTZ = EnablePTZ & (1 << CurCamID - 1);
			GetJPEGCmd = "GetJPEG " + szCurCamID + Spaces;
			change = 1;
		}
		else if (command.equals("Help"))
		{
			if (helpForm == null)
			{
				helpForm = new Form("Help");
				helpForm.append("PTZ keys:\n2 Up\n8 Down\n4 Left\n6 Right\n1 Zoom In\n3 Zoom Out\n7 Focus In\n9 Focus Out");
				helpForm.addCommand(new Command("Back", Command.BACK, 1));
				helpForm.setCommandListener(listener);
			}
			display.setCurrent(helpForm);
		}
		else if (command.equals("Back"))
		{
			display.setCurrent(view);
		}
		else if (command.equals("Stop"))
		{
			// The download loop sees StopGet, ends and calls CleanSocket.
			StopGet = 1;
			ShowLogin();
		}
	}

	static void Login()
	{
		StopGet = 0;
		new WorkThread(url, display).start();
	}

	public static void ShowLogin()
	{
		if (loginForm == null)
		{
			loginForm = new Form("JAVA-Viewer");
			address = new TextField("Address", "", 64, TextField.ANY);
			port = new TextField("Port", "", 5, TextField.NUMERIC);
			user = new TextField("User", "", 32, TextField.ANY);
			password = new TextField("Password", "", 32, TextField.PASSWORD);
			loginForm.append(address);
			loginForm.append(port);
			loginForm.append(user);
			loginForm.append(password);
			loginForm.addCommand(new Command("Login", Command.OK, 1));
			loginForm.addCommand(new Command("Exit", Command.EXIT, 1));
			loginForm.setCommandListener(listener);
		}
		display.setCurrent(loginForm);
	}

	public static void CleanSocket()
	{
		try { dis.close(); } catch (Exception e) {}
		try { dos.close(); } catch (Exception e) {}
		try { is.close(); } catch (Exception e) {}
		try { os.close(); } catch (Exception e) {}
		try { conn.close(); } catch (Exception e) {}
	}
}
