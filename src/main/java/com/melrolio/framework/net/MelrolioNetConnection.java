/*
 * Base for transports: keeps the owning manager, a mode flag and a forced-close flag, and declares
 * sending and closing.
 */
package com.melrolio.framework.net;

public abstract class MelrolioNetConnection {
	public MelrolioNetManager mManager = null;
	public int mNetMode = 1; // HTTP
	public boolean mForceClosed = false;
	
	public abstract void SendPackage(MelrolioNetPackage pack);
	public abstract void Close();
	
}
