package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * Reads an injection or ignition map; the model gives the addresses of its own pages.
 */
public class InjectionReader extends DeviceDataReader {

    public InjectionReader(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setInjectionData(InjectionDataModel data) {
        setDeviceData(data);
    }

    @Override
    protected String getAddress(int index) {
        return getDeviceData().getEEpromAddress(index * 2);
    }

}
