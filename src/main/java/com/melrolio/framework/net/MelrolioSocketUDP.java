/*
 * Sends and receives UDP datagrams behind the common socket interface. Connect only opens a local
 * DatagramSocket, resolves the server address and sets the read timeout; nothing is exchanged with
 * the server. Each Send is one datagram to the stored address, and each Receive waits for one
 * datagram.
 */
package com.melrolio.framework.net;

import com.melrolio.framework.util.MelrolioLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MelrolioSocketUDP extends MelrolioSocketBase
{	
	private DatagramSocket mSocket;
	private InetAddress mAddress;
	private int mPort;
	
	public MelrolioSocketUDP() 
	{
		mSocket = null;
		mAddress = null;
		mPort = 0;
	}
	
	/**
	 * Success means only that the local socket exists; it does not show that the server can be
	 * reached.
	 */
	public boolean Connect(String ip, int port, int timeout)
	{
		Close();
		
		MelrolioLog.i("(UDP)socket connect. ip:" + ip + ", port:" + port);
		
		try {
			mSocket = new DatagramSocket();
			mAddress = InetAddress.getByName(ip);
			mPort = port;
			
			mSocket.setSoTimeout(timeout);
		} catch (Exception e) {
			MelrolioLog.e(e);
			Close();
		}
		
		return mSocket != null;
	}
	
	public void Close()
	{	
        if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
				MelrolioLog.e(e);
			}
		}
        mSocket = null;
	}
	
	public boolean IsValid()
	{
		return mSocket != null;
	}
	
	/**
	 * Any exception from building or sending the datagram gives false.
	 */
	public boolean Send(byte[] data, int offset, int length) 
	{	
		boolean bRet = false;
		
		try {
			DatagramPacket packet = new DatagramPacket(data, offset, length, mAddress, mPort);
			mSocket.send(packet);
			
			bRet = true;
		} catch (Exception e) {
			MelrolioLog.e(e);
		}
    	
    	return bRet;
    }
	
	public boolean Send(byte[] data) 
	{	
	    return Send(data, 0, data.length);
	}
	
	public boolean Send(String data) 
	{	
		return Send(data.getBytes());
	}
	
	/**
	 * Never returns null: timeouts, I/O errors and datagrams under two bytes all give an empty
	 * string. Example for the NW type: a 12-byte datagram gives the text of its last 10 bytes.
	 */
	public String Receive(int serverType)
	{
		String s = "";
		try
		{
			ResizeBuffer(BUFFER_MAX_SIZE);
			DatagramPacket packet = new DatagramPacket(mBuffer, mBufferSize);
			mSocket.receive(packet);
			
			int len = packet.getLength();
			if (len < 2) {
				s = "";
			} else {
				if (serverType == MelrolioNetManager.SOCKET_SERVER_TYPE_NW) {
					s = new String(packet.getData(), packet.getOffset() + 2, len - 2);
				} else {
					s = new String(packet.getData(), packet.getOffset(), len);
				}
			}
		}
        catch (IOException e)
        {
        	MelrolioLog.e(e);
        }
		
		return s;
	}
	
}
