/*
 * Writes the device parameter block, whose base address is 0x2000, and always asks for
 * initialization before writing. Each byte write sends LEN_PATHWORD bytes of hex "20", starting at
 * the byte-data address plus the given offset.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceParameters;

import org.apache.commons.lang3.StringUtils;

public class ParameterWriter extends DeviceDataWriter {
    private static final String LOG_TAG = ParameterWriter.class.getSimpleName();
    /**
     * Set once a byte write has been sent; nothing in this class clears it.
     */
    boolean writenByteData = false;

    static final int LEN_PATHWORD = 16;

    public ParameterWriter(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setParameters(DeviceParameters params) {
        setDeviceData(params);
    }

    public DeviceParameters getParameters() {
        return (DeviceParameters) getDeviceData();
    }

    @Override
    protected String getAddress() {
        return to4HexString(0x2000);
    }

    @Override
    protected boolean mustInitialize() {
        return true;
    }

    @Override
    protected boolean writeByteToBuffer(int start, int bytes) {
        // The offset is recorded before the command is built.
        currentByteOffset = start;

        StringBuffer data = new StringBuffer();
        data.append("b" + connectionSocketNo + ":"
                + to4HexString(getByteDataAddress() + start) + ":");

        data.append(StringUtils.repeat("20", LEN_PATHWORD));

        // Cuts "b", the socket number and the colon, so socket "07" loses "b07:" and lastWriten
        // starts at the address.
        lastWriten = data.toString().substring(connectionSocketNo.length() + 1 + 1);

        writenByteData = true;
        Logger.v(LOG_TAG, "write val - " + data.toString());
        return write(data.toString());
    }

}
