package com.obtevia.android.net;

/**
 * Byte transport under SocketStringTransmit. It sends each request as given and hands the bytes
 * that arrive to the one callback that was set last.
 */
public interface SocketWriter {

    boolean write(byte[] data);

    void setTrasmitCallback(SocketTransmitCallback callback);
}
