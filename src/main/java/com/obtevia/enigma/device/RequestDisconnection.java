/*
 * Ends a session by sending "q" followed by the socket number. Any reply is ignored, so this class
 * never calls its callback.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;

public class RequestDisconnection extends AbstractDeviceTransmit {
    static final String LOG_TAG = "RequestDiscnnection";

    public RequestDisconnection(SocketStringTransmit task, String connectionSocketNo) {
        super(task, connectionSocketNo);
    }

    public RequestDisconnection(SocketStringTransmit task, DeviceTransmitCallback callback,
            String connectionSocketNo) {
        super(task, callback, connectionSocketNo);
    }

    public String getConnectionSocketNo() {
        return connectionSocketNo;
    }

    @Override
    public boolean start() {
        // Returns the result of the write; nothing waits for an acknowledgement.
        return write(getCmd());
    }

    @Override
    public void onDataArrived(String val) {
    }

    private String getCmd() {
        StringBuffer cmd = new StringBuffer();
        cmd.append("q");
        // E.g. socket number "07" gives the command "q07".
        cmd.append(connectionSocketNo);

        Logger.v(LOG_TAG, "send disconnect - " + cmd.toString());
        return cmd.toString();
    }
}
