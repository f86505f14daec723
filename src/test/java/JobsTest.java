/*
 * Drives the viewer MIDlet end to end through Navigator.flow, Navigator's text fields and the
 * current Displayable, and judges each outcome by polling the screen, Navigator's shared fields
 * and the lines DvrServer prints. start launches DvrServer as a child process, reads its port from
 * the first output line, then copies each later line into printout on a background thread. Tests
 * note printout.size() before an action and wait for a line at or after that mark, so lines from
 * earlier steps can't satisfy them. Because tests run in name order, the check tests run before
 * the job tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The app's jobs, then the rules they rest on: the MIDlet runs in MicroEmulator, headless,
 * against the stand-in recorder in stubs/ (cameras: 1 PTZ, 2 EH, 3 Video Loss, 4 silent) or, where
 * a test must choose the replies, a plain ServerSocket. Exit runs last, as it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	static Process recorder;
	static final List<String> printout = new ArrayList<String>();
	static int recorderPort;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		// Port 0 lets the system choose a free port, and merging stderr puts any server exception
		// into printout as well.
		recorder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DvrServer.java", "0", "admin", "1234").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(recorder.getInputStream()));
		String first = out.readLine();
		// The first line ends in the port number, for example "DvrServer listening on port 40123"
		// gives 40123.
		recorderPort = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
		new Thread(() -> {
			try
			{
				for (String line; (line = out.readLine()) != null; )
				{
					// The test thread copies printout in since, so both sides lock it to keep the
					// ArrayList consistent.
					synchronized (printout)
					{
						printout.add(line);
					}
				}
			}
			catch (IOException e) {}
		}).start();
		// The system class loader is passed so the Navigator fields this test reads are the ones
		// the running MIDlet sets.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JAVA_Viewer"});
		// startApp shows the form asynchronously, so the test waits instead of checking at once.
		await("the login form", () -> current() == Navigator.loginForm);
	}

	@AfterClass
	public static void end()
	{
		recorder.destroy();
	}

	@After
	public void stopThreads() throws Exception
	{
		// A stream left running would keep talking to the server and could race the next test's
		// login and printout marks.
		if (threadsAlive())
		{
			Navigator.flow("Stop");
		}
		await("the download and watchdog threads to end", () -> !threadsAlive());
	}

	@Test
	public void checkFrameLengthBeyondBuffer() throws Exception
	{
		// The frame length is 65537, one byte more than bImage holds, and that must end in the
		// "Stream broken" alert.
		login(fakeServer("OK 1 1 1 ", "JPEGLength: " + (Navigator.bImage.length + 1) + " "), "1234");
		awaitAlert("Stream broken");
	}

	@Test
	public void checkLoginReplyWithoutTrailingSpace() throws Exception
	{
		// This reply is exactly 32 bytes, "OK 1 1 " plus 25 ones, so the last field has no closing
		// space.
		login(fakeServer("OK 1 1 1111111111111111111111111"), "1234");
		awaitAlert("Connection failed");
	}

	@Test
	public void checkPtzKeysIgnoredOffPtzCamera() throws Exception
	{
		liveView();
		int mark = printout.size();
		Navigator.flow("CH 2");
		// The mark moves to the first request for camera 2, after the switch.
		mark = awaitLine("command: GetJPEG 2", mark);
		((ShowImage.JAVA_Show) current()).keyPressed(Canvas.KEY_NUM2);
		// Two more camera 2 requests after the key press give any PTZ command time to arrive
		// before the check.
		awaitLine("command: GetJPEG 2", awaitLine("command: GetJPEG 2", mark + 1) + 1);
		for (String line : since(mark))
		{
			assertTrue(line, !line.contains("PTZ_"));
		}
	}

	@Test
	public void checkUndecodableFirstFrame() throws Exception
	{
		// Clearing these first means only this session's replies can set VideoLoss.
		ShowImage.src = null;
		Navigator.VideoLoss = 0;
		// The header is padded to exactly 32 bytes with the 8 bogus bytes right behind it, and
		// "Video Loss" is sent only after a further GetJPEG, so VideoLoss 1 shows the client asked
		// again after the bad frame.
		login(fakeServer("OK 1 1 1 ", ("JPEGLength: 8 " + Navigator.Spaces).substring(0, 32) + "notajpeg", "Video Loss"), "1234");
		await("the reply after the frame", () -> Navigator.VideoLoss == 1);
	}

	@Test
	public void checkVideoLossHeader() throws Exception
	{
		liveView();
		Navigator.flow("CH 3");
		await("Video Loss", () -> Navigator.VideoLoss == 1 && "Camera 3".equals(ShowImage.CameraName));
	}

	@Test
	public void job01Start() throws Exception
	{
		String[] fields = {"Address", "Port", "User", "Password"};
		for (int i = 0; i < fields.length; i++)
		{
			assertEquals(fields[i], ((TextField) Navigator.loginForm.get(i)).getLabel());
		}
		assertEquals("[Login, Exit]", labels(Navigator.loginForm));
	}

	@Test
	public void job02LoginAccepted() throws Exception
	{
		liveView();
		// With the server's default PTZ mask 1 and four cameras, only channel 1 carries the PTZ
		// tag.
		assertEquals("[CH 1  (PTZ), CH 2, CH 3, CH 4, Help, Stop]", labels(current()));
	}

	@Test
	public void job03LoginRefused() throws Exception
	{
		login(recorderPort, "wrong");
		awaitAlert("Login refused");
	}

	@Test
	public void job04LoginFailed() throws Exception
	{
		// Binding and then closing gives a port with no listener, so the connect is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		login(closed.getLocalPort(), "1234");
		awaitAlert("Connection failed");
	}

	@Test
	public void job05LiveView() throws Exception
	{
		liveView();
		// Whitening the thumbnail first means a non-white centre later proves a new frame was
		// scaled into it.
		Graphics blank = ShowImage.thumb.getGraphics();
		blank.setColor(0xffffff);
		blank.fillRect(0, 0, 176, 144);
		Navigator.flow("CH 1");
		// A width of 352 is a full-size frame, unlike the 176-wide EH frames of camera 2.
		await("a scaled frame of camera 1", () -> "PTZ Camera 1".equals(ShowImage.CameraName) && ShowImage.src != null && ShowImage.src.getWidth() == 352 && !white(ShowImage.thumb));
		Image screen = Image.createImage(176, 144);
		((ShowImage.JAVA_Show) current()).paint(screen.getGraphics());
		assertTrue(!white(screen));
	}

	@Test
	public void job06SwitchChannel() throws Exception
	{
		liveView();
		int mark = printout.size();
		Navigator.flow("CH 2");
		awaitLine("command: GetJPEG 2", mark);
		await("an EH frame of camera 2", () -> "Camera 2".equals(ShowImage.CameraName) && ShowImage.src.getWidth() == 176);
	}

	@Test
	public void job07Ptz() throws Exception
	{
		liveView();
		Navigator.flow("CH 1  (PTZ)");
		String[] moves = {"Up", "Down", "Left", "Right", "ZoomIn", "ZoomOut", "FocusIn", "FocusOut"};
		int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
		for (int i = 0; i < keys.length; i++)
		{
			// The mark is taken per key, so each press must produce its own PTZ line.
			int mark = printout.size();
			((ShowImage.JAVA_Show) current()).keyPressed(keys[i]);
			awaitLine("command: PTZ_" + moves[i] + " 1", mark);
		}
	}

	@Test
	public void job08Help() throws Exception
	{
		Displayable view = liveView();
		Navigator.flow("Help");
		assertTrue(((StringItem) Navigator.helpForm.get(0)).getText().contains("2 Up\n8 Down\n4 Left\n6 Right\n1 Zoom In\n3 Zoom Out\n7 Focus In\n9 Focus Out"));
		await("the help screen", () -> current() == Navigator.helpForm);
		// A new request after the help screen appears shows the stream keeps running behind it.
		awaitLine("command: GetJPEG 1", printout.size());
		Navigator.flow("Back");
		await("the same live view", () -> current() == view);
	}

	@Test
	public void job09Stop() throws Exception
	{
		liveView();
		int mark = printout.size();
		Navigator.flow("Stop");
		await("the login form", () -> current() == Navigator.loginForm);
		await("the threads to end", () -> !threadsAlive());
		// DvrServer prints "client closed" when a read hits end of stream, that is, once the app
		// has closed its socket.
		awaitLine("client closed", mark);
		// Logging in again shows that a stopped session can be started anew.
		liveView();
	}

	@Test
	public void job10StreamBroken() throws Exception
	{
		// The null reply closes the socket right after the first GetJPEG arrives.
		login(fakeServer("OK 1 1 1 ", null), "1234");
		awaitAlert("Stream broken");
	}

	@Test
	public void job11StreamStalled() throws Exception
	{
		Displayable view = liveView();
		int mark = printout.size();
		Navigator.flow("CH 4");
		// Camera 4 never answers, so its request leaves the stream waiting.
		mark = awaitLine("command: GetJPEG 4", mark);
		Navigator.flow("CH 1  (PTZ)");
		// Switching to camera 1 first makes the new session ask for a camera that answers, and the
		// high counter makes the watchdog treat the stream as stalled without waiting.
		Navigator.CheckAliveCounter = 31;
		// The three lines must appear in order: close, new login, then a request for camera 1.
		awaitLine("command: GetJPEG 1", awaitLine("command: Login admin 1234", awaitLine("client closed", mark)));
		await("a new live view", () -> current() != view && current() instanceof ShowImage.JAVA_Show);
	}

	@Test
	public void job12Exit() throws Exception
	{
		assertSame(Navigator.midlet, MIDletBridge.getCurrentMIDlet());
		Navigator.flow("Exit");
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Navigator.midlet);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms for up to 15 seconds, and a failure names the screen shown at the
		// time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what + " on " + current());
			}
			Thread.sleep(20);
		}
	}

	static Displayable current()
	{
		return Navigator.display.getCurrent();
	}

	static void login(int port, String password)
	{
		Navigator.address.setString("localhost");
		Navigator.port.setString(Integer.toString(port));
		Navigator.user.setString("admin");
		Navigator.password.setString(password);
		Navigator.flow("Login");
	}

	static Displayable liveView() throws Exception
	{
		int mark = printout.size();
		login(recorderPort, "1234");
		// CurCamID carries over from earlier tests, so the wait is for whichever camera is
		// selected.
		awaitLine("command: GetJPEG " + Navigator.CurCamID, mark);
		await("the live view", () -> current() instanceof ShowImage.JAVA_Show);
		return current();
	}

	static void awaitAlert(String text) throws Exception
	{
		await("the alert " + text, () -> current() instanceof Alert && text.equals(((Alert) current()).getString()));
	}

	/** Waits for the stand-in recorder to print this line at or after index from; returns its index. */
	static int awaitLine(String line, int from) throws Exception
	{
		await(line, () -> since(from).contains(line));
		// printout only grows, so the first match in a fresh copy sits at the same offset, and
		// adding from gives its absolute index.
		return from + since(from).indexOf(line);
	}

	static List<String> since(int from)
	{
		synchronized (printout)
		{
			return new ArrayList<String>(printout.subList(from, printout.size()));
		}
	}

	static boolean threadsAlive()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof ShowImage.DownLoadImage || thread instanceof ShowImage.CheckStreamIsAlive)
			{
				return true;
			}
		}
		return false;
	}

	static boolean white(Image image)
	{
		int[] pixel = new int[1];
		// One pixel at the centre is read, and alpha is masked off before comparing with white.
		image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		return (pixel[0] & 0xffffff) == 0xffffff;
	}

	static String labels(Displayable screen) throws Exception
	{
		// getCommands is not public, so it is reached by reflection, and it returns the commands
		// in the order they were added.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		List<String> labels = new ArrayList<String>();
		for (Object command : (Vector<?>) getCommands.invoke(screen))
		{
			labels.add(((Command) command).getLabel());
		}
		return labels.toString();
	}

	/** A server that answers each 32-byte command in turn with a reply padded to at least 32 bytes; null closes. */
	static int fakeServer(String... replies) throws IOException
	{
		// The server listens on loopback only, with a backlog of 1, for a single client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket listener = server; Socket client = listener.accept())
			{
				DataInputStream in = new DataInputStream(client.getInputStream());
				for (String reply : replies)
				{
					// Each reply waits for one full 32-byte command, so the first reply answers
					// Login and later ones answer GetJPEG requests.
					in.readFully(new byte[32]);
					if (reply == null)
					{
						return;
					}
					// Short replies are padded to 32 bytes, for example "OK 1 1 1 " plus spaces;
					// longer ones, such as a header joined with its frame, go out whole.
					client.getOutputStream().write((reply + Navigator.Spaces).substring(0, Math.max(32, reply.length())).getBytes());
				}
				// Blocking for one more byte keeps the connection open after the script ends until
				// the client sends again or closes.
				in.read();
			}
			catch (IOException e) {}
		}).start();
		return server.getLocalPort();
	}
}
