/*
 * Stand-in for the video recorder, which can't be had here: a small working server for the
 * app's protocol. It serves one client at a time, checks the login, draws a
 * JPEG for each GetJPEG and prints every command it gets.
 *
 * java stubs/DvrServer.java PORT USER PASSWORD [PTZ_MASK CAM_MASK CAM_NUM EH_CAM LOSS_CAM SILENT_CAM]
 *
 * Defaults: PTZ_MASK 1, CAM_MASK 15, CAM_NUM 4, EH_CAM 2, LOSS_CAM 3, SILENT_CAM 4; 0 names no camera.
 * Frames of EH_CAM are EH (176x144), LOSS_CAM answers "Video Loss", SILENT_CAM answers nothing.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class DvrServer
{
	static String user;
	static String password;
	static int[] settings = {1, 15, 4, 2, 3, 4};
	static int frames = 0;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		user = args[1];
		password = args[2];
		for (int i = 3; i < args.length; i++)
		{
			settings[i - 3] = Integer.parseInt(args[i]);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("DvrServer listening on port " + server.getLocalPort());
		while (true)
		{
			try (Socket client = server.accept())
			{
				System.out.println("client connected");
				serve(new DataInputStream(client.getInputStream()), client.getOutputStream());
			}
			catch (IOException e)
			{
				System.out.println("client gone: " + e);
			}
		}
	}

	static void serve(DataInputStream in, OutputStream out) throws IOException
	{
		byte[] command = new byte[32];
		boolean loggedIn = false;
		while (true)
		{
			try
			{
				in.readFully(command);
			}
			catch (EOFException e)
			{
				System.out.println("client closed");
				return;
			}
			String text = new String(command, "ISO-8859-1").trim();
			System.out.println("command: " + text);
			String[] words = text.split(" +");
			if (words[0].equals("Login"))
			{
				loggedIn = words.length == 3 && words[1].equals(user) && words[2].equals(password);
				out.write(pad(loggedIn ? "OK " + settings[0] + " " + settings[1] + " " + settings[2] + " " : "Login refused"));
			}
			else if (words[0].equals("GetJPEG") && loggedIn && words.length == 2)
			{
				int camera = Integer.parseInt(words[1]);
				if (camera == settings[5])
				{
					continue;
				}
				if (camera == settings[4])
				{
					out.write(pad("Video Loss"));
					continue;
				}
				boolean eh = camera == settings[3];
				byte[] jpeg = draw(camera, ++frames, eh ? 176 : 352, eh ? 144 : 288);
				out.write(pad((eh ? "JPEGLength:EH " : "JPEGLength: ") + jpeg.length + " "));
				out.write(jpeg);
			}
			out.flush();
		}
	}

	static byte[] pad(String text)
	{
		byte[] bytes = new byte[32];
		java.util.Arrays.fill(bytes, (byte) ' ');
		System.arraycopy(text.getBytes(), 0, bytes, 0, text.length());
		return bytes;
	}

	static byte[] draw(int camera, int frame, int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40 * camera % 256, 90, 160));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillOval(frame * 8 % width, height / 2, height / 6, height / 6);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 8));
		g.drawString("CAM " + camera, width / 10, height / 3);
		g.drawString("#" + frame, width / 10, height * 5 / 6);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
