/*
 * Shows the ignition-sub data in an editable table held in an IgnitionSubDataModel, and moves that
 * data to and from a device over an open Bluetooth connection. One model instance serves as the
 * table's value filter, the adapter's data source and validator, the InOutData that is loaded and
 * saved, and the data given to the reader, writer and verifier transmits. Device work begins by
 * setting cmdTargetBlutooth, connecting and sending a RequestConnection. Its completion calls
 * executeDeviceCmd, which starts the transfer picked by that field. Results come back through
 * onCompleted, which shows notices and re-arms a one-shot status timer, so status polling runs as
 * a chain of single reads until the timer field is cleared. A completed write is followed by a
 * verify run with writeAfterVerifyFlg set.
 */
package com.obtevia.enigma;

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
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionSubDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ignitionSubDataModel and cmdTargetBlutooth are not declared here, so they come from
 * AbstractActivity, as do the CMD_BLUETOOTH_* codes and the connection, progress, notice and
 * load/save helpers.
 */
public class IgnitionSubActivity extends AbstractActivity {
	private static final String LOG_TAG = "IgnitionSubActivity";

	/**
	 * Holds the pending one-shot status timer. onPause, the three start-to-transfer methods and a
	 * failed status read cancel it and set it to null, and onCompleted re-arms a StatusReader only
	 * while it is non-null.
	 */
	Timer timer;
	/**
	 * Delay in milliseconds before the next status read when scheduleToReadDeviceStatus is given
	 * false.
	 */
	private static final int TIMER_PERIOD = 100;

	TableView tableView = null;

	/**
	 * Set true when a verify follows a completed write and false when executeDeviceCmd starts a
	 * plain verify. The verifier receives it, and onInjectionVerify uses it to choose the write
	 * notice over the verify notice.
	 */
	private boolean writeAfterVerifyFlg = false;// ライト後のベリファイ

	/**
	 * Holds the last value passed to onShutdown. It is read only after a successful verify that
	 * followed a write, where true selects the shutdown notice. Nothing here resets it.
	 */
	private boolean shutdownFlg = false;
	/**
	 * Multipliers for showTimesDialog, from 0.5 to 2.0 in steps of 0.1. They stay in ascending
	 * order so that Arrays.binarySearch can find 1.0f at index 5 as the default choice.
	 */
	private Float[] times = { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f,
			1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f };

	/**
	 * Extras key looked up in onResume.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Builds the table in a fixed order: layout sizes, a new model bound to the current model id,
	 * the saved zoom, selection and step value, and then an adapter that uses the layout's text
	 * size.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		tableView = (TableView) this.findViewById(R.id.jetTableView);
		TableView.LayoutParams layoutParams = getTableLayoutParams();

		tableView.setLayoutParams(layoutParams);

		ignitionSubDataModel = new IgnitionSubDataModel(getApplicationContext(),
				(BaseApplication) getApplication());
		ignitionSubDataModel.setModel(getModel());

		// Restores the view state that onPause stored on the application object, so zoom,
		// selection and step survive leaving and reopening this screen.
		tableView.setScaleFactor(getScaleFactor());
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());
		tableView.valueFilter = ignitionSubDataModel;

		TableAdapter tableAdapter = new TableAdapter(this, ignitionSubDataModel,
				layoutParams.getTextSize());
		tableAdapter.addValidator(ignitionSubDataModel);

		tableView.setAdapter(tableAdapter);

	}

	/**
	 * Creates a fresh timer, reloads data, and, when a device is current and its connection is
	 * open, switches to status mode and starts polling with the screen kept on.
	 */
	protected void onResume() {
		super.onResume();

		BaseApplication myApp = (BaseApplication) getApplication();

		// onPause leaves the field null. A non-null timer is what lets onCompleted keep chaining
		// status reads.
		this.timer = new Timer();
		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			bundle.getSerializable(SRC_ACTIVITY);
		}

