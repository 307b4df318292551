package com.obtevia.android.net;

/**
 * Connection events of a socket link.
 */
public interface SocketConnectCallback {

    void onConnecting();

    void onConnected(boolean success);

    void onOpenConnection();

    void onFailedToOpenConnection();
}
