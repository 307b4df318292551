/*
 * Shows one of three data models as a rotatable 3D chart on an OpenGL surface, picked by the
 * "datatype" intent extra, and polls a connected device for status while the screen is visible.
 * onCreate builds the model and the Chart3D renderer, and it sends touches through a
 * GestureDetector whose onDown and onScroll turn drag distance into rotation angles. onResume
 * starts a status read when both a device and a Bluetooth connection exist. It then loads the
 * current data through a DataManager instantiated from the class passed in the intent. Each
 * completed status read schedules the next one five seconds later unless the activity is paused;
 * onPause cancels that timer and saves data.
 */
package com.obtevia.enigma;

import android.content.Intent;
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
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GraphActivity extends AbstractActivity
implements GestureDetector.OnGestureListener {
	private static final String LOG_TAG = "GraphActivity";
	/**
	 * Delay in milliseconds between a finished status read and the next one, used when
	 * scheduleToReadDeviceStatus gets readSoon false.
	 */
	private static final int TIMER_PERIOD = 5000;

	/**
	 * Intent extra key whose value is a DataManager Class, which getDataManager instantiates.
	 */
	public static final String DATA_MANAGER = "DataManager";
	public static final String DATA_MODEL = "DataModel";
	public static final String SRC_ACTIVITY = "SrcActivity";

	Timer timer;
	Chart3D renderer;
	GLSurfaceView view;
	GestureDetector gestureDetector;
	private InOutData inoutData;
	/**
	 * Last pointer position; onDown sets it, and onScroll measures from it and then advances it,
	 * so each scroll step adds only the movement since the previous event.
	 */
	float touchedX = 0, touchedY = 0;
	Handler mHandler;
	private Set<Chart3DModelListener> chart3DModelListeners
		= new HashSet<Chart3DModelListener>();
	String datatype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chart);

		Intent intent = getIntent();
		if(intent != null){
			datatype = intent.getStringExtra("datatype");
		}

		view = (GLSurfaceView)findViewById(R.id.chartView);
		view.setZOrderOnTop(true);
		// Requests 8-bit red, green, blue and alpha channels, a 16-bit depth buffer and no stencil
		// buffer.
		view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		// "IGNITION ADJUST" selects the ignition sub model and "IGNITION" the full ignition model;
		// any other value falls through to the injection model.
		if(datatype.equals("IGNITION ADJUST")){
			dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
		}else if(datatype.equals("IGNITION")){
			dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication)getApplication());
		}else{
			dataModel = new InjectionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
		}
		dataModel.setModelName(getModel());
		renderer = new Chart3D(view, dataModel, dataModel);
		renderer.setAxisTitleFontSize(pxFromDpi(18));
		renderer.setScaleFontSize(pxFromDpi(18));
		view.setRenderer(renderer);
		// Frames are drawn only on requestRender, so each change to rotation or axis direction
		// must be followed by one.
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		gestureDetector = new GestureDetector(this, this);
		mHandler = new Handler();

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(getCurrentDevice() != null && getBluetoothConnection() != null){
			readStatusFromDevice();
		}

		BaseApplication application = (BaseApplication)getApplication();
		setBarTitle(getString(R.string.title_chart));
		loadData();
		// Called after loadData, so the model has already been filled from the DataManager when it
		// is told of the change.
		dataModel.noticeChanged();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		// Cancelling before saving keeps a queued status read from firing while the activity is
		// paused.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		saveData();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_reverse_chart:
			reverseAxis();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected DataManager getDataManager() {
		try {
			@SuppressWarnings("unchecked")
			Class<DataManager> dataManagerClass = (Class<DataManager>)getIntent().getExtras().getSerializable(DATA_MANAGER);
			DataManager dataManager = dataManagerClass.newInstance();
			dataManager.setContext(this);
			dataManager.setApplication((BaseApplication)getApplication());
			return dataManager;
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
			return null;
		} catch (java.lang.InstantiationException e) {
			error(getString(R.string.message_error));
			return null;
		}
	}

	@Override
	protected InOutData getInOutData() {
		return dataModel;
	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		if(datatype.equals("IGNITION ADJUST")){
			subMenu.add(1, R.id.action_chart, 1, "return");
		}else if(datatype.equals("IGNITION")){
			subMenu.add(1, R.id.action_chart, 1, "return");
		}else{
			subMenu.add(1, R.id.action_sheet, 1, "return");
		}
		// Every submenu item is forced into the action bar, and the chart and sheet items replace
		// the literal "return" with the localized action_return string.
		for(int i = 0; i < subMenu.size(); i++){
			MenuItem menuItem = subMenu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int id = menuItem.getItemId();
			if(id == R.id.action_chart || id == R.id.action_sheet) {
				menuItem.setTitle(R.string.action_return);
				menuItem.setEnabled(true);
			}
		}
	}

	@Override
	protected void loadData() {
		DataManager dataManager = getDataManager();
		try {
			dataManager.readCurrentData(getInOutData());
			DataFile currentDataFile = dataManager.getCurrentDataFile();
			// A non-empty display name of the loaded file wins; otherwise, the title follows the
			// same three-way datatype choice as onCreate.
			if(currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0){
				setBarTitle(currentDataFile.getDisplayName());
			}else{
				if(datatype.equals("IGNITION ADJUST")){
					setBarTitle(getString(R.string.title_graph_ignitionSub));
				}else if(datatype.equals("IGNITION")) {
					setBarTitle(getString(R.string.title_graph_ignitionFull));
				}else {
					setBarTitle(getString(R.string.title_graph_injectionSub));
				}
			}
		} catch (Exception e) {
			// A read failure is only logged, and the model keeps whatever state it had.
			Logger.e("Activity", "failed in reading current data", e);
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		Logger.v("ChartActivity", "onDown");
		touchedX = event.getX();
		touchedY = event.getY();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Logger.v("ChartActivity", "onSingleTapUp");
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		Logger.v("ChartActivity", "onScroll");
		float dX = event2.getX() - touchedX;
		float dY = event2.getY() - touchedY;
		// Dragging half the view's width turns the chart 90 degrees. For example, on a 1000 px
		// wide view, dX 250 gives 250/500*90 = 45. The int cast truncates, so a 5 px step gives
		// 0.9, which adds 0.
		renderer.addRotateByAngleY((int)((dX / (view.getWidth() / 2)) * 90));
		renderer.addRotateByAngleX((int)((dY / (view.getHeight() / 2)) * 90));
		touchedX = event2.getX();
		touchedY = event2.getY();

		// The redraw request is posted from a short-lived thread to the Handler created on the
		// main thread in onCreate.
		new Thread(new Runnable(){
			public void run(){
				mHandler.post(new Runnable(){
					public void run(){
						view.requestRender();
					}
				});
			}
		}).start();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		Logger.v("ChartActivity", "onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		Logger.v("ChartActivity", "onFling");
		return false;
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		return;
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		if(transmit instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader status = (StatusReader)transmit;
			// This chains the polling: each finished status read queues the next one after
			// TIMER_PERIOD, unless the activity is paused.
			if(!isPaused()) scheduleToReadDeviceStatus(false);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// An incomplete transfer is handled exactly like a completed one.
		super.onCompleted(transmit);
		if(transmit instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader status = (StatusReader)transmit;
			if(!isPaused()) scheduleToReadDeviceStatus(false);
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);

		// After a status read error, the connection is closed and cleared and the device reset, so
		// the check in onResume fails and polling stops until a device is set again.
		if(transmit instanceof StatusReader) {
			StatusReader status = (StatusReader)transmit;
			if(getBluetoothConnection() != null){
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			timer = null;
			setCurrentDevice(null);
		}
	}

	/**
	 * readSoon true runs the read at once; the calls in this class all pass false. The Timer runs
	 * on a non-daemon thread.
	 */
	private void scheduleToReadDeviceStatus(boolean readSoon) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// A fresh single-shot Timer replaces the cancelled one on every call; onPause cancels the
		// instance currently held in the field.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, readSoon ? 0 : TIMER_PERIOD);
	}

	private void reverseAxis() {
		// Flips Z-axis reversal on each call and requests a redraw, since the surface renders only
		// when dirty.
		renderer.setReversedZAxis(!renderer.isReversedZAxis());
		view.requestRender();
	}

	private int pxFromDpi(int dpi) {
		return DeviceUtils.dpiToPx(dpi, GraphActivity.this);
	}
}
