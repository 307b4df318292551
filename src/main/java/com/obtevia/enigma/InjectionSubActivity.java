/*
 * Shows injection-sub data as an editable table and runs Bluetooth read, write, verify and status
 * polling against the connected device. A device action starts by storing a command code in
 * cmdTargetBlutooth and opening a RequestConnection handshake. When that completes, onCompleted
 * calls executeDeviceCmd, which starts an InjectionWriter, InjectionReader or InjectionVerifyer on
 * the table model. Completions come back through onCompleted or onInCompleted and are routed by
 * transmitter type; a finished write always starts a verify. Status polling is a chain of one-shot
 * Timer tasks: each completed status read schedules the next while the shared timer field is
 * non-null, so cancelling and nulling it ends the chain.
 */
package com.obtevia.enigma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.InjectionReader;
import com.obtevia.enigma.device.InjectionVerifyer;
import com.obtevia.enigma.device.InjectionWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionSubDataManager;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class InjectionSubActivity extends AbstractActivity {
	private static final String LOG_TAG = "InjectionSubActivity";
	/**
	 * Intent extra key that onResume looks up in the launching intent.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	TableView tableView = null;
	/**
	 * True only while a verify runs as the second half of a write. onCompleted sets it after an
	 * InjectionWriter finishes, and executeDeviceCmd clears it for a standalone verify. It is
	 * passed to InjectionVerifyer and chooses which success message the user sees.
	 */
	private boolean writeAfterVerifyFlg = false;
	/**
	 * Holds the pending one-shot status-read Timer. Null means polling is stopped: StatusReader
	 * completions only reschedule while this is non-null.
	 */
	Timer timer;
	/**
	 * Delay in milliseconds between one status read finishing and the next one starting.
	 */
	private static final int TIMER_PERIOD = 100;

	//倍率
	private Float[] times = {0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 
			1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        tableView = (TableView) findViewById(R.id.jetTableView);

        // セルの大きさを設定
		TableView.LayoutParams usePrm = getTableLayoutParams();
		// Cell sizes are applied before the adapter is built, and the adapter takes its text size
		// from the same params.
		tableView.setLayoutParams(usePrm);
		
        // The model must exist and carry the current model before the adapter is created, because
        // the adapter reads cells from it.
        injectionSubDataModel = new InjectionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
        injectionSubDataModel.setModel(getModel());
		
        // Restores the scale, selection and increment/decrement step that onPause saved in the
        // application object, so the table keeps its state when the activity is recreated.
        tableView.setScaleFactor(getScaleFactor());
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());

		//データを設定
		TableAdapter tableAdapter = new TableAdapter(this, injectionSubDataModel,
				usePrm.getTextSize());
		// The same model that supplies cell values also validates edits made in the table.
		tableAdapter.addValidator(injectionSubDataModel);
		tableView.setAdapter(tableAdapter);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// A new Timer is created on every resume because onPause cancels the old one and sets it
		// to null.
		BaseApplication application = (BaseApplication)getApplication();
		// デバイスのステータスを取得するタイマー
		timer = new Timer(); 

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extras.getSerializable(InjectionSubActivity.SRC_ACTIVITY);
		}

		// Data is loaded before polling starts, so a model switch in loadData (which may
		// disconnect) happens first.
		loadData();

		// ECUが接続されていれば、ステータス読み取りタイマー起動
		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
		// Polling starts only when a device is selected and the Bluetooth connection is open;
		// otherwise the table shows stored data only.
		if((getCurrentDevice() != null) && (getBluetoothConnection() != null)
		   && getBluetoothConnection().isOpened()) {
			Logger.v(LOG_TAG, "start readStatusFromDevice()");
			// CMD_BLUETOOTH_STATUS is stored before polling starts, and it matches no branch in
			// executeDeviceCmd. The command is the same one set in connectDevice and
			// showDeviceList.
			cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
			// The first read waits 500 ms; later reads are chained by onCompleted with
			// TIMER_PERIOD.
			scheduleToReadDeviceStatus(500);

			prevActivityClass().equals(this.getClass());
			// ECUに接続されている場合、画面消灯を中止
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tableView.requestDraw();
	}
	
	@Override
	protected void onPause() {
		// タイマー解除
		System.out.println("onPause!!!");
		// The timer is cancelled first so no status read fires while the activity is paused.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}

		//キーボードを隠す
		InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		View v = findViewById(R.id.jetTableView);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

		// 記録データの保存
		saveData();

		// スケール保存
		saveScaleFactor(tableView.getScaleFactor());
		// Selection and step are saved before clearSelection runs, so the saved set reflects what
		// was selected at pause time.
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());
		tableView.clearSelection();

		super.onPause();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first clears any table selection and consumes nothing further. Only when
		// clearSelection returns false, meaning nothing was selected, does the key go to the
		// superclass.
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(tableView.clearSelection()) {
				ret = false;
			} else {
				ret = super.onKeyDown(keyCode, event);				
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Picking a model in ModelListActivity resets the sheet to default data for that model;
		// other results go to the superclass.
		if(resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		TableView tableView = (TableView) findViewById(R.id.jetTableView);
		tableView.addContextMenuItem(menu);
	}

	@Override
	protected void loadData() {
		super.loadData();
		DataManager dataManager = getDataManager();

		BaseApplication application = (BaseApplication)getApplication();
		// Fills in an empty version or model name from the current defaults, so data saved without
		// them still carries both.
		if(getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(getDataVersion());
		}
		if(getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(getDataModelName());
		}
		
		// In multi-model mode, loaded data for a model other than the application's drops the
		// device connection, and the application switches to the data's model.
		if(application.isMultiModel() && !application.getModel().equals(injectionSubDataModel.getModel())) {
			disconnectDevice();
			application.setModel(injectionSubDataModel.getModel());
		}

		// タイトル設定
		DataFile dataFile = dataManager.getCurrentDataFile();
		// With a display name the title reads "<name> - <screen title>"; a null or empty name
		// gives the screen title alone.
		if((dataFile.getDisplayName() != null) && (dataFile.getDisplayName().length() > 0)) {
			setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_injectionSub));
		} else {
			setBarTitle(getString(R.string.title_injectionSub));
		}
		tableView.invalidate();
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);
		menu.add(1, R.id.action_graphInjectionSub, 0, "chart");
		menu.add(1, R.id.action_datalist, 2, "list");
		menu.add(1, R.id.action_detail, 1, "detail");
		menu.add(1, R.id.action_save_data, 3, "savedata");
		menu.add(1, R.id.action_init_data, 4, "initdata");
		menu.add(1, R.id.action_connect_device, 13, "connect_device");
		menu.add(1, R.id.action_write, 11, "write");
		menu.add(1, R.id.action_read, 10, "read");
		menu.add(1, R.id.action_verify, 12, "verify");
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		MenuItem item;
		for(int cnt=0; cnt < menu.size(); cnt ++) {
			item = menu.getItem(cnt);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch(item.getItemId()) {
			case R.id.action_graphInjectionSub:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;
			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist);
				item.setEnabled(true);
				break;
			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;
			case R.id.action_save_data:
				DataManager dataManager = new InjectionSubDataManager(getApplicationContext(), (BaseApplication)getApplication());
				item.setTitle(getString(R.string.action_save_data));
				item.setEnabled(true);
				break;
			case R.id.action_init_data:
				item.setTitle(R.string.action_init_data);
				item.setEnabled(true);
				break;
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_write:
				item.setTitle(R.string.action_write);
				item.setEnabled(true);
				break;
			case R.id.action_read:
				item.setTitle(R.string.action_read);
				item.setEnabled(true);
				break;
			case R.id.action_verify:
				item.setTitle(R.string.action_verify);
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			case R.id.action_device_list:
				item.setTitle(R.string.action_device_list);
				item.setEnabled(true);
				break;
			}
		}
	}

	@Override
	protected DataManager getDataManager() {
		return new InjectionSubDataManager(this, (BaseApplication)getApplication());
	}
	@Override
	protected InOutData getInOutData() {
		return injectionSubDataModel;
	}
	
	@Override
	protected void beforeStartToWriteDataToDevice() {
		String message = getString(R.string.message_confirm_write_data);

		//ダイアログ
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_write)  //タイトル
		.setMessage(message)  //メッセージ
		.setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				startToWriteDataToDevice();
			}
		}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) { }
		}).show();
	}
	@Override
	protected void startToWriteDataToDevice() {
		// タイマー解除
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		injectionSubDataModel.clearRunning();

		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
		String message = getString(R.string.message_confirm_read_data);

		//ダイアログ
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_read)  //タイトル
		.setMessage(message)  //メッセージ
		.setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				startToReadDataFromDevice();
			}
		}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) { }
		}).show();
	}
	@Override
	protected void startToReadDataFromDevice() {
		// タイマー解除
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		injectionSubDataModel.clearRunning();
	
		super.startToReadDataFromDevice();
	}
	@Override
	protected void startToVerifyDataFromDevice() {
		// タイマー解除
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		injectionSubDataModel.clearRunning();

		super.startToVerifyDataFromDevice();
	}
	@Override
	protected void showDeviceList() {
		disconnectDevice();
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Orientation is fixed while connecting, and any open connection is closed before a new
		// one is started.
		fixScreenOrientation();
		
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	@Override
	protected void disconnectDevice() {
		// After the superclass disconnects, the running-cell marker is cleared and the screen may
		// turn off again.
		super.disconnectDevice();

		// ステータス処理の停止
		injectionSubDataModel.clearRunning();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd() {
		if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}
		super.executeDeviceCmd();
		hideProgress();
		if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
			// デバイスへ書き込み
			onPrepareWriting();
			cmdTargetBlutooth = 0;
		} else if(cmdTargetBlutooth == CMD_BLUETOOTH_READ){
			// デバイスから読み込み
			onPrepareReading();
			cmdTargetBlutooth = 0;
		} else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY){
			// 電子ファイルとデバイス値の比較
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;
		}
	}
	
	@Override
	protected void sendRequestConnectionCmd() {
		if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}
		SocketStringTransmit communicator = new SocketStringTransmit(getBluetoothConnection());
		// Offers only the current model to the device, together with the highest data version this
		// build accepts.
		String[] availableModels = {getModel()};
		RequestConnection connecter = new RequestConnection(communicator, this, getConnectionSocketNo(), availableModels, getMaxAvailableVersion());
		// Only a read may let the device switch the model, because the read then loads
		// data for whatever model the device reports.
		if(((BaseApplication)getApplication()).isMultiModel() && (cmdTargetBlutooth == CMD_BLUETOOTH_READ)) {
			connecter.canChangeModel = true;
		}
		connecter.start();
	}

	@Override
	public void onConnected(boolean status) {
		super.onConnected(status);
		// 画面を消灯させない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void onCompleted(AbstractDeviceTransmit communicator) {
		super.onCompleted(communicator);
		Logger.v(LOG_TAG, "onComplete!!");
		if(communicator instanceof RequestConnection) {
			// dialog消去
			hideProgress();
			final RequestConnection connecter = (RequestConnection)communicator;
			BaseApplication application = (BaseApplication)getApplication();
			// If the device reports a different model, the application and table model switch
			// right away. The pending command then runs when the notice is dismissed, and the
			// early return skips showConnectionStatus.
			if(connecter.modelChanged) {
				fixScreenOrientation();
				notice(getString(R.string.message_alert_model_changed, application.getModelName(),
						application.modelToModelName(connecter.model)), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						BaseApplication application = (BaseApplication)getApplication();
						fixScreenOrientation();
						executeDeviceCmd();
					}
				});
				application.setModel(connecter.model);
				injectionSubDataModel.setModel(connecter.model);
				setBarTitle(getString(R.string.title_injectionSub));
				return;
			} else {
				executeDeviceCmd();
			}
		} else if(communicator instanceof InjectionWriter) {
			// A completed write is always followed by verifying the same data, with
			// writeAfterVerifyFlg set so the result reads as a write.
			unfixScreenOrientation();
			onInjectionWriten((InjectionWriter)communicator);
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		} else if(communicator instanceof InjectionReader) {
			unfixScreenOrientation();
			onInjectionRead((InjectionReader)communicator);
			// Polling restarts after a read only while the activity is not paused; the next read
			// waits TIMER_PERIOD.
			if(!isPaused()) {
				scheduleToReadDeviceStatus(false);				
			}
		} else if(communicator instanceof InjectionVerifyer) {
			unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer)communicator, true);
			if(!isPaused()) {
				scheduleToReadDeviceStatus(false);				
			}
		} else if(communicator instanceof StatusReader) {
			// 自動でrepeat
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			onStatusRead((StatusReader)communicator);
			// Rescheduling also needs a non-null timer, so any path that cancels and nulls it ends
			// the chain after the read in progress.
			if(!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(communicator);
		}
		
		showConnectionStatus();
	}

	/**
	 * Reports an incomplete result. Only a verifier gets mismatch handling; every other
	 * transmitter is passed on to onCompleted.
	 */
	public void onInCompleted(AbstractDeviceTransmit communicator) {
		super.onCompleted(communicator);
		Logger.v(LOG_TAG, "onComplete!!");
		if(communicator instanceof InjectionVerifyer) {
			unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer)communicator, false);
			if(!isPaused()) {
				scheduleToReadDeviceStatus(false);				
			}
			showConnectionStatus();
		}else {
			onCompleted(communicator);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit communicator, DeviceTransmitError err) {
		super.onErrored(communicator, err);
		Logger.v(LOG_TAG, "onErrored!!");
		if(communicator instanceof StatusReader) {
			StatusReader myCmd = (StatusReader)communicator;

			// ステータス処理の停止
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
			injectionSubDataModel.clearRunning();
			setCurrentDevice(null);	// 再接続の場合は、デバイスの再選択を促す
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void onStatus(AbstractDeviceTransmit commander, int rate) {
		// Passes the transmitter's progress rate to the progress bar.
		valueProgress(rate);
	}
	
	private void onPrepareWriting(){
		// The current file's display name becomes the data title before the writer receives the
		// model.
		DataFile dataFile = getDataManager().getCurrentDataFile();
		getInOutData().setTitle(dataFile.getDisplayName());

		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		// Progress starts at 0, and onStatus moves it forward as the transfer reports.
		valueProgress(0);

		SocketStringTransmit communicator = new SocketStringTransmit(getBluetoothConnection());
		InjectionWriter injectionWriter = new InjectionWriter(communicator, this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionWriter start");
		injectionWriter.setInjectionData(injectionSubDataModel);
		injectionWriter.start();
	}
	
	private void onPrepareReading(){
		// ダイアログを表示
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));

		SocketStringTransmit communicator = new SocketStringTransmit(getBluetoothConnection());
		// The reader fills the table model directly with the data it receives from the device.
		InjectionReader injectionReader = new InjectionReader(communicator, this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionReader start");
		injectionReader.setInjectionData(injectionSubDataModel);
		injectionReader.start();
	}

	private void onPrepareVerifying(){ 
		// ダイアログを表示
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));

		SocketStringTransmit communicator = new SocketStringTransmit(getBluetoothConnection());
		InjectionVerifyer injectionVerifyer = new InjectionVerifyer(communicator, this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionVerifyer start");
		// Tells the verifier whether this check follows a write.
		injectionVerifyer.setInjectionData(injectionSubDataModel, writeAfterVerifyFlg);
		injectionVerifyer.start();
	}

	private void onInjectionWriten(InjectionWriter communicator) {
		hideProgress();
		Logger.v(LOG_TAG, "onCompleted writing to device.");
		// Stores the saved time reported by the device in the data.
		getInOutData().setSavedTime(communicator.getDeviceData().getDeviceSavedTime());
	}
	
	private void onInjectionRead(final InjectionReader communicator) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		// 取得したデータの読み込み
		DataManager dataManager = getDataManager();
		// Names the current data file after the title read from the device. A failure here is
		// ignored, and saving still goes ahead.
		try {
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) { }
		saveData();
		// タイトル設定
		DataFile dataFile = dataManager.getCurrentDataFile();
		if((dataFile.getDisplayName() != null) && (dataFile.getDisplayName().length() > 0)) {
			setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_injectionSub));
		} else {
			setBarTitle(getString(R.string.title_injectionSub));
		}

		Logger.v(LOG_TAG, "onCompleted reading from device.");
		// 完了メッセージ表示
		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});
	}
	
	private void onInjectionVerify(InjectionVerifyer communicator, boolean result) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		// True means the device matches the table; the message then depends on whether a write
		// came first. False shows the mismatch error.
		if(result) {
			// アルゴリズムOK
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if(writeAfterVerifyFlg) {
				notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			} else {
				notice(getString(R.string.message_notice_verify_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			// アルゴリズム不一致
			notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
	}

	private void onStatusRead(StatusReader communicator) {
		RunningStatusAttribute attr = communicator.getRunningStatusAttribute();
		// Throttle position gives the row index and engine speed the rpm step; the model marks
		// that cell as the running point.
		int index = attr.getScaledThrottlePosition();	// Vth
		int rpm = attr.getScaledEngineSpeed250();	// E/G_rpm/250
		injectionSubDataModel.setRunningAt(index, rpm);
	}

	// ※コンストラクタで使う値 - スケール乗算前なのでscaleFactorOfSheetは使わない
	private TableView.LayoutParams getTableLayoutParams() {
		TableView.LayoutParams param = new TableView.LayoutParams(this);
		// Sizes are given in dp and take no sheet scale factor, because the scale is applied to
		// the view afterwards.
		param.setCellHeightByDpi(30);
		param.setCellWidthByDpi(65);
		param.setColumnHeaderWidthByDp(70);
		param.setTextSizeByDpi(20);

		return param;
	}
	
	// タイマスケジュール（immediateならすぐ実行）
	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Cancels any pending timer and schedules one run, either immediately or after
		// TIMER_PERIOD. readStatusFromDevice runs on the Timer thread, not the UI thread, and
		// polling only continues because each completion schedules the next run.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediate ? 0 : TIMER_PERIOD);
	}
	
	// タイマスケジュール
	private void scheduleToReadDeviceStatus(int delay) {
		// Same as the boolean overload but with an explicit delay in milliseconds; onResume uses
		// it for the first 500 ms wait.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, delay);
	}
	
	private void showTimesDialog() {
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times));
		// Index 5 of times holds 1.0, so the spinner opens on "no change".
		spinner.setSelection(Arrays.binarySearch(times, (float)1.0));	// デフォルトは1.0

		//ダイアログ
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_times)
		.setView(spinner)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				Object value = spinner.getSelectedItem();

				// 選択セルに一律変更
				tableView.setValue(value, new CellValueConverter() {
					@Override
					public Object convert(Object currentValue, Object value) {
						try {
							// The product is truncated toward zero: a cell of 25 with factor 1.3
							// becomes 32, and one of 7 with factor 0.5 becomes 3.
							int current = Integer.valueOf(currentValue.toString());
							float époque = Float.valueOf(value.toString());
							return new Integer((int)(current * époque));
						} catch(Exception e) {
							return new Integer(0);
						}
					}
				});
				closeContextMenu();
			}
		}).setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// なにもしない
				closeContextMenu();
			}
		}).show();
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
	    String action = "";
	    switch(event.getAction()) {
	    case MotionEvent.ACTION_CANCEL:
	        action = "ACTION_CANCEL";
	        break;
	    case MotionEvent.ACTION_DOWN   :
	        action = "ACTION_DOWN";
	        break;
	    case MotionEvent.ACTION_MOVE   :
	        action = "ACTION_MOVE";
	        break;
	    case MotionEvent.ACTION_UP     :
	        action = "ACTION_UP";
	        break;
	    }
	    Logger.v("activity - MotionEvent", "action = " + action
	            + ", x = " + String.valueOf(event.getX()) + ", y = " + String.valueOf(event.getY()));
	    return false;
	}

    // スケール保存
	public void saveScaleFactor(float factor) {
		((BaseApplication)getApplication()).scaleFactorOfSheet = factor;
	}
	// スケール取得
	public float getScaleFactor() {
		// Scale, selection and step live in the application object, so they outlast the activity
		// while the process runs.
		return ((BaseApplication)getApplication()).scaleFactorOfSheet;
	}

	public void saveSelectedSet(Set<TableView.Selected> selections) {
		((BaseApplication)getApplication()).selectedSetOnSheet = selections;
	}
	public Set<TableView.Selected> getSelectedSet(){
		BaseApplication application = ((BaseApplication)getApplication()); 
		// Returns a new empty set when nothing has been saved yet, so the table never receives
		// null.
		if(application.selectedSetOnSheet != null) {
			return application.selectedSetOnSheet;
		} else {
			return new HashSet<TableView.Selected>();
		}
	}

	// インクリメント・デクリメント保存
	public void saveIncOrDec(Integer value) {
		((BaseApplication)getApplication()).applicationStatus.incOrDecValue = value;
	}
	public Integer getIncOrDec() {
		return ((BaseApplication)getApplication()).applicationStatus.incOrDecValue;
	}
	
	@Override
	protected void initData() {
		BaseApplication application = (BaseApplication)getApplication();
		// In multi-model mode the device is disconnected and the model list opens;
		// onActivityResult then calls doInitData. A single model only needs a confirmation.
		if(application.isMultiModel()) {
			disconnectDevice();
			startActivityForResult(new Intent(this, ModelListActivity.class), 0);
			
		} else {
			String message = getString(R.string.message_confirm_init_data);

			//ダイアログ
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_confirm_delete)  //タイトル
			.setMessage(message)  //メッセージ
			.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() 
			{	
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					doInitData();
				}
			}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) { }
			}).show();
		}
	}
	
	/**
	 * Switches to the "default" data file and reloads it through the superclass loadData, skipping
	 * this class's model-switch and title logic. The model is read before the load and reapplied
	 * afterwards, so the data keeps the application's model. Saved time, title and comment are
	 * then cleared.
	 */
	protected void doInitData() {
		DataManager dataManager = getDataManager();
		BaseApplication application = (BaseApplication)getApplication();
		try {
			dataManager.setCurrentDataName("default");
		} catch (IOException e) { }
		
		String model = application.getModel();
		super.loadData();
		injectionSubDataModel.setModel(model);
		application.setModel(model);
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");
		
		if(application.isMultiModel()) {
			setBarTitle(getString(R.string.title_injectionSub));
		}

		tableView.requestDraw();
	}

	@Override
	protected int getDeviceReadCMD() {
		// The command codes that executeDeviceCmd dispatches on after the handshake.
		return CMD_BLUETOOTH_READ;
	}
	@Override
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY;
	}
	
	@Override
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE;
	}
	
}
