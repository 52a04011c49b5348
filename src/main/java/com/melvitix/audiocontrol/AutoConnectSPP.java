/*
 * Keeps one Bluetooth SPP link open in the background to the first connected bonded device whose
 * socket opens, and shares it through static methods. The single instance starts a polling thread
 * when the class is loaded. run() checks the shared DevObjSPP every 2 s while the link is up and
 * every 500 ms otherwise, calling findConnectedDevice() to reopen it. stopChecking() ends the
 * loop, and startChecking() restarts it after dropping a stale link. Callers reach the link
 * through getDevObjSPP(), and the ISPPConnect given to setISPPConnect() hears when a link is
 * opened.
 */
package com.melvitix.audiocontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Set;

public class AutoConnectSPP implements Runnable
{
  	static String TAG="AW_HA";
	
	ISPPConnect _sppc;
	
	//单实例模式
	private static AutoConnectSPP _AutoConnectSPP = new AutoConnectSPP();
	public static AutoConnectSPP getDefault(){return _AutoConnectSPP;}
	
	/**
	 * Private, so getDefault() yields the only instance. The polling thread starts here with
	 * _isChecking already true.
	 */
	private AutoConnectSPP()
	{
		_thread=new Thread(this);
		_thread.start();
		Log.i(TAG, "startChecking");
	}
	
	private boolean _isChecking=true;
	Thread _thread;
		// stop check is connected
	public void stopChecking(){
		_isChecking=false;
		
		if(_thread!=null){
		    try {
		    	_thread.interrupt();
				_thread.join(3000);
				Log.i(TAG, "_thread_stop");
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
		}
		_thread=null;   
		  
		Log.i(TAG, "stopChecking");
	}
	
	/**
	 * Does nothing while the link is up. Otherwise it closes the stale link, then starts a new
	 * polling thread only if the loop was stopped; a loop that is still running reconnects on its
	 * own.
	 */
	public void startChecking(){
		try {
			if(isConnected()){
				Log.i(TAG, "SPP already connected");
				return;
			}
			if(_devObjSpp !=null){
				_devObjSpp.close();
			}
			_devObjSpp = null;
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}
		if(_isChecking) return;

		_isChecking = true;
		_thread=new Thread(this);
		_thread.start();
		Log.i(TAG, "re_startChecking");
	}
	
	private BluetoothAdapter _adapter;
	
	/**
	 * Static and shared by every caller; it is set only by findConnectedDevice() and cleared by
	 * closeSPP() and startChecking().
	 */
	private static DevObjSPP _devObjSpp = null;
	/**
	 * Counts run() calls so that log lines from successive loops can be told apart.
	 */
	static int seq=0;
	/**
	 * Throws instead of returning null, so callers get a "SPP disconnected" error when no link
	 * exists.
	 */
	public static DevObjSPP getDevObjSPP() throws Exception{
		if(_devObjSpp== null){
			throw new Exception("SPP disconnected");
		}
		return _devObjSpp;
	}
	public static boolean isConnected(){
		if(_devObjSpp==null){
			return false;
		}else{
			return _devObjSpp.isSocket();
		}
	}
	public static void closeSPP(){
		try {
			if(_devObjSpp!=null){
				_devObjSpp.close();
				Log.i(TAG, "closeSPP");
			}
			_devObjSpp = null;
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}
	}
	
	public void setISPPConnect(ISPPConnect sppc){
		this._sppc = sppc;
	}
	
	/**
	 * check_BT_state counts failed polls in a row and is reset by a good poll. After three misses
	 * it is 3 and the next sleep is 500 ms; after a success it is 2000 ms. An interrupt during the
	 * sleep leaves through the catch and ends the loop.
	 */
	@Override
	public void run()
	{
		seq++;
		
		int check_BT_state = 0; // 0：连接好，1:异常
		
		try {
			while(this._isChecking){
				if(isConnected()){ // 蓝牙SPP连接好了
					check_BT_state=0;
				}else{
					check_BT_state++;
					Log.d(TAG, "check_BT_state("+seq+")="+check_BT_state);
					
					findConnectedDevice();
				}
				Thread.sleep(check_BT_state==0?2000:500);
			}
			Log.i(TAG, "exit check connection loop");
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}
	}
	
	/**
	 * Returns early while the adapter is off or not fully on. Each bonded device's link state is
	 * read by calling its isConnected method through reflection; an exception there leaves through
	 * the outer catch and ends the whole search.
	 */
	private void findConnectedDevice(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if(adapter.isEnabled()==false){
				Log.i(TAG, "adapter.isEnabled()="+adapter.isEnabled());
				return;
			}
			if(adapter.getState()!=BluetoothAdapter.STATE_ON ){
				Log.i(TAG, "adapter.getState()="+adapter.getState());
				return;
			}
			
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for (BluetoothDevice pairedDevice : pairedDevices) {
            	Object val =BluetoothDevice.class.getDeclaredMethod("isConnected", (Class<?>[])null).invoke(pairedDevice, (Object[])null);
            	boolean isConnected = ((Boolean)val).booleanValue();
            	if(isConnected==false){continue;}
            	
            	pairedDevice.getType();
            	Log.i(TAG, "device_connected="+pairedDevice.getName()+","+pairedDevice.getAddress());
                try {
                	// A device whose socket fails is skipped and the next bonded device is tried. A
                	// lost link's socket is closed before it is replaced.
                	closeSPP();
                	_devObjSpp = new DevObjSPP(adapter, pairedDevice,_sppc);
                	// Reported only once getDevObjSPP() returns the new link, which the callbacks use.
                	try {
                		if(_sppc!=null) _sppc.connected();
                	} catch (Exception e) {
                		Log.e(TAG,e.getMessage(),e);
                	}
                	// The first device whose socket opens wins, and later bonded devices are not
                	// tried in this pass.
                	return;
                }catch (Exception e) {}
            }            
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}
	}
	
}
