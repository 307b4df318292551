/*
 * Keeps a 512-byte device header as 1024 hex ASCII characters and converts it to and from six
 * fixed-position text fields. getBytes and setBytes move slices of that hex text to and from the
 * device, with offset and length counted in data bytes. fromBytes decodes every field into the
 * public strings, and toBytes encodes them back; each field is space-padded, UTF-8 encoded and
 * byte-pair swapped, so the fields round-trip only through this pair.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.Logger;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class DeviceDataProperty {
    private static final int OFFSET_VERSION = 0;
    private static final int LENGTH_VERSION = 32;
    public String version;

    private static final int OFFSET_MODEL_NAME = 32;
    private static final int LENGTH_MODEL_NAME = 32;
    public String modelName;

    private static final int OFFSET_SAVED_TIME = 64;
    private static final int LENGTH_SAVED_TIME = 32;
    public String savedTime;

    private static final int OFFSET_DATA_TYPE = 96;
    private static final int LENGTH_DATA_TYPE = 32;
    public String dataType;

    private static final int OFFSET_TITLE = 128;
    private static final int LENGTH_TITLE = 128;
    public String title;

    private static final int OFFSET_COMMENT = 256;
    private static final int LENGTH_COMMENT = 256;
    public String comment;
    /**
     * Reused by every getBytes call, so the returned array is shared and may be longer than the
     * requested slice after an earlier, larger request.
     */
    private byte[] slicedBytes;
    
    private static final int LENGTH = 512;
    // each data byte is held as two hex ASCII characters
    private byte[] bytes = new byte[LENGTH * 2];

    /**
     * Returns 2*length hex characters starting at data byte offset; anything past the 512-byte end
     * reads as "20". Example: offset 500, length 16 copies the 24 remaining characters, then fills
     * characters 24 to 31 with "20".
     */
    public byte[] getBytes(int offset, int length) {
        Logger.v("DeviceDataProperty", "Start offset= " + offset + " length= " + length);
        if (slicedBytes == null || slicedBytes.length < length * 2) {
            slicedBytes = new byte[length * 2];
        }

        System.arraycopy(bytes, offset * 2, slicedBytes, 0, (offset + length) * 2 > bytes.length ? bytes.length - offset * 2 : length * 2);
        if ((offset + length) * 2 > bytes.length) {
            // fill the part beyond the buffer with "20" (space)
            for (int i = bytes.length - offset * 2; i < length * 2; i += 2) {
                slicedBytes[i] = 0x32;
                slicedBytes[i + 1] = 0x30;
            }
        }
        
        return slicedBytes;
    }

    /**
     * length is capped at the array's length, and the copy of 2*length characters stops at the end
     * of the buffer.
     */
    public void setBytes(byte[] slicedBytes, int offset, int length) {
        length = length > slicedBytes.length ? slicedBytes.length : length;
        System.arraycopy(slicedBytes, 0, bytes, offset * 2, (offset + length) * 2 > bytes.length ? bytes.length - offset * 2 : length * 2);
    }

    public int length() {
        return LENGTH;
    }

    public void fromBytes() {
        version = getStringFromBytes(OFFSET_VERSION, LENGTH_VERSION);
        modelName = getStringFromBytes(OFFSET_MODEL_NAME, LENGTH_MODEL_NAME);
        savedTime = getStringFromBytes(OFFSET_SAVED_TIME, LENGTH_SAVED_TIME);
        dataType = getStringFromBytes(OFFSET_DATA_TYPE, LENGTH_DATA_TYPE);
        title = getStringFromBytes(OFFSET_TITLE, LENGTH_TITLE);
        comment = getStringFromBytes(OFFSET_COMMENT, LENGTH_COMMENT);
    }

    public void toBytes() {
        setBytesFromString(version, OFFSET_VERSION, LENGTH_VERSION);
        setBytesFromString(modelName, OFFSET_MODEL_NAME, LENGTH_MODEL_NAME);
        setBytesFromString(savedTime, OFFSET_SAVED_TIME, LENGTH_SAVED_TIME);
        setBytesFromString(dataType, OFFSET_DATA_TYPE, LENGTH_DATA_TYPE);
        setBytesFromString(title, OFFSET_TITLE, LENGTH_TITLE);
        setBytesFromString(comment, OFFSET_COMMENT, LENGTH_COMMENT);
    }

    /**
     * Each encoded byte becomes two lowercase hex characters: 0x41 gives "41", 0x05 is padded to
     * "05", and a negative byte such as 0xC3 gives "ffffffc3", of which only the last two
     * characters are copied. Writing stops at the buffer end.
     */
    private void setBytesFromString(String s, int offset, int length) {
        byte[] tmp = stringToBytes((s == null) ? "" : s, length);
        for (int i = 0; i < tmp.length; i++) {
            byte[] b = StringUtils.leftPad(Integer.toHexString(tmp[i]), 2, '0').getBytes();
            if (((offset + i) * 2) > (bytes.length - 2)) {
                break;
            }
            System.arraycopy(b, b.length - 2, bytes, (offset + i) * 2, 2);
        }
    }

    private String getStringFromBytes(int offset, int length) {
        byte[] bytr = new byte[length * 2];
        System.arraycopy(bytes, offset * 2, bytr, 0, length * 2);
        byte[] result = new byte[length];
        byte[] b = new byte[4];
        // Each pass reads four hex characters, that is two data bytes, so i steps by two. Example:
        // "4241" yields 0x42, 0x41, which the final swap turns into "AB".
        for (int i = 0; i < length; i += 2) {
            b[0] = bytr[i * 2];
            b[1] = bytr[i * 2 + 1];
            b[2] = bytr[i * 2 + 2];
            b[3] = bytr[i * 2 + 3];

            String s = "";
            try {
                s = new String(b, "UTF-8");
                // A pair read as "ffff" is taken as two spaces, which the final trim removes at
                // the field's ends.
                if("ffff".equalsIgnoreCase(s)) {
                    s = "2020";
                }
                result[i] = (byte) Integer.parseInt(s.substring(0, 2), 16);
                result[i + 1] = (byte) Integer.parseInt(s.substring(2, 4), 16);
            } catch (UnsupportedEncodingException e) {
            } catch (NumberFormatException e) {
                // A pair that is not valid hex is logged and replaced by two spaces, so one bad
                // pair does not abort the field.
                Logger.e("DeviceDataProperty", "format error - offset/length/s - " + offset + "/" + length + "/" + s);
                result[i] = (byte) Integer.parseInt("20", 16);
                result[i + 1] = (byte) Integer.parseInt("20", 16);
            }
        }

        return bytesToString(swapBytes(result));
    }
    
    /**
     * Example: "AB" with length 4 is padded to "AB  " and becomes 0x42 0x41 0x20 0x20 after the
     * swap.
     */
    private byte[] stringToBytes(String s, int length) {
        byte[] b = {};
        String result = StringUtils.rightPad(s, length, ' ');
        try {
            b = swapBytes(result.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return b;
    }

    private String bytesToString(byte[] b) {
        String result = "";
        try {
            result = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Strips the space padding added by stringToBytes, along with any leading spaces the
        // stored text had.
        return StringUtils.trim(result);
    }

    /**
     * Exchanges bytes 0 and 1, 2 and 3, and so on; with an odd length the last result byte stays
     * 0.
     */
    protected byte[] swapBytes(byte[] bin) {
        byte[] result = new byte[bin.length];
        for (int i = 0; i < bin.length - 1; i = i + 2) {
            result[i] = bin[i + 1];
            result[i + 1] = bin[i];
        }
        return result;
    }
}
