/*
 * Polls the controller's running status by sending "s" and the socket number. A reply must be
 * exactly RESULT_READ_COUNT characters and start with "S" or "s". Its remaining text is split as
 * CSV, and the fields at the IDX_ indexes are read as hex into a new RunningStatusAttribute. "E2"
 * and "E1" replies map to error codes 3 and 4, and parse failures to 2. Replies of the wrong
 * length or letter are dropped without a callback. While canceled, every reply is dropped.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;

import java.io.IOException;

public class StatusReader extends AbstractDeviceTransmit {
    static final String REQUEST_READ = "s";

    static final String RESULT_READ = "S";
    /**
     * Counts the leading letter, so the CSV text is 69 characters.
     */
    static final int RESULT_READ_COUNT = 70;
    static final int IDX_RUNNING_STATUS = 0;
    static final int IDX_ENGINE_SPEED = 1;
    static final int IDX_THROTTLE_POSOTION = 2;
    static final int IDX_TPS_ANALOG = 3;
    static final int IDX_RES_ANALOG = 5;
    static final int IDX_INJI_ANALOG = 6;
    static final int IDX_REV_LIMIT = 7;
    static final int IDX_TEMP_ANALOG = 13;

    /**
     * Static, so the flag and the counter are shared by every StatusReader.
     */
    static Boolean isDebug = false;
    static int iCount = 0;

    private RunningStatusAttribute status;

    public StatusReader(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    @Override
    public boolean start() {
        // Clears cancellation so a reader canceled earlier can be started again.
        setCanceled(false);
        return write(REQUEST_READ + connectionSocketNo);
    }

    public RunningStatusAttribute getRunningStatusAttribute() {
        return status;
    }

    @Override
    public void onDataArrived(String val) {
        if (isCanceled()) {
            return;
        }

        // エラー判定
        if (val.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(3));
            }
            return;
        } else if (val.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
            return;
        }

        Logger.v("StatusReader", "onDataArrived, val = " + val);
        // Unlike ModeWriter, a reply of the wrong length gets no retry and no callback.
        if (val.length() != RESULT_READ_COUNT) {
            return;
        }

        String cmd = RESULT_READ;
        String read = val.substring(0, 1);
        // Case-insensitive, so a lowercase "s" reply is accepted too.
        if (!read.equalsIgnoreCase(cmd))
        {
            return;
        }
        val = val.substring(1);

        CSVParser parser = new CSVParser();
        String[] csvData = null;

        try {
            csvData = parser.parseLine(val);
            // Assigned before the fields are parsed, so after a parse error the getter returns a
            // partly filled object; before the first parse it returns null.
            status = new RunningStatusAttribute();
            status.runningStatus = Integer.valueOf(csvData[IDX_RUNNING_STATUS], 16);
            status.engineSpeed = Integer.valueOf(csvData[IDX_ENGINE_SPEED], 16);
            // Integer division, e.g. "1F7" = 503 gives 50.
            status.throttlePosition = Integer.valueOf(csvData[IDX_THROTTLE_POSOTION], 16) / 10;
            status.tpsAnalog = Integer.valueOf(csvData[IDX_TPS_ANALOG], 16);
            status.resAnalog = Integer.valueOf(csvData[IDX_RES_ANALOG], 16);
            status.injiAnalog = Integer.valueOf(csvData[IDX_INJI_ANALOG], 16);
            status.revLimitValue = Integer.valueOf(csvData[IDX_REV_LIMIT], 16);

            int temp = Integer.valueOf(csvData[IDX_TEMP_ANALOG], 16);
            // Turns the 16-bit value into a signed one, e.g. 0xFFF6 = 65526 gives -10 and 0x8000
            // gives -32768.
            status.tempAnalog = temp >= 32768 ? temp - 65536 : temp;

            if (callback != null && !isCanceled()) {
                if (isDebug) {
                    // Keeps iCount in 1..30, so resAnalog cycles 1010, 1020, ... 1300, then back
                    // to 1010.
                    if (iCount >= 30) {
                        iCount = 0;
                    }

                    status.resAnalog = 1000 + 10 * ++iCount;
                }

                callback.onCompleted(this);
            }
        } catch (IOException e) {
            Logger.e("StatusReader", "error in receiving result.", e);
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
        } catch (NumberFormatException e) {
            Logger.e("StatusReader", "number format error in receiving result.", e);
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
        } catch (IllegalArgumentException e) {
            Logger.e("StatusReader", "unknown running status - " + csvData[0], e);
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
        }
    }

    @Override
    public void onErrorOccured() {
        if (callback != null && !isCanceled()) {
            super.onErrorOccured();
        }
    }

}
