/*
 * Writes pump data to the device at base address 0x4000. setPump wraps the pump and prepares the
 * wrapped object for writing after handing it to setDeviceData.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.PumpDeviceData;
import com.obtevia.enigma.io.PumpData;

public class PumpWriter extends DeviceDataWriter {

    public PumpWriter(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setPump(PumpData pump) {
        PumpDeviceData deviceData = new PumpDeviceData(pump);
        setDeviceData(deviceData);
        deviceData.prepareWritingToDevice();
    }

    @Override
    protected String getAddress() {
        return to4HexString(0x4000);
    }

    @Override
    protected Integer getByteDataAddress() {
        // A plain number rather than a formatted hex string, so callers can add a byte offset to
        // it.
        return 0x600;
    }

}
