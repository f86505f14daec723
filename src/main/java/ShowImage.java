/*
 * Shows a live JPEG feed from a networked camera server on a canvas, with soft-key commands for
 * each enabled channel and number keys that send pan, tilt, zoom and focus commands. Building the
 * form creates the canvas and starts two threads that share state through static fields of
 * Navigator. DownLoadImage loops: it requests a frame, reads a 32-byte header and the JPEG body,
 * decodes it into img and repaints. CheckStreamIsAlive counts the seconds since data last arrived.
 * Both loops run while Navigator.StopGet is 0, and the watcher sets it to 1 after a timeout, which
 * ends the downloader too. Item and the downloader read Navigator's camera masks and streams, so
 * those are expected to be set before getInstance is called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

// main form to show image and start download
// and check stream is alive or not
public class ShowImage extends Form implements CommandListener {
	private static Form mainForm;
	public static ImageItem imgItem; 
	private  Command exitCommand;
	private  Command stopCommand;
	private  Command nextCommand;
	private  Command PrevCommand;
	private static Displayable instance;
	/**
	 * canvas is static and replaced on each construction, so OnPaint repaints whichever canvas was
	 * built last.
	 */
	private static JAVA_Show canvas;
	/**
	 * img is the frame that paint draws; the download thread writes it and paint reads it on the
	 * UI thread.
	 */
	private static Image img = null;
	/**
	 * src holds the last successfully decoded frame.
	 */
	static Image src;
	
	public static String CameraName = "";
	/**
	 * The 176x144 target size bounds the thumbnail; a frame larger in either dimension is scaled
	 * down to it.
	 */
	static int dstWidth = 176;
    static int dstHeight = 144;
    /**
     * thumb and its Graphics g are created once at class load and reused, so every createThumbnail
     * call redraws into and returns the same Image.
     */
    static Image thumb = Image.createImage(dstWidth, dstHeight);  
    static Graphics g = thumb.getGraphics();

	
	/**
	 * Every call builds a new ShowImage, which starts a new DownLoadImage and a new
	 * CheckStreamIsAlive thread. It returns the canvas, not the form.
	 */
	public static Displayable getInstance()
    {
    	// Threads started by an earlier instance keep looping until Navigator.StopGet becomes
    	// nonzero.
    	if( instance == null) 
    	{
    		instance = new ShowImage();
    	} else
    	{
    		instance = null;
    		canvas = null;
    		instance = new ShowImage();
    	}
    		
        return canvas;
    }
	
	private ShowImage()
    {	
    	super("JAVA-Viewer");
    	// The canvas must exist before Item adds commands to it and before the threads start,
    	// because DownLoadImage calls OnPaint, which repaints canvas.
    	canvas = new JAVA_Show(this);
    	canvas.Item();
    	canvas.setCommandListener(this);    	
    	// Each of these constructors starts its own thread, so no start call is needed here.
    	new DownLoadImage();
    	new CheckStreamIsAlive();
    
    }
	static class JAVA_Show extends Canvas
	{
		private final ShowImage owner;

		
		JAVA_Show(ShowImage owner)
		{
			this.owner = owner;
		}
		

		protected void paint(Graphics g)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xff0000);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

			// A frame is drawn only while no video loss is flagged. When VideoLoss is 1 the text
			// replaces it, and in any other case only the background and the camera name appear.
			if(img != null && Navigator.VideoLoss == 0)
			{
				// Anchoring the bottom centre at half the height plus half the image height
				// centres the image vertically. For example, a 144-pixel image on a 200-pixel
				// canvas has its bottom at 172 and its top at 28.
				g.drawImage(img,getWidth() / 2,
						getHeight() / 2 + img.getHeight() /2,
						Graphics.HCENTER | Graphics.BOTTOM);
			}  
			else if(Navigator.VideoLoss == 1) 
			{
				g.drawString("Video Loss", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// The camera name is drawn last, so it stays on top of the frame near the top edge.
			g.drawString(CameraName, getWidth() / 2, 30, Graphics.HCENTER | Graphics.BOTTOM);
			

		}
		
		/**
		 * Builds the soft-key menu from Navigator's bit masks: bit i of EnableCam adds a channel
		 * command numbered i+1, and bit i of EnablePTZ marks that channel as PTZ. For example,
		 * CamNum 4, EnableCam 5 and EnablePTZ 4 give "CH 1" and "CH 3  (PTZ)".
		 */
		public void Item()
		{
			owner.exitCommand = new Command("Stop" , Command.EXIT, 1);
			String CamCmd = "";
			String CamNameStr = "";
			int CamEnable;
			int IsPTZCam;
			String CamIDStr;
			for(int i=0 ; i<Navigator.CamNum ; i++)
			{
				CamEnable = Navigator.EnableCam & ( 1 << i );
				if(CamEnable != 0)
				{
					IsPTZCam = Navigator.EnablePTZ & ( 1 << i );
					CamIDStr = Integer.toString(i+1);
					if( IsPTZCam == 0)
					{					
						CamNameStr = "CH "+CamIDStr;
						// Command labels are what commandAction forwards to Navigator.flow, so
						// changing this text changes what flow receives.
						addCommand(new Command(CamNameStr,Command.OK,1));				
					} else
					{
						CamNameStr = "CH "+CamIDStr+"  (PTZ)";     
						addCommand(new Command(CamNameStr,Command.OK,1));
					}
				}
			}
			
			addCommand(new Command("Help" , Command.OK, 1));
			// The exit command is labelled "Stop" and reaches flow the same way as the channel
			// commands.
			addCommand(owner.exitCommand);
		}
		
		protected void keyPressed(int keyCode)
		{
			// Only positive key codes are handled; they are cast to characters and compared with
			// the KEY_NUM constants, which equal the codes of the digits '0' to '9'.
			if(keyCode > 0)
			{
				
				char ch = (char)keyCode;  
				if(ch == KEY_NUM2)
				{
					System.out.println("Press 2 UP");
					if(Navigator.IsPTZ != 0)
					{ 					
						// Each command is the action name, the current camera id and 32 trailing
						// spaces, so the string is at least 32 characters and the fixed 32-byte
						// write in PTZ_CTR has enough bytes. The keys do nothing while
						// Navigator.IsPTZ is 0.
						Navigator.PTZCmd = "PTZ_Up " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();
					} 
				} else if (ch == KEY_NUM8)
				{
					System.out.println("Press 8 Down");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_Down " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();					
					}
				} else if (ch == KEY_NUM4)
				{
					System.out.println("Press 4 Left");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_Left " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();	
					}
				} else if (ch == KEY_NUM6)
				{
					System.out.println("Press 6 Right");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_Right " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();	
					}
				} else if (ch == KEY_NUM1)
				{
					System.out.println("Press 1 Zoom In");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_ZoomIn " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();
					}
				} else if (ch == KEY_NUM3)
				{
					System.out.println("Press 3 Zoom Out");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_ZoomOut " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();
					}
				} else if (ch == KEY_NUM7)
				{
					System.out.println("Press 7 Focus In");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_FocusIn " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();
					}
				} else if (ch == KEY_NUM9)
				{
					System.out.println("Press 9 Focus Out");
					if(Navigator.IsPTZ != 0)
					{ 					
						Navigator.PTZCmd = "PTZ_FocusOut " + Navigator.szCurCamID + "                                ";
						new PTZCtrl().PTZ_CTR();
					}
				}
			}
		}
		
		protected void KeyRepeated(int keyCode)
		{
			System.out.println("Repeated");
		}
	}
	 
	/**
	 * Asks the platform to repaint the current canvas; the download thread calls it after changing
	 * img, and paint runs later on the UI thread.
	 */
	public static void OnPaint() 
	{		
		canvas.repaint();			
	}
	
	/**
	 * Nearest-neighbour scaling to 176x144: target pixel (x, y) takes source pixel
	 * (x*sourceWidth/176, y*sourceHeight/144). The whole source is drawn offset so that pixel
	 * lands on (x, y), and a one-pixel clip keeps only that pixel. For a 352x288 source, x = 10
	 * picks column 20 and draws the image at x = -10.
	 */
	public static Image createThumbnail(Image image) 
	{
		int sourceWidth = image.getWidth();
	    int sourceHeight = image.getHeight();      
		           
		for (int y = 0; y < dstHeight; y++) 
		{
			for (int x = 0; x < dstWidth; x++) 
		    {
				g.setClip(x, y, 1, 1);
				int dx = x * sourceWidth / dstWidth;
				int dy = y * sourceHeight / dstHeight;
		    	g.drawImage(image, x - dx, y - dy,  Graphics.LEFT | Graphics.TOP);
		    }
		}
		return thumb;
	}
	
	
	/**
	 * Every command, whether a channel, Help or Stop, is routed by its label to Navigator.flow.
	 */
	public void commandAction(Command c,Displayable s)
	{
		String command  =  c.getLabel();		
		Navigator.flow(command);
	}
	
	/**
	 * PTZ_CTR does its work on the thread that calls it, which is the key event handler.
	 */
	public static class PTZCtrl extends Thread
	{ 
		public PTZCtrl(){}
		 
		public void PTZ_CTR()
		{
			try
	        {
				System.out.println("Send PTZ Cmd: ");
				System.out.println(Navigator.PTZCmd);
				// Exactly 32 bytes are sent, so anything past the first 32 bytes of the command is
				// dropped.
				Navigator.bPTZCmd = Navigator.PTZCmd.getBytes();
				Navigator.dos.write(Navigator.bPTZCmd, 0, 32);
				Navigator.dos.flush();
	        } catch (Exception e){
	            System.out.println("錯誤：" + e.getMessage());
	        }
	    }
	}
		
	/**
	 * Counts seconds without received data; the downloader resets Navigator.CheckAliveCounter to 0
	 * after each request, header and body chunk.
	 */
	public static class CheckStreamIsAlive extends Thread
	{ 
		public CheckStreamIsAlive()
		{
	        start();		
		}
	
		public void run() 
		{
			try
			{
				CheckAlive();
	    	}catch(Exception e){}            
		}
	
		public void CheckAlive()
		{
			try
	        {
				
				while(Navigator.StopGet == 0)
				{
					// The counter reaches 31 only after about 31 one-second sleeps with no reset.
					// It then stops both loops by setting StopGet, sets Reconnect so the
					// downloader's failure handler stays quiet, and reports state 6 through flow.
					if (Navigator.CheckAliveCounter > 30 && Navigator.NetworkState == 2)
					{
						System.out.println("Check Video TimeOut!!");
						Navigator.current=2;
						Navigator.NetworkState = 6;
						Navigator.StopGet = 1;
						Navigator.Reconnect = 1;
						Navigator.CheckAliveCounter = 0;
						Navigator.flow("NetState");
						break;
					} 
					 
					
					System.out.println("Alive Counter");
					System.out.println(Navigator.CheckAliveCounter);
					Thread.sleep(1000);
					Navigator.CheckAliveCounter++;											             
		        }      		
						
					
	        } catch (Exception e){
	            System.out.println("錯誤：" + e.getMessage());
	        }          
	    }
	}
	 
	/**
	 * The fields keep parse state between loop passes; JpegLen keeps the last frame's length when
	 * a header is not a JPEG header.
	 */
	public static class DownLoadImage extends Thread
	{
		private String imageURL;
		int JpegLen = 0;	
		int spacePos = 0;
		String lenText ="";
        int lenEndPos =0;
        String lenDigits ="";
        int	RecvCount=0;
        int jpegMatch = 0;
        int VideoLossMatch = 0;
        int EHMatch = 0;
        String header = "";
        
		public DownLoadImage(){		
			start();				
		}
	
		public void run() 
		{
			try
			{
				getJPEGImage();
	    	}catch(Exception e){}
	    }                   
	    		    
		/**
		 * Each pass is one request and reply: send the 32-byte command, read exactly 32 header
		 * bytes, and, when the header starts with "JPEGLength:", read that many body bytes into
		 * Navigator.bImage.
		 */
		public void getJPEGImage()
	    {
	    	try
	        {
				String JpegMatchFlag = "JPEGLength:";
				String VideoLoss = "Video Loss";
				String EHJpegFlag = "JPEGLength:EH";
				String Space = " ";
				Navigator.Reconnect = 0;
				
				while (Navigator.StopGet == 0)
				{				
					Navigator.CheckAliveCounter = 0;
					// When change is 1, the camera name and the request bytes are rebuilt from
					// Navigator.CurCamID and GetJPEGCmd, so the next write asks for the newly
					// chosen camera.
					if ( Navigator.change == 1 )
					{
						String CamIDStr = Integer.toString(Navigator.CurCamID);				    		
						if(Navigator.IsPTZ != 0)
						{
							CameraName = "PTZ Camera "+CamIDStr;
						} else {
							
							CameraName = "Camera "+CamIDStr;		
						}	
						Navigator.bCmd = Navigator.GetJPEGCmd.getBytes();
						Navigator.change = 0;
					}
					Navigator.dos.write(Navigator.bCmd, 0, 32);
					Navigator.dos.flush();
					System.out.println(Navigator.GetJPEGCmd);
				
					RecvCount = 0;
					System.out.println("Ready to recv header!!");
					// read may return fewer bytes than asked, so it loops until all 32 arrive; a
					// result of -1 means the peer closed and becomes an IOException.
					while (RecvCount < 32)
					{
						int count = Navigator.dis.read(Navigator.bHeader, RecvCount, 32-RecvCount);
						if (count < 0)
						{
							throw new IOException("Connection closed");
						}
						RecvCount += count;
					}	
					Navigator.CheckAliveCounter = 0;
						
					header = new String(Navigator.bHeader, 0 ,32);  	
					jpegMatch = header.indexOf(JpegMatchFlag);
					VideoLossMatch = header.indexOf(VideoLoss);
					
					// The flags are tested only at index 0, so matching text elsewhere in the
					// header is ignored.
					if(VideoLossMatch == 0)
					{
						Navigator.VideoLoss = 1;
					} 
				    	
					// A header starting with "JPEGLength:EH" also matches the plain flag, so it
					// goes through the length parsing too.
					EHMatch = header.indexOf(EHJpegFlag);
						
					if (jpegMatch == 0) 
					{
						Navigator.VideoLoss = 0;
						spacePos = header.indexOf(Space);
	    			    	    
						// The length is the text between the first and second spaces: "JPEGLength:
						// 1234 ..." gives spacePos 11, lenText "1234 ..." and JpegLen 1234. A
						// header with no second space makes substring throw, which ends the loop
						// through the outer handler.
						lenText = header.substring(spacePos+1);									    	    
						lenEndPos = lenText.indexOf(Space);  	    
						lenDigits = lenText.substring(0,lenEndPos);									    	    
						JpegLen = Integer.valueOf(lenDigits).intValue ();
				    	
				    	RecvCount = 0;
				   	
				    	// The length must fit in Navigator.bImage; a negative or larger value ends
				    	// the stream through the failure handler.
				    	if (JpegLen < 0 || JpegLen > Navigator.bImage.length)
				    	{
				    		JpegLen = 0;
				    		throw new IOException("Invalid JPEG length");
				    	}
				    	while(RecvCount < JpegLen)
				    	{
				    		int count = Navigator.dis.read(Navigator.bImage, RecvCount ,JpegLen-RecvCount);
				    		if (count < 0)
				    		{
				    			throw new IOException("Connection closed");
				    		}
				    		RecvCount += count;
				    		// Resetting the counter after every chunk keeps a slow but progressing
				    		// download from being taken for a timeout.
				    		Navigator.CheckAliveCounter = 0;
				    	}
					}
	
					if(JpegLen != 0)
					{							
						try
						{
							// If decoding fails, src keeps the previous frame, or stays null
							// before the first one, which is then shown as no frame.
							src = Image.createImage(Navigator.bImage, 0, JpegLen); 	
						}catch (Exception e) {
							System.out.println("錯誤：" + e.getMessage());
				        }
						// EH frames are shown as decoded, and other frames larger than 176x144 are
						// scaled down. Only the scaling path repaints without the one-second
						// pause.
						if( EHMatch == 0)
						{
							System.out.println("EH Yes!!");
							
							img = src;
							OnPaint();	
							Thread.sleep(1000);
						} else
						{
							if(src != null && (src.getWidth() > dstWidth || src.getHeight() > dstHeight))
							{
								System.out.println("EH No!!");
								
								img = createThumbnail(src);	
								OnPaint();							
							} else {
								img = src;
								OnPaint();	
								Thread.sleep(1000);
							}
						}																				
							
					} else {	
														
						// With no frame length the canvas is still repainted, which shows the
						// Video Loss text when that flag is set.
						OnPaint();
						Thread.sleep(1000);
					}  
					
				}
				// Reached only when StopGet becomes nonzero, for example after the watcher's
				// timeout.
				Navigator.CleanSocket();
	        }catch (Exception e) {
	        	// With Reconnect set to 1 the watcher has already reported the timeout, so nothing
	        	// more is reported; otherwise state 5 goes to flow.
	        	if(Navigator.Reconnect == 1 )
	        	{
	        		// reconnect in progress: stop silently
	        	} else
	        	{
					System.out.println("錯誤：" + e.getMessage());
					Navigator.current=2;
					Navigator.NetworkState = 5;
					Navigator.flow("NetState");
	        	}
	        }          
	    }      
	}
}
