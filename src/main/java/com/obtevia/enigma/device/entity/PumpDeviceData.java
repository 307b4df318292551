/*
 * Adapts a PumpData object to the DeviceData contract used for device transfers. Integer values
 * share one flat space of 48 indexes: 0 to 15 map to info entries, 16 to 31 to quantity entries
 * and 32 to 47 to percent entries. Text fields travel as a 512-byte header held in a
 * DeviceDataProperty. The prepare methods must run before getByteValueWithOffset, since they
 * encode the header. After a read or verify, received slices go in through setByteValueWithOffset,
 * and the after methods decode them.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.io.PumpData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PumpDeviceData implements DeviceData {
    private final String LOG_TAG = "PumpDeviceData";
    PumpData pumpData;

    private static final int INDEX_QUANTITY = 16;
    private static final int INDEX_PERCENT = 32;

    private static final int COUNT = 48;

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    public PumpDeviceData(PumpData pumpData) {
        this.pumpData = pumpData;
    }

    /**
     * Subtracts the range start to get the PumpData index; a quantity or percent index beyond
     * PumpData's count reads as 0. Example: index 20 reads quantity 4 and index 40 reads percent
     * 8.
     */
    @Override
    public Integer getValueWithIndex(int index) {
        if (index < INDEX_QUANTITY) {
            return pumpData.getInfo(index);
        } else if (index >= INDEX_QUANTITY && index < INDEX_PERCENT) {
            index -= INDEX_QUANTITY;
            return (index < pumpData.getQuantityDataCount()) ? pumpData.getQuantity(index) : 0;
        } else if (index >= INDEX_PERCENT && index < COUNT) {
            index -= INDEX_PERCENT;
            return (index < pumpData.getPercentDataCount()) ? pumpData.getPercent(index) : 0;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Writes to quantity or percent indexes beyond PumpData's count are dropped without error;
     * indexes 48 and above throw.
     */
    @Override
    public void setValueWithIndex(Integer i, int index) {
        if (index < INDEX_QUANTITY) {
            pumpData.setInfo(index, i);
        } else if (index >= INDEX_QUANTITY && index < INDEX_PERCENT) {
            index -= INDEX_QUANTITY;
            if (index < pumpData.getQuantityDataCount()) {
                pumpData.setQuantity(index, i);
            }
        } else if (index >= INDEX_PERCENT && index < COUNT) {
            index -= INDEX_PERCENT;
            if (index < pumpData.getPercentDataCount()) {
                pumpData.setPercent(index, i);
            }
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }

    }

    public byte[] getByteValueWithOffset(int offset, int length) {
        return dataProperties.getBytes(offset, length);
    }

    public void setByteValueWithOffset(byte[] data, int offset, int length) {
        dataProperties.setBytes(data, offset, length);
    }

    public int getCount() {
        return COUNT;
    }

    public int getDwellCount() {
        return 0;
    }

    public Integer getDwellValueWithIndex(int index) {
        return 0;
    }

    @Override
    public void setDwellValueWithIndex(Integer val, int index) {
    }

    public int getByteDataCount() {
        return dataProperties.length();
    }
    
    public void prepareWritingToDevice() {
        dataProperties.version = pumpData.getVersion();
        dataProperties.dataType = pumpData.getDataType();
        dataProperties.title = pumpData.getTitle();
        dataProperties.comment = pumpData.getComment();
        // The header carries the current time rather than PumpData's saved time, so the device
        // receives the moment of writing.
        dataProperties.savedTime = nowDateString();
        dataProperties.modelName = pumpData.getModelName();
        dataProperties.toBytes();
    }
    public void prepareVerifyingToDevice() {
        dataProperties.version = pumpData.getVersion();
        dataProperties.dataType = pumpData.getDataType();
        dataProperties.title = pumpData.getTitle();
        dataProperties.comment = pumpData.getComment();
        // Uses PumpData's own saved time instead of the current time, so the encoded header can
        // equal what was written.
        dataProperties.savedTime = pumpData.getSavedTime();
        dataProperties.modelName = pumpData.getModelName();
        dataProperties.toBytes();
    }

    public void afterReadingFromDevice() {
        // The model name is decoded here but not copied back into PumpData.
        dataProperties.fromBytes();
        pumpData.setVersion(dataProperties.version);
        pumpData.setDataType(dataProperties.dataType);
        pumpData.setTitle(dataProperties.title);
        pumpData.setComment(dataProperties.comment);
        pumpData.setSavedTime(dataProperties.savedTime);
    }
    public boolean afterVerifyingFromDevice() {
        // Checks the fields in a fixed order, logs only the first mismatch and returns false.
        // Decoded values are trimmed, so a PumpData string with leading or trailing spaces never
        // matches.
        dataProperties.fromBytes();
        if (pumpData.getVersion().equals(dataProperties.version) == false) {
            Logger.e(LOG_TAG, "Version get = " + pumpData.getVersion() + " receive = " + dataProperties.version);
        } else if (pumpData.getModelName().equals(dataProperties.modelName) == false) {
            Logger.e(LOG_TAG, "modelName get = " + pumpData.getModelName() + " receive = " + dataProperties.modelName);
        } else if (pumpData.getDataType().equals(dataProperties.dataType) == false) {
            Logger.e(LOG_TAG, "DataType get = " + pumpData.getDataType() + " receive = " + dataProperties.dataType);
        } else if (pumpData.getTitle().equals(dataProperties.title) == false) {
            Logger.e(LOG_TAG, "Title get = " + pumpData.getTitle() + " receive = " + dataProperties.title);
        } else if (pumpData.getComment().equals(dataProperties.comment) == false) {
            Logger.e(LOG_TAG, "Comment get = " + pumpData.getComment() + " receive = " + dataProperties.comment);
        } else if (pumpData.getSavedTime().equals(dataProperties.savedTime) == false) {
            Logger.e(LOG_TAG, "SavedTime get = " + pumpData.getSavedTime() + " receive = " + dataProperties.savedTime);
        } else {
            return true;
        }
        return false;
    }

    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    /**
     * Produces 19 characters in the yyyy/MM/dd HH:mm:ss pattern, which fits the 32-byte saved-time
     * field.
     */
    protected String nowDateString() {
        return formatDate(new Date());
    }
    
    private String formatDate(Date date) {
        // A new SimpleDateFormat on every call means no formatter instance is shared between
        // callers.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    @Override
    public String getEEpromAddress(int slot) {
        // Pump slots are offset from 0x4000, so slot 2 maps to "4002"; to4HexString keeps only the
        // low 16 bits.
        return to4HexString(slot + 0x4000);
    }
    protected String to4HexString(int i) {
        return String.format("%1$04x", (short) i).toUpperCase();
    }

}
