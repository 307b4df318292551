/*
 * Shows an editable ignition table backed by the inherited ignitionFullDataModel, and moves that
 * model to and from a device over the Bluetooth connection. A write, read or verify passes through
 * a confirmation dialog and then a startTo... method, which cancels status polling and clears the
 * running marker before the base class continues. A completed RequestConnection leads to
 * executeDeviceCmd, which starts a writer, reader or verifier based on cmdTargetBlutooth. A
 * finished write starts a verify, and a finished read or verify restarts polling. Each completed
 * StatusReader schedules the next read through the shared timer field, and setting that field to
 * null ends the chain.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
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
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ignitionFullDataModel and cmdTargetBlutooth are inherited fields. This class creates the former
 * in onCreate and sets the latter before it starts a connection.
 */
public class IgnitionFullActivity extends AbstractActivity {

	private static final String LOG_TAG = "IgnitionFullActivity";

	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Delay in milliseconds before the next status read after one completes;
	 * scheduleToReadDeviceStatus(false) passes it to Timer.schedule.
	 */
	private static final int TIMER_PERIOD = 100;

	TableView tableView = null;
	/**
	 * True only while a verify is running as the second half of a write. onPrepareVerifying hands
	 * it to the verifier, and onInjectionVerify uses it to pick the completion message.
	 */
	private boolean writeAfterVerifyFlg = false;
	/**
	 * Holds the last value reported through onShutdown. After a successful write-then-verify, true
	 * shows the shutdown notice instead of the write-completed notice.
	 */
	private boolean shutdownFlg = false;

	/**
	 * Holds the one pending status-read task, and null means polling is stopped. A StatusReader
	 * completion only reschedules while this is non-null, so nulling it in onPause, startTo... or
	 * onErrored ends the chain.
	 */
	Timer timer;

	/**
	 * Multipliers from 0.5 to 2.0 in steps of 0.1, kept ascending so that Arrays.binarySearch in
	 * showTimesDialog finds 1f at index 5.
	 */
	private Float[] times = new Float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		tableView = (TableView) findViewById(R.id.jetTableView);
		// Built once; its text size is passed to the adapter below, so cell text matches the cell
		// sizes.
		TableView.LayoutParams tableLayoutParams = getTableLayoutParams();

		tableView.setLayoutParams(tableLayoutParams);

		// The same model object becomes the table's value filter, its adapter source and its
		// validator. Table edits therefore land directly in the data the device transfers send.
		ignitionFullDataModel = new IgnitionFullDataModel(getApplicationContext(),
				(BaseApplication) getApplication());

