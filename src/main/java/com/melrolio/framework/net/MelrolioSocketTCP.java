/*
 * Wraps a blocking java.net.Socket behind the common socket interface. Connect drops any previous
 * connection, connects with the given timeout and reuses that timeout for reads, keeping the input
 * and output streams. Receive does one read into the shared 65536-byte buffer and returns the
 * bytes as text. It returns null on end of stream or on a broken link and an empty string on a
 * timeout, and the caller reassembles messages.
 */
package com.melrolio.framework.net;

import com.melrolio.framework.util.MelrolioLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class MelrolioSocketTCP extends MelrolioSocketBase
{	
	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;
	
	public MelrolioSocketTCP()
	{
		mSocket = null;
		mIn = null;
		mOut = null;
	}
	
	/**
	 * Returns true only when the streams were obtained; any failure closes everything, leaving
	 * mSocket null.
	 */
	public boolean Connect(String ip, int port, int timeout)
	{
		Close();
		
		MelrolioLog.i("(TCP)socket connect. ip:" + ip + ", port:" + port);
		
		mSocket = new Socket();

		try {
			mSocket.connect(new InetSocketAddress(ip, port), timeout);
			// The read timeout makes Receive return periodically, so the receive thread is not
			// blocked forever.
			mSocket.setSoTimeout(timeout);
			
			if (!mSocket.isConnected()) {
				Close();
			}
			else {
				mIn = mSocket.getInputStream();
				mOut = mSocket.getOutputStream();
			}
		} catch (Throwable e) {
			MelrolioLog.e(e);
			Close();
		}
		
		return mSocket != null;
	}
	
	/**
	 * Closes the streams before the socket and logs each failure. A repeated call does nothing
	 * because every field is already null.
	 */
	public void Close()
	{	
        if (mIn != null) {
        	try {
        		mIn.close();
			} catch (Exception e) {
				MelrolioLog.e(e);
			}
        	mIn = null;
        }
        
        if (mOut != null) {
        	try {
        		mOut.close();
        	} catch (Exception e) {
        		MelrolioLog.e(e);
        	}
        	mOut = null;
        }
        
        if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
				MelrolioLog.e(e);
			}
			mSocket = null;
			MelrolioLog.i("socket closed.!!!");
		}
	}
	
	public boolean IsValid()
	{
		return mSocket != null && mIn != null && mOut != null;
	}
	
	/**
	 * Any exception from write or flush, including one from a null stream, gives false.
	 */
	public boolean Send(byte[] data, int offset, int length) 
	{	
		boolean bRet = false;
		
        try {
        	mOut.write(data, offset, length);
			mOut.flush();
		
			bRet = true;
		} catch (Exception e) {
			MelrolioLog.e(e);
		}
    	
    	return bRet;
    }
	
	public boolean Send(byte[] data) 
	{	
		if (MelrolioNetManager.mLogEnable)
		{
			MelrolioLog.i("socket id: "+this.mSocket.toString());
		}
	    return Send(data, 0, data.length);
	}
	
	public boolean Send(String data) 
	{	
		// The string is encoded with the platform default charset.
		return Send(data.getBytes());
	}
	
	/**
	 * One read may hold part of a message or several messages. Example for the NW type: a 10-byte
	 * read yields the text of bytes 2 to 9.
	 */
	public String Receive(int serverType)
	{
		int len;
		try 
		{
			len = mIn.read(mBuffer, 0, mBufferSize);
			if (MelrolioNetManager.mLogEnable)
			{
				MelrolioLog.i("tcp Receive len = "+len);
			}
			String s = null;
			if (len < 0)
			{
				return null;
			}
			// server type 0 prefixes each message with two bytes
			if (serverType == MelrolioNetManager.SOCKET_SERVER_TYPE_NW)
				s = new String(mBuffer, 2, len - 2);
			else
				s = new String(mBuffer, 0, len);
			
			return s;
		}
		catch (SocketTimeoutException e)
		{
			// A timeout is not an error, so it falls through to the empty string.
			;
		}
        catch (Exception e) 
		{
        	MelrolioLog.e(e);
        	// A read that fails on a socket this side has not closed means the link is broken.
        	Socket socket = mSocket;
        	if (socket != null && !socket.isClosed())
        		return null;
		}
        
		return "";
	}
	
}
