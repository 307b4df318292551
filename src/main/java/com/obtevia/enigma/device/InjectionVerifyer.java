package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * Checks a map on the device against the model, and its note when it follows a write.
 */
public class InjectionVerifyer extends DeviceDataVerifyer {

    public InjectionVerifyer(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public void setInjectionData(InjectionDataModel data, boolean withNote) {
        setDeviceData(data);
        data.prepareVerifyingToDevice();
        setCheckNote(withNote);
    }

    @Override
    protected String getAddress(int index) {
        return getDeviceData().getEEpromAddress(index * 2);
    }

}
