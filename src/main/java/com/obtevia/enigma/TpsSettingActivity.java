/*
 * Shows a live TPS reading and lets the user adjust two stored limits, tpsHigh and tpsLow, then
 * write them to a device and read them back to verify. onResume either starts a parameter read on
 * an open connection or connects first. The ParameterReader result sets the limits and starts
 * status polling through a one-shot Timer, which each StatusReader completion re-arms. Pressing
 * save cancels polling and sends a ParameterWriter, whose completion starts a ParameterVerifyer;
 * its completion resumes polling. executeDeviceCmd chooses its action from cmdTargetBlutooth,
 * which callers set before connecting.
 */
package com.obtevia.enigma;

import android.content.DialogInterface;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.opengl.TpsChartRenderer;

import java.util.Timer;
import java.util.TimerTask;

public class TpsSettingActivity extends AbstractActivity {

	/**
	 * Delay in milliseconds before the next status read when it is not requested immediately; each
	 * schedule runs once rather than repeating.
	 */
	private static final int TIMER_PERIOD = 100;
	private static final String LOG_TAG = "TpsSettingActivity";
	/**
	 * High limit edited by the buttons, kept within getTPS_HiUnder()..getTPS_HiUpper() before each
	 * write and on pause; tpsAnalogPercent also uses it as the opened reference.
	 */
	private int tpsHigh;
	/**
	 * Low limit, kept within getTPS_LowUnder()..getTPS_LowUpper(); tpsAnalogPercent uses it as the
	 * closed reference.
	 */
	private int tpsLow;
	private TpsChartRenderer tpsChartRenderer;
	private GLSurfaceView tpsChartView;
	Handler mHandler = new Handler();
	private static final int MAX_ERROR_COUNT = 3;
	private int errorCount = 0;
	/**
	 * Pending status-read Timer. Null means polling is stopped: write, verify, pause and a status
	 * error all cancel and clear it, and a StatusReader completion re-arms only while it is
	 * non-null.
	 */
	Timer timer;
	/**
	 * Applies the step only if it stays at or below the upper bound, then clamps, redraws and sets
	 * the button states; a zero step just refreshes these. Example: upper 4095, tpsHigh 4080, inc
	 * 20 gives 4100, so the else branch sets tpsHigh to 4095.
	 */
	private void onTpsHighIncremented(int inc) {
		if (tpsHigh + inc <= getTPS_HiUpper()) {
			tpsHigh += inc;
			// Clamping is still needed because a negative step can drop below the lower bound, and
			// a zero step can meet a value that is already out of range.
			if (tpsHigh > getTPS_HiUpper())
				tpsHigh = getTPS_HiUpper();
			if (tpsHigh < getTPS_HiUnder())
				tpsHigh = getTPS_HiUnder();
			Logger.v(LOG_TAG, "onTpsHighIncremented, inc=" + inc + ",result="
					+ tpsHigh);
			tpsChartRenderer.setTpsHigh(tpsHigh);
			tpsChartView.requestRender();

			Button button = (Button) findViewById(R.id.incHighTpsButton);
			// Each button stays enabled only while one more full step fits inside the bounds.
			button.setEnabled(tpsHigh + incrementTpsUnit() <= getTPS_HiUpper());
			button = (Button) findViewById(R.id.decHighTpsButton);
			button.setEnabled(tpsHigh - incrementTpsUnit() >= getTPS_HiUnder());
		} else {
			tpsHigh = getTPS_HiUpper();
		}
	}
	
	/**
	 * Mirrors onTpsHighIncremented for the lower bound: a step that would go below it sends
	 * control to the else branch, which sets tpsLow to the lower bound.
	 */
	private void onTpsLowIncremented(int inc) {
		if (tpsLow + inc >= getTPS_LowUnder()) {
			tpsLow += inc;
			if (tpsLow < getTPS_LowUnder())
				tpsLow = getTPS_LowUnder();
			if (tpsLow > getTPS_LowUpper())
				tpsLow = getTPS_LowUpper();
			Logger.v(LOG_TAG, "onTpsLowIncremented, inc=" + inc + ",result="
					+ tpsLow);
			tpsChartRenderer.setTpsLow(tpsLow);
			tpsChartView.requestRender();

			Button button = (Button) findViewById(R.id.incLowTpsButton);
			button.setEnabled(tpsLow + incrementTpsUnit() <= getTPS_LowUpper());
			button = (Button) findViewById(R.id.decLowTpsButton);
			button.setEnabled(tpsLow - incrementTpsUnit() >= getTPS_LowUnder());
		} else {
			tpsLow = getTPS_LowUnder();
		}
	}
	
