package com.obtevia.android.net;

/**
 * Receives the raw bytes that a SocketWriter reads. onDataArrived returns true once a whole reply
 * has arrived.
 */
public interface SocketTransmitCallback {

    boolean onDataArrived(int length, byte[] buffer);

    Boolean isCanceled();

    void setCanceled(Boolean canceled);

    void onErrorOccured();
}
