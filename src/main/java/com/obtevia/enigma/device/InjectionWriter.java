package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * Writes an injection or ignition map with its note.
 */
public class InjectionWriter extends DeviceDataWriter {

    public InjectionWriter(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setInjectionData(InjectionDataModel data) {
        setDeviceData(data);
        // Prepared after it is registered, so the writer sends the prepared note.
        data.prepareWritingToDevice();
    }

    @Override
    protected String getAddress() {
        return getDeviceData().getEEpromAddress(0);
    }

    @Override
    protected Integer getByteDataAddress() {
        return 0x600;
    }

}