	/**
	 * Handles one status sample. It updates the voltage and the percent (taken against the current
	 * limits), the chart needle and the two sign indicators, and uses zero-step calls to refresh
	 * the limit buttons.
	 */
	private void onStatusRead(RunningStatusAttribute statusAttr) {
		Logger.v(LOG_TAG, "tps analog = " + statusAttr.tpsAnalog);
		updateTpsAnalogVolt(statusAttr.tpsAnalog);
		updateTpsAnalogPercent(statusAttr.tpsAnalog);
		tpsChartRenderer.setTpsAnalog(statusAttr.tpsAnalog);
		tpsChartView.requestRender();
		onTpsHighIncremented(0);
		onTpsLowIncremented(0);
		setIgnitionSing(statusAttr);
		setInjectionSing(statusAttr);
		showConnectionStatus();
	}

	/**
	 * Stores the parameters that were read as the shared DeviceParameters and takes the limits
	 * from them. Out-of-range values are replaced with the defaults, not clamped. The save button
	 * is enabled only here.
	 */
	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		setDeviceParameters(reader.getParameters());
		tpsHigh = reader.getParameters().getTpsHigh();
		tpsLow = reader.getParameters().getTpsLow();
		if (tpsHigh > getTPS_HiUpper() || tpsHigh < getTPS_HiUnder()) {
			tpsHigh = getTPS_HiDefault();
		}
		if (tpsLow > getTPS_LowUpper() || tpsLow < getTPS_LowUnder()) {
			tpsLow = getTPS_LowDefault();
		}
		Logger.v(LOG_TAG, "tps low = " + tpsLow + ",tps high = " + tpsHigh);
		tpsChartRenderer.setTpsHigh(tpsHigh);
		tpsChartRenderer.setTpsLow(tpsLow);
		tpsChartView.requestRender();
		showConnectionStatus();
		unfixScreenOrientation();
		
		// Hides the alert that executeDeviceCmd shows when the read starts.
		this.findViewById(R.id.tpsReadingAlertView).setVisibility(View.INVISIBLE);
		
