/*
 * Reads the connected device's current spark mode over Bluetooth, shows it, and lets the user
 * write a mode change back. On resume it starts a mode read if a connection is already open, and
 * otherwise starts connecting. Completion callbacks from the reader and writer objects are routed
 * by transmit type to onModeRead, onModeWrite or onStatusRead. The shared timer field holds one
 * pending status read that runs five seconds later; each status result schedules the next, and
 * cancelling the timer ends that chain. modeAttribute keeps the last mode read or written and is
 * cleared whenever the connection is treated as lost.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ModeReader;
import com.obtevia.enigma.device.ModeWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.util.Timer;
import java.util.TimerTask;

public class ModeChangeActivity extends AbstractActivity {
    private static final String LOG_TAG = "ModeChangeActivity";
    /**
     * Delay in milliseconds (5 × 1000 = 5000) passed to Timer.schedule before each deferred status
     * read.
     */
    private static final int TIMER_PERIOD = 5 * 1000;

    /**
     * The one pending status-read timer, or null when none is scheduled; onStatusRead reschedules
     * only while this is non-null.
     */
    Timer timer;
    Handler mHandler = new Handler();
    /**
     * Null until a ModeReader or ModeWriter completes, and reset to null by
     * updateToDiscounetedStatus; showModeChange dereferences it, so it is called only after an
     * assignment.
     */
    private ModeAttribute modeAttribute;

    // ///////////////////////////////
    // //
    // アクティビティのライフサイクル

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modeAttribute = null;
        setContentView(R.layout.mode_change);
        getSupportActionBar().setTitle(R.string.title_mode_change);
        // The not-connected alert starts hidden; onResume decides it again through
        // updateToDiscounetedStatus.
        showAlertNotLoading(false);
        TextView textView = (TextView) findViewById(R.id.descriptionModeChange);
        textView.setText(R.string.help_changeto_easymode);
        Button saveModeChangeButton = (Button) findViewById(R.id.saveChangeModeButton);
        // A click cancels any pending status read and does nothing further unless a connection is
        // open.
        saveModeChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareWritingMode();
            }
        });
    }

    /**
     * 一時停止から戻る!
     */
    @Override
    public void onResume() {
        super.onResume();
        setBarTitle(getString(R.string.title_mode_change));
        TextView nowSparkModeTextView = (TextView) findViewById(R.id.nowSparkMode);
        TextView changeTextView = (TextView) findViewById(R.id.descriptionModeChange);
        Button saveModeChangeButton = (Button) findViewById(R.id.saveChangeModeButton);
        // Shows "no mode" and hides the controls until a fresh read arrives, so a mode from before
        // the pause is never shown.
        nowSparkModeTextView.setText(R.string.sparkmode_none);
        saveModeChangeButton.setVisibility(View.INVISIBLE);
        changeTextView.setVisibility(View.INVISIBLE);
        updateToDiscounetedStatus();
        Logger.v(LOG_TAG, "connect to device");
        // With an open connection, executeDeviceCmd starts the mode read directly; otherwise
        // connectDevice drops any old link and starts connecting.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
            executeDeviceCmd();
        } else {
            connectDevice();
        }
    }

    /**
     * 一時停止！
     */
    @Override
    public void onPause() {
        // The paused flag is set before the timer is cancelled, so callbacks that arrive later see
        // isPaused and do not schedule another read.
        setPaused(true);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    // ///////////////////////////////
    // //
    // リスナー

    @Override
    protected void addSettingMenuItem(SubMenu settingMenu) {
        // Every listed setting entry except the mode setting, which is this screen, is left
        // enabled.
        super.addSettingMenuItem(settingMenu);
        for (int i = 0; i < settingMenu.size(); i++) {
            MenuItem menuItem = settingMenu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            switch (menuItem.getItemId()) {
                case R.id.action_mode_setting:
                    menuItem.setTitle(R.string.action_mode_setting);
                    menuItem.setEnabled(false);
                    break;
                case R.id.action_limiter_setting:
                    menuItem.setTitle(R.string.action_limiter_setting);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_tps_setting:
                    menuItem.setTitle(R.string.action_tps_setting);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_pump:
                    menuItem.setTitle(R.string.action_pump);
                    menuItem.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    protected void showDeviceList() {
        // Drops the current connection and device before reconnecting, so the connect flow starts
        // with no device selected.
        if (getBluetoothConnection() != null) {
            getBluetoothConnection().disconnect();
        }
        setCurrentDevice(null);
        startConnectingToDevice();
    }

    /**
     * 機器と待ち受け開始
     */
    @Override
    protected void connectDevice() {
        // Disconnecting first means a reconnect never runs on top of an existing link.
        disconnectDevice();
        startConnectingToDevice();
    }

    @Override
    protected void addOptionMenuItem(SubMenu optionMenu) {
        super.addOptionMenuItem(optionMenu);
        // Order values 13 and 14 place these entries; the loop below replaces their placeholder
        // titles with localized strings.
        optionMenu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
        optionMenu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");
        for (int i = 0; i < optionMenu.size(); i++) {
            MenuItem menuItem = optionMenu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            switch (menuItem.getItemId()) {
                case R.id.action_connect_device:
                    menuItem.setTitle(R.string.action_connect_device);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_disconnect_device:
                    menuItem.setTitle(R.string.action_disconnect_device);
                    menuItem.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    protected void showConnectionStatus() {
        super.showConnectionStatus();
        // Without an open connection the controls are hidden and the mode label falls back to
        // "none".
        if (getBluetoothConnection() == null
                || !getBluetoothConnection().isOpened()) {
            findViewById(R.id.descriptionModeChange).setVisibility(View.INVISIBLE);
            findViewById(R.id.saveChangeModeButton).setVisibility(View.INVISIBLE);

            TextView modeChangeView = (TextView) findViewById(R.id.nowSparkMode);
            modeChangeView.setText(R.string.sparkmode_none);
        }

        // The alert is visible exactly when the connection is missing or closed.
        showAlertNotLoading(getBluetoothConnection() == null
                || !getBluetoothConnection().isOpened());
    }

    /**
     * モードを無視
     */
    @Override
    public void onIgnoreMode(AbstractDeviceTransmit transmit) {
        // A mode the device reports as ignored is handled as a normal completion.
        onCompleted(transmit);
    }

    // ///////////////////////////////////////////
    // //
    // デバイスから結果を受け取る
    /**
     * コマンド完了
     *
     * @param transmit
     */
    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);
        // RequestConnection starts a mode read; StatusReader refreshes the status views;
        // ModeReader and ModeWriter release the locked orientation and then update the mode views;
        // any other type goes back to the superclass.
        if (transmit instanceof RequestConnection) {
            Logger.v(LOG_TAG, "onComplete 1 !!");
            RequestConnection box = (RequestConnection) transmit;
            onRequestConnectionRecieved();
        } else if (transmit instanceof StatusReader) {
            Logger.v(LOG_TAG, "onComplete StatusReader !!");
            onStatusRead((StatusReader) transmit);
        } else if (transmit instanceof ModeReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();
            ModeReader box = (ModeReader) transmit;
            onModeRead(box);
            if (getBluetoothConnection() != null
                    && getBluetoothConnection().isOpened() && !isPaused()) {
            }
        } else if (transmit instanceof ModeWriter) {
            unfixScreenOrientation();
            onModeWrite((ModeWriter) transmit);
            if (getBluetoothConnection() != null
                    && getBluetoothConnection().isOpened() && !isPaused()) {
            }
        } else {
            super.onCompleted(transmit);
        }
    }

    /**
     * コマンド未完了（完了時と同じ処理）
     *
     * @param transmit
     */
    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        // Uses the same dispatch as onCompleted and calls the superclass's onCompleted, so an
        // incomplete result updates the screen just as a complete one does.
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);
        if (transmit instanceof RequestConnection) {
            Logger.v(LOG_TAG, "onComplete 1 !!");
            RequestConnection box = (RequestConnection) transmit;
            onRequestConnectionRecieved();
        } else if (transmit instanceof StatusReader) {
            Logger.v(LOG_TAG, "onComplete StatusReader !!");
            onStatusRead((StatusReader) transmit);
        } else if (transmit instanceof ModeReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();
            ModeReader box = (ModeReader) transmit;
            onModeRead(box);
            if (getBluetoothConnection() != null
                    && getBluetoothConnection().isOpened() && !isPaused()) {
            }
        } else if (transmit instanceof ModeWriter) {
            unfixScreenOrientation();
            onModeWrite((ModeWriter) transmit);
            if (getBluetoothConnection() != null
                    && getBluetoothConnection().isOpened() && !isPaused()) {
            }
        } else {
            super.onCompleted(transmit);
        }
    }

    /**
     * エラー発生
     *
     * @param transmit
     * @param cause
     */
    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError cause) {
        // Any error marks the screen as disconnected; a failed ModeReader also resets the mode
        // label and hides the save controls.
        super.onErrored(transmit, cause);
        updateToDiscounetedStatus();

        if (transmit instanceof ModeReader) {
            ((TextView) findViewById(R.id.nowSparkMode)).setText(R.string.sparkmode_none);
            findViewById(R.id.saveChangeModeButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.descriptionModeChange).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 進行中
     *
     * @param transmit
     * @param percent
     */
    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int percent) {
        // Forwards the transmit's percentage to the progress bar.
        valueProgress(percent);
    }

    /**
     * コネクションを確立できなかった
     */
    @Override
    public void onFailedToOpenConnection() {
        Logger.v(LOG_TAG, "onFailedToOpenConnection");
        updateToDiscounetedStatus();
        super.onFailedToOpenConnection();
    }

    @Override
    protected void executeDeviceCmd() {
        // With an open connection it starts a mode read and clears cmdTargetBlutooth to 0; without
        // one, the pending target is left as it is.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            onRequestConnectionRecieved();
            cmdTargetBlutooth = 0;
        }
    }


    // ///////////////////////////////
    // //
    // ヘルパー

    private void onRequestConnectionRecieved() {
        readMode();
    }

    private void onStatusRead(StatusReader box) {
        Logger.v(LOG_TAG, "onStatusRead");
        showAlertNotLoading(false);
        showConnectionStatus();
        // Stops the chain when paused or when the timer was cancelled, for example by readMode,
        // prepareWritingMode or onPause.
        if (isPaused() || timer == null) {
            return;
        }
        scheduleToReadDeviceStatus(false);
    }

    private void onModeRead(ModeReader box) {
        hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
        // Example: isNowProMode true gives the "pro" label with the description and save button
        // visible; false gives "easy" with both hidden.
        modeAttribute = box.getModeAttribute();
        findViewById(R.id.descriptionModeChange).setVisibility(
                showModeChange() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.saveChangeModeButton).setVisibility(
                showModeChange() ? View.VISIBLE : View.INVISIBLE);

        TextView modeChangeView = (TextView) findViewById(R.id.nowSparkMode);
        if (modeAttribute.isNowProMode()) {
            modeChangeView.setText(R.string.sparkmode_pro);
        } else {
            modeChangeView.setText(R.string.sparkmode_easy);
        }
        showAlertNotLoading(false);
        showConnectionStatus();
        unfixScreenOrientation();
        if (isPaused()) {
            return;
        }
        // After a successful read, a status read is scheduled TIMER_PERIOD later unless the screen
        // is paused.
        scheduleToReadDeviceStatus(false);
    }

    private void onModeWrite(ModeWriter box) {

        hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
        showAlertNotLoading(false);
        // The label follows isNowProMode, while the completion message below follows
        // isEepromProMode.
        modeAttribute = box.getModeAttribute();

        findViewById(R.id.descriptionModeChange).setVisibility(
                showModeChange() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.saveChangeModeButton).setVisibility(
                showModeChange() ? View.VISIBLE : View.INVISIBLE);

        TextView modeChangeView = (TextView) findViewById(R.id.nowSparkMode);
        if (modeAttribute.isNowProMode()) {
            modeChangeView.setText(R.string.sparkmode_pro);
        } else {
            modeChangeView.setText(R.string.sparkmode_easy);
        }

        notice(getString(modeAttribute.isEepromProMode() ? R.string.message_notice_write_promode_completed : R.string.message_notice_write_easymode_completed),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface i) {
                        // Orientation is released again when the notice is dismissed, after the
                        // write has ended.
                        unfixScreenOrientation();
                    }
                }
        );

        // 切断!
        disconnectDevice();
    }

    private void readMode() {
        // Cancelling the pending status read keeps it from running alongside the mode read.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        showHorizontalProgress(getString(R.string.message_progress_read_from_device));

        // Each command wraps the current connection in a new SocketStringTransmit; the reader
        // reports back through this activity's callbacks.
        SocketStringTransmit transmit = new SocketStringTransmit(
                getBluetoothConnection());
        ModeReader onComplete = new ModeReader(transmit, this,
                getConnectionSocketNo());
        Logger.v(LOG_TAG, "onComplete - modeReader start");
        onComplete.start();
    }

    private void prepareWritingMode() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (getBluetoothConnection() == null
                || !getBluetoothConnection().isOpened()) {
            return;
        }
        writeMode();
    }

    private void writeMode() {
        showHorizontalProgress(getString(R.string.message_progress_write_to_device));
        SocketStringTransmit transmit = new SocketStringTransmit(
                getBluetoothConnection());
        ModeWriter modeWriter = new ModeWriter(transmit,
                this, getConnectionSocketNo());
        // Every write from this screen passes the change-mode value 0x00.
        modeWriter.setChangeMode(0x00);
        Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
        // Orientation is locked during the write and released in the ModeWriter completion branch.
        fixScreenOrientation();
        modeWriter.start();
    }

    /**
     * スケジュールを動かす
     */
    private void scheduleToReadDeviceStatus(boolean immediately) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // Cancelling before replacing the timer keeps at most one status read pending; this Timer
        // is not a daemon.
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not on the UI thread.
                readStatusFromDevice();
            }
        }, immediately ? 0 : TIMER_PERIOD);
    }

    private void showAlertNotLoading(boolean isAlert) {
        // Visible means the device is not connected or not loaded.
        findViewById(R.id.changeModeAlertView).setVisibility(
                isAlert ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * アラートを表示してリロード
     *
     * @param message
     */
    protected void alertAndReload(String message) {
        // Pressing OK reconnects through connectDevice, which disconnects first.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_alert)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                connectDevice();
                            }
                        }).show();
    }

    /**
     * Shows the alert, forgets the last mode, and lets showConnectionStatus hide the controls when
     * no connection is open.
     */
    private void updateToDiscounetedStatus() {
        showAlertNotLoading(true);
        modeAttribute = null;
        showConnectionStatus();
    }

    /**
     * True only while the device reports its current mode as pro; modeAttribute must be non-null.
     */
    private boolean showModeChange() {
        if (modeAttribute.isNowProMode()) {
            return true;
        } else {
            return false;
        }
    }

}
