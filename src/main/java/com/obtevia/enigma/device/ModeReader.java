/*
 * Reads the device's current mode and EEPROM mode with a single m request and parses the reply
 * into a ModeAttribute. start() clears the canceled flag and sends the request. onDataArrived
 * filters out error and malformed replies, then fills modeAttribute before calling onCompleted, so
 * getModeAttribute() should be read from that callback.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeReader extends AbstractDeviceTransmit {

	static final String REQUEST_READ = "m";
	static final String RESULT_READ = "M";
	/**
	 * Reply length: the result letter plus nine characters of comma-separated data.
	 */
	final static int RESULT_READ_COUNT = 10;

	final static int IDX_NOW_MODE = 0;
	final static int IDX_EEPROM_MODE = 1;

	private ModeAttribute modeAttribute;
	
	public ModeReader(SocketStringTransmit sender,
                      DeviceTransmitCallback callback, String connectionSocketNo) {
		super(sender, callback, connectionSocketNo);		
	}


	@Override
	public boolean start() {
		setCanceled(false);
		return write(REQUEST_READ +
				this.connectionSocketNo);
	}

	public ModeAttribute getModeAttribute(){

		return modeAttribute;
	}

	@Override
	public void onDataArrived(String val) {
		// Replies that arrive after cancellation are dropped.
		if (this.isCanceled()) {
			return;
		}

		if (val.startsWith("E2")) { // システム無効メッセージ
			if (this.callback != null && !isCanceled()) {
				this.callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		}

		if (val.startsWith("E1")) { // 接続エラーメッセージ
			if (this.callback != null && !isCanceled()) {
				this.callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		}

		Logger.v("ModeReader","onDataArrived, val = " + val);
		
		// Replies of another length, or not starting with M in either case, are ignored without
		// any callback.
		if (val.length() != RESULT_READ_COUNT) {
			return;
		}

		if( !val.substring(0, 1).equalsIgnoreCase(RESULT_READ)){
			return;
		}

		String data = val.substring(1);

		// CSVを読み込み、配列に格納する
		CSVParser cp = new CSVParser();
		String[] csvList = null;
		try {
			// The first two CSV fields are hex numbers; e.g. data 0001,0002 gives nowMode 1 and
			// eepromMode 2. An unparsable line or a bad number reports error 2.
			csvList = cp.parseLine(data);
			this.modeAttribute = new ModeAttribute();
			this.modeAttribute.nowMode=Integer.valueOf(csvList[IDX_NOW_MODE],16);
			this.modeAttribute.eepromMode=Integer.valueOf(csvList[IDX_EEPROM_MODE],16);
			
			if (this.callback != null && !this.isCanceled()) {
				this.callback.onCompleted(this);
			}
		} catch (IOException e) {
			Logger.e("StatusReader", "error in receiving result.", e);
			if (this.callback != null && !this.isCanceled()) {
				this.callback.onErrored(this, new DeviceTransmitError(2));
			}
		} catch (NumberFormatException nfe) {
			Logger.e("StatusReader", "number format error in receiving result.", nfe);
			if (this.callback != null && !this.isCanceled()) {
				this.callback.onErrored(this, new DeviceTransmitError(2));
			}
		} catch (IllegalArgumentException ee) {
			Logger.e("StatusReader", "unknown running status - " + csvList[0], ee);
			if (this.callback != null && !this.isCanceled()) {
				this.callback.onErrored(this, new DeviceTransmitError(2));
			}
		}
	}
	
	@Override
	public void onErrorOccured() {
		// Connection errors reach the base handling only while a callback is set and the run is
		// not canceled.
		if (this.callback != null && !this.isCanceled()) {
			super.onErrorOccured();
		}
	}
}
