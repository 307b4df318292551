/*
 * Holds sixteen integer device parameters in one indexed array and exposes them through typed
 * getters and setters, plus static inclusive range checks for the rev limit and the pit-in limit.
 * Slot 0 packs two flags as bits: bit 0 for limiter cut and bit 1 for pit-in limiter. The
 * byte-data and dwell parts of the DeviceData contract are empty, the read, write and verify hooks
 * do nothing, and verification always reports success.
 */
package com.obtevia.enigma.device.entity;

public class DeviceParameters implements DeviceData {
    private static final int IDX_LIMITER_CUT = 0;
    public static int maxRevLimit() {
        return 14000;
    }
    public static int minRevLimit() {
        return 5000;
    }
    /**
     * Both bounds are inclusive, and the caller passes max before min: with the defaults, 5000 and
     * 14000 pass while 4999 and 14001 fail.
     */
    public static boolean isValidRevLimit(int revLimit, int max, int min) {
        return revLimit <= max && revLimit >=min;
    }
    public static boolean isValidRevLimit(int revLimit) {
        return isValidRevLimit(revLimit, maxRevLimit(), minRevLimit());
    }
    private static final int IDX_REV_LIMIT = 1;
    private static final int IDX_TPS_LOW = 2;
    private static final int IDX_TPS_HIGH = 3;
    private static final int IDX_SUBFULLSWRPM = 4;
    private static final int IDX_SUBFULLSWHIS = 5;
    private static final int IDX_NOREVLIMITHIS = 6;
    private static final int IDX_PIT_IN_LIMIT = 7;
    public static int maxPitInLimit() {
        return 9000;
    }
    public static int minPitInLimit() {
        return 4000;
    }
    public static boolean isValidPitInLimit(int pitInLimit, int max, int min) {
        return pitInLimit <= max && pitInLimit >=min;
    }
    public static boolean isValidPitInLimit(int pitInLimit) {
        return isValidPitInLimit(pitInLimit, maxPitInLimit(), minPitInLimit());
    }
    private static final int IDX_MAP = 8;
    private static final int IDX_IDLE_ADJUST = 9;
    private static final int IDX_VVA_SWITCH = 10;
    private static final int IDX_LOOPBACK_SWITCH = 11;
    private static final int IDX_CLOSEDLOOP_ADJUST = 12;
    /**
     * Slots 13 and 14 have no named accessor and are reachable only through the indexed methods.
     */
    private static final int IDX_COOLING_FAN_TEMP = 15;

    private static final int COUNT = 16;
    /**
     * Slots start as null; getValueWithIndex reads a null slot as 0, but the typed getters and the
     * flag setters unbox directly and throw NullPointerException until the slot has been set.
     */
    private Integer[] parameters = new Integer[COUNT];


    @Override
    public int getCount() {
        return COUNT;
    }

    /**
     * Any index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    public void setValueWithIndex(Integer i, int index) {
        parameters[index] = i;
    }

    public Integer getValueWithIndex(int index) {
        return (parameters[index] != null) ? parameters[index] : 0;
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

    public int getRevLimit() {
        return parameters[IDX_REV_LIMIT];
    }

    public void setRevLimit(int revLimit) {
        parameters[IDX_REV_LIMIT] = revLimit;

    }

    /**
     * Tests only bit 0 of slot 0, leaving bit 1 to the pit-in limiter flag.
     */
    public boolean isLimiterCut() {
        return (parameters[IDX_LIMITER_CUT] & 1) != 0;
    }

    /**
     * Sets or clears bit 0 while keeping the other bits of slot 0.
     */
    public void setLimiterCut(boolean isLimiterCut) {
        if (isLimiterCut) {
            parameters[IDX_LIMITER_CUT] |= 1;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~1;
        }
    }

    public int getTpsLow() {
        return parameters[IDX_TPS_LOW];
    }

