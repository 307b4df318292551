/*
 * Base for exchanges with a device over a string socket link. The constructor registers the
 * instance as the transmitter's callback, so replies and link errors arrive at the subclass, which
 * passes results on through a DeviceTransmitCallback. It also holds a lock-guarded cancel flag and
 * helpers that convert between 16-bit values and four-digit hex text.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.net.SocketStringTransmitCallback;

abstract public class AbstractDeviceTransmit implements SocketStringTransmitCallback {


	
	// 初期化
	// パラメータ：
	//	   transmit　文字列送信の通信
	//      connectionSocketNo コネクションのソケット番号
	public AbstractDeviceTransmit(SocketStringTransmit transmit, String connectionSocketNo)
	{
		this.transmitter = transmit;
		this.connectionSocketNo = connectionSocketNo;
		// From here on the transmitter's data and error notifications are delivered to this
		// object.
		this.transmitter.setCallback( this );
	}
    
    // 初期化
    // パラメータ：
    //      transmit　文字列送信の通信
    //      callback  AbstractDeviceTransmitterへのコールバック
    //      connectionSocketNo コネクションのソケット番号
    public AbstractDeviceTransmit(SocketStringTransmit transmit, DeviceTransmitCallback callback, String connectionSocketNo)
    {
        this(transmit, connectionSocketNo);
        
        setCallback(callback);
    }
	
	public void setCallback(DeviceTransmitCallback callback)
	{
		this.callback = callback;
	
	}	
	
	@Override
	public void setCanceled( Boolean needCanceled )
	{
		// Reads and writes use the same lock, so a change is seen by any thread that then calls
		// isCanceled.
		synchronized (this) {
			this._canceled = needCanceled;
		}
	}
	
	@Override
	public Boolean isCanceled()
	{
		synchronized (this) {
			return _canceled;
		}
	}
		
	abstract public boolean start();
    
    protected boolean write(String str)
    {
        return transmitter.write(str);
    }
    
		
	protected byte[] swapBytes( byte[] target ) {
		byte[] result = new byte[ target.length ];
		// Swaps each adjacent byte pair; with an odd length the last result byte stays 0, so
		// {1,2,3} becomes {2,1,0}.
		for ( int i = 0; i < target.length - 1; i += 2 ) {
			result[ i ]= target[ i + 1 ];
			result[ i + 1 ] = target[ i ];
		}
		return result;
	}
	
	
	protected String to4HexString(int value) {
		// The short cast keeps the low 16 bits and %x prints a negative short unsigned, so -1
		// gives FFFF and 70000 gives 1170.
		return String.format("%1$04x", (short)value ).toUpperCase();
	}
	
	
	protected Integer intValueFrom4HexString(String target, int from) throws NumberFormatException {
		
		// Needs at least from+4 characters; values of 32768 and above are read back as signed
		// 16-bit, so FFFE gives -2, the inverse of to4HexString.
		int result = Integer.valueOf(target.substring( from, from + 4), 16);
		if (result >= 32768) {
			result = (short)result;
		}
		return result;
	}	
	
	
	@Override
	public void onErrorOccured() {
		// Link failures are reported as error code 1; the callback must already be set.
		callback.onErrored(this, new DeviceTransmitError( 1 ) );
	}
	
	
	SocketStringTransmit transmitter;
	DeviceTransmitCallback callback;
	private Boolean _canceled = false;
	protected String connectionSocketNo;
}
