/*
 * Opens the socket connection to the camera server, logs in and reads the 32-byte reply, storing
 * the streams and the parsed camera masks in Navigator's static fields for the image threads.
 * Whatever the outcome, it sets Navigator.current to 2 and reports through
 * Navigator.flow("NetState"). NetworkState is 2 for an "OK" reply, 4 for any other reply and 3 for
 * any exception.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class WorkThread extends Thread 
{
	
	String url;
	StringBuffer line;
	Display display; 
	
	public static Image video=null;
	
	public WorkThread(String url,Display display)
	{
		this.url=url;
		this.display=display;		
	}
	
	public void run()
	{		
		try
		{
			// NetworkState is 1 while the connection is being opened and the login is pending.
			Navigator.NetworkState=1;  
			
			Navigator.conn = (SocketConnection)Connector.open(url);			
			Navigator.is = Navigator.conn.openInputStream();
			Navigator.os = Navigator.conn.openOutputStream();
			Navigator.dis = new DataInputStream(Navigator.is);
			Navigator.dos = new DataOutputStream(Navigator.os);
			
			int recvLen = 0;
			byte[] loginCmd = Navigator.LoginCmd.getBytes();  
							
			// The login command is sent at its full length, unlike the fixed 32-byte image and PTZ
			// commands.
			Navigator.dos.write(loginCmd, 0, loginCmd.length);
			Navigator.dos.flush();
			
			while(recvLen < 32)
			{
    	        int count = Navigator.dis.read(Navigator.bHeader, recvLen ,32-recvLen);
    	        if (count < 0)
    	        {
    	        	throw new IOException("Connection closed");
    	        }
    	        recvLen += count;
		    }			
			
			String header = new String(Navigator.bHeader, 0 ,32);
				
			String OK = "OK";
			String NotEnable = "Not Enable HandyView"; 
				    
			int OK_pos = 0 ;
			   	    				    
			OK_pos = header.indexOf(OK);
		 	 
			int NotEnable_pos = 0;
			NotEnable_pos = header.indexOf(NotEnable);
			// After "OK" come three integers, each ending at the next space: EnablePTZ, EnableCam
			// and CamNum. For "OK 5 15 4 ..." this gives EnablePTZ 5, EnableCam 15 and CamNum 4. A
			// missing trailing space or a non-number throws and ends in state 3.
			if(OK_pos == 0)
			{	    				       				   
	    	    String Space = " ";			
				int header_spacePos = header.indexOf(Space);
				String header_lenText = header.substring(header_spacePos+1);  							
				// EnablePTZ
	    	    int header_lenEndPos = header_lenText.indexOf(Space);  	    					
				String header_ptzText = header_lenText.substring(0,header_lenEndPos);							
				Navigator.EnablePTZ = Integer.valueOf(header_ptzText).intValue (); 
				// The subtraction binds before the shift, so camera 1 tests bit 0; IsPTZ is
				// nonzero when the current camera has PTZ enabled.
				Navigator.IsPTZ = (Navigator.EnablePTZ & ( 1 << Navigator.CurCamID-1));
							 
	    	    System.out.println("WorkThread ID:");
	    	    System.out.println(Navigator.CurCamID);

				// EnableCam
				String header_rest2 = header_lenText.substring(header_lenEndPos+1);  	    				    
				int header_lenEndPos2 = header_rest2.indexOf(Space); 
				header_lenText = header_rest2.substring(0,header_lenEndPos2);							
				Navigator.EnableCam = Integer.valueOf(header_lenText).intValue (); 
					
				// Camera Num										 
				String header_rest3 = header_rest2.substring(header_lenEndPos2+1);  	    				    
				int header_lenEndPos3 = header_rest3.indexOf(Space); 
				header_lenText = header_rest3.substring(0,header_lenEndPos3);
				Navigator.CamNum = Integer.valueOf(header_lenText).intValue ();	
				Navigator.current=2; 
				Navigator.NetworkState=2;
				Navigator.flow("NetState");				
		    }													
			else 
			{
				Navigator.current=2;
				Navigator.NetworkState = 4;
				Navigator.flow("NetState");
			} 
		}
	    catch (Exception e) 
		{ 
	    	System.out.println("錯誤：" + e.getMessage()); 
	     	Navigator.current=2;   
		   	Navigator.NetworkState = 3; 
		   	Navigator.flow("NetState");
		}   
	}
}
