/*
 * Base screen for the app's activities: it builds the action-bar menus, routes menu choices to
 * other screens, saves and loads data through hooks that subclasses fill in, and drives the
 * Bluetooth link to the device. Link state (connection, current device, socket number, paused and
 * reading flags, device parameters, previous screen) lives in fields on BaseApplication, so it
 * outlives a single activity. A device action stores a command in cmdTargetBlutooth and calls
 * startConnectingToDevice, which enables Bluetooth, asks for a device, connects, or runs the
 * command at once. Once connected, onConnected sends RequestConnection, and onCompleted, onErrored
 * or onIgnoreMode handle the reply.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.BluetoothListDialog;
import com.obtevia.android.widget.SaveDialog;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.RequestDisconnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Acts as the callback target for Bluetooth state, socket connection, device transfer results, the
 * save dialog and the device list dialog. Subclasses supply the data through getDataManager and
 * getInOutData, fill the option submenu, and pick the read, write and verify commands through the
 * get...CMD hooks.
 */
public abstract class AbstractActivity extends AppCompatActivity implements BluetoothCallback, SocketConnectCallback, DeviceTransmitCallback, SaveDialog.Callback, BluetoothListDialog.Callback {

	/**
	 * Command codes kept in cmdTargetBlutooth while a connection is being set up. In this class
	 * executeDeviceCmd acts only on CMD_BLUETOOTH_STATUS. CMD_BLUETOOTH_REQUEST is what the
	 * default read, write and verify hooks return, so it does nothing here.
	 */
	final static  int CMD_BLUETOOTH_REQUEST = 1;
	final static  int CMD_BLUETOOTH_WRITE = 2;
	final static  int CMD_BLUETOOTH_READ = 3;
	final static  int CMD_BLUETOOTH_WRITE_PARAMETERS = 4;
	final static  int CMD_BLUETOOTH_READ_PARAMETERS = 5;
	final static  int CMD_BLUETOOTH_WRITE_PUMP = 6;
	final static  int CMD_BLUETOOTH_READ_PUMP = 7;
	final static  int CMD_BLUETOOTH_VERIFY = 8;
	final static  int CMD_BLUETOOTH_VERIFY_PARAMETERS = 9;
	final static  int CMD_BLUETOOTH_VERIFY_PUMP = 10;
	final static  int CMD_BLUETOOTH_STATUS = 11;

	private final static String LOG_TAG = "AbstractActivity";
	protected String version;
	/**
	 * Program date the device reports in its connection reply, stored by onCompleted and
	 * onIgnoreMode. It is static, so every activity instance sees the last value. It stays null
	 * until a connection succeeds, and getSubFullSWRpm passes it on as is.
	 */
	protected static String programDate;

	/**
	 * Direction of the pending transfer. The write path sets onWrite; both the read and the verify
	 * paths set onRead.
	 */
	enum InOutMode {
		onWrite,
		onRead,
	}

	/**
	 * Held so that onPause can cancel a running status poll when the screen leaves the foreground.
	 */
	StatusReader statusReader;
	protected Menu menu;

	/**
	 * Created while the activity is constructed, so its runnables run on the main thread in the
	 * order they are posted. fixScreenOrientation, unfixScreenOrientation and the deferred connect
	 * in onDeviceSelected rely on that order.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * This class never assigns these models, and toGraph and toDwell dereference them. The
	 * matching menu items must therefore only be offered once the models are set.
	 */
	InjectionDataModel dataModel;
	protected InOutMode inOutMode;
	IgnitionSubDataModel ignitionSubDataModel;
	IgnitionFullDataModel ignitionFullDataModel;
	InjectionSubDataModel injectionSubDataModel;
	/**
	 * Command to run once the connection is open, using the CMD_BLUETOOTH_* values. It is reset to
	 * 0 after a status read has been started.
	 */
	int cmdTargetBlutooth;
	/**
	 * Only one progress dialog is tracked at a time. showProgress and showHorizontalProgress
	 * overwrite this field, and hideProgress dismisses the dialog and clears it.
	 */
	private ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setTheme(R.style.AppTheme);

