/*
 * Reads a device's memory into a DeviceData block by block over the socket link and reports
 * progress, completion or errors through the callback. start sends the first read request. Each
 * reply then arrives in onDataArrived, which validates it, requires two identical copies of the
 * block, decodes it into its region and requests the next block, so the whole read is a chain
 * driven by replies. The memory map is fixed by byte offsets: numeric values, dwell values, text
 * bytes, then a second run of numeric values read only for large data sets.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

// デバイスからデータを読み取る抽象クラス
abstract public class DeviceDataReader extends AbstractDeviceTransmit
{
	// データ読み取り用コンストラクタ
	// パラメータ：
	//     transmit        デバイスと通信する上記送信インターフェース
	//     callback        コールバック
	//     connectionSocketNo コネクションのソケット番号
	public DeviceDataReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, String connectionSocketNo) {
		super( transmit, callback, connectionSocketNo );
	}

	// デバイスデータをセット
	// パラメータ：
	//     deviceData     送受信するデバイスデータ
	protected void setDeviceData(DeviceData deviceData)
	{
		this.deviceData = deviceData;
	}

	protected DeviceData getDeviceData()
	{
		return this.deviceData;
	}

	// 通信を開始する
	@Override
	public boolean start()
	{
		// Without a DeviceData there is nothing to address or fill, so nothing is sent.
		if ( this.deviceData == null) { return false; }

		s_retry = null;
		retry = 0;
		return requestToRom(0);
	}

	// 　getAddressは数値データに、getByteDataAddressはバイト列用のアドレスをシリアル送信データとして連結する。
	abstract protected String getAddress(int index);
	protected String getByteDataAddress(int index)
	{
		return null;
	}

	// 指定したアドレスから値の読み取りを要求
	private boolean requestToRom(int index)
	{
		// Stored so replies can be matched to this request and retries reissue the same block.
		currentIndex = index;
		lastWriten = deviceData.getEEpromAddress(currentIndex);

		// Progress is the byte offset as a percentage of getTotalCount; 672 values, 96 dwell
		// values and 512 text bytes give 1344+192+512=2048, so offset 1024 reports 50.
		callback.onStatus(this, (currentIndex*100)/getTotalCount());



		// The request is r, the socket number, a colon and the address text from getEEpromAddress.
		return write(REQUEST_READ_ROM +connectionSocketNo+ ":" + lastWriten);
	}

	// データの受信時に呼び出されるコールバック
	// パラメータ：
	//	    s    シリアルデバイスから受け取ったデータ
	@Override
	public void onDataArrived(String s)
	{
		// E2 and E1 stop the read with codes 3 and 4 without a retry; no further request is sent,
		// so the chain ends here.
		if (s.startsWith("E2")) {
			if ((callback != null) && (!this.isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		}

		if (s.startsWith("E1")) {
			if ((callback != null) && (!this.isCanceled())) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		}

		// 書き込んだデータの受信の可能性があるので無視
		if (s.startsWith("S")) {
			return;
		}

		//R0000FFFE2129FFF80022FFFE004200B4006400FE......
		if (! RESULT_READ_ROM.equals(s.substring(0, 1)) ) {
			// 無関係なデータの受信の可能性があるので再試行
			if (retry < MAX_RETRY) {
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
				if ((callback != null) && (!this.isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(2));
				}
			}
			return;
		}

		// A valid reply has exactly RESULT_READ_ROM_COUNT characters.
		if (s.length() != RESULT_READ_ROM_COUNT) {
			// 無関係なデータの受信の可能性があるので再試行
			if (retry < MAX_RETRY) {
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
				if ((callback != null) && (!this.isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(8));
				}
			}
			return;
		}

		// The address echo in characters 1 to 4 must match the last request, otherwise the reply
		// belongs to another block.
		if (! s.substring(1, 5).equals(lastWriten)) {
			// 無関係なデータの受信の可能性があるので再試行
			if (retry < MAX_RETRY) {
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
				if ((callback != null) && (!this.isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(7));
				}
			}
			return;
		}

		if (s_retry == null) {
			// 次の読み込みの前にノイズ除去のため同じデータをもう一度取得して比較する
			s_retry = s;
			requestToRom(currentIndex);
			return;
		}

		if (!s.equals(s_retry)) {
			// ２回取得したデータが異なるので再試行
			if (retry < MAX_RETRY) {
				// Each block gets up to MAX_RETRY retries; a good block resets the count.
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
				if ((callback != null) && (!this.isCanceled())) {
					callback.onErrored(this, new DeviceTransmitError(9));
				}
			}
			return;
		}

		// Both copies agree, so the retry state is cleared before the next block.
		s_retry = null;
		retry = 0;

		// Offsets are bytes and each value takes two, so offset 64 fills values 32 to 47 from one
		// 16-word block.
		if ((currentIndex >= valueDataAddress) && (currentIndex < dwellDataAddress)) {
			int index = (currentIndex - valueDataAddress)/2;
			if (index < deviceData.getCount()) {
				int converted = 0;
				for (int i=0; i < MAX_ELEMENT_IN_BUFFER; i++) {
					try {
						// Word i starts at character 6+4i; any non-hex word aborts the read with
						// code 2.
						converted = intValueFrom4HexString(s, 6+(i*4));
						deviceData.setValueWithIndex(converted, index+i);
					} catch (NumberFormatException e) {
						if ((callback != null) && (!this.isCanceled())) {
							callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
				}
			}
		} else if ((currentIndex >= dwellDataAddress) && (currentIndex < parameterDataAddress)) {
			// Dwell values are numbered from the start of their region, so offset 1344 is dwell
			// value 0.
			int index = (currentIndex - dwellDataAddress)/2;
			if (index < deviceData.getDwellCount()) {
				int converted = 0;
				for (int i=0; i < MAX_ELEMENT_IN_BUFFER; i++) {
					try {
						converted = intValueFrom4HexString(s, 6+(i*4));
						deviceData.setDwellValueWithIndex(converted, index+i);
					} catch (NumberFormatException e) {
						if ((callback != null) && (!this.isCanceled())) {
							callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
				}
			}
		} else if ((currentIndex >= parameterDataAddress) && (currentIndex < endDataAddress)) {
			// Text bytes are indexed by raw byte offset, and ISO-8859-1 turns each payload
			// character into one byte.
			int index = currentIndex - parameterDataAddress;
			if (index < deviceData.getByteDataCount()) {
				try {
					String result = s.substring(6); // 先頭のヘッダー部分をとばす
					byte[] converted = result.getBytes("ISO8859_1");
					deviceData.setByteValueWithOffset(converted, index, MAX_BYTE_IN_BUFFER);
				} catch (UnsupportedEncodingException e1) {
				}
			}
		} else if ((currentIndex >= endDataAddress) && (currentIndex < end2ndDataAddress)) {
			// The second value region continues the numbering of the first: offset 2048 maps to
			// (0+1344)/2 = value 672.
			int index = (currentIndex - endDataAddress + dwellDataAddress)/2;
			if (index < deviceData.getCount()) {
				int converted = 0;
				for (int i=0; i < MAX_ELEMENT_IN_BUFFER; i++) {
					try {
						converted = intValueFrom4HexString(s, 6+(i*4));
						deviceData.setValueWithIndex(converted, index+i);
					} catch (NumberFormatException e) {
						if ((callback != null) && (!this.isCanceled())) {
							callback.onErrored(this, new DeviceTransmitError(2));
						}
						return;
					}
				}
			}
		} else {
			// Offsets from 3392 upward belong to no region and end the read.
			onComplete();
			return;
		}

		// Advances one block of 32 bytes whether or not the block's contents were stored.
		currentIndex += MAX_BYTE_IN_BUFFER;
		if (currentIndex < endDataAddress) {
			requestToRom(currentIndex);
		} else {
			// The second value region is read only when there are more than 672 values, the
			// capacity of the first region (1344 bytes / 2).
			if (deviceData.getCount() > 336+336) {
				if (currentIndex < end2ndDataAddress) {
					requestToRom(currentIndex);
				} else {
					onComplete();
				}
			} else {
				onComplete();
			}
		}
	}

	// データの受信が正常に達成されたことを通知する
	private void onComplete()
	{
		// Progress 100 and afterReadingFromDevice happen even after cancelling; only onCompleted
		// is suppressed.
		callback.onStatus(this, 100);
		deviceData.afterReadingFromDevice();
		if ((callback != null) && (!this.isCanceled())) {
			callback.onCompleted(this);
		}
	}

	private int getTotalCount()
	{
		// Counts bytes to match the offsets used for progress: two per value and per dwell value,
		// one per text byte.
		return (deviceData.getCount()*2)+(deviceData.getDwellCount()*2)+deviceData.getByteDataCount();
	}

	static final String REQUEST_READ_ROM = "r";
	static final String RESULT_READ_ROM = "R";

	/**
	 * 70 characters: R, four address characters, one more character, then 16 four-digit hex words.
	 */
	static final int RESULT_READ_ROM_COUNT = 5+(4*DeviceDataReader.MAX_ELEMENT_IN_BUFFER)+1;

	static final int MAX_RETRY = 3;

	static final int MAX_ELEMENT_IN_BUFFER = 16;	// 一度に読み込める最大数
	static final int MAX_BYTE_IN_BUFFER = MAX_ELEMENT_IN_BUFFER*2;

	/**
	 * Region bounds are byte offsets; each region runs up to the next bound.
	 */
	static final int valueDataAddress = 0;			// 数値データ開始
	static final int dwellDataAddress = 1344;		// ドゥエルタイム開始
	static final int parameterDataAddress = 1536;	// 付加データ開始（テキストデータ）
	static final int endDataAddress = 2048;			// 数値データ開始（２）
	static final int end2ndDataAddress = 3392;		// ＥＮＤデータ終了

	private final String LOG_TAG = DeviceDataReader.class.getSimpleName();

	private DeviceData deviceData;

	/**
	 * Address text of the current request, compared with characters 1 to 4 of each reply.
	 */
	private String lastWriten;
	/**
	 * First accepted copy of the current block, null until one arrives.
	 */
	private String s_retry;
	private int currentIndex = 0;
	private int retry = 0;
}
