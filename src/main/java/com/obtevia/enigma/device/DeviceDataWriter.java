/*
 * Writes a DeviceData into the device EEPROM through a buffer protocol. An i request initializes
 * the buffer, b requests fill it 16 bytes at a time, and a w request commits it. onDataArrived is
 * the state machine: inRewiting marks a pending initialization, writenToBom a pending commit, and
 * otherwise a buffer write is pending. Each accepted reply chooses the next request from
 * currentIndex. Data up to 0x0800 is the first phase; values past the 672nd form a second phase
 * from 0x0800 to 0x0D40 that repeats initialize, fill and commit. setDeviceData must precede
 * start(), and results reach callback through onStatus, onErrored and onCompleted.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataWriter extends AbstractDeviceTransmit {

    final private static String LOG_TAG = "DeviceDataWriter";

    final static String REQUEST_INITIAL_BUFFER = "i";
    final static String RESULT_INITIAL_BUFFER = "I";
    /**
     * Expected reply lengths: an initialize reply is the letter plus the 4-character address, a
     * buffer reply is 70 characters, and a commit reply is the letter alone.
     */
    final static int RESULT_INITIAL_BUFFER_COUNT = 5;

    final static String REQUEST_WRITE_BUFFER = "b";
    final static String RESULT_WRITE_BUFFER = "B";
    final static int RESULT_WRITE_BUFFER_COUNT = 70;

    final static String REQUEST_WRITE_ROM = "w";
    final static String RESULT_WRITE_ROM = "W";
    final static int RESULT_WRITE_ROM_COUNT = 1;

    /**
     * retry is reset only in start(), so these three retries are shared by the whole run.
     */
    final static int MAX_RETRY = 3;

    // 1度にバッファに送り込めるエレメントは8elementまで
    final static int MAX_ELEMENT_IN_BUFFER = 8;
    /**
     * 16 bytes per buffer request; currentIndex advances by this after each accepted buffer reply.
     */
    final static int MAX_BYTE_IN_BUFFER = MAX_ELEMENT_IN_BUFFER*2;

    final static int valueDataAddress = 0x0000;
    /**
     * Same address map as the verifier: values to 0x0540, dwell to 0x0600, byte data to 0x0800,
     * then further values up to 0x0D40.
     */
    final static int dwellDataAddress = 0x0540;
    final static int parameterDataAddress = 0x0600;
    final static int endDataAddress = 0x0800;
    final static int end2ndDataAddress = 0x0D40;

    // region --- 変数 ---
    // --------------------------------------------------

    protected int currentIndex = 0;
    protected int currentByteOffset = 0;
    private boolean inRewiting = false;
    private int retry = 0;


    // 最後に書き込んだアドレス
    protected String lastWriten;

    // 最後に書き込んだデータのチェックサム
    private int lastCheckSum;

    /**
     * True from a commit request until the next buffer write; after the commit reply it decides
     * between starting the second phase and completing.
     */
    private boolean writenToBom;

    private boolean writenToBomByteData;
    private DeviceData deviceData;

    // endregion

    // region --- コンストラクタ ---
    // --------------------------------------------------------------------------------

    public DeviceDataWriter(SocketStringTransmit sender, DeviceTransmitCallback callback,String connectionSocketNo) {
        super(sender, callback, connectionSocketNo);
    }

    // endregion

    // region --- 抽象メソッド ---
    abstract protected String getAddress();
    //note情報部分の書き込み用アドレス
    protected Integer getByteDataAddress(){ return null;	};
    //note情報部分の消去 要求
    protected boolean mustInitialize(){ return false;	};

    // endregion

    // region --- プロパティ・アクセッサ ---
    // --------------------------------------------------

    protected void setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
    }

    public DeviceData getDeviceData(){
        return deviceData;
    }

    // endregion

    // region --- 公開メソッド ---
    // --------------------------------------------------------------------------------

    public boolean start() {
        if (deviceData == null) {
            return false;
        }

        // Returns false without writing when no DeviceData is set.
        retry = 0;
        return initialBuffer(0);
    }

    private boolean writeToBuffer(int start, int count) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer s = new StringBuffer();
        // In the second phase the buffer address is relative to 0x0800, so currentIndex 0x0810 is
        // sent as 0x0010, and that same string must come back in the reply.
        int idx = currentIndex;
        if (idx >= endDataAddress) {
            idx = currentIndex - endDataAddress;
        }
        lastWriten = to4HexString(idx);
        s.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten + ":");

        // Positions past getCount() are padded with 0xFFFF and null values are sent as 0, so every
        // request carries exactly count values.
        for (int i = start; i < start + count; i++) {
            if (i >= this.deviceData.getCount()) {
                s.append(to4HexString(0xFFFF));
            } else {
                if (deviceData.getValueWithIndex(i) != null) {
                    s.append(to4HexString(deviceData.getValueWithIndex(i)));
                } else {
                    s.append(to4HexString(0));
                }
            }
        }

        // Checksum is the sum of every character of the request, prefix included, kept modulo
        // 65536 in lastCheckSum.
        char[] ca = s.toString().toCharArray();
        int checksum = 0;
        for (int i = 0; i < s.length(); i++) {
            checksum += ca[i];
        }
        this.lastCheckSum = checksum%65536;

        // Progress is the byte index over getTotalCount(), the same measure the verifier uses.
        this.callback.onStatus(this, (this.currentIndex * 100) / getTotalCount());

        return write(s.toString());
    }

    private boolean writeDwellToBuffer(int start, int count) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer s = new StringBuffer();
        int idx = currentIndex;
        if (idx >= endDataAddress) {
            idx = currentIndex - endDataAddress;
        }
        lastWriten = to4HexString(idx);
        s.append(REQUEST_WRITE_BUFFER + this.connectionSocketNo + ":" + lastWriten + ":");
        for (int i = start; i < start + count; i++) {
            if (i >= this.deviceData.getDwellCount()) {
                s.append(to4HexString(0xFFFF));
            } else {
                if (deviceData.getDwellValueWithIndex(i) != null) {
                    s.append(to4HexString(deviceData.getDwellValueWithIndex(i)));
                } else {
                    s.append(to4HexString(0));
                }
            }
        }

        char[] ca = s.toString().toCharArray();
        int checksum = 0;
        for (int i = 0; i < s.length(); i++) {
            checksum += ca[i];
        }
        this.lastCheckSum = checksum%65536;

        this.callback.onStatus(this, (this.currentIndex * 100) / getTotalCount());
        Log.v(DeviceDataWriter.LOG_TAG, new StringBuilder("writeData s=").append(s.toString()).toString());

        return write(s.toString());
    }

    protected boolean writeByteToBuffer(int start, int count) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer s = new StringBuffer();
        int idx = currentIndex;
        if (idx >= endDataAddress) {
            idx = currentIndex - endDataAddress;
        }
        lastWriten = to4HexString(idx);
        s.append(REQUEST_WRITE_BUFFER + this.connectionSocketNo + ":" + lastWriten + ":");
        try {
            // Decoding as ISO-8859-1 maps each byte to one char. The first count*2 characters are
            // appended, 32 for a 16-byte block, so the byte data must supply at least that many.
            s.append(new String(this.deviceData.getByteValueWithOffset(start, count), "ISO8859_1" ).substring(0,count*2));
            char[] ca = s.toString().toCharArray();
            int checksum = 0;
            for (int i = 0; i < s.length(); i++) {
                checksum += ca[i];
            }
            this.lastCheckSum = checksum%65536;

            this.callback.onStatus(this, (this.currentIndex * 100) / getTotalCount());

            return write(s.toString());
        } catch( UnsupportedEncodingException e) {
            return false;
        }
    }

    private boolean writeToRom(int index) {
        writenToBom = true;
        // The commit address is the one for 0 in the first phase and the one for 0x0800 when index
        // is past 0x0800; callers pass 0 or 0x0D40.
        lastWriten = this.deviceData.getEEpromAddress((index<=endDataAddress)?0:endDataAddress);

        String val = REQUEST_WRITE_ROM + this.connectionSocketNo + ":" + lastWriten;
        Log.v(DeviceDataWriter.LOG_TAG, new StringBuilder("write val - ").append(val).toString());
        return write(val);
    }

    private boolean initialBuffer(int index) {
        // Resetting currentIndex means a retry through initialBuffer(0) restarts the write from
        // the first block.
        this.currentIndex = index;
        this.inRewiting = true;
        this.lastWriten = this.deviceData.getEEpromAddress((index<endDataAddress)?0:endDataAddress);
        return write(REQUEST_INITIAL_BUFFER + this.connectionSocketNo + ":" + this.lastWriten);
    }

    // endregion

    // region --- デバイス送信レシーバ ---
    // --------------------------------------------------------------------------------

    @Override
    public void onDataArrived(String val) {

        if (val.startsWith("E2")) { // システム無効メッセージ
            if (this.callback != null && !isCanceled()) {
                // Unlike the verifier, a system-invalid message here reports error 2.
                this.callback.onErrored(this, new DeviceTransmitError(2));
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

        // Initialize reply: it must be I, 5 characters long and echo the address. Once accepted,
        // currentIndex is left as is and the region code below sends the first block of the phase.
        if (this.inRewiting) {
            if (RESULT_INITIAL_BUFFER.equals(val.substring(0, 1)) == false) {
                // Every failed check retries by initializing from index 0 instead of repeating the
                // failed step.
                if (this.retry < MAX_RETRY) {
                    this.retry++;
                    initialBuffer(0);
                } else {
                    if (this.callback != null && !isCanceled()) {
                        this.callback.onErrored(this, new DeviceTransmitError(2));
                    }
                }
                return;
            } else {
                if (val.length() != RESULT_INITIAL_BUFFER_COUNT) {
                    if (this.retry < MAX_RETRY) {
                        this.retry++;
                        initialBuffer(0);
                    } else {
                        if (this.callback != null && !isCanceled()) {
                            this.callback.onErrored(this, new DeviceTransmitError(8));
                        }
                    }
                    return;
                } else {
                    // When the address does not match and retries are used up, an error is
                    // reported and the run ends.
                    if (val.substring(1, 5).equals(this.lastWriten) == false) {
                        if (this.retry < MAX_RETRY) {
                            this.retry++;
                            initialBuffer(0);
                            return;
                        }
                        if (this.callback == null || isCanceled()) {
                            return;
                        }
                        this.callback.onErrored(this, new DeviceTransmitError(2));
                        return;
                    }
                }
            }
        } else if (this.writenToBom) {
            if (RESULT_WRITE_ROM.equals(val.substring(0, 1)) == false) {
                if (this.retry < MAX_RETRY) {
                    this.retry++;
                    initialBuffer(0);
                } else {
                    if (this.callback != null && !isCanceled()) {
                        this.callback.onErrored(this, new DeviceTransmitError(2));
                    }
                }
                return;
            } else {
                if (val.length() != RESULT_WRITE_ROM_COUNT) {
                    if (this.retry < MAX_RETRY) {
                        this.retry++;
                        initialBuffer(0);
                    } else {
                        if (this.callback != null && !isCanceled()) {
                            this.callback.onErrored(this, new DeviceTransmitError(8));
                        }
                    }
                    return;
                }
			}
		} else {
			if (RESULT_WRITE_BUFFER.equals(val.substring(0, 1)) == false) {
				if (this.retry < MAX_RETRY) {
					this.retry++;
					initialBuffer(0);
				} else {
					if (this.callback != null && !isCanceled()) {
						this.callback.onErrored(this, new DeviceTransmitError(2));
					}
				}
				return;
			} else {
				if (val.length() != RESULT_WRITE_BUFFER_COUNT) {
					if (this.retry < MAX_RETRY) {
						this.retry++;
						initialBuffer(0);
					} else {
						if (this.callback != null && !isCanceled()) {
							this.callback.onErrored(this, new DeviceTransmitError(8));
						}
					}

					return;
				} else {
					// A reply echoing another address also restarts from the beginning and reports
					// error 7 once retries are used up.
					if (val.substring(1, 5).equals(this.lastWriten) == false) {
						if (this.retry < MAX_RETRY) {
							this.retry++;
							initialBuffer(0);
						} else {
							if (this.callback != null && !isCanceled()) {
								this.callback.onErrored(this, new DeviceTransmitError(7));
							}
						}
						return;
					}
				}
			}

			// Only an accepted buffer reply moves the index on.
			this.currentIndex += MAX_BYTE_IN_BUFFER;
		}

		// The first phase ends at exactly 0x0800. After committing, the second phase runs only
		// when there are more than 672 values; its commit completes the write, at 0x0D40 or before.
		if (this.currentIndex == endDataAddress && !this.inRewiting) {
			// E.g. 700 values give 700*2 = 1400 > 1344, so the commit reply leads to
			// initialBuffer(0x0800); 600 values give 1200 and the run completes.
			if (this.writenToBom) {
				if (this.deviceData.getCount() * 2 > dwellDataAddress) {
					initialBuffer(endDataAddress);
				} else {
					completed();
				}
			} else {
				writeToRom(0);
			}
			return;
		}else if( this.currentIndex >= end2ndDataAddress || (this.writenToBom && this.currentIndex > endDataAddress)){
			if (this.writenToBom) {				
				completed();
			} else {
				writeToRom(end2ndDataAddress);
			}
			return;
		}


		// Regions are tried in order, and a region whose data has run out moves currentIndex to
		// the start of the next, so empty dwell or byte data costs no requests. E.g. with 20
		// values, block 0x0020 writes elements 16 to 23. Then 0x0030 gives element 24 >= 20 and
		// the index jumps to 0x0540.
		if (this.currentIndex >= valueDataAddress && this.currentIndex < dwellDataAddress) {
			if (this.currentIndex/2 < this.deviceData.getCount()) {
				writeToBuffer(this.currentIndex/2 , MAX_ELEMENT_IN_BUFFER);
				return;
			} else {
				this.currentIndex = dwellDataAddress;
			}
		}
		if (this.currentIndex >= dwellDataAddress && this.currentIndex < parameterDataAddress) {
			int start = (this.currentIndex-dwellDataAddress);
			if ( start/2 < this.deviceData.getDwellCount()) {
				writeDwellToBuffer(start/2, MAX_ELEMENT_IN_BUFFER);
				return;
			} else {
				this.currentIndex = parameterDataAddress;
			}
		}
		if (this.currentIndex >= parameterDataAddress && this.currentIndex < endDataAddress) {
			// Byte data uses one address per byte, so start is used directly as an offset.
			int start = (this.currentIndex-parameterDataAddress);
			if ( start < this.deviceData.getByteDataCount() ) {
				writeByteToBuffer(start , MAX_BYTE_IN_BUFFER);
				return;
			} else {
				this.currentIndex = endDataAddress;
			}
		}
		if (this.currentIndex >= endDataAddress && this.currentIndex < end2ndDataAddress) {
			// Second-phase values start at element 672: (0x0810-0x0800+0x0540)/2 = 680. When they
			// run out, a commit is requested: for 0x0D40 after at least one second-phase block, or
			// for 0 if the index is still at 0x0800.
			int start = (this.currentIndex-endDataAddress+dwellDataAddress);
			if ( start/2 < this.deviceData.getCount()) {
				writeToBuffer(start/2, MAX_ELEMENT_IN_BUFFER);
			} else {
				if( this.currentIndex > endDataAddress){
					this.writeToRom(end2ndDataAddress);
				}else{
					this.writeToRom(0);
				}
			}
			return;
		}		
		

	}

	private void completed() {
		// Nothing is reported when no callback is set or the run was canceled.
		if (this.callback != null && !isCanceled()) {
			this.callback.onCompleted(this);
		}
	}

	private int getTotalCount() {
		// Total bytes of the run, used as the progress divisor: two per value and per dwell value,
		// plus one per byte-data entry.
		return this.deviceData.getCount() * 2 +
				this.deviceData.getDwellCount() * 2 +
				this.deviceData.getByteDataCount();
	}

	// endregion

}