		// 機種名をセット
		ignitionFullDataModel.setModel(getModel());
		// Restores zoom, selection and increment step from the application object, where onPause
		// stores them, so they survive the activity being recreated.
		tableView.setScaleFactor(getScaleFactor());
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());
		tableView.valueFilter = ignitionFullDataModel;
		TableAdapter adapter = new TableAdapter(this,
				ignitionFullDataModel,
				tableLayoutParams.getTextSize());
		adapter.addValidator(ignitionFullDataModel);

		tableView.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (((BaseApplication) getApplication()).isMultiModel()) {
			this.setBarTitle(getString(R.string.title_ignitionSub));
		}

		// A non-null timer is what lets StatusReader completions keep rescheduling after onPause
		// has cancelled and cleared the previous one.
		timer = new Timer();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			b.getSerializable(SRC_ACTIVITY);
		}

		// Runs before the connection check because loadData may disconnect when the loaded model
		// differs from the application's model. Polling then only starts on a connection that is
		// still valid.
		loadData();

		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");

		// Polling and keep-screen-on start only with a selected device and an open connection. The
		// flag is cleared again in disconnectDevice and onErrored.
		if ((getCurrentDevice() != null)
				&& (getBluetoothConnection() != null)
				&& getBluetoothConnection().isOpened()) {
			Logger.v(LOG_TAG, "start readStatusFromDevice()");

			cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
			// The first status read is delayed 500 ms; later reads use TIMER_PERIOD.
			scheduleToReadDeviceStatus(500
			);

			prevActivityClass().equals(this.getClass());

			// スリープしないように変更
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tableView.requestDraw();
	}

	@Override
	protected void onPause() {
		System.out.println("onPause!!!");

		// Stops polling so no status read runs while paused; onResume creates a new timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// キーボードを隠す
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);

		// Data and view state are saved before clearSelection, so the stored selection is the one
		// the user had.
		saveData();
		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());

		tableView.clearSelection();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press with a selection only clears it. Because super is not called then,
		// the activity stays open; a second press goes to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (tableView.clearSelection()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ModelListActivity is started from initData in multi-model mode. Choosing a model there
		// resets the data to defaults for that model.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		// The menu entries come from the table view itself.
		TableView tv = (TableView) findViewById(R.id.jetTableView);
		tv.addContextMenuItem(menu);


	}

	@Override
	protected void loadData() {
		super.loadData();

		DataManager dataManager = getDataManager();
		BaseApplication application = (BaseApplication) getApplication();
		// Data without a version or model name gets this activity's values, so later saves and
		// writes carry them.
		if (getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(this.getDataVersion());
		}

		if (getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(this.getDataModelName());
		}

		// In multi-model mode, loaded data for another model drops the current connection, which
		// belongs to the old model. The application then adopts the loaded data's model.
		if (application.isMultiModel() && !application.getModel().equals(ignitionFullDataModel.getModel())) {
			disconnectDevice();
			application.setModel(ignitionFullDataModel.getModel());
		}

		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null
				&& currentDataFile.getDisplayName().length() > 0) {
			// The title shows "name - title" when the current file has a display name, and the
			// bare title otherwise.
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_ignitionFull));
		} else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}

		tableView.invalidate();
	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);
		// The third argument is the display order: chart 0, detail 1, list 2, savedata 3, initdata
		// 4, read 10, write 11, verify 12, connect 13, disconnect 14, dwell 15.
		subMenu.add(1, R.id.action_graphIgnitionFull, 0, "chart");
		subMenu.add(1, R.id.action_datalist, 2, "list");
		subMenu.add(1, R.id.action_detail, 1, "detail");
		subMenu.add(1, R.id.action_save_data, 3, "savedata");
		subMenu.add(1, R.id.action_init_data, 4, "initdata");
		subMenu.add(1, R.id.action_connect_device, 13, "connect_device");
		subMenu.add(1, R.id.action_write, 11, "write");
		subMenu.add(1, R.id.action_read, 10, "read");
		subMenu.add(1, R.id.action_verify, 12, "verify");
		subMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		subMenu.add(1, R.id.action_dwellSetting, 15, "dwell");


		// Gives every item in the submenu, including any the superclass added, an always-visible
		// action and a resource title. action_device_list is not added here, so its case only
		// matches an item added by super.addOptionMenuItem.
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
				case R.id.action_detail:
					item.setTitle(R.string.action_detail);
					item.setEnabled(true);
					break;

				case R.id.action_graphIgnitionFull:
					item.setTitle(R.string.action_graph);
					item.setEnabled(true);
					break;

				case R.id.action_datalist:
					item.setTitle(R.string.action_datalist);
					item.setEnabled(true);
					break;

				case R.id.action_save_data:
					DataManager dataManager = new IgnitionFullDataManager(getApplicationContext(),
							(BaseApplication) getApplication());
					item.setTitle(getString(R.string.action_save_data));
					item.setEnabled(true);
					break;

				case R.id.action_init_data:
					item.setTitle(R.string.action_init_data);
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

				case R.id.action_connect_device:
					item.setTitle(R.string.action_connect_device);
					item.setEnabled(true);
					break;

				case R.id.action_device_list:
					item.setTitle(R.string.action_device_list);
					item.setEnabled(true);
					break;

				case R.id.action_disconnect_device:
					item.setTitle(R.string.action_disconnect_device);
					item.setEnabled(true);
					break;

				case R.id.action_dwellSetting:
					item.setTitle(R.string.action_to_dwellFull);
					item.setEnabled(true);
					break;

				default:
					break;
			}

		}
	}

	@Override
	protected DataManager getDataManager() {
		// A new manager is created on each call; none is cached.
		return new IgnitionFullDataManager(this,
				(BaseApplication) this.getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		return ignitionFullDataModel;
	}

	/**
	 * デバイスへ書き込む前に確認ダイアログを出す
	 */
	@Override
	protected void beforeStartToWriteDataToDevice() {

		String message =
				getString(R.string.message_confirm_write_data);

		// The write starts only from the Continue button; Cancel does nothing.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_write)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startToWriteDataToDevice();
							}
						}
				)
				.setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				)
				.show();
	}

	@Override
	protected void startToWriteDataToDevice() {
		// Stops polling so no status read starts on the connection during the transfer. Clearing
		// the running marker removes the live position from the table. Polling resumes after a
		// read or verify completes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ignitionFullDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	/**
	 * デバイスから読み込む前に確認ダイアログを出す
	 */
	@Override
	protected void beforeStartToReadDataFromDevice() {

		String message =
				getString(R.string.message_confirm_read_data);

		// The read starts only from the Continue button; Cancel does nothing.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_read)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startToReadDataFromDevice();
							}
						}
				)
				.setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				)
				.show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ignitionFullDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		// Stops polling and clears the marker before a verify, for the same reason as before a
		// write or read.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ignitionFullDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}

	@Override
	protected void showDeviceList() {
		// Drops the connection and the selected device so that connecting begins with no device
		// chosen. The status command matches none of the branches in executeDeviceCmd, so no
		// transfer follows.
		disconnectDevice();
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Orientation is fixed for the connection and released by unfixScreenOrientation when a
		// transfer completes or a notice is dismissed.
		fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		// Besides the base disconnect, this clears the running marker and lets the screen sleep
		// again.
		super.disconnectDevice();
		ignitionFullDataModel.clearRunning();

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd() {

		// Does nothing without an open connection. Each branch resets cmdTargetBlutooth to 0, so a
		// later call, such as the one after the model-change notice, does not repeat the transfer.
		// A status command falls through all three branches.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {

			super.executeDeviceCmd();
			hideProgress();

			// 2: 書き込み, 3: 読み込み, 8: ベリファイ
			if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
				onPrepareWriting();

				cmdTargetBlutooth = 0;

			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
				onPrepareReading();

				cmdTargetBlutooth = 0;

			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
				// A verify the user asked for directly is not part of a write, so the flag is
				// reset first.
				writeAfterVerifyFlg = false;
				onPrepareVerifying();

				cmdTargetBlutooth = 0;

			}
		}

	}

	@Override
	protected void sendRequestConnectionCmd() {
		// Returns silently without an open connection, and nothing is started.
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened())
			return;

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		// Only the current model is offered to the device.
		String[] models = new String[]{getModel()};
		RequestConnection requestConnection = new RequestConnection(transmit,
				this,
				getConnectionSocketNo(),
				models,
				this.getMaxAvailableVersion());

		// Only a read in multi-model mode may let the device switch the model. onCompleted then
		// handles modelChanged.
		if (((BaseApplication) getApplication()).isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			requestConnection.canChangeModel = true;
		}

		requestConnection.start();
	}

	@Override
	public void onConnected(boolean result) {
		// Keeps the screen on while connected.
		super.onConnected(result);
		// スリープしないようにする
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit abstractDeviceTransmit) {
		super.onCompleted(abstractDeviceTransmit);

		Logger.v(LOG_TAG, "onComplete!!");

		if (abstractDeviceTransmit instanceof RequestConnection) {
			hideProgress();

			RequestConnection requestConnection = (RequestConnection) abstractDeviceTransmit;
			BaseApplication application = (BaseApplication) getApplication();

			// On a model change, the application and the table model take the device's model right
			// away. The executeDeviceCmd run when the notice is dismissed therefore works with the
			// new model. Returning early skips showConnectionStatus.
			if (requestConnection.modelChanged) {
				fixScreenOrientation();
				notice(getString(R.string.message_alert_model_changed, application.getModelName(),
						application.modelToModelName(requestConnection.model)),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								BaseApplication application = (BaseApplication) getApplication();
								fixScreenOrientation();

								executeDeviceCmd();
							}
						});
				application.setModel(requestConnection.model);
				ignitionFullDataModel.setModel(requestConnection.model);
				this.setBarTitle(this.getString(R.string.title_ignitionFull));
				return;

			} else {
				executeDeviceCmd();
			}

		} else if (abstractDeviceTransmit instanceof InjectionWriter) {
			unfixScreenOrientation();

			onInjectionWriten((InjectionWriter) abstractDeviceTransmit);

			writeAfterVerifyFlg = true;
			onPrepareVerifying();

		} else if (abstractDeviceTransmit instanceof InjectionReader) {
			unfixScreenOrientation();

			onInjectionRead((InjectionReader) abstractDeviceTransmit);

			// After a read, polling resumes with the TIMER_PERIOD delay unless the activity is
			// paused.
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (abstractDeviceTransmit instanceof InjectionVerifyer) {
			unfixScreenOrientation();

			onInjectionVerify((InjectionVerifyer) abstractDeviceTransmit, true);

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (abstractDeviceTransmit instanceof StatusReader) {
			unfixScreenOrientation();

			Logger.v(LOG_TAG, "Status Read!!");
			onStatusRead((StatusReader) abstractDeviceTransmit);

			// Reschedules only while the timer is non-null. Cancelling the timer elsewhere
			// therefore stops the loop after the read in progress.
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}

		} else {
			super.onCompleted(abstractDeviceTransmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit abstractDeviceTransmit) {
		// The path where a verify ends with a mismatch: onInjectionVerify gets false and shows the
		// verify error. Other transmit types go to onCompleted.
		super.onCompleted(abstractDeviceTransmit);

		Logger.v(LOG_TAG, "onComplete!!");

		if (abstractDeviceTransmit instanceof InjectionVerifyer) {
			unfixScreenOrientation();

			onInjectionVerify((InjectionVerifyer) abstractDeviceTransmit, false);

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
			showConnectionStatus();

		} else {
			onCompleted(abstractDeviceTransmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit abstractDeviceTransmit,
						  DeviceTransmitError deviceTransmitError) {
		super.onErrored(abstractDeviceTransmit, deviceTransmitError);
		Logger.v(LOG_TAG, "onErrored!!");
		// A failed status read stops polling, clears the marker and forgets the device. onResume
		// then finds no current device and does not restart polling. Any error lets the screen
		// sleep again.
		if (abstractDeviceTransmit instanceof StatusReader) {
			StatusReader statusReader = (StatusReader) abstractDeviceTransmit;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			ignitionFullDataModel.clearRunning();
			setCurrentDevice(null);
		}

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit abstractDeviceTransmit, int status) {
		// The status value is shown as the progress bar value.
		this.valueProgress(status);
	}

	@Override
	public void onShutdown(AbstractDeviceTransmit abstractDeviceTransmit, boolean shutdown) {
		this.shutdownFlg = shutdown;
	}

	private void onPrepareWriting() {
		DataManager dataManager = getDataManager();
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		// The current file's display name is copied into the data title before the writer gets the
		// model, so the title goes to the device with the data.
		getInOutData().setTitle(currentDataFile.getDisplayName());

		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		valueProgress(0);

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		InjectionWriter injectionWriter = new InjectionWriter(transmit,
				this,
				getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionWriter start");
		injectionWriter.setInjectionData(ignitionFullDataModel);
		injectionWriter.start();
	}

	private void onPrepareReading() {
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		InjectionReader injectionReader = new InjectionReader(transmit,
				this,
				getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionReader start");
		// The reader gets the model itself, so the values read are placed into the data the table
		// shows.
		injectionReader.setInjectionData(ignitionFullDataModel);
		injectionReader.start();
	}

	private void onPrepareVerifying() {
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		InjectionVerifyer injectionVerifyer = new InjectionVerifyer(transmit,
				this,
				getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionVerifyer start");
		// The flag tells the verifier whether this verify follows a write.
		injectionVerifyer.setInjectionData(ignitionFullDataModel, writeAfterVerifyFlg);
		injectionVerifyer.start();
	}

	/**
	 * デバイスへの書き込みが完了したとき
	 */
	private void onInjectionWriten(InjectionWriter injectionWriter) {
		hideProgress();

		Logger.v(LOG_TAG, "onCompleted writing to device.");

		// Stores the saved time reported by the device after the write.
		getInOutData().setSavedTime(injectionWriter.getDeviceData().getDeviceSavedTime());
	}

	/**
	 * デバイスからの読み込みが完了したとき
	 */
	private void onInjectionRead(InjectionReader injectionReader) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		DataManager dataManager = getDataManager();

		// After a read, the current data name becomes the title received from the device. If
		// renaming throws IOException, the previous current file is kept. saveData then writes the
		// values read into whichever file is current.
		try {
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
		}

		this.saveData();

		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null
				&& currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_ignitionFull));
		} else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}

		Logger.v(LOG_TAG, "onCompleted reading from device.");

		notice(getString(R.string.message_notice_read_completed),
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						unfixScreenOrientation();
					}
				});

	}

	/**
	 * デバイスとのベリファイが完了したとき
	 */
	private void onInjectionVerify(InjectionVerifyer injectionVerifyer, boolean result) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		// result is true from onCompleted and false from onInCompleted. Every notice releases the
		// screen orientation when it is dismissed.
		if (result) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");

			if (writeAfterVerifyFlg) {
				if (shutdownFlg) {
					notice(getString(R.string.message_notice_shutdown),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									unfixScreenOrientation();
								}
							});
				} else
					notice(getString(R.string.message_notice_write_completed),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									unfixScreenOrientation();
								}
							});
			} else {
				notice(getString(R.string.message_notice_verify_completed),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								unfixScreenOrientation();
							}
						});
			}

		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							unfixScreenOrientation();
						}
					});
		}
	}


	private void onStatusRead(StatusReader statusReader) {
		// Places the running marker from the scaled throttle position and engine speed, which the
		// model uses for the table.
		RunningStatusAttribute runningStatusAttribute = statusReader.getRunningStatusAttribute();

		ignitionFullDataModel.setRunningAt(runningStatusAttribute.getScaledThrottlePosition(),
				runningStatusAttribute.getScaledEngineSpeed());
	}


	private TableView.LayoutParams getTableLayoutParams() {

		// Cells are 30 high and 65 wide, the column header is 70 wide and the text size is 20,
		// each converted for the screen density.
		TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);

		return layoutParams;

	}

	private void scheduleToReadDeviceStatus(boolean startImediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// A cancelled Timer cannot schedule again, so each call cancels the old one and creates a
		// new one. The task runs on the timer's own thread, not on the UI thread. true gives a 0
		// ms delay and false gives TIMER_PERIOD (100 ms).
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, startImediate ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same as the boolean version but with an explicit delay in milliseconds; onResume uses it for
	 * the first 500 ms read.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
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
		spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, times));
		// Starts the spinner at 1.0, which is index 5 in times.
		spinner.setSelection(Arrays.binarySearch(times, 1f));

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_times)
				.setView(spinner)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Object o = spinner.getSelectedItem();
								// The converter multiplies an integer value by the chosen factor
								// and truncates the result, so 20 with factor 1.5 gives 30. A
								// value that is not an integer gives 0.
								tableView.setValue(o, new CellValueConverter() {
									@Override
									public Object convert(Object value, Object times) {
										try {
											int intVal = Integer.valueOf(value.toString());
											float floatTimes = Float.valueOf(times.toString());
											return new Integer((int) (intVal * floatTimes));
										} catch (Exception e) {
											return new Integer(0);
										}
									}
								});
								closeContextMenu();
							}
						}
				)
				.setNegativeButton(getResources().getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								closeContextMenu();
							}
						}
				)
				.show();

	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		// Only logs the touch. Actions not listed are logged with an empty name, and returning
		// false leaves the event unconsumed.
		int action = motionEvent.getAction();
		String sAction = "";
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				sAction = "ACTION_DOWN";
				break;
			case MotionEvent.ACTION_UP:
				sAction = "ACTION_UP";
				break;
			case MotionEvent.ACTION_MOVE:
				sAction = "ACTION_MOVE";
				break;
			case MotionEvent.ACTION_CANCEL:
				sAction = "ACTION_CANCEL";
				break;
		}

		Logger.v("activity - MotionEvent", "action = " + sAction
				+ ", x = " + String.valueOf(motionEvent.getX())
				+ ", y = " + String.valueOf(motionEvent.getY()));
		return false;
	}

	/**
	 * Zoom, selection and step are kept on the application object so they outlive this activity
	 * instance.
	 */
	public void saveScaleFactor(float applicationScaleFactor) {
		((BaseApplication) getApplication()).scaleFactorOfSheet = applicationScaleFactor;
	}

	public float getScaleFactor() {
		return ((BaseApplication) getApplication()).scaleFactorOfSheet;
	}

	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		((BaseApplication) getApplication()).selectedSetOnSheet = selectedSet;
	}

	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication application = (BaseApplication) getApplication();
		// Returns an empty set when nothing has been saved, so the table is never given a null
		// set.
		if (application.selectedSetOnSheet != null)
			return application.selectedSetOnSheet;
		else
			return new HashSet<TableView.Selected>();
	}

	public void saveIncOrDec(Integer incOrDec) {
		((BaseApplication) getApplication()).applicationStatus.incOrDecValue = incOrDec;
	}

	public Integer getIncOrDec() {
		return ((BaseApplication) getApplication()).applicationStatus.incOrDecValue;
	}

	@Override
	protected void initData() {
		// Multi-model mode disconnects and picks a model first; onActivityResult then calls
		// doInitData. Single-model mode asks for confirmation before doInitData.
		if (((BaseApplication) getApplication()).isMultiModel()) {
			disconnectDevice();
			Intent modelIntent = new Intent(this, ModelListActivity.class);
			startActivityForResult(modelIntent, 0);
		} else {
			String message =
					getString(R.string.message_confirm_init_data);

			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.title_confirm_delete)
					.setMessage(message)
					.setPositiveButton(getResources().getString(R.string.action_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									doInitData();
								}
							}
					)
					.setNegativeButton(getString(R.string.action_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
					)
					.show();
		}
	}

	protected void doInitData() {
		DataManager dataManager = this.getDataManager();
		BaseApplication application = (BaseApplication) this.getApplication();

		try {
			// Switches to the "default" data name. An IOException is ignored and leaves the
			// current name in place.
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
		}
		// The model is read before loading and applied again afterwards, so the default data
		// carries the application's current model.
		String model = application.getModel();

		// Calls the base loadData directly, which skips this class's model comparison and
		// disconnect.
		super.loadData();

		ignitionFullDataModel.setModel(model);
		application.setModel(model);

		// Resets the data's metadata so the defaults carry no saved time, title or comment from
		// earlier data.
		getInOutData().setVersion(this.getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(this.getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");

		if (application.isMultiModel()) {
			setBarTitle(getString(R.string.title_ignitionFull));
		}

		tableView.requestDraw();

	}

	@Override
	protected int getDeviceReadCMD() {
		// These codes tag the pending operation in cmdTargetBlutooth, and executeDeviceCmd chooses
		// the writer, reader or verifier from them.
		return CMD_BLUETOOTH_READ;
	}

	@Override
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY;
	}
}
