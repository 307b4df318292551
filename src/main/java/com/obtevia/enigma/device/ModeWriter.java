/*
 * Sends a mode-change request and reads the device's echo of the current mode and the stored
 * (EEPROM) mode into modeAttribute. start resets the retry count and sends "m", the socket number,
 * a colon and changeMode as four hex digits. onDataArrived maps "E2" and "E1" replies to error
 * codes and drops replies starting with "S". An "M" reply of exactly ten characters is split as
 * CSV into two hex fields. A reply with the wrong first letter or length is answered by resending,
 * up to MAX_RETRY extra times, before an error is reported.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeWriter extends AbstractDeviceTransmit {
    private static final String LOG_TAG = ModeWriter.class.getSimpleName();

    static final String REQUEST_WRITE = "m";

    static final String RESULT_WRITE = "M";
    /**
     * Length of the whole reply including the leading "M", e.g. "M0001,0002": one letter, two
     * four-digit hex fields and a comma.
     */
    static final int RESULT_WRITE_COUNT = 10;
    static final int IDX_NOW_MODE = 0;
    static final int IDX_EEPROM_MODE = 1;

    static final int MAX_RETRY = 3;

    private ModeAttribute modeAttribute;

    /**
     * Reset only in start, so the wrong-letter and wrong-length checks draw on one shared budget
     * of MAX_RETRY resends.
     */
    private int retry = 0;

    /**
     * Holds the hex mode text of the last request; onDataArrived logs it beside the start of the
     * reply.
     */
    protected String lastWriten;

    public ModeWriter(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);

        modeAttribute = new ModeAttribute();
    }


    public void setChangeMode(int mode) {
        modeAttribute.changeMode = mode;
    }

    public ModeAttribute getModeAttribute() {
        return modeAttribute;
    }

    @Override
    public boolean start() {
        if (modeAttribute == null) {
            return false;
        }

        retry = 0;
        return writeMode();
    }

    private boolean writeMode() {
        // Rebuilt on every resend, so a changeMode set between retries is what gets sent.
        lastWriten = to4HexString(modeAttribute.changeMode);

        return write(REQUEST_WRITE + connectionSocketNo + ":" + lastWriten);
    }

    @Override
    public void onDataArrived(String val) {
        if (val.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
            return;
        }
        if (val.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
            return;
        }
        // Replies starting with "S" end here with no callback and no retry.
        if (val.startsWith("S")) {
            return;
        }

        // A reply shorter than lastWriten is logged whole.
        Logger.v(LOG_TAG, "onDataArrived, write command compare - " + lastWriten.toUpperCase() + "\nwith\n" + val.substring(0, Math.min(val.length(), lastWriten.length())));

        String cmd = RESULT_WRITE;
        String read = val.substring(0, 1);
        // Checked before the length, so a wrong first letter ends in error 2 once retries run out,
        // and a wrong length ends in error 8.
        if (!cmd.equals(read)) {
            Logger.e(LOG_TAG, "return command->" + read + ",Fix command ->" + cmd);

            if (retry < MAX_RETRY) {
                retry++;
                writeMode();
            } else if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
            return;
        }
        if (val.length() != RESULT_WRITE_COUNT)
        {
            Logger.e(LOG_TAG, "s.len->" + val.length() + ",fixlen ->" + RESULT_WRITE_COUNT);

            if (retry < MAX_RETRY) {
                retry++;
                writeMode();
            } else if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(8));
            }
            return;
        }
        // Drops the "M" so the parser sees only the two comma-separated fields.
        val = val.substring(1);

        CSVParser parser = new CSVParser();
        String[] csvData = null;

        try {
            csvData = parser.parseLine(val);
            modeAttribute.nowMode = Integer.valueOf(csvData[IDX_NOW_MODE], 16);
            modeAttribute.eepromMode = Integer.valueOf(csvData[IDX_EEPROM_MODE], 16);

            if (callback != null && !isCanceled()) {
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

}
