/*
 * Checks pump data against the device, using the same per-pump addresses as the pump reader.
 * setPump wraps the pump and prepares it for verifying. It also chooses whether the note is
 * checked too.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.PumpDeviceData;
import com.obtevia.enigma.io.PumpData;

public class PumpVerifyer extends DeviceDataVerifyer {

    public PumpVerifyer(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setPump(PumpData pump, boolean withNote) {
        PumpDeviceData deviceData = new PumpDeviceData(pump);
        setDeviceData(deviceData);
        // Called on the same object just handed to setDeviceData, so the prepared data is what
        // gets verified.
        deviceData.prepareVerifyingToDevice();
        setCheckNote(withNote);
    }

    @Override
    protected String getAddress(int pumpIndex) {
        // E.g. pump index 3 maps to 0x4006 here and to 0x4603 in the byte area.
        return to4HexString(0x4000 + pumpIndex * 2);
    }

    @Override
    protected String getByteDataAddress(int pumpIndex) {
        return to4HexString(0x4600 + pumpIndex);
    }

}
