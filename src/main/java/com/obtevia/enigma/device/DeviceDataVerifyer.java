/*
 * Reads back the device EEPROM block by block and checks it against a DeviceData held in memory.
 * start() sends a read request for address 0. Each reply to onDataArrived is validated, then read
 * a second time and compared. It is then checked against the matching slice of value, dwell or
 * byte data, and the next 32-byte block is requested until the end address. currentIndex,
 * lastWriten, retry and s_retry carry state between replies, so setDeviceData must be called
 * before start(). Results go out through callback: onStatus for progress, onErrored for protocol
 * failures, and onCompleted or onInCompleted from onComplete.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

public abstract class DeviceDataVerifyer extends AbstractDeviceTransmit {

	final static String REQUEST_READ_ROM = "r";
	final static String RESULT_READ_ROM = "R";
	/**
	 * A read reply is 70 characters: a 6-character header (the result letter, the 4-character
	 * address and one more character) followed by 16 values of 4 hex characters each, 6 + 64 = 70.
	 */
	final static int RESULT_READ_ROM_COUNT = 70;

	final static int MAX_RETRY = 3;

	final static int valueDataAddress = 0x0000;
	/**
	 * Byte address boundaries. Values fill 0x0000 to 0x0540 (672 two-byte values), dwell values
	 * 0x0540 to 0x0600, and byte data 0x0600 to 0x0800. Values past the 672nd continue from 0x0800
	 * up to 0x0D40.
	 */
	final static int dwellDataAddress = 0x0540;
	final static int parameterDataAddress = 0x0600;
	final static int endDataAddress = 0x0800;
	final static int end2ndDataAddress = 0x0D40;

	// 1度にバッファに送り込めるエレメントは16elementまで
	final static int MAX_ELEMENT_IN_BUFFER = 16;
	/**
	 * 32 bytes per read, which is the step currentIndex advances by after each accepted block.
	 */
	final static int MAX_BYTE_IN_BUFFER = MAX_ELEMENT_IN_BUFFER*2;

	private DeviceData deviceData;

	final private String LOG_TAG = "DeviceDataVerifyer";

	private int currentIndex = 0;
	private int retry = 0; //リトライ回数
	/**
	 * First reply for the current address, held until a second read of the same address can be
	 * compared with it; null means no reply is waiting for comparison.
	 */
	private String s_retry;

	private String lastWriten;
	/**
	 * When false, byte-data blocks are not compared and onComplete skips afterVerifyingFromDevice.
	 */
	private boolean checkNote = true; //note情報部分のチェック、抜きたい時用

	public DeviceDataVerifyer(SocketStringTransmit sender,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(sender, callback, connectionSocketNo);
	}
	
	protected void setDeviceData(DeviceData deviceData) {
		this.deviceData = deviceData;
	}

	protected void setCheckNote(boolean checknote) {
		this.checkNote = checknote;
	}
	
	protected DeviceData getDeviceData(){
		return this.deviceData;
	}	
	
	abstract protected String getAddress(int no);
	//note情報部分の書き込み用アドレス
	protected String getByteDataAddress(int no) {return null;};

	@Override
	public boolean start() {
		// Returns false without sending anything when no DeviceData is set; clearing s_retry and
		// retry gives each run a fresh comparison and the full retry allowance.
		if (deviceData == null) return false;
		s_retry = null;
		retry = 0;
		return this.requestToRom(0);
	}

	private boolean requestToRom(int index) {
		this.currentIndex = index;
		
		// Stored before writing because the reply must echo this address in characters 1 to 4.
		this.lastWriten = deviceData.getEEpromAddress(index);
		// Progress is the byte index over getTotalCount(); e.g. index 64 with 100 values and no
		// dwell or byte data gives 64*100/200 = 32.
		this.callback.onStatus(this, (index * 100) / getTotalCount());
		return write(REQUEST_READ_ROM +
				this.connectionSocketNo +
				":" + this.lastWriten);
	}


	@Override
	public void onDataArrived(String val) {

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

		if (val.startsWith("S")) { // しばらく待ってという合図。END_OF_STREAM受け取るまで待てば良い。
			return;
		}

		// Offset of the first data value, just past the 6-character header.
		int ix = 1+4+1;
		{
			// Each check below retries the same address up to MAX_RETRY times. The counter is
			// reset once an address reads the same twice.
			if (RESULT_READ_ROM.equals(val.substring(0, 1)) == false) {
				if (this.retry < MAX_RETRY) {
					this.retry++;
					this.s_retry = null;
					this.requestToRom(this.currentIndex);
				} else {
					if (this.callback != null && !isCanceled()) {
						this.callback.onErrored(this, new DeviceTransmitError(2));
					}
				}
				return;
			}
			
			if (val.length() != RESULT_READ_ROM_COUNT) {
				if (this.retry < MAX_RETRY) {
					this.retry++;
					this.s_retry = null;
					this.requestToRom(this.currentIndex);
				} else {
					if (this.callback != null && !isCanceled()) {
						this.callback.onErrored(this, new DeviceTransmitError(8));
					}
				}
				return;
			} else {
				// The reply must echo the requested address, otherwise the same address is
				// requested again.
				if (val.substring(1, 5).equals(this.lastWriten) == false) {
					if (this.retry < MAX_RETRY) {
						this.retry++;
						this.s_retry = null;
						this.requestToRom(this.currentIndex);
					} else {
						if (this.callback != null && !isCanceled()) {
							this.callback.onErrored(this, new DeviceTransmitError(7));
						}
					}
					return;
				}
			}
			// 同じアドレスを2回読み、両方の応答が一致することを確認する
			if (this.s_retry == null) {
				this.s_retry = val;
				this.requestToRom(this.currentIndex);
				return;
			} else if (val.equals(this.s_retry) == false) {
				if (this.retry < MAX_RETRY) {
					this.retry++;
					this.s_retry = null;
					this.requestToRom(this.currentIndex);
				} else {
					if (this.callback != null && !isCanceled()) {
						this.callback.onErrored(this, new DeviceTransmitError(9));
					}
				}
				return;
			}
			// The two reads agreed, so clear the stored reply and the retries before the next
			// address.
			this.s_retry = null;
			this.retry = 0;
		}

		// 内容チェック
		if (this.currentIndex >= 0 && this.currentIndex < dwellDataAddress) {
			int start = this.currentIndex/2;
			if ( start < this.deviceData.getCount()) {
				for (int i = start; i < start + MAX_ELEMENT_IN_BUFFER; i++) {
					try {
						int val2 = intValueFrom4HexString(val, ix);
						if (this.deviceData.getValueWithIndex(i).equals(val2) == false) {
							if (this.callback != null && !isCanceled()) {
								onComplete(false);
							}
							return;
						}
					} catch( NumberFormatException e) {
						if (this.callback != null && !isCanceled()) {
							this.callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
					ix += 4;
				}
			}
		} else if (this.currentIndex >= dwellDataAddress && this.currentIndex < parameterDataAddress) {
			// Dwell elements are counted from 0x0540, so currentIndex 0x0560 checks dwell elements
			// 16 to 31.
			int start = (this.currentIndex-dwellDataAddress)/2;
			if ( start < this.deviceData.getDwellCount()) {
				for (int i = start; i < start + MAX_ELEMENT_IN_BUFFER; i++) {
					try {
						int val2 = intValueFrom4HexString(val, ix);
						if (this.deviceData.getDwellValueWithIndex(i).equals(val2) == false) {
							if (this.callback != null && !isCanceled()) {
								onComplete(false);
							}
							return;
						}
					} catch( NumberFormatException e) {
						if (this.callback != null && !isCanceled()) {
							this.callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
					ix += 4;
				}
			}
		} else if (this.currentIndex >= parameterDataAddress && this.currentIndex < endDataAddress) {
			// Byte data has one address per byte, so start is a byte offset; 32 bytes are compared
			// as text with the 64 characters after the header.
			int start = this.currentIndex-parameterDataAddress;
			if ( start < this.deviceData.getByteDataCount() && checkNote) {
				try {
					// レスポンスは大文字で来たりするため、大文字小文字を区別せずに比較する
					String val2 = val.substring(6, 6+MAX_BYTE_IN_BUFFER*2);
					String val1 = new String(this.deviceData.getByteValueWithOffset(start, MAX_BYTE_IN_BUFFER));
					if (val1.equalsIgnoreCase(val2) == false) {
						Log.e(this.LOG_TAG, "currentIndex = " + this.currentIndex + " deviceData = " + val1 + " receiveData = " + val2);
						if (this.callback != null && !isCanceled()) {
							onComplete(false);
						}
						return;
					}
				} catch( NullPointerException e) {
				}
			}
		} else if (this.currentIndex >= endDataAddress && this.currentIndex < end2ndDataAddress) {
			// Values continue from element 672 here: currentIndex 0x0800 gives
			// (0x0800-0x0800+0x0540)/2 = 672, and each later block adds 16.
			int start = (this.currentIndex-endDataAddress+dwellDataAddress)/2;
			if ( start < this.deviceData.getCount()) {
				for (int i = start; i < start + MAX_ELEMENT_IN_BUFFER; i++) {
					try {
						int val2 = intValueFrom4HexString(val, ix);
						if (this.deviceData.getValueWithIndex(i).equals(val2) == false) {
							if (this.callback != null && !isCanceled()) {
								onComplete(false);
							}
							return;
						}
					} catch( NumberFormatException e) {
						if (this.callback != null && !isCanceled()) {
							this.callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
					ix += 4;
				}
			}
		} else {
			// An index outside all ranges ends the run as a success.
			onComplete(true);
			return;
		}

		// Reads stop at 0x0800 unless there are more than 672 values (0x0540/2), in which case
		// they go on up to 0x0D40.
		this.currentIndex += MAX_BYTE_IN_BUFFER;
		if (currentIndex < this.endDataAddress) {
				requestToRom(this.currentIndex);
		} else {
			if (this.deviceData.getCount() > (dwellDataAddress/2)) {
				if (this.currentIndex < end2ndDataAddress) {
					requestToRom(this.currentIndex);
				} else {
					onComplete(true);
				}
			} else {
				onComplete(true);
			}
		}
	}

	private void onComplete(boolean result){
		// The device data matched; when notes are checked, afterVerifyingFromDevice can still turn
		// the result to false.
		if ((checkNote && result)) {
			result = this.deviceData.afterVerifyingFromDevice();
		}
		if (result) {
			this.callback.onStatus(this, 100);		
			if (this.callback != null && !isCanceled()) {
				this.callback.onCompleted(this);
			}
		} else {	
			if (this.callback != null && !isCanceled()) {
				this.callback.onInCompleted(this);
			}
		}
	}

	private int getTotalCount() {
		// Total bytes of the run: two per value and two per dwell value, plus one per byte-data
		// entry; used as the progress divisor.
		return this.deviceData.getCount() * 2 +	this.deviceData.getDwellCount() * 2 +
				this.deviceData.getByteDataCount();
	}
}
