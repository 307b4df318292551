/*
 * Shows live engine readings from a connected device on two OpenGL meters and a set of text rows.
 * On resume it decides which optional rows are visible and blanks every value. It then either
 * schedules a status read on the existing Bluetooth connection or starts connecting. A finished
 * RequestConnection starts a StatusReader, and each finished StatusReader is passed to
 * onStatusRead, which updates the meters and texts and then schedules the next read through the
 * shared timer field unless the screen is paused, forming a self-rescheduling polling loop. An
 * errored read drops the connection and device and blanks the views, and onPause cancels the
 * timer.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.android.opengl.PeakMeter;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.model.EngineSpeedMeterParams;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.ThrottlePositionMeterParams;

import java.util.Timer;
import java.util.TimerTask;

public class MeterActivity extends AbstractActivity  implements
	BluetoothCallback,  SocketConnectCallback, DeviceTransmitCallback {

	
	private final static String	LOG_TAG = "MeterActivity";
	
	/**
	 * Delay in milliseconds before the next read once a status read has finished; each read is a
	 * one-shot task, so the real interval is this delay plus the time the read takes.
	 */
	private final static int TIMER_PERIOD = 100;
	
	
	TextView engineSpeedValueView;
	TextView throttlePositionValueView;
	
	GLSurfaceView engineSpeedView;
	GLSurfaceView throttlePositionView;
	
	
	
	AnalogMeter	engineSppedRenderer;
	PeakMeter	throttlePositionRenderer;
	
	
	
	/**
	 * Holds the pending one-shot read; both scheduling methods cancel the previous Timer before
	 * replacing it, which drops its unrun read.
	 */
	Timer	timer;
	
	Handler mHandler = new Handler();

	
	private final static int MAX_ERROR_COUNT = 3;
	
	private int errorCount;
	
	/**
	 * Blink phase from 0 to 511 for the temperature text; 0 to 255 is used directly as alpha and
	 * 256 to 511 maps to 511 minus the phase, so the text fades in and then out.
	 */
	private int temperatureAlpha;
	
	/**
	 * Running voltage that the temperature constant folds each new resistance reading into; it is
	 * reset to 0 on resume and on any error so a new session does not inherit the old value.
	 */
	private float currentVoltForTemperature;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        errorCount = 0;
        temperatureAlpha = 0;

        
        dataModel = new InjectionDataModel(this.getApplicationContext(), ((BaseApplication)getApplication()));
        
        // Both layouts must contain every view id looked up below and in adjustLayouts, because
        // the lookups and casts are unconditional.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        	setContentView(R.layout.meter);
        } else {
        	setContentView(R.layout.meter_horizontal);
        }
        

        
        engineSpeedView = (GLSurfaceView)findViewById(R.id.engineSpeedView);
        // Requests 8-bit RGBA with a 16-bit depth buffer and no stencil; GLSurfaceView requires
        // this call before setRenderer.
        engineSpeedView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        
        throttlePositionView = (GLSurfaceView)findViewById(R.id.thtottlePositionView);
        throttlePositionView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        
        throttlePositionValueView = (TextView)findViewById(R.id.thtottlePositionMeterValue);
        
        // Puts the GL surface above the window so its alpha channel shows the layout behind it.
        engineSpeedView.setZOrderOnTop(true);
        
        // レンダラーを設定
        engineSppedRenderer = createEngineSpeedRenderer();
        engineSppedRenderer.setNoteText(getString(R.string.note_rev_limit));
        
        
        engineSpeedView.setRenderer(engineSppedRenderer);
        
        // 描画モードを設定
        engineSpeedView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        throttlePositionView.setZOrderOnTop(true);
        
        // レンダラーを設定
        throttlePositionRenderer = createThrottlePositionRenderer();
        throttlePositionView.setRenderer(throttlePositionRenderer);
        
        // 描画モードを設定
        throttlePositionView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        
        // Must run after both GL views are assigned, because it resizes them.
        adjustLayouts();

	}


	@Override
	public void onResume(){
		super.onResume();
		
		// A fresh Timer is needed because onPause cancels the old one and a cancelled Timer cannot
		// schedule again.
		timer = new Timer();
		
		
		LinearLayout waterTemperatureLayout = (LinearLayout)findViewById(R.id.waterTemperatureLayout);
		waterTemperatureLayout.setVisibility(showTemperature() ?View.VISIBLE : View.GONE);
		TextView waterTemperatureCaptionView = (TextView)findViewById(R.id.waterTemperatureCaption);
		// Codes 1 and 4 are water, 2 and 5 oil, 3 and 6 engine temperature; 0 or any other code
		// hides the row, overriding the visibility set just above.
		switch(whichTemperature()) {
		case 1:
		case 4: 
			waterTemperatureCaptionView.setText(getString(R.string.name_water_temperature));
			break;
		case 2:
		case 5: 
			waterTemperatureCaptionView.setText(getString(R.string.name_oil_temperature));
			break;
		case 3:
		case 6: 
			waterTemperatureCaptionView.setText(getString(R.string.name_engine_temperature));
			break;
		case 0: 
		default:
			waterTemperatureLayout.setVisibility(View.GONE);
			break;
		}
		
		TextView waterTemperatureUnitView = (TextView)findViewById(R.id.waterTemperatureUnit);
		waterTemperatureUnitView.setText(getString(swTemperature() ? R.string.unit_temperatureF : R.string.unit_temperature));
		
		
		LinearLayout injectionRateLayout = (LinearLayout)findViewById(R.id.injectionRateLayout);
		injectionRateLayout.setVisibility(showInjectionRate() ? View.VISIBLE : View.GONE);
		
		// set scale factor for engine speed view
		engineSppedRenderer.params = new EngineSpeedMeterParams(((BaseApplication)getApplication()));
		// set scale factor for throttle position view
		throttlePositionRenderer.params = new ThrottlePositionMeterParams();
		
		
		setRevLimit(false);
		setRevLimitValue(null);
		setWaterTemperatureValue(null, true);
		setInjectionRateValue(null);
		
		
		// open bluetooth connection when the device is previously connected and the connection has been established.
		errorCount = 0;
		// With a remembered device, an open connection gets its first read after 500 ms and keeps
		// the screen on; otherwise a connection is started, and its completion starts reading.
		if (getCurrentDevice() != null){
			if (getBluetoothConnection() != null){
				scheduleToReadDeviceStatus(500);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}else {
				connectDevice();
			}
		}
		
		BaseApplication app = (BaseApplication)getApplication();
		
		setBarTitle(getString(R.string.title_meter));
		
		// Resetting the balanced voltage before resetViews makes the first reading of this session
		// start from 0.
		currentVoltForTemperature = 0;
		resetViews();
	}
	@Override
	public void onWindowFocusChanged(boolean focused){
        super.onWindowFocusChanged(focused);
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     adjustLayouts();
	 }
	  
	@Override
	public void onPause(){
		// Marking the screen paused first means a read that completes after this point neither
		// updates the views nor reschedules, since both paths check isPaused.
		setPaused(true);
		Logger.v(LOG_TAG, "onPause!");

		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		super.onPause();
	}
	
	@Override 
	public void onDestroy(){
		
		super.onDestroy();
		
	}
	
	@Override
	public void onConnected(boolean connected){
		super.onConnected(connected);
        // The keep-screen-on flag is cleared again in onErrored and disconnectDevice.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStatus(AbstractDeviceTransmit tr, int status){
	}
	
	@Override
	public void onCompleted(AbstractDeviceTransmit tr){
		Logger.v(LOG_TAG, "onComplete!! - paused - " + isPaused());
		super.onCompleted(tr);
		// Once connected, the Bluetooth connection is wrapped in a string transmit and the first
		// StatusReader is started on the connection's socket number.
		if (tr instanceof RequestConnection) {
			SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
			StatusReader sr = new StatusReader(transmit, this, getConnectionSocketNo());
			sr.start();
			LinearLayout waterTemperatureLayout = (LinearLayout)findViewById(R.id.waterTemperatureLayout);
			waterTemperatureLayout.setVisibility(showTemperature() ?View.VISIBLE : View.GONE);
			
		}else if (tr instanceof StatusReader){
			unfixScreenOrientation();
			onStatusRead((StatusReader)tr);
			errorCount = 0;	// reset error count.
			if (isPaused() == false) scheduleToReadDeviceStatus(false);
		}
		
		showConnectionStatus();
		
	}
	
	@Override
	public void onInCompleted(AbstractDeviceTransmit tr){
		Logger.v(LOG_TAG, "onInComplete!! - paused - " + isPaused());
		// Handles an incomplete transmit along the same two branches as a completed one, except
		// that the temperature row visibility is not refreshed.
		super.onCompleted(tr);
		if (tr instanceof RequestConnection) {
			SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
			StatusReader sr = new StatusReader(transmit, this, getConnectionSocketNo());
			sr.start();
			
		}else if (tr instanceof StatusReader){
			unfixScreenOrientation();
			onStatusRead((StatusReader)tr);
			errorCount = 0;	// reset error count.
			if (isPaused() == false) scheduleToReadDeviceStatus(false);
		}
		
		showConnectionStatus();
		
	}

	@Override
	public void onErrored(AbstractDeviceTransmit tr, DeviceTransmitError error){
		super.onErrored(tr, error);
		// Any failed status read ends the session: the connection is closed and cleared, all
		// values are blanked and the current device is cleared, so the next read has to start from
		// a new connection.
		if (tr instanceof StatusReader){
			StatusReader statusReader = (StatusReader)tr;
			errorCount++;
			{
				if (this.getBluetoothConnection() != null){
					this.getBluetoothConnection().disconnect();
					setBluetoothConneciton(null);
				}
				
				resetViews();
				
				setRevLimit(false);
				setRevLimitValue(null);
				setWaterTemperatureValue(null, true);
				setInjectionRateValue(null);
				
				timer = null;
				setCurrentDevice(null);
				
				

			}
			
		}
		// Runs for errors of every transmit type, not only status reads.
		currentVoltForTemperature = 0;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

	
	
	@Override
	protected void showDeviceList(){
		
		// Clears the current device before connecting, so the connection flow starts without a
		// chosen device, with the status command as target.
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
		
    }
	@Override
	protected void connectDevice(){
		
    	cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
    	startConnectingToDevice();
		
	}
	
	@Override
	protected void disconnectDevice(){
		super.disconnectDevice();
		// Cancels the pending read so polling stops once the device is disconnected.
		if (timer != null){
			timer.cancel();
			timer = null;
		}

		Logger.v(LOG_TAG, "disconnectDevice");
		resetViews();
		// Needed because both views render only on request; without it the meters would keep
		// showing the last reading.
		engineSpeedView.requestRender();
		throttlePositionView.requestRender();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

	}

	
	protected void toCelsius(){
		super.toCelsius();
		TextView waterTemperatureUnitView = (TextView)findViewById(R.id.waterTemperatureUnit);
		waterTemperatureUnitView.setText(getString(R.string.unit_temperature));
	}
	
	protected void toFahrenheit(){
		super.toFahrenheit();
		TextView waterTemperatureUnitView = (TextView)findViewById(R.id.waterTemperatureUnit);
		waterTemperatureUnitView.setText(getString(R.string.unit_temperatureF));
	}
    @Override
	protected void addOptionMenuItem(SubMenu menu){
	
		super.addOptionMenuItem(menu);
		// The literal titles are placeholders that the loop below replaces with string resources;
		// order values 11 to 14 set their order within the group.
		menu.add(1, R.id.action_disconnect_device,  14, "disconnect_device");
		menu.add(1, R.id.action_connect_device,  13, "connect_device");
		menu.add(1, R.id.action_to_celsius, 12, "to_celsius");
		menu.add(1, R.id.action_to_fahrenheit, 11, "to_fahrenheit");
		
		// Every item in the submenu, including those added by super, is forced to show as an
		// action.
		for(int i = 0; i < menu.size(); ++i)  {
			MenuItem item = menu.getItem(i); 
			
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			switch (item.getItemId()){
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_to_celsius:
				item.setTitle(R.string.action_to_celsius);
				item.setEnabled(true);
				break;
			case R.id.action_to_fahrenheit:
				item.setTitle(R.string.action_to_fahrenheit);
				item.setEnabled(true);
				break;
			}
			
		}
	
    }
    
	private void onStatusRead(StatusReader statusReader){
		
		// Drops readings that arrive after onPause so hidden views are not updated.
		if (isPaused())  return;
		
		RunningStatusAttribute attr = statusReader.getRunningStatusAttribute();
		
		Logger.v(LOG_TAG, "onStatusRead - value =  " + attr.engineSpeed);

		
		// The red zone follows the device's rev limit, and speed is clamped to the meter maximum,
		// e.g. with a maximum of 10000 a reading of 12500 is drawn as 10000; the clamp writes into
		// attr itself.
		EngineSpeedMeterParams params = (EngineSpeedMeterParams)engineSppedRenderer.params;
		params.setRedZoneValue(attr.revLimitValue);
		if (attr.engineSpeed > params.getMaxValue()){
			attr.engineSpeed = params.getMaxValue();
		}
		// engine speed
		engineSppedRenderer.setValue(attr.engineSpeed);
		engineSpeedView.requestRender();
		
		throttlePositionRenderer.setValue(attr.throttlePosition);
		throttlePositionView.requestRender();
		throttlePositionValueView.setText(String.valueOf(attr.throttlePosition));
		
		// rev limit
		setRevLimit(attr.revLimitSwitch());
		setRevLimitValue(attr.revLimitValue);
		
		// temperature
		float water;
		// Direct sensors report tenths of a degree, e.g. 853 becomes 85.3; the other types turn
		// the resistance reading into a smoothed voltage and then into a temperature, which also
		// depends on whether the engine runs.
		if (hasDirectTemperature()){
			water = (float)attr.tempAnalog / 10.f;
		}else{
			float res = (float)attr.resAnalog;
			TemperatureConstant tc = getTemperatureConstant();
			currentVoltForTemperature = tc.balanceVold(res, currentVoltForTemperature);
			water = tc.temperatureWithVolt(currentVoltForTemperature, attr.engineRun());
		}
		setWaterTemperatureValue(water, attr.engineRun());

		
		// The raw value is shown in tenths by setInjectionRateValue.
		setInjectionRateValue(attr.injiAnalog);
		
	}
	
	private void resetViews(){
		
		// A null value makes each renderer draw its none state; for engine speed that is the
		// not_connected text set in createEngineSpeedRenderer.
		engineSppedRenderer.setValue(null);
		engineSpeedView.requestRender();
		
		throttlePositionRenderer.setValue(null);
		throttlePositionView.requestRender();
		throttlePositionValueView.setText(getString(R.string.value_none));
		setWaterTemperatureValue(null, true);
		
		setRevLimit(false);
		setRevLimitValue(null);
		setInjectionRateValue(null);
		
	}
	/**
	 * Schedules a single read either at once or after TIMER_PERIOD; Timer(false) uses a non-daemon
	 * thread, and readStatusFromDevice runs on that thread, not the UI thread.
	 */
	private  void scheduleToReadDeviceStatus(boolean immediately){
		
		// run background
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				
				readStatusFromDevice();
				
			}
		}, immediately ? 0 : TIMER_PERIOD);
	}
	/**
	 * Same as the boolean form with an explicit delay, used for the 500 ms first read on resume.
	 */
	private void scheduleToReadDeviceStatus(int  millSecond){
		
		// run background
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
								
				readStatusFromDevice();

			}
		}, millSecond );
	}
	/**
	 * Sizes the square engine speed meter and the throttle strip from the display size and aligns
	 * the text rows to the throttle width.
	 */
	private void adjustLayouts(){
	
		Configuration config = this.getResources().getConfiguration();
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
	    Point size = new Point();
	    display.getSize(size);
	    final int widthPx = size.x;
	    final int heightPx = size.y;
	    
	    int meterWidth, meterHeight;
	    
	        
	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	Logger.v(LOG_TAG, "adjustLayouts portrait");
	    	// Portrait: 1080 px wide gives a 756 px meter, and the throttle width below is 648
	    	// with a height of 259.
	    	meterWidth = (int)(widthPx * 0.70f);
	    	
	    }else{
	    	Logger.v(LOG_TAG, "adjustLayouts landscape");
	    	// Landscape: 1080 px high gives a 691 px meter; on a 1920 px width the space beside it
	    	// is 1209, above the 864 cap, so the throttle is 864 wide and 345 high.
	    	meterWidth = (int)(heightPx * 0.64f);
	    }
	    
	    meterHeight = meterWidth;
	    Logger.v(LOG_TAG, "adjustLayouts width/ height -" + meterWidth + "/" + heightPx);
	    LinearLayout.LayoutParams engineSpeedLayout = new LinearLayout.LayoutParams(meterWidth, meterHeight);
	    engineSpeedLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	    
	    engineSpeedView.setLayoutParams(engineSpeedLayout);
	    
    	int throttleWidth;
	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	Logger.v(LOG_TAG, "adjustLayouts portrait");
	    	throttleWidth = (int)(size.x * 0.60f);
	    }else{
	    	// landscape: fit beside the engine speed meter, capped by the display height.
	    	float nWidth = ((float)size.x - meterWidth - 20.f);
	    	if (nWidth > heightPx * 0.8f){
	    		throttleWidth = (int)(heightPx * 0.8f);
	    	}else{
	    		throttleWidth = size.x - meterWidth - 20;
	    	}
	    }
    	
    	LinearLayout.LayoutParams thtottlePositionLayout = 
    			new LinearLayout.LayoutParams(throttleWidth, throttleWidth);
    	
    	// The throttle strip is 40 percent as tall as it is wide.
    	thtottlePositionLayout.height = (int)(thtottlePositionLayout.width * 0.4f);

    	throttlePositionView.setLayoutParams(thtottlePositionLayout);
		
		// The border, head, rev limit, temperature and injection rows all take the throttle width
		// so they line up in one column; the casts require LinearLayout parents.
		LinearLayout.LayoutParams borderLayout = (LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterBorder).getLayoutParams();
		borderLayout.width = throttleWidth;
		findViewById(R.id.thtottlePositionMeterBorder).setLayoutParams(borderLayout);
		
		LinearLayout.LayoutParams headLayout = (LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterHead).getLayoutParams();
		headLayout.width = throttleWidth;
		findViewById(R.id.thtottlePositionMeterHead).setLayoutParams(headLayout);

		LinearLayout.LayoutParams revLimitAreaLayout = (LinearLayout.LayoutParams)findViewById(R.id.revLimitArea).getLayoutParams();
		revLimitAreaLayout.width = throttleWidth;
		findViewById(R.id.revLimitArea).setLayoutParams(revLimitAreaLayout);
		

		LinearLayout.LayoutParams waterTemperatureLayout = (LinearLayout.LayoutParams)findViewById(R.id.waterTemperatureLayout).getLayoutParams();
		waterTemperatureLayout.width = throttleWidth;
		findViewById(R.id.waterTemperatureLayout).setLayoutParams(waterTemperatureLayout);
		
		
		LinearLayout.LayoutParams injectionRateLayout = (LinearLayout.LayoutParams)findViewById(R.id.injectionRateLayout).getLayoutParams();
		injectionRateLayout.width = throttleWidth;
		findViewById(R.id.injectionRateLayout).setLayoutParams(injectionRateLayout);
	  	
	}
	
	private void setRevLimit(boolean keyOn){
		
		TextView revLimitSwitchView = (TextView)findViewById(R.id.revLimit);
		
		revLimitSwitchView.getLayoutParams();
		
		// On shows bright red; off shows an opaque dark red so the indicator stays visible but
		// unlit.
		if (keyOn){
			revLimitSwitchView.setBackgroundColor(Color.RED);
		}else{
			revLimitSwitchView.setBackgroundColor(Color.argb(255,63,0,0));
		}
		
	}
	
	
	private void setRevLimitValue(Integer val){
		TextView revLimitValueView = (TextView)findViewById(R.id.revLimitValue);
		if (val == null){
			revLimitValueView.setText(R.string.no_content);
		}else{
			revLimitValueView.setText(String.valueOf(val));
		}
	}
	

	@SuppressWarnings("deprecation")
	private void setWaterTemperatureValue(Float val, boolean engineRun){
		TextView waterTemperatureValueView = (TextView)findViewById(R.id.waterTemperatureValue);
		if (val == null){
			// A null value clears only the text; the colour and blink phase keep their last
			// values.
			waterTemperatureValueView.setText("");
		}else{
			
			// The value is clamped in Celsius to the range -40 to 180 before conversion, so in
			// Fahrenheit, using 32 plus 1.8 times Celsius, 90 shows as 194.
			if (val > 180.f) val = 180.f;
			if (val < -40.f) val = -40.f;
			
			waterTemperatureValueView.setText(String.valueOf(swTemperature() ? Math.round(32 + val * 1.8f) : Math.round(val)));
			// blink the value while the engine is not running
			if (engineRun){
				temperatureAlpha = 255;
			}else{
				// While the engine is off the phase grows by 50 per reading and wraps to 0 past
				// 511, e.g. 250 gives alpha 250, 300 gives 211 and 550 wraps to 0, so the text
				// blinks; while running it stays solid black.
				if ((temperatureAlpha += 50) > 511) temperatureAlpha = 0;
			}
			
			waterTemperatureValueView.setTextColor(Color.argb((temperatureAlpha <= 255) ? temperatureAlpha : 511 - temperatureAlpha,0,0,0));
			
		}
		 TextView waterTemperatureUnitView = (TextView)findViewById(R.id.waterTemperatureUnit);
		 waterTemperatureUnitView.setText(getString(swTemperature() ? R.string.unit_temperatureF: R.string.unit_temperature));
	}
	
	private void setInjectionRateValue(Integer val){
		TextView injectionRateView = (TextView)findViewById(R.id.injectionRateValue);
		if (val == null){
			injectionRateView.setText(R.string.no_content);
		}else{
			
			// Integer division shows whole units and drops the tenths, e.g. 157 shows as 15.
			injectionRateView.setText(String.valueOf(val/10));
		}
	}
	
	/**
	 * Types 4, 5 and 6 deliver temperature directly; the thermistor types 1, 2, 3 and anything
	 * else go through the resistance-to-voltage conversion.
	 */
	private boolean hasDirectTemperature(){
		switch (whichTemperature()){
		case 4:
		case 5:
		case 6:
			return true;
		default:
			break;
		}
		return false;
	}
	
	private AnalogMeter createEngineSpeedRenderer() {

		// Returns the renderer already held, so calling this again does not replace the one
		// attached to the view.
		if (engineSppedRenderer != null) return engineSppedRenderer;

		AnalogMeter renderer = new AnalogMeter();
		
		// Font sizes are given in dp and converted to pixels for this display.
		renderer.setScaleFontSize(pxFromDpi(16));
		renderer.setValueFontSize(pxFromDpi(24));
		renderer.setNoneValue(getString(R.string.not_connected));

		return renderer;

	}


	private PeakMeter createThrottlePositionRenderer() {

		if (throttlePositionRenderer != null) return throttlePositionRenderer;

		// Unlike the engine speed meter, this one gets no value font or none text, so it uses
		// PeakMeter's defaults for those.
		PeakMeter renderer = new PeakMeter();
		
		renderer.setScaleFontSize(pxFromDpi(16));

		return renderer;

	}

	/**
	 * Converts through DeviceUtils using this activity as the context for display metrics.
	 */
	private int pxFromDpi(int dpi) {
		return DeviceUtils.dpiToPx(dpi, this);
	}
	
	
	
}