		// loadData runs before the connection check because in multi-model mode it can call
		// disconnectDevice, and the check below then sees the result.
		loadData();
		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
		if (getCurrentDevice() != null && getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {
			Logger.v(LOG_TAG, "start readStatusFromDevice()");
			cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
			// The int overload waits 500 ms before the first status read after resuming.
			scheduleToReadDeviceStatus(500);

			prevActivityClass().equals(getClass());
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tableView.requestDraw();
	}

	/** Pause Activity処理 */
	protected void onPause() {
		System.out.println("onPause!!!");
		// Clearing the field ends polling: a StatusReader that finishes later sees a null timer in
		// onCompleted and schedules nothing more.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		// Hides any soft keyboard opened by editing a table cell, using the table's window token.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);

		saveData();

		// getScaleFactor, getSelectedSet and getIncOrDec read these values back in onCreate.
		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());

		// The selection is cleared only after saveSelectedSet has been handed the current set.
		tableView.clearSelection();

		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Back first clears a table selection. When something was cleared it returns false without
	 * calling super.onKeyDown, so the activity stays open, and only a Back press with nothing
	 * selected reaches the normal handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tableView.clearSelection()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * initData opens the model list in multi-model mode. When it returns RESULT_SELECT_MODEL,
	 * doInitData resets the data using whatever model the application now holds. Other results go
	 * to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		Logger.v("activity", "onCreateContextMenu");

		TableView tableView = (TableView) this.findViewById(R.id.jetTableView);
		// The context menu entries come entirely from the table view.
		tableView.addContextMenuItem(menu);

	}