		ActionBar actionBar = getSupportActionBar();
		// Assumes the theme provides a support action bar; showConnectionStatus and setBarTitle
		// also use it without a null check.
		actionBar.setDisplayShowHomeEnabled(true);
	}

	@Override
	protected void onResume() {
		// The shared paused flag is cleared before the base resume. Rebuilding the options menu
		// refreshes enabled states that depend on the selected model, which may have changed while
		// another screen was in front.
		setPaused(false);
		super.onResume();

		invalidateOptionsMenu();
		showConnectionStatus();
	}

	@Override
	protected void onPause() {
		// The shared paused flag is set first, then any running status poll is cancelled and the
		// progress dialog is closed, so neither outlives the visible screen. The class is recorded
		// as the previous activity for the next screen to read.
		setPaused(true);
		if(statusReader != null){
			statusReader.setCanceled(true);
		}
		
		Logger.v(LOG_TAG, "onPause - paused - " + isPaused());

		hideProgress();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setPrevActivityClass(getClass());
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu must be stored before addMenuItem runs, because addMenuItem and its helpers
		// read this field rather than take a parameter.
		this.menu = menu;

		addMenuItem();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.v(LOG_TAG, "onActivityResult :resultCode = " + resultCode);
		// Only result code 1 is handled here, as a device choice whose address arrives in the
		// "address" extra; any other result goes to the base class. The connection is created on
		// demand and then connected directly, and onConnected continues the handshake.
		if (resultCode != 1) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		String address = data.getExtras().getString("address");
		if(getBluetoothConnection() == null){
			setBluetoothConneciton(new BluetoothConnection(this));
			getBluetoothConnection().setCallback(this);
			getBluetoothConnection().setConnectCallback(this);
		}
		setCurrentDevice(getBluetoothConnection().getDevice(address));
		showProgress(getString(R.string.message_progress_connection_device));
		getBluetoothConnection().connect(getCurrentDevice());
	}

	/**
	 * Adds the five top-level items in fixed order, then styles them by id. Sheet and chart are
	 * enabled only when a model is selected, and their icons are dimmed to alpha 100 (full is 255)
	 * when it is not. Sheet and meter are disabled on their own screen. The option and setting
	 * submenus are filled by their own methods. Trial limits are applied last, so they override
	 * the states set earlier.
	 */
	protected Menu addMenuItem(){
		menu.add(0, R.id.action_sheet, 1, "sheet");
		menu.add(0, R.id.action_chart, 2, "chart");
		menu.add(0, R.id.action_meter, 3, "meter");
		menu.addSubMenu(0, R.id.action_option, 4, "option");
		menu.addSubMenu(0, R.id.action_settings, 5, "setting");
		
		Boolean enable = true;
		// True when BaseApplication has a selected model. Sheet and chart need this before they
		// can be used.
		Boolean versionDoneLoaded = ((BaseApplication)getApplication()).getModel() == null ? false : true;
		
		
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			switch (menuItem.getItemId()) {
			case R.id.action_sheet:
				menuItem.setEnabled(versionDoneLoaded);
				menuItem.setIcon(R.drawable.matrix);
				if(this.getClass().equals(SheetActivity.class)){
					menuItem.setEnabled(false);// current activity
				}
				Drawable tabIcon = menuItem.getIcon();
				if(versionDoneLoaded){
					tabIcon.setAlpha(255);
				}else{
					tabIcon.setAlpha(100);									
				}
				break;
				
			case R.id.action_chart:
				menuItem.setEnabled(versionDoneLoaded);
				if(this.getClass().equals(ChartActivity.class)){
					menuItem.setEnabled(false);// current activity
				}
				menuItem.setIcon(R.drawable.graph);
				menuItem.setTitle(R.string.action_chart);

				Drawable tab2Icon = menuItem.getIcon();
				if(versionDoneLoaded){
					tab2Icon.setAlpha(255);
				}else{
					tab2Icon.setAlpha(100);									
				}
				break;

			case R.id.action_meter:
				if(this.getClass().equals(MeterActivity.class)){
					menuItem.setEnabled(false);// current activity
				}
				menuItem.setIcon(R.drawable.gauge);
				menuItem.setTitle(R.string.action_meter);
				break;

			case R.id.action_option:
				menuItem.setTitle(R.string.action_option);
				menuItem.setIcon(R.drawable.inout);
				addOptionMenuItem(menuItem.getSubMenu());
				break;

			case R.id.action_settings:
				menuItem.setTitle(R.string.action_settings);
				menuItem.setIcon(android.R.drawable.ic_menu_manage);
				addSettingMenuItem(menuItem.getSubMenu());
				break;
			}
		}
		
		setDisableToMenuItemIfTrial(menu);
		return menu;
	}

	/**
	 * Empty hook. Subclasses add their option entries here, and updateOptionMenuStatus and
	 * setDisableToMenuItemIfTrial later set their states by id.
	 */
	protected void addOptionMenuItem(SubMenu subMenu){
	}
	
	/**
	 * Adds the setting entries. The map entry is added only when the application supports several
	 * models. Model selection and licence are always enabled; pump, TPS, limiter and map need a
	 * selected model. updateSettingMenuStatus applies the stricter trial rules when the submenu is
	 * opened.
	 */
	protected void addSettingMenuItem(SubMenu subMenu){
		subMenu.add(Menu.FIRST, R.id.action_limiter_setting, 1, "limiter");
		subMenu.add(Menu.FIRST, R.id.action_tps_setting, 2, "tps");
		subMenu.add(Menu.FIRST, R.id.action_pump, 3, "pump");
		subMenu.add(Menu.FIRST, R.id.action_select_model, 4, "select");
		BaseApplication baseApplication = (BaseApplication) getApplication();
		if (baseApplication.isMultiModel())  {
			subMenu.add(4, R.id.action_map, 4, "map");
		}

		subMenu.add(Menu.FIRST, R.id.action_licence, 6, "Licence");

		Boolean enabled = true;
		Boolean versionSelected = baseApplication.getModel() == null ? false : true;

		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem menuItem = subMenu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			switch (menuItem.getItemId()) {
			case R.id.action_pump:
				menuItem.setTitle(R.string.action_pump);
				menuItem.setEnabled(versionSelected);
				break;

			case R.id.action_tps_setting:
				menuItem.setTitle(R.string.action_tps_setting);
				menuItem.setEnabled(versionSelected);
				break;

			case R.id.action_limiter_setting:
				menuItem.setTitle(R.string.action_limiter_setting);
				menuItem.setEnabled(versionSelected);
				break;
				
			case R.id.action_mode_setting:
				menuItem.setTitle(R.string.action_mode_setting);
				menuItem.setEnabled(versionSelected);
				break;

			case R.id.action_map:
				menuItem.setTitle(R.string.action_map);
				menuItem.setEnabled(versionSelected);
				break;

			case R.id.action_select_model:
				menuItem.setTitle(R.string.action_model_select);
				menuItem.setEnabled(enabled);
				break;
			case R.id.action_licence:
				menuItem.setTitle(R.string.action_licence);
				menuItem.setEnabled(enabled);
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every choice returns true, so no item falls through to the base class. Choosing the
		// option or settings parent refreshes the enabled states of its submenu just before it
		// opens, which keeps connection and trial states current.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_init_data:
			initData();
			break;
		case R.id.action_sheet:
			toSheet();
			break;
		case R.id.action_chart:
			toChart();
			break;
		case R.id.action_meter:
			toMeter();
			break;
		
		case R.id.action_graphInjectionSub:
			toGraph(injectionSubDataModel);
			break;
		case R.id.action_graphIgnitionSub:
			toGraph(ignitionSubDataModel);
			break;
		case R.id.action_graphIgnitionFull:
			toGraph(ignitionFullDataModel);
			break;
		case R.id.action_dwelladjust:
			toDwell(ignitionSubDataModel);
			break;
		case R.id.action_dwellSetting:
			toDwell(ignitionFullDataModel);
			break;
		case R.id.action_datalist:
			toDataList();
			break;
		case R.id.action_device_list:
			showDeviceList();
			break;
		case R.id.action_connect_device:
			connectDevice();
			break;
		case R.id.action_disconnect_device:
			disconnectDevice();
			break;
		case R.id.action_read:
			beforeStartToReadDataFromDevice();
			break;
		case R.id.action_write:
			beforeStartToWriteDataToDevice();
			break;
		case R.id.action_pump:
			toPumpSetting();
			break;
		case R.id.action_option:
			updateOptionMenuStatus(item.getSubMenu());
			break;
		case R.id.action_settings:
			updateSettingMenuStatus(item.getSubMenu());
			break;
		case R.id.action_detail:
			toDataDetail();
			break;
		case R.id.action_save_data:
			fixData();
			break;
		case R.id.action_verify:
			startToVerifyDataFromDevice();
			break;
		case R.id.action_limiter_setting:
			toLimiterSetting();
			break;
		case R.id.action_tps_setting:
			toTpsSetting();
			break;
		case R.id.action_mode_setting:
			toModeChange();
			break;
		case R.id.action_map:
			toChangeMap();
			break;
		case R.id.action_to_fahrenheit:
			toFahrenheit();
			break;
		case R.id.action_to_celsius:
			toCelsius();
			break;
		case R.id.action_select_model:
			toSelectModel();
			break;
		case R.id.action_licence:
			toLicense();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	

	/**
	 * Called when a device is picked from the list dialog. It makes sure a shared connection
	 * exists that reports back to this activity, and locks the orientation so a rotation does not
	 * recreate the screen while the spinner is up. The connect call is posted, so it runs after
	 * the dialog callback has returned.
	 */
	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		Logger.v(LOG_TAG, "onDeviceSelected");

		if(getBluetoothConnection() == null){
			setBluetoothConneciton(new BluetoothConnection(this));
			getBluetoothConnection().setCallback(this);
			getBluetoothConnection().setConnectCallback(this);
		}
		
		fixScreenOrientation();
		
		showProgress(getString(R.string.message_progress_connection_device));
		setCurrentDevice(device);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getBluetoothConnection().connect(getCurrentDevice());
			}
		});
	}

	@Override
	public void onClickSaveAs(SaveDialog dialog, String fileName) {
		DataManager manager = getDataManager();

		try {
			Logger.v(LOG_TAG, "save as " + fileName);
			if (manager.isExistWithName(fileName)) {
				alert(getString(R.string.message_alert_not_uniq_data_name));
				return;
			}

			manager.writeCurrentData(getInOutData());
			manager.fixCurrentData(fileName);
			manager.setCurrentDataName(fileName);
			setBarTitle(fileName);

			notice(getString(R.string.message_notice_save_data_completed));

		} catch (Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}
	}

	@Override
	public void onClickOverwrite(SaveDialog dialog) {
		Logger.v(LOG_TAG, "overwrite ");
		DataManager manager = getDataManager();

		try {
			manager.writeCurrentData(getInOutData());
			manager.fixCurrentData();
			notice(getString(R.string.message_notice_save_data_completed));
		} catch (Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}

	}
	/**
	 * Hook that returns null here. Subclasses return the object that the DataManager reads into
	 * and writes from.
	 */
	protected InOutData getInOutData() {
		return null;
	}

	/**
	 * Hook that returns null here. loadData, saveData, the save dialog callbacks and the
	 * navigation methods that put the manager's class into an intent all dereference the result,
	 * so subclasses that reach them must override this.
	 */
	protected DataManager getDataManager() {
		return null;
	}

	protected void initData() {
	}

	/**
	 * Reads the current data into the subclass's InOutData and titles the bar with the file's
	 * display name. A null or empty name falls back to the injection title. Read failures are only
	 * logged, and the screen keeps whatever data it already had.
	 */
	protected void loadData() {
		DataManager manager = getDataManager();
		try {
			manager.readCurrentData(getInOutData());
			DataFile currentDataFile = manager.getCurrentDataFile();
			if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
				setBarTitle(currentDataFile.getDisplayName());
			} else {
				setBarTitle(getString(R.string.title_injection));
			}
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
		}
	}

	/**
	 * Writes the current data without giving it a name or storing it under a name. A failure shows
	 * the save error dialog.
	 */
	protected void saveData() {
		DataManager manager = getDataManager();
		try {
			manager.writeCurrentData(getInOutData());
		} catch (Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}
	}


	private void clearBeforeChangeActivity() {
	}

	/**
	 * Launches with request code 0 through startActivityIfNeeded, like most of the navigation
	 * methods here.
	 */
	private void toChart() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, ChartActivity.class);
		startActivityIfNeeded(intent, 0);
	}

	protected void toLicense() {
		startActivity(new Intent(this, OssLicensesMenuActivity.class));
		return;
	}

	/**
	 * Passes the model's data type together with the Class objects of this activity and of its
	 * DataManager, so the graph screen knows which data and which manager type to work with.
	 */
	private void toGraph(InjectionDataModel dataModel) {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, GraphActivity.class);
		intent.putExtra("datatype", dataModel.getDataType());
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", this.getDataManager().getClass());
		startActivityIfNeeded(intent, 0);
	}

	private void toDwell(InjectionDataModel dataModel) {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, DwellActivity.class);
		intent.putExtra("datatype", dataModel.getDataType());
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", this.getDataManager().getClass());
		startActivityIfNeeded(intent, 0);
	}

	/**
	 * The clear-top and new-task flags make an existing meter screen come to the front and finish
	 * the activities above it in the task.
	 */
	private void toMeter() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, MeterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIfNeeded(intent, 0);
	}
	
	protected void toSheet() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, SheetActivity.class);
		startActivityIfNeeded(intent, 0);
	}

	protected void toInjectionSub() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, InjectionSubActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIfNeeded(intent, 0);
	}

	protected void toIgnitionSub() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, IgnitionSubActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIfNeeded(intent, 0);
	}

	protected void toIgnitionFull() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, IgnitionFullActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIfNeeded(intent, 0);
	}

	protected void toDataList() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, DataListActivity.class);
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", this.getDataManager().getClass());
		startActivityIfNeeded(intent, 0);
	}

	protected void toDataDetail() {
		Intent intent = new Intent(this, DataDetailActivity.class);
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", this.getDataManager().getClass());
		startActivityIfNeeded(intent, 0);
	}

	protected void toMapDetail() {
		Intent intent = new Intent(this, MapDetailActivity.class);
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", this.getDataManager().getClass());
		startActivityIfNeeded(intent, 0);
	}

	protected void toChangeMap() {
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, MapListActivity.class);
		startActivityIfNeeded(intent, 0);
	}

	/**
	 * Opens the save dialog, whose choices come back through onClickSaveAs or onClickOverwrite.
	 * Data named "default" cannot be overwritten, so in that case the dialog goes straight to name
	 * input with overwrite turned off.
	 */
	private void fixData() {
		DataManager dataManager = getDataManager();
		SaveDialog dialog = SaveDialog.getDialog(AbstractActivity.this);
		dialog.setCallback(this);
		
		if("default".equals(dataManager.getCurrentDataName())){
			dialog.setCanOverwrite(false);
			dialog.showTextInputDialog();
		}else{
			dialog.show();
		}
	}
	
	private void toTpsSetting() {
		Logger.v(LOG_TAG, "toTpsSetting");
		clearBeforeChangeActivity();
		
		// Clears the device parameters held on BaseApplication, so the TPS screen starts with none
		// stored.
		setDeviceParameters(null);
		startActivity(new Intent(this, TpsSettingActivity.class));
	}
	private void toLimiterSetting() {
		Logger.v(LOG_TAG, "toLimiterSetting");
		clearBeforeChangeActivity();
		
		// Clears the shared device parameters before the limiter screen opens, as toTpsSetting
		// does.
		setDeviceParameters(null);
		startActivity(new Intent(this, LimiterSettingActivity.class));
	}
	protected void toPumpSetting() {
		Logger.v(LOG_TAG, "toPumpSetting");
		clearBeforeChangeActivity();
		
		startActivity(new Intent(this, PumpSettingActivity.class));
	}

	protected void toModeChange() {
		Logger.v(LOG_TAG, "toModeChange");
		clearBeforeChangeActivity();
		
		startActivity(new Intent(this, ModeChangeActivity.class));
	}

	/**
	 * The connection request carries the selected model, so the link is dropped before the user
	 * can pick another model.
	 */
	protected void toSelectModel () {
		Logger.v(LOG_TAG, "toSelectModel");
		disconnectDevice();
		clearBeforeChangeActivity();
		
		Intent intent = new Intent(this, ListSelectActivity.class);
		startActivityIfNeeded(intent, 0);
	}

	/**
	 * When a link is open, a disconnection request is sent before the socket is closed. After that
	 * the shared connection, device and reading flag are always cleared and the subtitle is
	 * refreshed, even when nothing was open.
	 */
	protected void disconnectDevice() {
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			sendRequestDisconnectionCmd();
			
			getBluetoothConnection().disconnect();
		} 
		setBluetoothConneciton(null);
		setCurrentDevice(null);

		setReadingStatus(false);
		showConnectionStatus();
	}

	protected boolean isTrialApplication() {
		return ((BaseApplication) getApplication()).isTrial();
	}

	/**
	 * Acts only in the trial build. It finds the option submenu and disables data list, device,
	 * read, write, save and verify entries, while dwell adjust, init data and detail stay enabled.
	 * If the submenu is not present, nothing changes.
	 */
	private void setDisableToMenuItemIfTrial( Menu menu) {
		if (isTrialApplication() == false)
			return;

		SubMenu optionMenu = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_option) {
				optionMenu = item.getSubMenu();
			}			
		}
		
		if (optionMenu == null){
			return;
		}
		
		for (int i = 0; i < optionMenu.size(); i++) {
			MenuItem menuItem = optionMenu.getItem(i);

			switch (menuItem.getItemId()) {
			case R.id.action_dwelladjust:
				menuItem.setEnabled(true);
				break;
			case R.id.action_init_data:
				menuItem.setEnabled(true);
				break;
			case R.id.action_datalist:
				menuItem.setEnabled(false);
				break;
			case R.id.action_device_list:
				menuItem.setEnabled(false);
				break;
			case R.id.action_connect_device:
				menuItem.setEnabled(false);
				break;
			case R.id.action_disconnect_device:
				menuItem.setEnabled(false);
				break;
			case R.id.action_read:
				menuItem.setEnabled(false);
				break;
			case R.id.action_write:
				menuItem.setEnabled(false);
				break;
			case R.id.action_save_data:
				menuItem.setEnabled(false);
				break;
			case R.id.action_verify:
				menuItem.setEnabled(false);
				break;
			case R.id.action_detail:
				menuItem.setTitle(R.string.action_detail);
				menuItem.setEnabled(true);
				break;
				
			}
		}
		
	}

	/**
	 * Pass-through accessors for model-specific flags and ranges held by BaseApplication.
	 * getSubFullSWRpm also passes programDate from the last connection reply.
	 */
	public Boolean showPitInLimit(){ return ((BaseApplication)getApplication()).showPitInLimit(); }
	public Boolean showReplacer(){ return ((BaseApplication)getApplication()).showReplacer(); }
	public Boolean showReplacerSync(){ return ((BaseApplication)getApplication()).showReplacerSync(); }
	public Boolean showTemperature(){ return ((BaseApplication)getApplication()).showTemperature();}
	public int whichTemperature(){ return ((BaseApplication)getApplication()).whichTemperature();}
	public TemperatureConstant getTemperatureConstant(){ return ((BaseApplication)getApplication()).getTemperatureConstant();}
	public int getMaxAvailableVersion(){ return ((BaseApplication)getApplication()).getMaxAvailabelVersion();}
	public String getDataVersion(){ return ((BaseApplication)getApplication()).getDataVersion();}
	public String[] getModels(){ return ((BaseApplication)getApplication()).getModels();}

	public int getHasTemperatureVersion(){ return ((BaseApplication)getApplication()).getHasTemperatureVersion();}
	public int getHasReplacerVersion(){ return ((BaseApplication)getApplication()).getHasReplacerVersion();}
	public Boolean showLoopback(){ return ((BaseApplication)getApplication()).showLoopback();}
	public Boolean showInjectionRate(){ return ((BaseApplication)getApplication()).showInjectionRate();}
	public int getRPMWarning(){ return ((BaseApplication)getApplication()).getRPMWarning();}
	public int getSubFullSWRpm(){ return ((BaseApplication)getApplication()).getSubFullSWRpm(programDate);}
	public int getSubFullSWHis(){ return ((BaseApplication)getApplication()).getSubFullSWHis();}
	public int getNoRevLimitHis(){ return ((BaseApplication)getApplication()).getNoRevLimitHis();}

	public int getTPS_LowUnder(){ return ((BaseApplication)getApplication()).getTPS_LowUnder();}
	public int getTPS_LowUpper(){ return ((BaseApplication)getApplication()).getTPS_LowUpper();}
	public int getTPS_LowDefault(){ return ((BaseApplication)getApplication()).getTPS_LowDefault();}
	public int getTPS_HiUnder(){ return ((BaseApplication)getApplication()).getTPS_HiUnder();}
	public int getTPS_HiUpper(){ return ((BaseApplication)getApplication()).getTPS_HiUpper();}
	public int getTPS_HiDefault(){ return ((BaseApplication)getApplication()).getTPS_HiDefault();}
	public int getMaxEngineRPM(){ return ((BaseApplication)getApplication()).maxEngineRPM();}

	public int getMaxInjectionSub(){ return ((BaseApplication)getApplication()).getMaxInjectionSub();}
	public int getMinInjectionSub(){ return ((BaseApplication)getApplication()).getMinInjectionSub();}
	public int getMaxIgnitionSub(){ return ((BaseApplication)getApplication()).getMaxIgnitionSub();}
	public int getMinIgnitionSub(){ return ((BaseApplication)getApplication()).getMinIgnitionSub();}
	public int getMaxIgnitionFull(){ return ((BaseApplication)getApplication()).getMaxIgnitionFull();}
	public int getMinIgnitionFull(){ return ((BaseApplication)getApplication()).getMinIgnitionFull();}
	public int getMaxDwellAdjust(){ return ((BaseApplication)getApplication()).getMaxDwellAdjust();}
	public int getMinDwellAdjust(){ return ((BaseApplication)getApplication()).getMinDwellAdjust();}
	public int getMaxDwellSetting(){ return ((BaseApplication)getApplication()).getMaxDwellSetting();}
	public int getMinDwellSetting(){ return ((BaseApplication)getApplication()).getMinDwellSetting();}
	public int getIgnitionFullInit(){ return ((BaseApplication)getApplication()).getIgnitionFullInit();}

	public Boolean showVVA(){ return ((BaseApplication)getApplication()).showVVA();}
	public int getMinVVA(){ return ((BaseApplication)getApplication()).getMinVVA();}
	public int getInitVVA(){ return ((BaseApplication)getApplication()).getInitVVA();}
	public int getMaxVVA(){ return ((BaseApplication)getApplication()).getMaxVVA();}
	public int getMinRevLimit(){ return ((BaseApplication)getApplication()).getMinRevLimit();}
	public int getMaxRevLimit(){ return ((BaseApplication)getApplication()).getMaxRevLimit();}
	public int getMinPitInLimit(){ return ((BaseApplication)getApplication()).getMinPitInLimit();}
	public int getMaxPitInLimit(){ return ((BaseApplication)getApplication()).getMaxPitInLimit();}

	public Boolean showCoolingFanTemp(){ return ((BaseApplication)getApplication()).showCoolingFanTemp();}
	public int getMinCoolingFanTemp(){ return ((BaseApplication)getApplication()).getMinCoolingFanTemp();}
	public int getInitCoolingFanTemp(){ return ((BaseApplication)getApplication()).getInitCoolingFanTemp();}
	public int getMaxCoolingFanTemp(){ return ((BaseApplication)getApplication()).getMaxCoolingFanTemp();}

	public Boolean hasTemplate(){ return ((BaseApplication)getApplication()).hasTemplate();}

	/**
	 * Socket number stored on BaseApplication. It is taken from the RequestConnection reply,
	 * including on error, and is sent with later connection, disconnection and status requests.
	 */
	public String getConnectionSocketNo(){
		return ((BaseApplication)getApplication()).connectionSocketNo;
	}

	public void setConnectionSocketNo(String socketNo){
		((BaseApplication)getApplication()).connectionSocketNo = socketNo;
	}

	public boolean isPaused(){
		return ((BaseApplication)getApplication()).paused;
	}

	public String getModel(){
		return ((BaseApplication)getApplication()).getModel();
	}
	public String getDataModelName(){
		return ((BaseApplication)getApplication()).getDataModelName();
	}
	
	public void setPaused(boolean paused){
		((BaseApplication)getApplication()).paused = paused;
	}

	/**
	 * The selected device is kept on BaseApplication, so a device picked on one screen is reused
	 * by the next. startConnectingToDevice drops it once it is no longer paired.
	 */
	protected void setCurrentDevice(BluetoothDevice device){
		((BaseApplication)getApplication()).device = device;
	}
	protected BluetoothDevice getCurrentDevice(){
		return ((BaseApplication)getApplication()).device;
	}

	protected void setDeviceParameters(DeviceParameters parameters){
		((BaseApplication)getApplication()).deviceParameters = parameters;		
	}
	protected DeviceParameters getDeviceParameters(){
		return ((BaseApplication)getApplication()).deviceParameters;
	}

	
	/**
	 * Holds the class of the last activity that paused; onPause sets it.
	 */
	protected Class prevActivityClass(){
		return ((BaseApplication)getApplication()).prevActivity;
	}

	protected void setPrevActivityClass(Class klass){
		((BaseApplication)getApplication()).prevActivity = klass;
	}
	

	/**
	 * Posted to the handler, then locks the requested orientation to the current one. Landscape
	 * becomes reverse landscape when DeviceUtils reports a reversed screen, portrait stays
	 * portrait, and any other configuration value leaves the orientation unlocked.
	 */
	protected void fixScreenOrientation(){
		final Context context = this;
		
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Logger.v(LOG_TAG, "fixScreenOrientation");
				
				Resources resource = getResources();
				Configuration config = resource.getConfiguration();

				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
					if(DeviceUtils.isScreenReverse(context)){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);					
					}else{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				} else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					//not do anything
				}
			}
		});
	}

	/**
	 * Posted with zero delay on the same handler. A fixScreenOrientation runnable posted earlier
	 * therefore runs first, and this one then removes the lock. The orientation is only reset when
	 * it is currently locked.
	 */
	protected void unfixScreenOrientation(){
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
					Logger.v(LOG_TAG, "unfixScreenOrientation - run");
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		}, 0);		
	}

	protected void setBluetoothConneciton(BluetoothConnection connection){
		((BaseApplication)getApplication()).bluetoothConnection = connection;
	}
	protected BluetoothConnection getBluetoothConnection(){
		return ((BaseApplication)getApplication()).bluetoothConnection;
	}

	protected void setReadingStatus(boolean readingStatus){
		((BaseApplication)getApplication()).readingStatus = readingStatus;
	}

	protected boolean isReadingStatus(){
		return ((BaseApplication)getApplication()).readingStatus;
	}

	/**
	 * Runs the pending command only on an open link. Only the status command is handled here:
	 * readStatusFromDevice sets it again, and it is then reset to 0 so it will not repeat.
	 */
	protected void executeDeviceCmd() {
		if (getBluetoothConnection() == null || getBluetoothConnection().isOpened() == false) {
			return;
		}

		switch (cmdTargetBlutooth) {
		case CMD_BLUETOOTH_STATUS:
			readStatusFromDevice();
			cmdTargetBlutooth = 0;
			break;
		}
	}
	
	/**
	 * Does nothing unless the link is open. It wraps the connection in a string transmit and
	 * starts a disconnection request that carries the stored socket number and reports back to
	 * this activity.
	 */
	protected void sendRequestDisconnectionCmd(){
		if (getBluetoothConnection() == null || getBluetoothConnection().isOpened() == false) {
			return;
		}

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		new RequestDisconnection(transmit, this, getConnectionSocketNo()).start();
	}

	/**
	 * Sends the selected model, as a one-element array, and the highest supported version. The
	 * reply arrives in onCompleted, onErrored or onIgnoreMode.
	 */
	protected void sendRequestConnectionCmd(){
		if (getBluetoothConnection() == null || getBluetoothConnection().isOpened() == false) {
			return;
		}
		
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		String[] models = {getModel()};
		new RequestConnection(transmit, this, getConnectionSocketNo(), models, getMaxAvailableVersion()).start();
	}

	/**
	 * Starts status polling over the open link. The reader is kept so onPause can cancel it, and
	 * the shared reading flag is set until disconnectDevice clears it.
	 */
	protected void readStatusFromDevice() {
		if (getBluetoothConnection() == null || getBluetoothConnection().isOpened() == false) {
			return;
		}

		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		statusReader = new StatusReader(transmit, this, getConnectionSocketNo());
		statusReader.start();
		setReadingStatus(true);
	}

	/**
	 * Hook that starts the write at once. Subclasses can override it to ask for confirmation
	 * first.
	 */
	protected void beforeStartToWriteDataToDevice() {
		startToWriteDataToDevice();
	}

	/**
	 * The order matters. The orientation is locked and the command and mode are stored before
	 * startConnectingToDevice, because that method either runs the command now on an open link or
	 * leaves it stored while a connection is made.
	 */
	protected void startToWriteDataToDevice() {
		fixScreenOrientation();
		cmdTargetBlutooth = getDeviceWriteCMD();
		inOutMode = InOutMode.onWrite;

		startConnectingToDevice();
	}	

	protected void beforeStartToReadDataFromDevice() {		
		startToReadDataFromDevice();
	}
	
	protected void startToReadDataFromDevice() {
		fixScreenOrientation();
		cmdTargetBlutooth = getDeviceReadCMD();
		inOutMode = InOutMode.onRead;

		startConnectingToDevice();
	}

	/**
	 * Verify shares the read mode; only the command from getDeviceVerifyCMD sets it apart from a
	 * read.
	 */
	protected void startToVerifyDataFromDevice() {
		fixScreenOrientation();

		cmdTargetBlutooth = getDeviceVerifyCMD();
		inOutMode = InOutMode.onRead;

		startConnectingToDevice();
	}
	
	/**
	 * Drops the link and the device, so startConnectingToDevice takes the device list branch once
	 * Bluetooth is enabled.
	 */
	protected void showDeviceList() {
		disconnectDevice();
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_REQUEST;
		startConnectingToDevice();
	}

	/**
	 * disconnectDevice also clears the current device, so this path shows the device list rather
	 * than reconnecting to the last device.
	 */
	protected void connectDevice() {
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	/**
	 * The default write, read and verify commands are CMD_BLUETOOTH_REQUEST, which
	 * executeDeviceCmd ignores. Subclasses override these hooks to name their own commands.
	 */
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_REQUEST;
	}
	protected int getDeviceReadCMD() {
		return CMD_BLUETOOTH_REQUEST;
	}
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_REQUEST;
	}

	/**
	 * Called when the option menu opens. The Fahrenheit and Celsius entries are visible only for
	 * models with temperature, and only the switch to the unit not in use is enabled. Connect
	 * needs no open link, disconnect needs an open one, and in the trial build both are off, as
	 * are the data and transfer entries.
	 */
	protected void updateOptionMenuStatus(SubMenu optionMenu) {
		for (int i = 0; i < optionMenu.size(); i++) {
			MenuItem menuItem = optionMenu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (menuItem.getItemId()) {
			case R.id.action_dwelladjust:
				menuItem.setEnabled(true);
				break;
			case R.id.action_init_data:
				menuItem.setEnabled(true);
				break;
			case R.id.action_dwellSetting:
				menuItem.setEnabled(true);
				break;
			case R.id.action_to_fahrenheit:
				menuItem.setVisible(showTemperature());
				menuItem.setEnabled( !swTemperature());
				break;
			case R.id.action_to_celsius:
				menuItem.setVisible(showTemperature());
				menuItem.setEnabled(swTemperature());
				break;
			case R.id.action_datalist:
				menuItem.setEnabled(!isTrialApplication());
				break;
			case R.id.action_device_list:
				menuItem.setEnabled(!isTrialApplication());
				break;
			case R.id.action_connect_device:
				// True when there is no shared connection or it is not open; for example, a
				// connection object left after a closed socket still counts as closed.
				boolean connectionClosed = getBluetoothConnection() == null ? true : getBluetoothConnection().isOpened() == true ? false : true;
				menuItem.setEnabled(connectionClosed && !isTrialApplication());
				break;
			case R.id.action_disconnect_device:
				boolean connectionEstablished = getBluetoothConnection() == null ? false : getBluetoothConnection().isOpened();

				if(connectionEstablished && isTrialApplication()){
					menuItem.setEnabled(false);
				}else{
					menuItem.setEnabled(connectionEstablished);
				}
				break;
			case R.id.action_read:
				menuItem.setEnabled(!isTrialApplication());
				break;
			case R.id.action_write:
				menuItem.setEnabled(!isTrialApplication());
				break;
			case R.id.action_save_data:
				menuItem.setEnabled(!isTrialApplication());
				break;
			case R.id.action_verify:
				menuItem.setEnabled(!isTrialApplication());
				break;
			}
		}
	}

	/**
	 * Called when the settings submenu opens. TPS and limiter also require a non-trial build,
	 * while pump, mode and map only need a selected model.
	 */
	protected void updateSettingMenuStatus(SubMenu settingMenu) {
		Boolean versionSelected = ((BaseApplication)getApplication()).getModel() == null ? false : true;

		for (int i = 0; i < settingMenu.size(); i++) {
			MenuItem menuItem = settingMenu.getItem(i);

			switch (menuItem.getItemId()) {
			case R.id.action_pump:
				menuItem.setEnabled(versionSelected);
				break;
			case R.id.action_tps_setting:
				menuItem.setEnabled(!isTrialApplication() && versionSelected);
				break;
			case R.id.action_limiter_setting:
				menuItem.setEnabled(!isTrialApplication() && versionSelected);
				break;
			case R.id.action_mode_setting:
				menuItem.setEnabled(versionSelected);
				break;
			case R.id.action_map:
				menuItem.setEnabled(versionSelected);
				break;
			}
		}
	}

	/**
	 * Simple dialog whose OK button only closes it.
	 */
	protected void alert(String message) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_alert)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	protected void notice(String message) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_notice)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	/**
	 * The dialog is created before it is shown so the listener can be attached. The caller's
	 * listener then runs however the dialog is closed.
	 */
	protected void notice(String message, DialogInterface.OnDismissListener dismissListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_notice)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();

		alert.setOnDismissListener(dismissListener);
		alert.show();
	}

	protected void error(String message, DialogInterface.OnDismissListener dismissListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_error)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();

		alert.setOnDismissListener(dismissListener);
		alert.show();
	}

	protected void error(String message) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_error)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	/**
	 * Shown after onIgnoreMode. Agreeing opens the mode change screen with the link still up, and
	 * declining drops the link.
	 */
	protected void modeSelect() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_mode_error)
		.setMessage(R.string.message_mode_pro)
		.setPositiveButton(getResources().getString(R.string.action_mode_change), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				toModeChange();
			}
		}).setNegativeButton(getResources().getString(R.string.action_mode_notchange), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				disconnectDevice();
			}
		}).show();
	}

	/**
	 * Non-cancellable spinner, used while a connection is made. It stays up until hideProgress
	 * runs from a result callback or onPause.
	 */
	protected void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.show();
	}

	/**
	 * Cancellable bar dialog. Cancelling drops the link and device, refreshes the subtitle and
	 * shows the cancelled warning.
	 */
	protected void showHorizontalProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				disconnectDevice();
				setBluetoothConneciton(null);
				setCurrentDevice(null);
				
				showConnectionStatus();
				error(getString(R.string.message_warning_connection_canceled_device));
			}
		});

		progressDialog.show();
	}

	/**
	 * Closes the dialog if it is showing and always forgets it, so a later call does nothing.
	 */
	protected void hideProgress() {
		if (progressDialog != null) {
			if(progressDialog.isShowing()){
				Logger.v(LOG_TAG, "hide progress");
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Caps the value at 100, so 130 shows as 100. Nothing happens when no dialog is showing.
	 */
	protected void valueProgress(int value) {
		if (progressDialog != null && progressDialog.isShowing()) {
			if(value > 100){
				value = 100;
			}
			progressDialog.setProgress(value);
		}
	}

	protected boolean progressShown() {
		if (progressDialog != null && progressDialog.isShowing()) {
			return true;
		}
		return false;
	}

	@Override
	public void onChangeBluetoothState(boolean enable) {
		Logger.v(LOG_TAG, "onChangeBluetoothState enabled? " + enable);
		// After startConnectingToDevice asks to enable the adapter, turning it on continues the
		// flow by showing the device list.
		if (enable) {
			selectDevice();
		}
	}

	@Override
	public void onCheckAvailability(boolean available) {
	}

	@Override
	public void onDiscoveryStarting() {
	}

	@Override
	public void onDiscovered(BluetoothDevice device) {
	}

	@Override
	public void onConnecting() {
		Logger.v(LOG_TAG, "onConnecting");
	}

	@Override
	public void onConnected(boolean success) {
		Logger.v(LOG_TAG, "onConnected");
		// The socket is up, and the connection request carries on the handshake. It is skipped
		// when the shared connection was cleared in the meantime.
		if(getBluetoothConnection() != null){
			sendRequestConnectionCmd();
		}
	}

	@Override
	public void onOpenConnection() {
		Logger.v(LOG_TAG, "onOpenConnection");
	}

	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG, "onFailedToOpenConnection");
		// Clears the device and connection, so the next attempt starts again from the device list,
		// and reports the failure.
		hideProgress();

		setCurrentDevice(null);
		setBluetoothConneciton(null);
		error(getString(R.string.message_error_connection_to_device));
	}
	
	@Override
	public void onShutdown(AbstractDeviceTransmit transmit, boolean isReading) {
	}
	
	@Override
	public void onCompleted(AbstractDeviceTransmit deviceTransmit) {
		// Only a connection reply updates state. It closes the spinner, keeps the socket number,
		// stores the temperature and replacer feature flags in preferences, and records the
		// program date. Every completed transfer refreshes the subtitle.
		if(deviceTransmit instanceof RequestConnection){
			hideProgress();

			RequestConnection connect = (RequestConnection)deviceTransmit;
			setConnectionSocketNo(connect.getConnectionSocketNo());

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			// The firmware number is version * 100 + minorVersion, so version 2 minor 5 gives 205.
			// With a threshold of 203 the flag is stored as true; with 206 it is stored as false.
			if(connect.version * 100 + connect.minorVersion >= getHasTemperatureVersion()){
				editor.putBoolean("temperature", true);				
			}else{
				editor.putBoolean("temperature", false);				
			}
			if(connect.version * 100 + connect.minorVersion >= getHasReplacerVersion()){
				editor.putBoolean("replacer", true);				
			}else{
				editor.putBoolean("replacer", false);
			}
			editor.commit();
			programDate = connect.programDate;
		}
		
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, final DeviceTransmitError error) {
		// The lock and the spinner from the start of the transfer are removed first. Error types 1
		// to 11 each map to one message, and any other type shows none.
		unfixScreenOrientation();
		hideProgress();

		switch(error.getErrorType()){
		case 1:
			error(getString(R.string.message_error_inout_to_device));
			break;
		case 2:
			error(getString(R.string.message_error_protocol_to_device));
			break;
		case 3:
			error(getString(R.string.message_error_password_to_device));
			break;
		case 4:
			error(getString(R.string.message_error_socket_used));
			break;
		case 5:
			error(getString(R.string.message_error_invalid_model));
			break;
		case 6:
			error(getString(R.string.message_error_invalid_version));
			break;
		case 7:
			error(getString(R.string.message_error_read_address));
			break;
		case 8:
			error(getString(R.string.message_error_read_length));
			break;
		case 9:
			error(getString(R.string.message_error_read_verify));
			break;
		case 10:
			error(getString(R.string.message_error_verify));
			break;
		case 11:
			error(getString(R.string.message_error_checksum));
			break;
		default:
			break;
		}

		// The socket number from a failed connection request is still kept, so later requests
		// carry it.
		if(transmit instanceof RequestConnection){
			setConnectionSocketNo(((RequestConnection)transmit).getConnectionSocketNo());
		}

		// Every error ends the session: the link is closed, the device forgotten and the subtitle
		// refreshed.
		disconnectDevice();
		setBluetoothConneciton(null);
		setCurrentDevice(null);
		showConnectionStatus();
	}

	@Override
	public void onIgnoreMode(AbstractDeviceTransmit transmit) {
		// Same bookkeeping as a completed connection (socket number, feature flags, program date),
		// but the subtitle is not refreshed; the user is asked instead whether to change the
		// device mode.
		if(transmit instanceof RequestConnection){
			hideProgress();

			RequestConnection connect = (RequestConnection)transmit;
			setConnectionSocketNo(connect.getConnectionSocketNo());

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			if(connect.version * 100 + connect.minorVersion >= getHasTemperatureVersion()){
				editor.putBoolean("temperature", true);				
			}else{
				editor.putBoolean("temperature", false);				
			}
			if(connect.version * 100 + connect.minorVersion >= getHasReplacerVersion()){
				editor.putBoolean("replacer", true);				
			}else{
				editor.putBoolean("replacer", false);
			}
			editor.commit();
			programDate = connect.programDate;
		}

		modeSelect();
	}

	/**
	 * Central step for every device action. Callbacks are rebound because the shared connection
	 * may have been created by another screen. The flow then branches: unavailable shows an alert;
	 * disabled asks to enable and continues in onChangeBluetoothState; no device or an unpaired
	 * device shows the list; not open connects and continues in onConnected; open runs the pending
	 * command now.
	 */
	protected void startConnectingToDevice() {
		if(getBluetoothConnection() == null){
			setBluetoothConneciton(new BluetoothConnection(this));
			getBluetoothConnection().setCallback(this);
			getBluetoothConnection().setConnectCallback(this);
		}else{
			getBluetoothConnection().setCallback(this);
			getBluetoothConnection().setConnectCallback(this);
		}

		boolean available = getBluetoothConnection().isAvailable();

		// A stored device that is no longer paired is dropped before the branches below, so they
		// see no device and show the list.
		if(getCurrentDevice() != null && getBluetoothConnection().isPairedDevice(getCurrentDevice()) == false){
			setCurrentDevice(null);
		}

		Logger.v(LOG_TAG, "enableDevice - available? - " + available);
		if (available == false) {
			alert(getString(R.string.message_alert_bluetooth_not_available));
		} else {
			if (getBluetoothConnection().isEnabled() == false) {
				getBluetoothConnection().enableDevice();
			}else if (getCurrentDevice() == null) {
				fixScreenOrientation();
				selectDevice();
			} else {
				
				if (getBluetoothConnection().isPairedDevice(getCurrentDevice()) == false) {
					fixScreenOrientation();
					setCurrentDevice(null);
					selectDevice();
				} else if (getBluetoothConnection().isOpened() == false) {
					fixScreenOrientation();
					showProgress(getString(R.string.message_progress_connection_device));
					getBluetoothConnection().connect(getCurrentDevice());
					//call onConnected when it is completed.
				} else {
					executeDeviceCmd();
				}
			}
		}
	}

	/**
	 * The picked device comes back through onDeviceSelected.
	 */
	protected void selectDevice() {
		BluetoothListDialog dialog = BluetoothListDialog.getDialog(this);
		dialog.setCallback(this);
		dialog.show();
	}

	/**
	 * The subtitle reads connected or disconnected plus the model name, based on whether the
	 * shared link is open. The icon depends only on the application's Enigma type: "Enigma" or
	 * "ENIGMA" selects the Enigma launcher icon, and any other value, including null, selects the
	 * default one.
	 */
	protected void showConnectionStatus() {
		BaseApplication baseApplication = (BaseApplication)getApplication();
		ActionBar actionBar = getSupportActionBar();

		if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
			String title = getString(R.string.subtitle_connected) + " - " + baseApplication.getModelName();
			actionBar.setSubtitle(title);
		}else{
			String title =  getString(R.string.subtitle_disconnected) + " - " + baseApplication.getModelName();
			actionBar.setSubtitle(title);
		}

		boolean connected = false;
		String type = ((BaseApplication)getApplication()).getEnigmaType();
		if(type != null && (type.equals("Enigma") || type.equals("ENIGMA"))) {
			connected = true;
		}
		actionBar.setIcon(connected == true ? R.mipmap.ic_launcher_enigma : R.mipmap.ic_launcher);
	}

	protected void setBarTitle(String title) {
		BaseApplication baseApplication = (BaseApplication)getApplication();
		// A null title is shown as an empty string.
		getSupportActionBar().setTitle(title==null ? "" : title);
	}

	protected Boolean swTemperature(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The "sw_temp" preference is true after toFahrenheit and false after toCelsius; it
		// defaults to false when never set.
		return prefs.getBoolean("sw_temp", false);
	}

	protected void toFahrenheit(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sw_temp", true);
		editor.commit();
	}
	protected void toCelsius(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sw_temp",false);
		editor.commit();
	}

	/**
	 * Dialog that shows the text of a bundled licence asset. Each line read is appended with a
	 * newline, and on a read failure the text gathered so far is shown.
	 */
	public static class displayLicenceDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AssetManager assets = getResources().getAssets();
			BufferedReader br = null;
			String fileStr = "";
			try {
				InputStream inputStream = null;
				try {
					inputStream = assets.open("licence/iabhelper.txt");
					br = new BufferedReader(new InputStreamReader(inputStream));
					String str;
					while ((str = br.readLine()) != null) {
						fileStr += str + "\n";
					}
				}
				finally {
					if(inputStream != null){
						inputStream.close();
					}
					if(br != null){
						inputStream.close();
					}
				}
			}catch(Exception e){
				// show whatever text could be read
			}

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_licence).setMessage(fileStr)
			.setPositiveButton(getString(R.string.action_close), null);
			return builder.create();
		}

		@Override
		public void onPause() {
			super.onPause();
			// Closes the dialog whenever the host pauses, so it is not shown again when the user
			// returns.
			dismiss();
		}
	}
}