    public void setTpsLow(int tpsLow) {
        parameters[IDX_TPS_LOW] = tpsLow;
    }

    public int getTpsHigh() {
        // A stored 0 reads back as 4095, so a value set through setTpsHigh(0) never shows through
        // this getter.
        return parameters[IDX_TPS_HIGH] == 0 ? 4095 : parameters[IDX_TPS_HIGH];
    }

    public void setTpsHigh(int tpsHigh) {
        parameters[IDX_TPS_HIGH] = tpsHigh;
    }

    public boolean isPitInLimitter() {
        // Reads slot 0 by literal index, the same slot that IDX_LIMITER_CUT names.
        return (parameters[0] & 2) != 0;
    }

    public void setPitInLimitter(boolean isPitInLimitter) {
        if (isPitInLimitter) {
            parameters[IDX_LIMITER_CUT] |= 2;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~2;
        }
    }

    public int getPitInLimit() {
        return parameters[IDX_PIT_IN_LIMIT];
    }

    public void setPitInLimit(int revLimit) {
        parameters[IDX_PIT_IN_LIMIT] = revLimit;
    }

    public int getMap() {
        return parameters[IDX_MAP];
    }

    public void setMap(int map) {
        parameters[IDX_MAP] = map;
    }

    public int getIdleAdjust() {
        return parameters[IDX_IDLE_ADJUST];
    }

    public void setIdleAdjust(int adjust) {
        parameters[IDX_IDLE_ADJUST] = adjust;
    }

    public int getVVASwitch() {
        return parameters[IDX_VVA_SWITCH];
    }

    public void setVVASwitch(int b) {
        parameters[IDX_VVA_SWITCH] = b;
    }

    public int getLoopbackSwitch() {
        return parameters[IDX_LOOPBACK_SWITCH];
    }

    public void setLoopbackSwitch(int b) {
        parameters[IDX_LOOPBACK_SWITCH] = b;
    }

    public int getClosedLoopAdjust() {
        return parameters[IDX_CLOSEDLOOP_ADJUST];
    }

    public void setClosedLoopAdjust(int b) {
        parameters[IDX_CLOSEDLOOP_ADJUST] = b;
    }

    public int getCoolingFanTemp() {
        return parameters[IDX_COOLING_FAN_TEMP];
    }

    public void setCoolingFanTemp(int b) {
        parameters[IDX_COOLING_FAN_TEMP] = b;
    }



    @Override
    public void setByteValueWithOffset(byte[] bytes, int offset, int length) {

    }

    @Override
    public byte[] getByteValueWithOffset(int offset, int length) {
        return new byte[0];
    }

    @Override
    public int getByteDataCount() {
        return 0;
    }

    @Override
    public void prepareWritingToDevice() {

    }

    @Override
    public void prepareVerifyingToDevice() {

    }

    @Override
    public void afterReadingFromDevice() {

    }

    @Override
    public boolean afterVerifyingFromDevice() {
        // Succeeds without comparing anything, since no bytes pass through the byte hooks here.
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        return "";
    }


    protected String to4HexString(int i) {
        // The short cast keeps only the low 16 bits, so the result is always four uppercase hex
        // digits: 0x2003 gives "2003" and 0xFFFF gives "FFFF".
        return String.format("%1$04x", (short) i).toUpperCase();
    }

    @Override
    public String getEEpromAddress(int slot) {
        // Slot numbers are offset from 0x2000, so slot 3 maps to "2003".
        return to4HexString(slot + 0x2000);
    }

    /**
     * Slots 4 to 6 have setters but no typed getters; read them through getValueWithIndex.
     */
    public void setSubFullSWRpm(int value) {
        parameters[IDX_SUBFULLSWRPM] = value;
    }

    public void setSubFullSWHis(int value) {
        parameters[IDX_SUBFULLSWHIS] = value;
    }

    public void setNoRevLimitHis(int value) {
        parameters[IDX_NOREVLIMITHIS] = value;
    }
}
