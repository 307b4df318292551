/*
 * Shows injection data as a 3D chart on an OpenGL surface, lets the user rotate it by dragging,
 * and polls a connected device for its status. onCreate builds an InjectionDataModel and hands it
 * to a Chart3D renderer that draws only when asked. Touches pass through a GestureDetector: onDown
 * records the touch point and onScroll turns the drag distance into rotation angles. onResume
 * reads device status at once when a device and a Bluetooth connection exist, then loads the
 * current data into the model. Each finished status read schedules the next read unless the
 * activity is paused, and a read error drops the connection and the device.
 */
package com.obtevia.enigma;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.opengl.Chart3D;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ChartActivity extends AbstractActivity implements GestureDetector.OnGestureListener {

    private static final String LOG_TAG = "ChartActivity";
    /**
     * Delay in milliseconds (5000) between one finished status read and the start of the next one.
     */
    private static final int TIMER_PERIOD = 5 * 1000;

    // ----- Chart view
    GLSurfaceView view;

    /**
     * Holds the rotation and Z-axis state that the gesture handlers and reverseAxis change before
     * they ask the view to redraw.
     */
    Chart3D renderer;


    GestureDetector gestureDetector;
    // ----- timer to send read data request to device periodically.
    Timer timer;

    Handler mHandler;

    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
    /**
     * Last pointer position in view pixels. onDown sets it and each onScroll step moves it
     * forward, so every step rotates by the movement since the previous event, not since the
     * gesture began.
     */
    float touchedX = 0;
    float touchedY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chart);

        // ----- chart view
        view = (GLSurfaceView) this.findViewById(R.id.chartView);
        view.setZOrderOnTop(true); // necessary
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil buffer.
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0); // necessary

        // ----- model
        dataModel = new InjectionDataModel(this.getApplicationContext(), (BaseApplication) getApplication());
        dataModel.setModelName(getModel());

        // ----- chart view renderer
        renderer = new Chart3D(view, dataModel, dataModel);
        renderer.setAxisTitleFontSize(pxFromDpi(18));
        renderer.setScaleFontSize(pxFromDpi(18));
        view.setRenderer(renderer);
        // The surface draws only after requestRender, so every change to the renderer's state must
        // be followed by such a call or it stays unseen.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        gestureDetector = new GestureDetector(this, this);
        mHandler = new Handler();
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // onDown returns true, so the detector keeps receiving the rest of the gesture and
                // can report scrolls.
                return gestureDetector.onTouchEvent(event);

            }});

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Status polling starts only here: with no device or no connection, no read happens and no
        // timer is ever scheduled.
        if (getCurrentDevice() != null && getBluetoothConnection() != null) {
            readStatusFromDevice(); // immediately
        }

        BaseApplication app = (BaseApplication)getApplication();
        setBarTitle(getString(R.string.title_chart));

        // The model is notified after the load so the chart redraws with the data just read.
        loadData();
        dataModel.noticeChanged();
    }

    @Override
    protected void onPause() {

        // pause timer.
        if (this.timer != null) {
            // Cancelling stops any pending status read so no device request runs while the
            // activity is paused; onResume starts the reads again.
            this.timer.cancel();
            this.timer = null;
        }

        saveData();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled, whichever item was chosen.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_reverse_chart) {
            reverseAxis();
        }

        return true;
    }

    @Override
    protected DataManager getDataManager() {
        return new InjectionDataManager(this, (BaseApplication)getApplication());
    }

    @Override
    protected InOutData getInOutData() {
        return dataModel;
    }

    /**
     * Adds the data-list entry to the given submenu and shows every submenu item directly in the
     * action bar.
     */
    protected void addOptionMenuItem(SubMenu submenu) {

        submenu.add(1, R.id.action_datalist, 1, "datalist");


        for (int ix=0; ix<submenu.size(); ix++) {
            MenuItem item = submenu.getItem(ix);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item.getItemId() == R.id.action_datalist) {
                item.setTitle(R.string.action_datalist);
                item.setEnabled(true);
            }

        }
    }

    @Override
    protected void loadData() {
        DataManager mgr = getDataManager();

        try {
            mgr.readCurrentData(this.getInOutData());

            DataFile curr = mgr.getCurrentDataFile();
            // A null or empty display name falls back to the generic chart title.
            if (curr.getDisplayName() != null && curr.getDisplayName().length() > 0) {
                setBarTitle(curr.getDisplayName());
            }
            else {
                setBarTitle(getString(R.string.title_chart));

            }
        }
        catch (Exception e) {
            Logger.e("Activity", "failed in reading current data", e);
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {

        Logger.v(LOG_TAG, "onDown");

        touchedX = event.getX();
        touchedY = event.getY();

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        Logger.v(LOG_TAG, "onSingleTapUp");

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        Logger.v(LOG_TAG, "onScroll");

        float newX = e2.getX();
        float newY = e2.getY();

        float moveX = newX - touchedX;
        float moveY = newY - touchedY;

        // Half a view dimension maps to 90 degrees. On a view 1080 px wide, a 270 px drag right
        // gives 270 / 540 * 90 = 45 degrees about Y; vertical drags turn about X the same way. The
        // int cast drops fractions, so any step worth less than one degree adds nothing, even
        // though the touch point still moves on.
        renderer.addRotateByAngleY((int)(moveX/(view.getWidth()/2) * 90));
        renderer.addRotateByAngleX((int)(moveY/(view.getHeight()/2) * 90));


        touchedX = e2.getX();
        touchedY = e2.getY();

        // The render request is posted through mHandler, which was created on the UI thread in
        // onCreate, so requestRender runs on that thread.
        Thread tr = new Thread(new Runnable(){

            @Override
            public void run() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        view.requestRender();
                    }});
            }});

        tr.start();

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {

        Logger.v(LOG_TAG, "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        Logger.v(LOG_TAG, "onFling");

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmitter) {

        super.onCompleted(transmitter);


        // Only status reads drive the polling loop; other transmitters only refresh the connection
        // status display.
        if (transmitter instanceof StatusReader) {
            unfixScreenOrientation();

            StatusReader reader = (StatusReader)transmitter;

            // (1) 正常にステータスを読み込んだ場合
            if (!this.isPaused()) {
                // false means the next read waits TIMER_PERIOD. While paused nothing is scheduled,
                // and onResume restarts with an immediate read.
                scheduleToReadDeviceStatus(false);
            }
        }


        // 画面の表示を消す（「接続しています」）
        showConnectionStatus();
    }


    @Override
    public void onInCompleted(AbstractDeviceTransmit transmitter) {

        // Handled the same way as onCompleted: the superclass's completion callback runs, and the
        // next read is scheduled on the same terms.
        super.onCompleted(transmitter);


        if (transmitter instanceof StatusReader) {
            unfixScreenOrientation();

            StatusReader reader = (StatusReader)transmitter;

            // (1) 正常にステータスを読み込んだ場合
            if (!this.isPaused()) {

                // 定期的にステータスを読み込む。
                scheduleToReadDeviceStatus(false);
            }
        }

        // 画面の表示を消す（「接続しています」）
        showConnectionStatus();
    }


    /**
     * 装置が「接続されていない」時。
     */
    @Override
    public void onErrored(AbstractDeviceTransmit transmitter, DeviceTransmitError error) {

        super.onErrored(transmitter, error);

        // After a failed status read the connection and the current device are cleared. onResume's
        // check then fails, so polling stays off until a device and a connection are set again.
        if (transmitter instanceof StatusReader) {
            StatusReader reader = (StatusReader)transmitter;

            if (getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                this.setBluetoothConneciton(null);
            }

            this.timer = null;

            // 「通信相手が正しくない」ステータスにする。
            setCurrentDevice(null); // must be null. if repeatable is required.
        }
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmitter, int status) {

    }


    /**
     * 指定された間隔で装置からステータスを取得する。
     */
    private void scheduleToReadDeviceStatus(boolean immediate) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

        // Each call cancels the old Timer and makes a new one. A non-daemon timer thread keeps
        // running until it is cancelled.
        if (this.timer != null) this.timer.cancel();
        this.timer = new Timer(false); // not a daemon

        // timer task to read status.
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                readStatusFromDevice();
            }
        };

        // A one-shot task that does not repeat. Repetition comes only from onCompleted calling
        // this method again after each read.
        this.timer.schedule(task, immediate? 0: TIMER_PERIOD);
    }

    private void reverseAxis() {
        // Toggles the reversed Z axis; the redraw request is needed because the surface renders
        // only when dirty.
        renderer.setReversedZAxis(!renderer.isReversedZAxis());

        view.requestRender();
    }


    private int pxFromDpi(int dpi) {
        // Converts a size in density-independent units to pixels for the current display.
        return DeviceUtils.dpiToPx(dpi, this);
    }

}
