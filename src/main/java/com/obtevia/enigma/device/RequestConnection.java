/*
 * Opens a session with the controller. start first sends "q" with any previous socket number,
 * waits 100 ms, then sends "v" with a new socket number, " En0 " and sixteen spaces. A "V:" reply
 * is parsed into the public fields. The model is then checked against the allowed list and
 * version*100+minorVersion against maxVersion. The callback receives onCompleted or an error code.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.RandomUtil;
import com.obtevia.enigma.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RequestConnection extends AbstractDeviceTransmit {
    static final String LOG_TAG = RequestConnection.class.getSimpleName();

    public String model;
    public String sparkMode;
    public String programDate;
    /**
     * Set only when the model is not allowed but canChangeModel lets the connection go ahead.
     */
    public boolean modelChanged;
    /**
     * Only read in this class; it keeps its default false unless set from outside.
     */
    public boolean canChangeModel;
    public int version;
    public int minorVersion;
    /**
     * Compared with version*100+minorVersion, e.g. "01.23" counts as 123.
     */
    private int maxVersion;

    /**
     * A null first element means "any model of four characters whose second is '0'" instead of a
     * fixed list.
     */
    private String[] models;

    /**
     * Without a callback; setCallback must give one before the reply arrives.
     */
    public RequestConnection(SocketStringTransmit task, String connectionSocketNo, String[] models, int maxVersion) {
        super(task, connectionSocketNo);

        this.models = models;
        this.maxVersion = maxVersion;
    }

    public RequestConnection(SocketStringTransmit task, DeviceTransmitCallback callback, String connectionSocketNo,
            String[] models, int maxVersion) {
        super(task, callback, connectionSocketNo);

        this.models = models;
        this.maxVersion = maxVersion;
    }

    public String getConnectionSocketNo() {
        return connectionSocketNo;
    }

    @Override
    public boolean start() {
        if (connectionSocketNo != null) {
            // Must run before getCmd, which overwrites connectionSocketNo with the new number.
            write(getDisconnectCmd());
            sleep(100);
        }
        return write(getCmd());
    }

    /**
     * Synchronized because wait needs this object's monitor; a notify on this object ends the
     * pause early, and interruptions are swallowed.
     */
    public synchronized void sleep(long sleepTime) {
        try {
            Logger.v("getConnectionSocketNo", "Wait");
            wait(sleepTime);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataArrived(String val) {
        Logger.v(LOG_TAG, "onDataArrived = " + val);

        // エラー判定
        if (val.startsWith("E2")) {
            callback.onErrored(this, new DeviceTransmitError(3));
        } else if (val.startsWith("E1")) {
            callback.onErrored(this, new DeviceTransmitError(4));
        } else if (val.startsWith("V")) {
            if (parseResult(val)) {
                // 電子コントローラのモデルをチェック
                if (!isAvailableModel(model)) {
                    // モデル変更不可ならエラー
                    if (!canChangeModel) {
                        callback.onErrored(this, new DeviceTransmitError(5));
                        return;
                    }
                    modelChanged = true;
                }

                // バージョンチェック
                if (version * 100 + minorVersion > maxVersion) {
                    callback.onErrored(this, new DeviceTransmitError(6));
                } else {
                    // モードチェック(P)
                    if (isModeCheck() && sparkMode.equals("P")) {
                        callback.onIgnoreMode(this);
                    } else {
                        callback.onCompleted(this);
                    }
                }
            } else {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
        } else {
            callback.onErrored(this, new DeviceTransmitError(2));
        }
    }

    private boolean parseResult(String val) {
        Matcher matcher = resultPattern().matcher(val);
        if (!matcher.find()) {
            return false;
        }

        try {
            // For "V:01.23A0BCxP12345678" the groups are "01", "23", "A0BC", "x", "P" and
            // "12345678"; group 5 is whitespace, "E" or "P".
            version = Integer.valueOf(matcher.group(1));
            minorVersion = Integer.valueOf(matcher.group(2));
            model = matcher.group(3);
            sparkMode = matcher.group(5);
            programDate = matcher.group(6);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean isAvailableModel(String model) {
        if (models[0] == null) {
            // E.g. "A0BC" matches, while "AB0C" and "A0B" do not.
            if (model.matches(".[0].."))
            {
                return true;
            }
        } else {
            for (String modelItem : models) {
                if (modelItem.equals(model)) {
                    return true;
                }
            }
        }

        return false;
    }

    private Pattern resultPattern() {
        String pat = "^V:([0-9]{2})\\.([0-9]{2})([A-Za-z0-9]{4})([A-Za-z]{1})([\\sEP])([0-9]{8})"; // Result
        return Pattern.compile(pat);
    }

    private String getCmd() {
        StringBuffer cmd = new StringBuffer();
        cmd.append("v");
        // Replaces the socket number used for the earlier disconnect, so every connection attempt
        // sends its new number.
        connectionSocketNo = RandomUtil.stringValue(99, 2);
        cmd.append(connectionSocketNo);
        cmd.append(" ");
        cmd.append("En0");
        cmd.append(" ");
        cmd.append(StringUtils.repeat(' ', 16));

        Logger.v(LOG_TAG, cmd.toString());
        return cmd.toString();
    }

    private String getDisconnectCmd() {
        return "q" + connectionSocketNo;
    }

    private boolean isModeCheck() {
        return false;
    }

}
