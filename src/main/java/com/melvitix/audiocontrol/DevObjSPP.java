/*
 * Opens an RFCOMM socket to one device and runs a request/reply protocol over it, where each frame
 * is a group byte, a command byte, a payload length and the payload. send_HA_command() writes a
 * frame and blocks until the reader thread started in the constructor parses a matching reply. The
 * reader appends each chunk to _listBuf, cuts it into frames, hands notify frames to the
 * INotifyListener and wakes the waiters registered in _listRRI. When a read fails, both
 * ISPPConnect and INotifyListener get disConnected() and isSocket() turns false.
 */
package com.melvitix.audiocontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.melvitix.audiocontrol.func.HA_Commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DevObjSPP implements Runnable
{
	static String TAG="AW_HA";
	
	String SPP_UUID="000007E3-0000-1000-8000-00805f9b34fb"; //SPP
	private  BluetoothDevice _device;  
	private  OutputStream _os;
	private  InputStream _is;  
	private BluetoothSocket _socket;
	private boolean _isReading=true;
	
	/**
	 * Holds received bytes not yet cut into frames, so a frame split across reads is joined. It is
	 * guarded by its own lock.
	 */
	protected List<Byte> _listBuf = new ArrayList<Byte>();
	/**
	 * Pending reply waiters, guarded by this object's lock.
	 */
	protected List<ResReadInfo> _listRRI = new ArrayList<ResReadInfo>();
	protected boolean _isLogTxRx = true;

	final byte COMMAND_GROUP_Device=0x00;
	final byte COMMAND_GROUP_DSP=0x01; // DSP get 
	final byte COMMAND_GROUP_DSP_SET=(byte)0x81; // DSP set
	final byte COMMAND_GROUP_HA=0x02; // HA get
	final byte COMMAND_GROUP_HA_SET=(byte)0x82; // HA set
	final byte COMMAND_GROUP_NOTIFY=0x42; // Notify response
	
	ISPPConnect  _sppc;
	
	/**
	 * connect() blocks until the link is made or fails. On any failure the socket is closed and
	 * one "Connect Fail" exception is thrown.
	 */
	public DevObjSPP(BluetoothAdapter adapter,BluetoothDevice device, ISPPConnect sppc) throws Exception{
		try {
			_device = device;
			_sppc = sppc;
			
			UUID uuid=UUID.fromString(SPP_UUID);
			Log.i(TAG, "UUID_get="+uuid.toString());
			_socket= device.createRfcommSocketToServiceRecord(uuid);
			Log.i(TAG, "socket created");
			_socket.connect();
			Log.i(TAG, "socket connect");
			_is=_socket.getInputStream();
			_os=_socket.getOutputStream();
			Log.i(TAG, "socket open stream ok");
			
			// The reader is started before AutoConnectSPP reports connected(), so the callback can
			// already send commands and get replies.
			new Thread(this).start();
		}catch(Exception e){
			Log.e(TAG,e.getMessage(),e);
			try { close(); } catch (Exception e2) { Log.e(TAG,e2.getMessage(),e2); }
			throw new Exception("Connect Fail :"+e.getMessage());
		}
	}
	
	/**
	 * onNotify listener
	 */
	private INotifyListener _INotifyListener;
	public void setINotifyListener( INotifyListener  inl){
		this._INotifyListener = inl;
	}
	
	  
	/**
	 * 新增需要等待回复的
	 */
	public ResReadInfo addRRI_HA(byte m0, byte m1)
	{
		ResReadInfo rri=new ResReadInfo();
		rri.match_seq=new int []{0,1};
		rri.match_data=new byte[] { m0,m1};
		synchronized (this)
		{
			_listRRI.add(rri);
		}
		return rri;
	}
	
	/**
	 * 发送并接收HA命令，失败会弹回错误说明
	 * @param cmd_desc 命令说明，用于日志和错误信息
	 * @param isSet 是读取还是设置命令
	 * @param command_item 命令组
	 * @param command_cmd 命令
	 * @param params 参数
	 * @return 回复数据
	 * @throws Exception
	 */
	public byte[] send_HA_command(String cmd_desc,boolean isSet,  byte command_item, byte command_cmd,byte ... params ) throws Exception
	{
		// The set flag goes in the top bit: item 0x02 with isSet gives 0x82, and item 0x01 gives
		// 0x81.
		byte command = (byte) ((isSet?1:0)<<7|command_item);
		// The payload length must fit one unsigned byte, 0 to 255.
		byte len = (byte) (params!=null?params.length:0);

		List<Byte> buf = new ArrayList<Byte>();
		buf.add(command);
		buf.add(command_cmd);
		buf.add(len);
		if(params!=null && params.length>0){
			Utils.append(buf, params);
		}
		byte[] bytes = Utils.toArray(buf);
		
		//等待回复
		ResReadInfo rri =  addRRI_HA( command, command_cmd);
		// Drops leftover partial bytes so the reply is parsed from its first byte. The reader
		// thread frames _listBuf under the same lock.
		synchronized (_listBuf) {
			this._listBuf.clear();
		}
		write(bytes,cmd_desc);
		// Waits up to 2000 ms for checkResReturn() to fill in and notify the waiter.
		if( !rri.isOK(2000)){
			throw new Exception("No response : "+cmd_desc);
		}
		// Device and DSP replies are returned as read. This includes DSP sets, because
		// command_item stays 0x01 for them. HA replies carry a status in byte 3, where only 0 is
		// success and 0xFF reads as -1 because bytes are signed.
		if(command_item ==COMMAND_GROUP_Device){
			return rri.result; // 直接读取
		}else if(COMMAND_GROUP_DSP ==command_item){
			return rri.result; // 直接读取
		}else if(rri.result[3]==0){
			return rri.result; //0, 成功
		}else if(rri.result[3]==1){
			throw new Exception(cmd_desc+ " Response Error : Not Support(0x01)");
		}else if(rri.result[3]==2){
			throw new Exception(cmd_desc+ " Response Error : Disallow(0x02)");
		}else if(rri.result[3]==3){
			throw new Exception(cmd_desc+ " Response Error : No Resource(0x03)");
		}else if(rri.result[3]==4){
			throw new Exception(cmd_desc+ " Response Error : Format Error(0x04)");
		}else if(rri.result[3]==5){
			throw new Exception(cmd_desc+ " Response Error : Parameter Error(0x05)");
		}else if(rri.result[3]==-1){
			throw new Exception(cmd_desc+ " Response Error : Fail(0xFF)");
		}else{
			throw new Exception(cmd_desc+ " Response Error : 0x"+String.format("%02x", rri.result[3]));
		}
	}
	
	public byte[] send_HA_HA_command(String cmd_desc,boolean isSet,byte command_ha, byte ... params ) throws Exception
	{
		return send_HA_command(cmd_desc,isSet,this.COMMAND_GROUP_HA, command_ha, params);
	}
	
	public byte[]  send_HA_DSP_command(String cmd_desc, boolean isSet,byte command_dsp,byte ... params) throws Exception
	{
		return send_HA_command(cmd_desc, isSet,this.COMMAND_GROUP_DSP, command_dsp, params);
	}
	
	public byte[] send_HA_Device_command(String cmd_desc,byte command,byte ... params) throws Exception{
		return send_HA_command(cmd_desc, false,this.COMMAND_GROUP_Device, command, params);
	}
	
	public BluetoothDevice getDevice()
	{
		return _device;
	}
	
	/**
	 * True only while the reader still runs and the socket reports connected. Both close() and a
	 * failed read clear _isReading.
	 */
	public boolean isSocket(){
		if(_socket==null){return false;}
		try {
			return _isReading && _socket.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The write comes before the log, so a failed write throws without a [TX] line.
	 */
	public void write(byte[] bytes,String desc) throws Exception	{
		_os.write(bytes);
		
		Log.i(TAG, "[TX]"+Utils.toHexString(bytes,-1)+","+desc);
		if(_isLogTxRx){
			System.out.println(TAG + "[TX]" + Utils.toHexString(bytes,-1) +"[" +desc+"]");
		}
	}
	
	public void close() throws Exception
	{
		// The flag is cleared first so isSocket() turns false. Closing the socket ends the reader's
		// blocked or next read, which reports the link as lost.
		_isReading=false;
		if(_socket!=null){
			_socket.close();	
			_socket=null;
			Log.i(TAG, "SPP socket closed");
		}
	}
	
	/**
	 * The connection-state callback is tested on the raw chunk, before framing. Frames are cut
	 * under the _listBuf lock, and waiters are matched after that lock is released.
	 */
	private void onDataReceived(byte[] bytes)
	{
		if(_isLogTxRx){
			System.out.println(TAG + "[RW]" + Utils.toHexString(bytes,-1));
		}
		if(bytes!=null && bytes.length>=4 
				&& bytes[1]==HA_Commands.GET_DEVICE_CONN_STATUS
				&& bytes[2]==0x01  ){
			if(this.mOnConnectStateChange!=null){
				mOnConnectStateChange.onConnectStateChanged(bytes);
			}
		}
		
		List<byte[]> dataList;
		synchronized (_listBuf) {
			for (byte b : bytes) {
				_listBuf.add(b);
			}
			dataList = readNext();
		}

		if (dataList.size() == 0) {
			return;
		}
		
		//检查返回的是否是 要查询的
		checkResReturn(dataList);
		
		String hex;
		if(_isLogTxRx){
			for (byte[] bs : dataList) {
				hex = Utils.toHexString(bs,-1);
				System.out.println(TAG + "[RX]" + hex);
			}
		}
	}
	
	/**
	 * Stops at the first incomplete frame, which stays in _listBuf for the next chunk.
	 */
	private List<byte[]> readNext() {
		List<byte[]> dataList = new ArrayList<byte[]>();
		while (_listBuf.size() > 0) {
			byte[] data = fetchNext();
			if (data == null) {
				break;
			}
			dataList.add(data);
		}
		return dataList;
	}
	
	/**
	 * Leading bytes that cannot start a frame are dropped up to the next valid group byte, or all
	 * of them if there is none. For example, 7F 02 05 … loses the 7F. After the drop, fewer than 3
	 * bytes may remain.
	 */
	private byte[] fetchNext() {
		if (_listBuf.size() < 3) {
			return null;
		}
		
		
		if (isFirstByte(_listBuf.get(0)) == false) {
			int len = _listBuf.size();
			int size = _listBuf.size();
			for (int i = 0; i < size; i++) {
				if (isFirstByte(_listBuf.get(i))) {
					len = i;
					break;
				}
			}

			byte[] error = new byte[len];
			for (int i = 0; i < len; i++) {
				error[i] = _listBuf.remove(0).byteValue();
			}
			String hex = Utils.toHexString(error,-1);
			System.err.println(TAG+"[ERROR1]" + hex);
		}

		if (_listBuf.size() < 3) {
			return null;
		}
		
		// The length byte counts the payload only, e.g. header 02 05 02 means a 5-byte frame. It is
		// unsigned, so 0x82 means 130 payload bytes.
		int size = 3 + (_listBuf.get(2) & 0xFF);
		if (_listBuf.size() < size) {
			return null;
		}

		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = _listBuf.remove(0).byteValue();
		}
		
		// Notify frames reach the listener on the reader thread and are still returned, so they
		// can also match a waiter.
		if(data[0]==COMMAND_GROUP_NOTIFY){
			System.out.println(TAG+"[NOTIFY]"+ Utils.toHexString(data,-1));
			try {
				if(this._INotifyListener !=null){
					_INotifyListener.onNotify(data);
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
		}

		return data;
	}
	
	/**
	 * A matched waiter is notified under its own lock and removed. An unmatched one older than
	 * 20000 ms is dropped, which is only checked when data arrives.
	 */
	void checkResReturn( List<byte[]> dataList){
		if(_listRRI.size() >0){
			synchronized (this) {
				List<ResReadInfo> remove = new ArrayList<ResReadInfo>();
				for (ResReadInfo rri: _listRRI ) {
					if(rri.isOK(dataList)){
						synchronized (rri) {
							rri.notify();
							remove.add(rri);
						}
					}else{
						long te = System.currentTimeMillis()-rri.start;
						if(te >= 20000){
							remove.add(rri);
						}
					}
				}
				for (ResReadInfo rri : remove) {
					_listRRI.remove(rri);
				}
			}
		}
	}
	
	private boolean isFirstByte(byte b) {
		
		return b == COMMAND_GROUP_Device || b == COMMAND_GROUP_DSP || b == COMMAND_GROUP_DSP_SET
			|| b == COMMAND_GROUP_HA || b == COMMAND_GROUP_HA_SET
			|| b == COMMAND_GROUP_NOTIFY;
	}
	/**
	 * Each read is handed on as a copy of exactly len bytes. On IOException, or when the other end
	 * closes the stream, the loop ends and both disconnect callbacks fire once. A close() while a
	 * chunk is handled ends it the same way, at the next read.
	 */
	public void run()
	{
		// Each read takes at most 256 bytes, so longer frames, up to 258 bytes, build up in
		// _listBuf.
		byte[] buffer=new byte[256];
		int len;
		while(true){
			try {
				len=_is.read(buffer);  //read() 是阻塞的，耐心等待
				if(len<0) throw new IOException("end of stream");
				onDataReceived(Arrays.copyOf(buffer, len));
			} catch (IOException e1) {
				 Log.e(TAG,"DevObjSPP run() read "+ e1.getMessage());
				 _isReading=false;
				 try {
					 if(_sppc!=null) _sppc.disConnected();
				} catch (Exception e) {
					Log.e(TAG,e.getMessage(),e);
				}
				//  调用接口
				try {
					if(this._INotifyListener !=null){
						_INotifyListener.disConnected();
					}
				} catch (Exception e) {
					Log.e(TAG,e.getMessage(),e);
				}
				break;
			}
		}
	}
	
	public  boolean IS_HA_HEARINGTUNINGMODE_L_ON = false;
	public  boolean IS_HA_HEARINGTUNINGMODE_R_ON = false;
	public  boolean IS_HA_MPTESTMODE_L_ON = false;
	/**
	 * Hear tuning MP test 是否在使用中
	 */
	public  boolean isHearTuningMPTestON(){
		return IS_HA_HEARINGTUNINGMODE_L_ON 
				|| IS_HA_HEARINGTUNINGMODE_R_ON 
				|| IS_HA_MPTESTMODE_L_ON;
	}
	/**
	 * Short-circuits: when isHearTuningON() returns true, isMPTestModeON() is not called and its
	 * flag is not updated.
	 */
	public  boolean isHearTuningMPTestON(byte [] data){
		return isHearTuningON(data) || isMPTestModeON(data);
	}
	
	/**
	 * Bit 0 of byte 3 is the left side and bit 1 the right. For example, 0x02 sets L false and R
	 * true and returns true. Other commands leave the flags unchanged and return false.
	 */
	public  boolean isHearTuningON(byte [] data){
		if(data!=null && data.length>=4 
				&& data[1]==HA_Commands.SetGet_HA_HEARINGTUNINGMODE_SWITCH  ){
			IS_HA_HEARINGTUNINGMODE_L_ON = (( data[3] & 0x01) >0);
			IS_HA_HEARINGTUNINGMODE_R_ON = (( data[3] & 0x02) >0);
			return IS_HA_HEARINGTUNINGMODE_L_ON || IS_HA_HEARINGTUNINGMODE_R_ON ;
			
		}
		return false;
	}
	
	/**
	 * Either of the two low bits sets the single flag, so 0x01, 0x02 and 0x03 all give true.
	 */
	public  boolean isMPTestModeON(byte [] data){
		if(data!=null && data.length>=4 
				&& data[1]==HA_Commands.SetGet_HA_MPTESTMODE_SWITCH  ){
			IS_HA_MPTESTMODE_L_ON = (( data[3] & 0x03) >0);
			return IS_HA_MPTESTMODE_L_ON ;
		}
		return false;
	}
	
	private OnConnectStateChange  mOnConnectStateChange;
	public void setOnConnectStateChange(OnConnectStateChange mOnConnectStateChange){
		this.mOnConnectStateChange = mOnConnectStateChange;
	}

}