	/**
	 * After the superclass fills the model, an empty version or model name is replaced with the
	 * current defaults. In multi-model mode a stored model that differs from the application's
	 * disconnects the device and becomes the application's model. The bar shows "display name -
	 * screen title" when the data file has a name, and the title alone otherwise.
	 */
	@Override
	protected void loadData() {
		super.loadData();

		DataManager dataManager = getDataManager();
		BaseApplication myApp = (BaseApplication) getApplication();
		if (getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(getDataVersion());
		}

		if (getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(getDataModelName());
		}

		// The device is disconnected first because sendRequestConnectionCmd asked for the
		// connection with the application's previous model id.
		if (myApp.isMultiModel()
				&& !myApp.getModel().equals(ignitionSubDataModel.getModel())) {
			disconnectDevice();
			myApp.setModel(ignitionSubDataModel.getModel());
		}

		DataFile dataFile = dataManager.getCurrentDataFile();

		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName() + " - "
					+ getString(R.string.title_ignitionSub));

		} else {
			setBarTitle(getString(R.string.title_ignitionSub));
		}
		tableView.invalidate();
	}

	/**
	 * Adds eleven items to group 1, and the third argument sets their order: chart, detail, list,
	 * savedata, initdata, read, write, verify, connect, disconnect, dwell. The loop then visits
	 * every item in the submenu, including any the superclass added, shows it as an action,
	 * enables it and swaps the placeholder text for a string resource.
	 */
	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);

		subMenu.add(1, R.id.action_graphIgnitionSub, 0, "chart");
		subMenu.add(1, R.id.action_datalist, 2, "list");
		subMenu.add(1, R.id.action_detail, 1, "detail");
		subMenu.add(1, R.id.action_save_data, 3, "savedata");
		subMenu.add(1, R.id.action_init_data, 4, "initdata");
		subMenu.add(1, R.id.action_connect_device, 13, "connect_device");
		subMenu.add(1, R.id.action_write, 11, "write");
		subMenu.add(1, R.id.action_read, 10, "read");
		subMenu.add(1, R.id.action_verify, 12, "verify");
		subMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		subMenu.add(1, R.id.action_dwelladjust, 15, "dwell");

		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
			case R.id.action_read:
				item.setTitle(R.string.action_read);
				item.setEnabled(true);
				break;
			case R.id.action_verify:
				item.setTitle(R.string.action_verify);
				item.setEnabled(true);
				break;
			case R.id.action_write:
				item.setTitle(R.string.action_write);
				item.setEnabled(true);
				break;
			case R.id.action_dwelladjust:
				item.setTitle(R.string.action_to_dwellSub);
				item.setEnabled(true);
				break;
			case R.id.action_graphIgnitionSub:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;
			case R.id.action_save_data:
				IgnitionSubDataManager idm = new IgnitionSubDataManager(
						getApplicationContext(), (BaseApplication) getApplication());

				item.setTitle(getString(R.string.action_save_data));
				item.setEnabled(true);

				break;
			case R.id.action_init_data:
				item.setTitle(R.string.action_init_data);
				item.setEnabled(true);
				break;

			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;
			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist);
				item.setEnabled(true);
				break;
			case R.id.action_device_list:
				item.setTitle(R.string.action_device_list);
				item.setEnabled(true);
				break;
			}

		}
	}

	/**
	 * Builds a new manager on each call, so onInjectionRead keeps a single instance to both set
	 * the current name and read the file back.
	 */
	@Override
	protected DataManager getDataManager() {
		return new IgnitionSubDataManager(this, (BaseApplication) getApplication());
	}

	/**
	 * The shared table model is the data the superclass loads and saves.
	 */
	@Override
	protected InOutData getInOutData() {
		return ignitionSubDataModel;
	}

	/**
	 * Only the Continue button starts the write. Cancel closes the dialog and does nothing else.
	 */
	@Override
	protected void beforeStartToWriteDataToDevice() {
		String message = getString(R.string.message_confirm_write_data);

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_write).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startToWriteDataToDevice();
							}
						}).setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();

	}

	/**
	 * Stops status polling and clears the running state set by onStatusRead before the superclass
	 * begins the write, so no status read is scheduled during the transfer.
	 */
	@Override
	protected void startToWriteDataToDevice() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		ignitionSubDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	/**
	 * Same confirmation as the write path: only Continue starts the read.
	 */
	@Override
	protected void beforeStartToReadDataFromDevice() {
		String message = getString(R.string.message_confirm_read_data);

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_read).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startToReadDataFromDevice();
							}
						}).setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();

	}

	/**
	 * Same preparation as the write path: polling stops and the running state is cleared before
	 * the read.
	 */
	@Override
	protected void startToReadDataFromDevice() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		ignitionSubDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}

	/**
	 * Same preparation again for a verify started from the menu.
	 */
	@Override
	protected void startToVerifyDataFromDevice() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		ignitionSubDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}

	@Override
	protected void showDeviceList() {
		// The current device is cleared so that the connect step offers the device list again.
		// CMD_BLUETOOTH_STATUS means that only connecting and status polling follow.
		disconnectDevice();
		this.setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Orientation is fixed before reconnecting. Status mode matches none of the transfer
		// branches in executeDeviceCmd.
		this.fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	/**
	 * Besides the superclass disconnect, clears the running state and drops the keep-screen-on
	 * flag that onResume and onConnected add.
	 */
	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		ignitionSubDataModel.clearRunning();
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The codes returned by these three methods are the ones executeDeviceCmd compares with
	 * cmdTargetBlutooth.
	 */
	@Override
	protected int getDeviceReadCMD() {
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

	/**
	 * Called from onCompleted once RequestConnection finishes. Without an open connection it does
	 * nothing. Otherwise the superclass runs first, its progress is hidden, and the transfer
	 * chosen by cmdTargetBlutooth starts. The field is reset to 0 after each start so a later call
	 * does not repeat it, and a verify started here is marked as a plain verify.
	 */
	@Override
	protected void executeDeviceCmd() {
		if (this.getBluetoothConnection() == null
				|| this.getBluetoothConnection().isOpened() == false) {
			return;
		}
		super.executeDeviceCmd();
		hideProgress();

		if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
			onPrepareWriting();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			onPrepareReading();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;
		}
	}

	/**
	 * Requests a session over a new string transmit, passing the socket number, the current model
	 * id as a one-element array and getMaxAvailableVersion.
	 */
	@Override
	protected void sendRequestConnectionCmd() {
		if (this.getBluetoothConnection() == null
				|| this.getBluetoothConnection().isOpened() == false) {
			return;
		}
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				this.getBluetoothConnection());

		String[] models = { this.getModel() };
		final RequestConnection requestConnection = new RequestConnection(
				socketStringTransmit, this, this.getConnectionSocketNo(), models,
				this.getMaxAvailableVersion());

		BaseApplication myApp = (BaseApplication) getApplication();
		// Only a read in multi-model mode allows the device to answer with a different model.
		// Write and verify keep canChangeModel at its default.
		if (myApp.isMultiModel() == true && cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			requestConnection.canChangeModel = true;
		}
		requestConnection.start();

	}

	@Override
	public void onConnected(boolean connected) {
		super.onConnected(connected);
		// The flag is added for either value of connected. disconnectDevice and onErrored clear
		// it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Dispatches on the kind of transmit that finished. A connection reply runs the pending
	 * command, either at once or after a model-change notice. A write goes straight to a verify. A
	 * read or verify resumes polling after TIMER_PERIOD unless the activity is paused. A status
	 * result updates the model and re-arms only while the timer field is set.
	 */
	@Override
	public void onCompleted(AbstractDeviceTransmit opeCmd) {
		super.onCompleted(opeCmd);
		Logger.v(LOG_TAG, "onComplete!!");

		if (opeCmd instanceof RequestConnection) {
			hideProgress();
			RequestConnection requestConnection = (RequestConnection) opeCmd;

			BaseApplication myApp = (BaseApplication) getApplication();

			// The message is built before setModel, so it names the old model first and the new
			// one second. executeDeviceCmd runs from the dismiss listener, so the pending command
			// starts only once the notice is closed.
			if (requestConnection.modelChanged) {
				this.fixScreenOrientation();
				String message = getString(R.string.message_alert_model_changed,
						myApp.getModelName(),
						myApp.modelToModelName(requestConnection.model));
				notice(message, new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {

						BaseApplication myApp = (BaseApplication) getApplication();
						IgnitionSubActivity.this.fixScreenOrientation();
						executeDeviceCmd();
					}
				});
				myApp.setModel(requestConnection.model);
				ignitionSubDataModel.setModel(requestConnection.model);
				setBarTitle(getString(R.string.title_ignitionSub));
				// Returning here skips the showConnectionStatus call at the end of the method.
				return;

			} else {
				executeDeviceCmd();
			}

		} else if (opeCmd instanceof InjectionWriter) {
			this.unfixScreenOrientation();
			onInjectionWriten((InjectionWriter) opeCmd);
			// Set before onPrepareVerifying, which passes it to the verifier. onInjectionVerify
			// later reads it to choose the write notice.
			writeAfterVerifyFlg = true;
			onPrepareVerifying();

		} else if (opeCmd instanceof InjectionReader) {
			this.unfixScreenOrientation();
			onInjectionRead((InjectionReader) opeCmd);
			// A paused activity does not resume polling; onResume restarts it.
			if (isPaused() == false) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (opeCmd instanceof InjectionVerifyer) {
			this.unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer) opeCmd, true);
			if (isPaused() == false) {
				scheduleToReadDeviceStatus(false);
			}

		} else if (opeCmd instanceof StatusReader) {
			this.unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");

			onStatusRead((StatusReader) opeCmd);
			// A null timer means polling was stopped by onPause, a transfer start or an error, so
			// the chain ends here.
			if (isPaused() == false && this.timer != null) {
				scheduleToReadDeviceStatus(false);
			}

		} else {
			super.onCompleted(opeCmd);
		}
		showConnectionStatus();

	}

	/**
	 * For a verifier that finished incompletely, reports failure through onInjectionVerify with
	 * false and then resumes polling. Any other transmit is handled by onCompleted.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit opeCmd) {
		super.onCompleted(opeCmd);
		Logger.v(LOG_TAG, "onComplete!!");

		if (opeCmd instanceof InjectionVerifyer) {
			this.unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer) opeCmd, false);
			if (isPaused() == false) {
				scheduleToReadDeviceStatus(false);
			}
			showConnectionStatus();

		} else {
			onCompleted(opeCmd);
		}
	}

	/**
	 * A failed status read stops polling, clears the running state and forgets the current device.
	 * onResume then skips polling until a device is set again. After any error the screen may turn
	 * off again.
	 */
	@Override
	public void onErrored(AbstractDeviceTransmit opeCmd, DeviceTransmitError deviceError) {
		super.onErrored(opeCmd, deviceError);
		Logger.v(LOG_TAG, "onErrored!!");

		if (opeCmd instanceof StatusReader) {
			StatusReader statusReader = (StatusReader) opeCmd;
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
			ignitionSubDataModel.clearRunning();
			this.setCurrentDevice(null);

		}
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit opeCmd, final int progress) {
		// Forwards transfer progress to the progress bar shown by the onPrepare methods.
		this.valueProgress(progress);
	}

	@Override
	public void onShutdown(AbstractDeviceTransmit opeCmd, final boolean verified) {
		// Stored for onInjectionVerify, which reads it after a write-then-verify.
		this.shutdownFlg = verified;
	}

	/**
	 * Copies the current data file's display name into the model title and shows a progress bar
	 * starting at 0. It then starts a writer on the shared model, using a new transmit over the
	 * same connection and socket number.
	 */
	private void onPrepareWriting() {
		DataFile dataFile = getDataManager().getCurrentDataFile();
		getInOutData().setTitle(dataFile.getDisplayName());
		this.showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		valueProgress(0);

		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				this.getBluetoothConnection());
		InjectionWriter injectionWriter = new InjectionWriter(socketStringTransmit,
				this, this.getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionWriter start");

		injectionWriter.setInjectionData(ignitionSubDataModel);
		injectionWriter.start();

	}

	/**
	 * The reader fills the shared model, and onInjectionRead then saves it under the title
	 * received.
	 */
	private void onPrepareReading() {
		this.showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				this.getBluetoothConnection());
		InjectionReader injectionReader = new InjectionReader(socketStringTransmit, this,
				this.getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionReader start");

		injectionReader.setInjectionData(ignitionSubDataModel);
		injectionReader.start();
	}

	/**
	 * writeAfterVerifyFlg must already hold the right value, because it is passed to the verifier
	 * here.
	 */
	private void onPrepareVerifying() {
		this.showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				this.getBluetoothConnection());
		InjectionVerifyer injectionVerifyer = new InjectionVerifyer(socketStringTransmit,
				this, this.getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionVerifyer start");

		injectionVerifyer.setInjectionData(ignitionSubDataModel, writeAfterVerifyFlg);
		injectionVerifyer.start();

	}

	private void onInjectionWriten(InjectionWriter injectionWriter) {
		this.hideProgress();
		Logger.v(LOG_TAG, "onCompleted writing to device.");
		// Copies the saved time reported by the device into the model.
		getInOutData().setSavedTime(injectionWriter.getDeviceData().getDeviceSavedTime());
	}

	/**
	 * Lets the table draw the received values, switches the current data name to the title read
	 * from the device, saves, retitles the bar and shows a notice that frees the orientation when
	 * dismissed.
	 */
	private void onInjectionRead(InjectionReader injectionReader) {
		this.hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		DataManager dataManager = getDataManager();
		// An IOException from setting the name is ignored, and saveData still runs.
		try {
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
		}
		saveData();

		DataFile dataFile = dataManager.getCurrentDataFile();

		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName() + " - "
					+ getString(R.string.title_ignitionSub));

		} else {
			setBarTitle(getString(R.string.title_ignitionSub));
		}

		Logger.v(LOG_TAG, "onCompleted reading from device.");
		notice(getString(R.string.message_notice_read_completed),
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						IgnitionSubActivity.this.unfixScreenOrientation();
					}
				});
	}

	/**
	 * Chooses one of four notices. After a write-then-verify it shows the shutdown or
	 * write-completed notice depending on shutdownFlg. A plain verify gets the verify-completed
	 * notice, and an unverified result gets the verify error. Every notice frees the screen
	 * orientation when dismissed.
	 */
	private void onInjectionVerify(InjectionVerifyer injectionVerifyer,
			final boolean verified) {
		this.hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		if (verified) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if (writeAfterVerifyFlg) {
				if (shutdownFlg) {
					notice(getString(R.string.message_notice_shutdown),
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									IgnitionSubActivity.this.unfixScreenOrientation();
								}
							});

				} else {
					notice(getString(R.string.message_notice_write_completed),
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									IgnitionSubActivity.this.unfixScreenOrientation();
								}
							});
				}
			} else {
				notice(getString(R.string.message_notice_verify_completed),
						new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								IgnitionSubActivity.this.unfixScreenOrientation();
							}
						});
			}
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify),
					new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							IgnitionSubActivity.this.unfixScreenOrientation();
						}
					});
		}
	}

	/**
	 * Passes the scaled throttle position and engine speed to the model's running state, which
	 * clearRunning later resets.
	 */
	private void onStatusRead(StatusReader statusReader) {
		RunningStatusAttribute runningStatus = statusReader.getRunningStatusAttribute();
		ignitionSubDataModel.setRunningAt(runningStatus.getScaledThrottlePosition(),
				runningStatus.getScaledEngineSpeed());
	}

	/**
	 * Sizes are given in density-independent units: cells 30 high and 65 wide, a header column 70
	 * wide and text size 20.
	 */
	private TableView.LayoutParams getTableLayoutParams() {

		TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);

		return layoutParams;

	}

	private void scheduleToReadDeviceStatus(boolean now) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Each call cancels the old timer and replaces the field. Each task fires once, and
		// polling continues only because onCompleted schedules the next read.
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
		// Timer(false) uses a non-daemon thread. Every call site passes false, so the next read
		// starts TIMER_PERIOD, 100 ms, after this call.
		this.timer.schedule(new TimerTask() {
			public void run() {
				readStatusFromDevice();
			}
		}, now ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same one-shot scheduling with an explicit delay in milliseconds; onResume passes 500.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
		this.timer.schedule(new TimerTask() {
			public void run() {
				readStatusFromDevice();
			}
		}, delay);
	}

	/**
	 * Lets the user pick a multiplier from times, starting at 1.0, and hands it to the table's
	 * setValue with a converter. The converter parses the current value as an int, multiplies it
	 * and truncates toward zero: 100 with 1.5 gives 150, and 7 with 0.5 gives 3. A value that does
	 * not parse as an int, such as "12.5", becomes 0.
	 */
	private void showTimesDialog() {

		final Spinner spinner = new Spinner(this);
		ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this,
				android.R.layout.simple_spinner_item, times);

		spinner.setAdapter(adapter);
		spinner.setSelection(Arrays.binarySearch(times, 1.0f));

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_times).setView(spinner)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Object with = spinner.getSelectedItem();
								tableView.setValue(with, new CellValueConverter() {
									public Object convert(Object current, Object with) {

										try {
											int x = Integer.valueOf(current.toString())
													.intValue();
											float t = Float.valueOf(with.toString())
													.floatValue();
											return new Integer((int) (x * t));
										} catch (Exception e) {
											return new Integer(0);
										}
									}
								});
								IgnitionSubActivity.this.closeContextMenu();

							}
						})
				.setNegativeButton(getResources().getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								IgnitionSubActivity.this.closeContextMenu();
							}
						}).show();

	}

	/**
	 * Logs the action name and coordinates; actions other than the four listed log an empty name.
	 * Returning false leaves the event unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		int action = motionEvent.getAction();

		String strAction = "";
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			strAction = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			strAction = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			strAction = "ACTION_UP";
			break;
		case MotionEvent.ACTION_CANCEL:
			strAction = "ACTION_CANCEL";
			break;
		default:
			break;
		}

		String txt = "action = " + strAction + ", x = " + String.valueOf(motionEvent.getX()) + ", y = "
				+ String.valueOf(motionEvent.getY());

		Logger.v("activity - MotionEvent", txt);

		return false;
	}

	/**
	 * These accessors keep the sheet's zoom, selection and step value on the application object so
	 * they outlive this activity instance.
	 */
	public void saveScaleFactor(float scaleFactor) {
		BaseApplication myApp = (BaseApplication) getApplication();
		myApp.scaleFactorOfSheet = scaleFactor;
	}

	public float getScaleFactor() {
		BaseApplication myApp = (BaseApplication) getApplication();
		return myApp.scaleFactorOfSheet;
	}

	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		BaseApplication myApp = (BaseApplication) getApplication();
		myApp.selectedSetOnSheet = selectedSet;
	}

	/**
	 * This method never returns null: an empty set is given when nothing was stored.
	 */
	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication myApp = (BaseApplication) getApplication();
		if (myApp.selectedSetOnSheet != null) {
			return myApp.selectedSetOnSheet;
		}
		return new HashSet<TableView.Selected>();
	}

	public void saveIncOrDec(Integer incOrDecValue) {
		BaseApplication myApp = (BaseApplication) getApplication();
		myApp.applicationStatus.incOrDecValue = incOrDecValue;
	}

	/**
	 * Returns the stored value as it is, without a default.
	 */
	public Integer getIncOrDec() {
		BaseApplication myApp = (BaseApplication) getApplication();
		return myApp.applicationStatus.incOrDecValue;
	}

	/**
	 * In multi-model mode a reset means choosing a model, so the device is disconnected and the
	 * model list opens. onActivityResult then runs doInitData. Otherwise doInitData runs only
	 * after the user confirms.
	 */
	protected void initData() {

		BaseApplication myApp = (BaseApplication) getApplication();
		if (myApp.isMultiModel()) {
			this.disconnectDevice();
			Intent intent = new Intent(this, ModelListActivity.class);
			startActivityForResult(intent, 0);
			return;
		}

		String message = getString(R.string.message_confirm_init_data);

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_delete).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								doInitData();
							}
						}).setNegativeButton(getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();

	}

	/**
	 * Switches the current data name to "default", ignoring an IOException, and reloads through
	 * the superclass. It then puts back the model id read beforehand, sets the current version and
	 * model name, and blanks the saved time, title and comment. Calling super.loadData bypasses
	 * this class's loadData, so its multi-model disconnect and file-name title do not run.
	 */
	protected void doInitData() {

		DataManager dataManager = getDataManager();
		BaseApplication myApp = (BaseApplication) getApplication();
		try {
			dataManager.setCurrentDataName("default");

		} catch (IOException e) {
		}

		String model = myApp.getModel();

		super.loadData();
		ignitionSubDataModel.setModel(model);
		myApp.setModel(model);

		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");

		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");

		// Only in multi-model mode is the bar reset to the plain screen title.
		if (myApp.isMultiModel()) {
			setBarTitle(getString(R.string.title_ignitionSub));
		}

		tableView.requestDraw();
	}

}
