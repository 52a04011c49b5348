/*
 * Receives notify frames and link loss from DevObjSPP's reader thread.
 */
package com.melvitix.audiocontrol;

public interface INotifyListener {

	public void onNotify(final byte[] data) ;
	
	public void disConnected() ;
}
