/*
 * Checks the parameter block on the device against a DeviceParameters object. DeviceDataVerifyer
 * runs the exchange and calls getAddress for each value, using the same address rule as
 * ParameterReader so both touch the same bytes.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

/**
 * Checks the parameter block at 0x2000 against the parameters last written.
 */
public class ParameterVerifyer extends DeviceDataVerifyer {

    public ParameterVerifyer(SocketStringTransmit task, DeviceTransmitCallback callback,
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
    protected String getAddress(int index) {
        // Two bytes per value from 0x2000, so index 10 checks 0x2014.
        return to4HexString(0x2000 + index * 2);
    }

}
