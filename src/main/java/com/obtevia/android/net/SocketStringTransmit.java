package com.obtevia.android.net;

/**
 * Collects text replies from a SocketWriter until the end marker arrives. The constructor
 * registers this object as the writer's transmit callback, so one writer serves one transmitter at
 * a time.
 */
public class SocketStringTransmit implements SocketTransmitCallback {
    String endWith = "\n";
    SocketWriter writer;
    private SocketStringTransmitCallback callback;

    StringBuffer response = new StringBuffer();

    private Boolean canceled = false;

    private boolean arrivedCompleted = false;

    private String rest = "";

    public SocketStringTransmit(SocketWriter writer) {
        this.writer = writer;
        writer.setTrasmitCallback(this);
    }

    public SocketStringTransmit(SocketWriter writer, SocketStringTransmitCallback callback) {
        this(writer);
        setCallback(callback);
    }

    /**
     * Clears the previous reply before sending, so read() returns null until the new reply's
     * terminator has arrived.
     */
    public boolean write(String data) {
        response = new StringBuffer();
        arrivedCompleted = false;
        return writer.write(data.getBytes());
    }

    public void setCallback(SocketStringTransmitCallback callback) {
        this.callback = callback;
    }

    public String read() {
        if (arrivedCompleted == false) {
            return null;
        } else {
            return response.toString();
        }
    }

    public boolean isArrivedCompleted() {
        return arrivedCompleted;
    }

    @Override
    public boolean onDataArrived(int length, byte[] buffer) {
        // Each chunk is decoded on its own with the platform charset, so a multi-byte character
        // split across chunks decodes wrongly.
        String str = new String(buffer, 0, length);
        // A chunk after a completed reply begins the next reply, which starts with any text
        // that followed the completed reply's last terminator.
        if (arrivedCompleted) {
            response = new StringBuffer(rest);
            arrivedCompleted = false;
        }
        if (str.contains(endWith)) {
            response.append(str.substring(0, str.indexOf(endWith)));
            rest = str.substring(str.lastIndexOf(endWith) + endWith.length());
            arrivedCompleted = true;
            if (callback != null) {
                // With one terminator the callback gets the whole reply gathered so far. With
                // several it gets the text between the first and last, e.g. "a\nb\nc\n" gives
                // "b\nc". The +1 assumes the terminator is one character long.
                if (str.indexOf(endWith) == str.lastIndexOf(endWith)) {
                    callback.onDataArrived(response.toString());
                } else {
                    String s = str.substring(str.indexOf(endWith) + 1, str.lastIndexOf(endWith));
                    callback.onDataArrived(s);
                }
            }
            // True tells the writer the reply is complete; false asks for more chunks.
            return true;
        } else {
            response.append(str);
            return false;
        }
    }

    @Override
    public Boolean isCanceled() {
        synchronized(this) {
            return canceled;
        }
    }

    @Override
    public void setCanceled(Boolean canceled) {
        synchronized(this) {
            this.canceled = canceled;
        }
    }

    @Override
    public void onErrorOccured() {
        if (callback != null) {
            callback.onErrorOccured();
        }
    }
}
