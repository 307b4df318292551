/*
 * Reads pump data from the device, using one address in the word area and one in the byte area for
 * each pump index.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.PumpDeviceData;
import com.obtevia.enigma.io.PumpData;

public class PumpReader extends DeviceDataReader {

    public PumpReader(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setPump(PumpData pump) {
        setDeviceData(new PumpDeviceData(pump));
    }

    @Override
    protected String getAddress(int pumpIndex) {
        // Two addresses per pump, e.g. index 3 gives 0x4006.
        return to4HexString(0x4000 + pumpIndex * 2);
    }

    @Override
    protected String getByteDataAddress(int pumpIndex) {
        // One address per pump, e.g. index 3 gives 0x4603.
        return to4HexString(0x4600 + pumpIndex);
    }

}
