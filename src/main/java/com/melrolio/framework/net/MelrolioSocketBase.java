package com.melrolio.framework.net;

/**
 * Common TCP/UDP interface. Receive returns null when the stream has ended or broken, and an empty
 * string when there is no data or on a timeout.
 */
public abstract class MelrolioSocketBase 
{
	protected static final int BUFFER_MAX_SIZE = 65536;
	
	protected byte[] mBuffer;
	protected int mBufferSize;
	
	public MelrolioSocketBase() 
	{
		mBuffer = new byte[BUFFER_MAX_SIZE];
		mBufferSize = BUFFER_MAX_SIZE;
	}
	
	/**
	 * Only grows the buffer. The old contents are not kept.
	 */
	protected void ResizeBuffer(int size)
	{
		if (mBufferSize < size)
		{
			mBufferSize = size;
			mBuffer = new byte[mBufferSize];
		}
	}
	
	public abstract boolean Connect(String ip, int port, int timeout);
	public abstract void Close();
	public abstract boolean IsValid();
	public abstract boolean Send(byte[] data, int offset, int length);
	public abstract boolean Send(byte[] data);
	public abstract boolean Send(String data);
	public abstract String Receive(int serverType);
}
