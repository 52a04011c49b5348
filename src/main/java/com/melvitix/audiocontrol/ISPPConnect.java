/*
 * Told by AutoConnectSPP and DevObjSPP when the SPP link opens or drops.
 */
package com.melvitix.audiocontrol;

public interface ISPPConnect {
	public void connected();
	
	public void disConnected();
}
