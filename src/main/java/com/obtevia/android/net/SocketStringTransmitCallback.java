package com.obtevia.android.net;

/**
 * Receives each text reply that SocketStringTransmit has gathered, without its end marker.
 */
public interface SocketStringTransmitCallback {

    void onDataArrived(String line);

    void onErrorOccured();

    Boolean isCanceled();

    void setCanceled(Boolean canceled);
}