		Button button = (Button) findViewById(R.id.saveTpsButton);
		button.setEnabled(true);
	}
	
	/**
	 * Each completed write leads straight into a verify pass on the same parameters.
	 */
	private void onParameterWrite(ParameterWriter writer) {
		this.hideProgress();
		this.showConnectionStatus();
		this.verifyParameters();
	}

	/**
	 * Sends the edited limits through a new ParameterWriter. getDeviceParameters() is
	 * dereferenced, so parameters must already be stored. Save stays disabled until
	 * onParameterVerify runs.
	 */
	private void onPreparedWritingParameter() {
		SocketStringTransmit sst = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterWriter writer = new ParameterWriter(sst, this,
				this.getConnectionSocketNo());
		
		
		if (tpsHigh > getTPS_HiUpper())
			tpsHigh = getTPS_HiUpper();
		if (tpsHigh < getTPS_HiUnder())
			tpsHigh = getTPS_HiUnder();
		if (tpsLow > getTPS_LowUpper())
			tpsLow = getTPS_LowUpper();
		if (tpsLow < getTPS_LowUnder())
			tpsLow = getTPS_LowUnder();
		
		getDeviceParameters().setTpsHigh(tpsHigh);
		getDeviceParameters().setTpsLow(tpsLow);
		
		// Copies these three values from the activity's getters so that the written set carries
		// them along with the limits.
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());
		
		Button button = (Button) findViewById(R.id.saveTpsButton);
		button.setEnabled(false);
		// The progress display stays up until onParameterWrite hides it.
		this.showHorizontalProgress(this.getString(R.string.message_progress_write_to_device));
		writer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		writer.start();
	}

	/**
	 * Shows a success or failure notice depending on result. Dismissing it unfixes the screen
	 * orientation, and save is re-enabled in both cases.
	 */
	private void onParameterVerify(ParameterVerifyer verifyer, boolean result) {
		this.hideProgress();
		this.showConnectionStatus();
		if (result) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			this.notice(this.getString(R.string.message_notice_write_tps_low_hight),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							TpsSettingActivity.this.unfixScreenOrientation();
						}
					});
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			this.notice(this.getString(R.string.message_error_verify),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							TpsSettingActivity.this.unfixScreenOrientation();
						}
					});
		}
		Button button = (Button) findViewById(R.id.saveTpsButton);
		button.setEnabled(true);
	}
	
	/**
	 * The drawn axis runs from -409 to 4504, past the 0..4095 value range on both sides. The limit
	 * lines come from the current fields, so call this after they are set.
	 */
	private TpsChartRenderer initRenderer(TpsChartRenderer renderer) {
		renderer.setMaxChartValue(4504);
		renderer.setMinChartValue(-409);
		renderer.setMaxValue(4095);
		renderer.setMinValue(0);
		renderer.setTpsHigh(tpsHigh);
		renderer.setTpsLow(tpsLow);
		// The font size is given as 18 dp and converted to pixels for this device.
		renderer.setFontSize(DeviceUtils.dpiToPx(18, this));
		return renderer;
	}

	private String validate() {
		
		return null;
	}
	
	private void writeParameters() {
		String msg = this.validate();
		if (msg != null) {
			this.alert(msg);
			return;
		}
		// Stops status polling before the write so that no new status read is started during it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// With no open connection, the write is stored in cmdTargetBlutooth for executeDeviceCmd
		// and a connection is started instead.
		if ((getBluetoothConnection() == null || !getBluetoothConnection()
				.isOpened())) {
			cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
			startConnectingToDevice();
		} else {
			this.onPreparedWritingParameter();
		}
	}

	/**
	 * Reads the parameters back from the device through a ParameterVerifyer and compares them with
	 * the stored set; onCompleted or onInCompleted reports the outcome.
	 */
	private void verifyParameters() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.showHorizontalProgress(
				this.getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit sst = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterVerifyer verifyer = new ParameterVerifyer(sst, this,
				this.getConnectionSocketNo());
		verifyer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		verifyer.start();
	}

	/**
	 * Replaces any pending read with a fresh one-shot Timer, because a cancelled java.util.Timer
	 * cannot schedule again. The delay is 0 when now is true, otherwise TIMER_PERIOD. The task
	 * runs on the Timer thread, not the UI thread.
	 */
	private void scheduleToReadDeviceStatus(boolean now) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, now ? 0 : TIMER_PERIOD);
	}

	/**
	 * Null clears the text. Otherwise the value is shown as volts to two decimals, for example
	 * 1638 gives 2.00.
	 */
	private void updateTpsAnalogVolt(Integer tpsAnalog) {
		TextView textView;
		String str = "";
		if (tpsAnalog != null) {
			str = String.format("%.2f", tpsAnalogVolt(tpsAnalog));
		}
		textView = (TextView) findViewById(R.id.tpsAnalogVolt);
		textView.setText(str);
	}
	
	/**
	 * Empty text when the reading is null or when the two limits are equal.
	 */
	private void updateTpsAnalogPercent(Integer tpsAnalog) {
		TextView textView;
		String str = "";
		if (tpsAnalog != null) {
			Integer percent = this.tpsAnalogPercent(tpsAnalog, tpsHigh, tpsLow);
			if (percent != null) {
				str = String.format("%d", percent);
			}
		}
		textView = (TextView) findViewById(R.id.tpsAnalogPercent);
		textView.setText(str);
	}

	private void setInjectionSing(RunningStatusAttribute statusAttr) {
		View view = findViewById(R.id.injectionSignOn);
		if (statusAttr.injectionSignOn()) {
			view.setBackgroundColor(Color.GREEN );
		} else {
			view.setBackgroundColor(Color.GRAY );
		}
	}

	private void setIgnitionSing(RunningStatusAttribute statusAttr) {
		View view = findViewById(R.id.ignitionSignOn);
		if (statusAttr.ignitionSignOn()) {
			view.setBackgroundColor(Color.GREEN );
		} else {
			view.setBackgroundColor(Color.GRAY );
		}
	}
	
	/**
	 * Gives the linear position of the reading between closed and opened. Example: closed 400,
	 * opened 3600, reading 2000 gives 1600 / 3200 * 100 = 50. Readings outside the limits give
	 * values below 0 or above 100. Equal limits return null so that no division by zero occurs.
	 */
	private Integer tpsAnalogPercent(int tpsAnalog, int openedTsp,
			int closedTps) {
		int diff = (openedTsp - closedTps);
		if (diff == 0) {
			return null;
		}

		// The cast to float keeps the division from truncating before Math.round.
		return Math.round((float) (tpsAnalog - closedTps) / diff * 100.0f);
	}

	/**
	 * Puts the screen in its disconnected state: save is disabled, the readouts are cleared and
	 * the needle returns to 0.
	 */
	private void updateToDiscounetedStatus() {
		
		Button button = (Button) findViewById(R.id.saveTpsButton);
		button.setEnabled(false);
		
		updateTpsAnalogPercent(null);
		updateTpsAnalogVolt(null);
		tpsChartRenderer.setTpsAnalog(0);
		tpsChartView.requestRender();
	}
	
	private float tpsAnalogVolt(int tpsAnalog) {
		// Example: 819 gives 1.0 and 4095 gives 5.0.
		return tpsAnalog / 819.0f;
	}

	private int incrementTpsUnit() {
		// Raw units per button press; the same step decides when the buttons are enabled.
		return 20;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Override methods in superclass.
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void addSettingMenuItem(SubMenu subMenu) {
		// Disables the item for this screen and enables the other two, so the user cannot reopen
		// the current screen from its own menu.
		super.addSettingMenuItem(subMenu);
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_tps_setting:
				item.setTitle(R.string.action_tps_setting);
				item.setEnabled(false);
				break;
			case R.id.action_limiter_setting:
				item.setTitle(R.string.action_limiter_setting);
				item.setEnabled(true);
				break;
			case R.id.action_pump:
				item.setTitle(R.string.action_pump);
				item.setEnabled(true);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs the pending command once, on an open connection only. With no open connection it
	 * returns without clearing cmdTargetBlutooth, so the command stays pending. Each branch resets
	 * the command to 0.
	 */
	@Override
	protected void executeDeviceCmd() {
		if (getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened()) {
			return;
		}
		if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
			findViewById(R.id.tpsReadingAlertView).setVisibility(View.VISIBLE);
			SocketStringTransmit sst = new SocketStringTransmit(
					this.getBluetoothConnection());
			ParameterReader pr = new ParameterReader(sst, this,
					this.getConnectionSocketNo());
			// The read fills a new, empty DeviceParameters; onParametersRead later stores it.
			DeviceParameters params = new DeviceParameters();
			pr.setParameters(params);
			Logger.v(LOG_TAG, "onComplete - ParameterReader start");
			this.showHorizontalProgress(this.getString(R.string.message_progress_read_from_device));
			pr.start();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
			this.onPreparedWritingParameter();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
			this.verifyParameters();
			cmdTargetBlutooth = 0;
		}
	}

	/**
	 * Fixes the screen orientation for the connect-and-read sequence, which onParametersRead
	 * undoes, and drops any current connection before starting a new one.
	 */
	@Override
	protected void connectDevice() {
		fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}

	/**
	 * Disconnects and clears the current device, then connects again with a parameter read
	 * pending.
	 */
	@Override
	protected void showDeviceList() {
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}
	
	/**
	 * Adds connect and disconnect entries ordered after the base items, then gives them their
	 * titles.
	 */
	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);

		subMenu.add(Menu.FIRST, R.id.action_connect_device,
				Menu.FIRST + 12, "device_list");
		subMenu.add(Menu.FIRST, R.id.action_disconnect_device,
				Menu.FIRST + 13, "disconnect_device");

		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The four limit buttons and the alert follow whether the connection is open; a closed
	 * connection also resets the readouts through updateToDiscounetedStatus.
	 */
	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();
		findViewById(R.id.tpsSettingAlertView).setVisibility(
				(getBluetoothConnection() == null || !getBluetoothConnection()
						.isOpened()) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.decLowTpsButton).setEnabled(getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened() ? false : true);
		findViewById(R.id.incLowTpsButton).setEnabled(getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened() ? false : true);
		findViewById(R.id.decHighTpsButton).setEnabled(getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened() ? false : true);
		findViewById(R.id.incHighTpsButton).setEnabled(getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened() ? false : true);
		if (getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened()) {
			this.updateToDiscounetedStatus();
		}
	}

	/**
	 * Keeps the display on while a device is connected; disconnectDevice and onErrored clear the
	 * flag.
	 */
	@Override
	public void onConnected(boolean connecting) {
		super.onConnected(connecting);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Dispatches on the kind of transmission. After a StatusReader it first requests a read if no
	 * parameters are stored, then re-arms polling only when the activity is not paused and the
	 * timer field is not null. A ParameterReader starts polling at once, and a ParameterVerifyer
	 * resumes it after TIMER_PERIOD.
	 */
	@Override
	public void onCompleted(AbstractDeviceTransmit transmission) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmission);
		findViewById(R.id.tpsSettingAlertView).setVisibility(View.INVISIBLE);
		if (transmission instanceof RequestConnection) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				this.executeDeviceCmd();
			}
		} else if (transmission instanceof StatusReader) {
			if (this.getDeviceParameters() == null) {
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				this.executeDeviceCmd();
			}
			onStatusRead(((StatusReader) transmission).getRunningStatusAttribute());
			errorCount = 0;
			if (!isPaused() && (timer != null)) {
				this.scheduleToReadDeviceStatus(false);
			}
		}
		if (transmission instanceof ParameterReader) {
			this.onParametersRead(((ParameterReader) transmission));
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(true);
			}
		}
		if (transmission instanceof ParameterWriter) {
			this.onParameterWrite(((ParameterWriter) transmission));
		} else if (transmission instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			this.onParameterVerify(((ParameterVerifyer) transmission),true);
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmission);
		}
		this.showConnectionStatus();
	}

	/**
	 * Follows the same dispatch as onCompleted, except that a ParameterVerifyer is reported to
	 * onParameterVerify as failed.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmission) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmission);
		findViewById(R.id.tpsSettingAlertView).setVisibility(View.INVISIBLE);
		if (transmission instanceof RequestConnection) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				this.executeDeviceCmd();
			}
		} else if (transmission instanceof StatusReader) {
			if (this.getDeviceParameters() == null) {
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				this.executeDeviceCmd();
			}
			onStatusRead(((StatusReader) transmission).getRunningStatusAttribute());
			errorCount = 0;
			if (!isPaused() && (timer != null)) {
				this.scheduleToReadDeviceStatus(false);
			}
		}
		if (transmission instanceof ParameterReader) {
			this.onParametersRead(((ParameterReader) transmission));
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(true);
			}
		}
		if (transmission instanceof ParameterWriter) {
			this.onParameterWrite(((ParameterWriter) transmission));
		} else if (transmission instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			this.onParameterVerify(((ParameterVerifyer) transmission),false);
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmission);
		}
		this.showConnectionStatus();
	}

	/**
	 * Each error resets the readouts and clears the keep-screen-on flag. A StatusReader error also
	 * drops the connection, stops polling and clears the current device.
	 */
	@Override
	public void onErrored(AbstractDeviceTransmit transmission,
			DeviceTransmitError error) {
		Logger.v(LOG_TAG, "onErrored!!");
		this.supportInvalidateOptionsMenu();
		super.onErrored(transmission, error);
		this.updateToDiscounetedStatus();
		if (transmission instanceof StatusReader) {
			StatusReader sr = (StatusReader) transmission;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			setCurrentDevice(null);
			this.updateTpsAnalogPercent(null);
			this.updateTpsAnalogVolt(null);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Passes the transmission's progress value to the progress display.
	 */
	@Override
	public void onStatus(AbstractDeviceTransmit transmission, int progress) {
		valueProgress(progress);
	}

	/**
	 * Resets the screen to its disconnected state before the base class handles the failure.
	 */
	@Override
	public void onFailedToOpenConnection() {
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	/**
	 * Creates an unscheduled Timer so that polling can start, then restores the limits, clamping
	 * the stored values. It redraws, and then either reads parameters on an open connection or
	 * connects.
	 */
	@Override
	protected void onResume() {
		Logger.v(LOG_TAG, "onResume!");
		timer = new Timer();
		super.onResume();
		if (this.getDeviceParameters() != null) {
			tpsHigh = this.getDeviceParameters().getTpsHigh();
			tpsLow = this.getDeviceParameters().getTpsLow();
			
			if (tpsHigh > getTPS_HiUpper())
				tpsHigh = getTPS_HiUpper();
			if (tpsHigh < getTPS_HiUnder())
				tpsHigh = getTPS_HiUnder();
			if (tpsLow > getTPS_LowUpper())
				tpsLow = getTPS_LowUpper();
			if (tpsLow < getTPS_LowUnder())
				tpsLow = getTPS_LowUnder();
		} else {
			// With no stored parameters the limits span the full 0..4095 range, and the screen
			// starts in its disconnected state.
			tpsHigh = 4095;
			tpsLow = 0;
			this.updateToDiscounetedStatus();
		}
		tpsChartRenderer = this.initRenderer(tpsChartRenderer);
		updateTpsAnalogPercent(null);
		updateTpsAnalogVolt(null);
		this.onTpsHighIncremented(0);
		this.onTpsLowIncremented(0);
		BaseApplication application = (BaseApplication) getApplication();
		super.setBarTitle(this.getString(R.string.title_tps_setting));


		if (getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
			executeDeviceCmd();
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.connectDevice();
		}
	}

	/**
	 * Marks the activity paused first, so that completions arriving later do not reschedule status
	 * reads. It then stops the timer and writes the clamped limits back into the stored
	 * parameters, which onResume reads again.
	 */
	@Override
	public void onPause() {
		this.setPaused(true);
		Logger.v(LOG_TAG, "onPause!");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (getDeviceParameters() != null) {
			if (tpsHigh > getTPS_HiUpper())
				tpsHigh = getTPS_HiUpper();
			if (tpsHigh < getTPS_HiUnder())
				tpsHigh = getTPS_HiUnder();
			if (tpsLow > getTPS_LowUpper())
				tpsLow = getTPS_LowUpper();
			if (tpsLow < getTPS_LowUnder())
				tpsLow = getTPS_LowUnder();
			getDeviceParameters().setTpsHigh(tpsHigh);
			getDeviceParameters().setTpsLow(tpsLow);
		}

		// The connection is kept while isReadingStatus() is true and dropped otherwise.
		if (!isReadingStatus() && getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
			setBluetoothConneciton(null);
		}
		super.onPause();
	}

	/**
	 * Clears the keep-screen-on flag set by onConnected and onResume.
	 */
	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Override methods in Activity.
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the GL chart and wires the four step buttons and the save button. The reading
		// alert stays hidden until executeDeviceCmd starts a read.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tps_setting);
		super.getSupportActionBar().setTitle(R.string.title_tps_setting);

		tpsChartView = (GLSurfaceView) findViewById(R.id.tpsSettingChartView);
		// Requests 8 bits for each of red, green, blue and alpha, a 16-bit depth buffer and no
		// stencil buffer.
		tpsChartView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		tpsChartRenderer = new TpsChartRenderer();
		tpsChartView.setRenderer(tpsChartRenderer);
		tpsChartView.setZOrderOnTop(true);
		// Draws only when asked, which is why each change to the renderer is followed by
		// requestRender().
		tpsChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		Button button = null;

		button = (Button) findViewById(R.id.decLowTpsButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTpsLowIncremented(-incrementTpsUnit());
			}
		});

		button = (Button) findViewById(R.id.incLowTpsButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTpsLowIncremented(incrementTpsUnit());
			}
		});

		button = (Button) findViewById(R.id.decHighTpsButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTpsHighIncremented(-incrementTpsUnit());
			}
		});

		button = (Button) findViewById(R.id.incHighTpsButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTpsHighIncremented(incrementTpsUnit());
			}
		});

		button = (Button) findViewById(R.id.saveTpsButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeParameters();
			}
		});
		
		findViewById(R.id.tpsReadingAlertView).setVisibility(View.INVISIBLE);
	}

}
