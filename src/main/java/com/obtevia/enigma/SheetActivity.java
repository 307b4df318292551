/*
 * Shows the injection data as an editable table and exchanges that data with a device over an open
 * Bluetooth connection. onResume loads the data and, when a device is connected, starts a one-shot
 * Timer that reads the device's running status; each completed status read schedules the next one.
 * executeDeviceCmd starts the pending write, read or verify transfer. The onCompleted,
 * onInCompleted and onErrored callbacks then handle the results: a finished write starts a verify,
 * and a finished read or verify restarts status polling. onPause stops the timer and saves the
 * data and the table's scale, selection and step value into the application object, and onCreate
 * reads them back.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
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

import androidx.fragment.app.DialogFragment;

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
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SheetActivity extends AbstractActivity {
	/**
	 * Delay in milliseconds before the next status read when it is not run immediately; 100 means
	 * a new read about 100 ms after the previous one completes.
	 */
	private static final int TIMER_PERIOD = 100;

	private static final String LOG_TAG = "SheetActivity";

	/**
	 * Key looked up in the launching intent's extras in onResume.
	 */
	public final static String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Status-polling timer; null means polling is stopped. onCompleted only reschedules a
	 * StatusReader when this is non-null, so setting it to null ends the polling loop.
	 */
	Timer timer;

	TableView tableView = null;

	/**
	 * True while the running verify follows a write. It is passed to InjectionVerifyer, and it
	 * makes the completion notice report a finished write instead of a finished verify.
	 */
	private boolean writeAfterVerifyFlg = false;

    /**
     * Multipliers offered by showTimesDialog. They must stay in ascending order because
     * Arrays.binarySearch is used to find 1.0f, at index 10, as the initial spinner selection.
     */
    private Float[] times = {0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		tableView = (TableView)this.findViewById(R.id.jetTableView);

		// The same layout params give the table its cell sizes and give the adapter its text size.
		TableView.LayoutParams layoutParams = getTableLayoutParams();

		tableView.setLayoutParams(layoutParams);

		// The model is built before the adapter, because the adapter displays it and also
		// registers it as a validator for cell edits.
		dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication)getApplication());

		dataModel.setModel(getModel());

		tableView.setScaleFactor(getScaleFactor());

		// Restores the selection, scale and step value saved in the application by onPause, so
		// they survive the activity being recreated.
		tableView.setSelectedSet(getSelectedSet());

		tableView.setIncOrDec(getIncOrDec());

		TableAdapter cellAdapter = new TableAdapter(this, dataModel, layoutParams.getTextSize());
		cellAdapter.addValidator(dataModel);
		tableView.setAdapter(cellAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		BaseApplication app = (BaseApplication)this.getApplication();

		// Created fresh on each resume because onPause cancels and clears the timer, and a
		// cancelled java.util.Timer cannot schedule again.
		this.timer = new Timer();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Object prevActivity = extras.getSerializable(SRC_ACTIVITY);
		}

		this.loadData();

		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");

		// Status polling starts only when a device is set and its connection is open; otherwise
		// the table is shown without live running status.
		if (this.getCurrentDevice() != null && 
				this.getBluetoothConnection() != null && 
					this.getBluetoothConnection().isOpened()) {
			Logger.v(LOG_TAG, "start readStatusFromDevice()");

			// Sets the pending command to CMD_BLUETOOTH_STATUS before polling starts; executeDeviceCmd
			// has no branch for it, so it only marks that no write, read or verify is queued.
			cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
			// First status read 500 ms after resume; later reads are chained from onCompleted.
			this.scheduleToReadDeviceStatus(500);

			prevActivityClass().equals(this.getClass());
			
			// Keeps the screen on while a device is connected; disconnectDevice and onErrored
			// clear the flag.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tableView.requestDraw();

	}

	@Override
	protected void onPause() {
		System.out.println("onPause!!!");
		
		// Clearing the field as well as cancelling stops the chain, because a StatusReader that
		// completes later sees a null timer and does not reschedule.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);

		// Persists the table data, then the view state into the application object, where
		// getScaleFactor, getSelectedSet and getIncOrDec read it back.
		this.saveData();
		this.saveScaleFactor(this.tableView.getScaleFactor());
		this.saveSelectedSet(tableView.getSelectedSet());
		this.saveIncOrDec(tableView.getIncOrDec());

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

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // When back clears an existing selection, super.onKeyDown is not called, so that press
            // only removes the selection.
            if (tableView.clearSelection()) {
                return false;
            }
        }

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {

		// ModelListActivity is started from initData; when it returns RESULT_SELECT_MODEL the data
		// is reinitialised with the application's current model.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {

			doInitData();

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");

		TableView tableV = (TableView)this.findViewById(R.id.jetTableView);

		// The table view supplies the context menu items.
		tableV.addContextMenuItem(menu);
	}


	@Override
	protected void loadData() {

		super.loadData();

		DataManager dataManager = this.getDataManager();

		BaseApplication app = (BaseApplication)getApplication();

		// In multi-model mode, when the loaded data's model differs from the application's, the
		// connection is closed before the application switches to the data's model.
		if (app.isMultiModel() && !app.getModel().equals(dataModel.getModel())) {

			this.disconnectDevice();

			app.setModel(dataModel.getModel());
		}

		DataFile dataFile = dataManager.getCurrentDataFile();

		// Uses the file's display name as title, and falls back to the default injection title
		// when the name is null or empty.
		if (dataFile.getDisplayName() != null && 
				dataFile.getDisplayName().length() > 0) {

			this.setBarTitle(dataFile.getDisplayName());

		} else {

			this.setBarTitle(getString(R.string.title_injection));
		}

		tableView.invalidate();
	}

	@Override
	protected void addOptionMenuItem(SubMenu menuItems) {
		super.addOptionMenuItem(menuItems);

		// The third argument sets the display order, not this call sequence: detail 1, list 2,
		// savedata 3, initdata 4, read 10, write 11, verify 12, connect 13, disconnect 14.
		menuItems.add(1, R.id.action_datalist, 2, "list");
		menuItems.add(1, R.id.action_detail, 1, "detail");
		menuItems.add(1, R.id.action_save_data, 3, "savedata");
		menuItems.add(1, R.id.action_init_data, 4, "initdata");
		menuItems.add(1, R.id.action_connect_device, 13, "connect_device");
		menuItems.add(1, R.id.action_write, 11, "write");
		menuItems.add(1, R.id.action_read, 10, "read");
		menuItems.add(1, R.id.action_verify, 12, "verify");
		menuItems.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		// Visits every item, including those added by super.addOptionMenuItem, and replaces the
		// placeholder titles with string resources; items whose id matches no case keep their
		// title.
		for (int ix = 0; ix < menuItems.size(); ix++) {
			MenuItem item = menuItems.getItem(ix);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist);
				item.setEnabled(true);
				break;
			case R.id.action_save_data:
				item.setTitle(this.getString(R.string.action_save_data));
				item.setEnabled(true);
				break;
			case R.id.action_init_data:
				item.setTitle(R.string.action_init_data);
				item.setEnabled(true);
				break;
			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;
			case R.id.action_device_list:
				item.setTitle(R.string.action_device_list);
				item.setEnabled(true);
				break;
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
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
			}
		}
	}

	@Override
	protected DataManager getDataManager() {
		// A new manager is built on each call.
		return new InjectionDataManager(this, (BaseApplication)getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		return this.dataModel;
	}

	@Override
	protected void beforeStartToWriteDataToDevice() {

    	String message = getString(R.string.message_confirm_write_data);

    	// Continue starts the write; Cancel dismisses without any action.
    	AlertDialog dialog = new AlertDialog.Builder(SheetActivity.this)
    	.setIcon(android.R.drawable.ic_dialog_info)
    	.setTitle(R.string.title_confirm_write)
    	.setMessage(message)
    	.setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						SheetActivity.this.startToWriteDataToDevice();
				}
    	})
    	.setNegativeButton(this.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
		})
    	.show();
     
	}

	/**
	 * write data to device.
	 */
	@Override
	protected void startToWriteDataToDevice() {

		// Stops status polling before the transfer and clears the running marker from the model;
		// read and verify below do the same.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		dataModel.clearRunning();

		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {

    	String message = getString(R.string.message_confirm_read_data);

    	// Continue starts the read; Cancel dismisses without any action.
    	AlertDialog dialog = new AlertDialog.Builder(SheetActivity.this)
    	.setIcon(android.R.drawable.ic_dialog_info)
    	.setTitle(R.string.title_confirm_read)
    	.setMessage(message)
    	.setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						SheetActivity.this.startToReadDataFromDevice();
				}
    	})
    	.setNegativeButton(this.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
		})
    	.show();
     
	}

	/**
	 * read data from device.
	 */
	@Override
	protected void startToReadDataFromDevice() {

		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		dataModel.clearRunning();

		super.startToReadDataFromDevice();

	}

	/**
	 * verify data from device.
	 */
	@Override
	protected void startToVerifyDataFromDevice() {

		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		dataModel.clearRunning();

		super.startToVerifyDataFromDevice();
	}

	@Override
	protected void showDeviceList() {

		// Drops the connection and the current device, sets the pending command to status only,
		// and then starts connecting anew.
		this.disconnectDevice();

		this.setCurrentDevice(null);

		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		this.startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Orientation stays fixed while connecting; the completion handlers unfix it.
		this.fixScreenOrientation();

		this.disconnectDevice();

		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;

		this.startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();

		// Also clears the running marker in the table and releases the keep-screen-on flag.
		dataModel.clearRunning();

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	@Override
	protected void executeDeviceCmd() {

		// Does nothing without an open connection, so a pending command stays set until a
		// connection exists.
		if (this.getBluetoothConnection() == null || 
			!this.getBluetoothConnection().isOpened()) {
			return;
		}

		super.executeDeviceCmd();

		this.hideProgress();

		// The codes match getDeviceWriteCMD, getDeviceReadCMD and getDeviceVerifyCMD.
		// They are reset to 0 after dispatch, so a repeated executeDeviceCmd does not start the
		// same transfer twice.
		if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
			this.onPrepareWriting();
			cmdTargetBlutooth = 0;

		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			this.onPrepareReading();
			cmdTargetBlutooth = 0;

		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
			// A verify started directly does not follow a write, so the flag is cleared and
			// completion reports a plain verify.
			writeAfterVerifyFlg = false;
			this.onPrepareVerifying();
			cmdTargetBlutooth = 0;

		}
	}

	@Override
	protected void sendRequestConnectionCmd() {

		if (this.getBluetoothConnection() == null || 
			!this.getBluetoothConnection().isOpened()) {
			return;
		}

		//通信
		SocketStringTransmit st = new SocketStringTransmit(this.getBluetoothConnection());
		// The device is offered only the current model.
		String[] models = new String[] {this.getModel(), };
		RequestConnection connection = new RequestConnection(st, this, this.getConnectionSocketNo(), models, this.getMaxAvailableVersion());

		BaseApplication app = (BaseApplication)this.getApplication();

		// The device may switch the model only for a read in multi-model mode; onCompleted handles
		// the outcome through connection.modelChanged.
		if (app.isMultiModel() && 
				cmdTargetBlutooth == CMD_BLUETOOTH_READ) {

			connection.canChangeModel = true;

		}

		connection.start();

	}

	@Override
	public void onConnected(boolean result) {
		super.onConnected(result);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);

		Logger.v(LOG_TAG, "onComplete!!");

		if (transmit instanceof RequestConnection) {

			this.hideProgress();

			RequestConnection connection = (RequestConnection)transmit;

			BaseApplication app = (BaseApplication)this.getApplication();

			// When the device changed the model, the pending command runs only after the user
			// dismisses the notice; otherwise it runs at once in the else branch.
			if (connection.modelChanged) {

				this.fixScreenOrientation();

			    // The message is built before app.setModel below, so getModelName still returns
			    // the old model's name and modelToModelName gives the new one.
			    this.notice(
  	                getString(R.string.message_alert_model_changed, 
  	                		app.getModelName(),
  	                		app.modelToModelName(connection.model)),
	                new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {

							BaseApplication app = (BaseApplication)getApplication();
							SheetActivity.this.fixScreenOrientation();
							SheetActivity.this.executeDeviceCmd();
						}
	                });

				// Application and table model both switch to the device's model, and the title
				// falls back to the default.
				app.setModel(connection.model);
				dataModel.setModel(connection.model);
				this.setBarTitle(getString(R.string.title_injection));
				// Returning here skips showConnectionStatus for this path.
				return;

			} else {

				this.executeDeviceCmd();
			}

		} else if (transmit instanceof InjectionWriter) {

	        this.unfixScreenOrientation();

	        this.onInjectionWriten((InjectionWriter)transmit);

	        // A write is always followed by a verify with the flag set. Status polling resumes
	        // only when that verify completes.
	        writeAfterVerifyFlg = true;
	        this.onPrepareVerifying();

		} else if (transmit instanceof InjectionReader) {

	        this.unfixScreenOrientation();

	        this.onInjectionRead((InjectionReader)transmit);

			// Polling resumes after TIMER_PERIOD, and only when the activity is not paused.
			if (!this.isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}

		} else if (transmit instanceof InjectionVerifyer) {

	        this.unfixScreenOrientation();

	        this.onInjectionVerify((InjectionVerifyer)transmit, true);

			if (!this.isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}

		} else if (transmit instanceof StatusReader) {

	        this.unfixScreenOrientation();

	        Logger.v(LOG_TAG, "Status Read!!");

	        this.onStatusRead((StatusReader)transmit);
	        
			// The extra timer check keeps polling stopped after onPause, a transfer start or an
			// error has cleared the timer.
			if (!this.isPaused() && timer != null) {

				this.scheduleToReadDeviceStatus(false);
			}

		} else {

			super.onCompleted(transmit);
		}
		this.showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// Called when a transfer ends incomplete. An incomplete verify shows the verify error
		// notice and resumes polling; any other type is handled as if it had completed.
		super.onCompleted(transmit);

		Logger.v(LOG_TAG, "onComplete!!");

		if (transmit instanceof InjectionVerifyer) {

	        this.unfixScreenOrientation();

	        this.onInjectionVerify((InjectionVerifyer)transmit, false);

			if (!this.isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}
			this.showConnectionStatus();

		} else {
			this.onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);

		Logger.v(LOG_TAG, "onErrored!!");

		// A failed status read stops polling, clears the running marker and forgets the device, so
		// onResume will not restart polling until a device is set again.
		if (transmit instanceof StatusReader) {

			StatusReader reader = (StatusReader)transmit;

			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}

			dataModel.clearRunning();

			this.setCurrentDevice(null);
		}

		// Releases keep-screen-on for any transfer error.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int current) {
		// Progress reports from the transfers move the horizontal progress bar.
		valueProgress(current);
	}

	//////////////////////////////////////////
    private void onPrepareWriting() {

		// The bar starts at 0, and onStatus then moves it as the writer reports progress.
		showHorizontalProgress(this.getString(R.string.message_progress_write_to_device));

		valueProgress(0);

		//通信
		SocketStringTransmit st = new SocketStringTransmit(this.getBluetoothConnection());

		InjectionWriter writer = 
			new InjectionWriter(st, this, 
					this.getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionWriter start");

		// The writer sends the table values held in dataModel.
		writer.setInjectionData(dataModel);
		writer.start();
    }

    private void onPrepareReading() {

		showHorizontalProgress(this.getString(R.string.message_progress_read_from_device));

		//通信
		SocketStringTransmit st = new SocketStringTransmit(this.getBluetoothConnection());

		InjectionReader reader = new InjectionReader(st, this, 
				this.getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionReader start");

		// The reader stores the device's values into dataModel, which the table displays.
		reader.setInjectionData(dataModel);
		reader.start();
    }

    private void onPrepareVerifying() {

		showHorizontalProgress(this.getString(R.string.message_progress_verify_from_device));

		//通信
		SocketStringTransmit st = new SocketStringTransmit(this.getBluetoothConnection());

		InjectionVerifyer verifyer = new InjectionVerifyer(st, this, 
				this.getConnectionSocketNo());
		
		Logger.v(LOG_TAG, "InjectionVerifyer start");
		
		// With the flag true the verifier runs as the check after a write.
		verifyer.setInjectionData(dataModel, writeAfterVerifyFlg);
		verifyer.start();
    }

    private void onInjectionWriten(InjectionWriter transmit) {

		this.hideProgress();

		Logger.v(LOG_TAG, "onCompleted writing to device.");

		// Records the saved time reported by the device into the current data.
		this.getInOutData().setSavedTime(transmit.getDeviceData().getDeviceSavedTime());
	}

    private void onInjectionRead(InjectionReader transmit) {

    	this.hideProgress();

    	// Drawing is re-enabled and forced so the table shows the values just read.
    	tableView.setWillNotDraw(false);
		tableView.invalidate();

		Logger.v(LOG_TAG, "onCompleted reading from device.");

	    this.notice(
	    		this.getString(R.string.message_notice_read_completed),
                new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						SheetActivity.this.unfixScreenOrientation();
					}
                });
	}

    private void onInjectionVerify(final InjectionVerifyer transmit, boolean completed) {

    	this.hideProgress();

    	tableView.setWillNotDraw(false);
		tableView.invalidate();

		// Picks one of three notices: write completed, verify completed, or verify error when the
		// verify ended incomplete. Each dismissal unfixes the orientation.
		if (completed) {

			Logger.v(LOG_TAG, "onCompleted verifying from device.");

			if (writeAfterVerifyFlg) {
			    this.notice(
			    		this.getString(R.string.message_notice_write_completed),
		                new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								SheetActivity.this.unfixScreenOrientation();
							}
		                });
			} else {
			    this.notice(
			    		this.getString(R.string.message_notice_verify_completed),
		                new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								SheetActivity.this.unfixScreenOrientation();
							}
		                });
			}

		} else {

    		Logger.v(LOG_TAG, "onInCompleted verifying from device.");

		    this.notice(
		    		this.getString(R.string.message_error_verify),
	                new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							SheetActivity.this.unfixScreenOrientation();
						}
	                });
		}
	}

	private void onStatusRead(StatusReader reader) {

		RunningStatusAttribute attr = reader.getRunningStatusAttribute();

    	// Passes the scaled throttle position and engine speed to the model, which marks the
    	// matching running position in the table.
    	dataModel.setRunningAt(attr.getScaledThrottlePosition(), 
    					attr.getScaledEngineSpeed());
	}

	//////////////////////////////////////////////
	private TableView.LayoutParams getTableLayoutParams() {

		TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);

		// Sizes are given in density-independent units: cells 30 high and 65 wide, row header 70,
		// text 20.
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);

		return layoutParams;
	}

	/**
	 * One-shot schedule, with delay 0 when execImmediately is true and TIMER_PERIOD (100 ms)
	 * otherwise. The task runs on the timer's own thread, not the UI thread.
	 */
	private void scheduleToReadDeviceStatus(boolean execImmediately) {Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

		// Each call cancels the previous timer and replaces the field with a new Timer that runs
		// one task.
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
		this.timer.schedule(new TimerTask() {
            public void run() {
                readStatusFromDevice();
            }
        }, execImmediately ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same one-shot schedule with an explicit delay in milliseconds, used by onResume with 500.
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

    private void showTimesDialog() {

        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times));
        // Starts at the 1.0 multiplier.
        spinner.setSelection(Arrays.binarySearch(times, 1.0f));

        new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_times)
                .setView(spinner)
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Object value = spinner.getSelectedItem();
                        // Multiplies each selected cell by the chosen factor and truncates to int:
                        // 120 × 1.5 gives 180, and 33 × 0.7 = 23.1 gives 23.
                        tableView.setValue(value, new CellValueConverter() {
							@Override
							public Object convert(Object curValue, Object arg) {

								try {
									// A cell whose text is not an integer, such as "12.5", or any
									// other failure makes the converter return 0 for that cell.
									int cur = Integer.valueOf(curValue.toString());
									float val = Float.valueOf(arg.toString());

									return new Integer((int)(cur * val));

								} catch (Exception e) {

									return new Integer(0);
								}
							}
                        });
                        // Both buttons close the context menu that opened this dialog.
                        closeContextMenu();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        closeContextMenu();
                    }
                })
                .show();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only logs the action and coordinates; actions other than the four listed log an empty
		// name. Returning false leaves the event unconsumed.
		int action = event.getAction();

		String strAction = "";
		switch (action) {
		case MotionEvent.ACTION_CANCEL:

			strAction = "ACTION_CANCEL";
			break;

		case MotionEvent.ACTION_MOVE:

			strAction = "ACTION_MOVE";
			break;

		case MotionEvent.ACTION_UP:

			strAction = "ACTION_UP";
			break;

		case MotionEvent.ACTION_DOWN:

			strAction = "ACTION_DOWN";
			break;
		}

		Logger.v("activity - MotionEvent", "action = " + strAction + 
				", x = " + String.valueOf(event.getX()) +  ", y = " + String.valueOf(event.getY()));

		return false;
	}

    //////////////////////////////////////////////////////////////////////
    //* 画面維持
    public void saveScaleFactor(float scaleFactor) {
    	((BaseApplication)this.getApplication()).scaleFactorOfSheet = scaleFactor;
    }

    /**
     * Scale of the table, kept in the application so it outlives this activity instance.
     */
    public float getScaleFactor() {
    	return ((BaseApplication)this.getApplication()).scaleFactorOfSheet;
    }

    public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
    	((BaseApplication)this.getApplication()).selectedSetOnSheet = selectedSet;
    }

    /**
     * Returns an empty set when nothing has been saved, so the table never receives null.
     */
    public Set<TableView.Selected> getSelectedSet() {
    	BaseApplication app =((BaseApplication)this.getApplication()); 
    	if (app.selectedSetOnSheet != null) {
    		return app.selectedSetOnSheet;
    	} else {
    		return new HashSet<TableView.Selected>();
    	}
    }

    public void saveIncOrDec(Integer value) {
    	((BaseApplication)this.getApplication()).applicationStatus.incOrDecValue = value;
    }

    public Integer getIncOrDec() {
    	// Step value used by the table's increase/decrease, also kept in the application.
    	return ((BaseApplication)this.getApplication()).applicationStatus.incOrDecValue;
    }

	@Override
	protected void initData() {
		BaseApplication app = (BaseApplication)this.getApplication();

		// Multi-model: disconnect, then let the user choose a model, with the result handled in
		// onActivityResult. Otherwise, a template list when templates exist, or a confirmation
		// before resetting.
		if (app.isMultiModel()) {

			this.disconnectDevice();

			Intent intent = new Intent(this, ModelListActivity.class);
			this.startActivityForResult(intent, 0);

		} else {
			if (app.hasTemplate()) {

				// The picker lists the names from the "template" extract.
				DialogFragment dialog = selectTemplateDialogFragment.
						newInstance(this.getDataManager().extractList("template"));
		        dialog.show(getSupportFragmentManager(), "templateSelect");

			} else {
		    	String message = getString(R.string.message_confirm_init_data);

		    	AlertDialog dialog = new AlertDialog.Builder(SheetActivity.this)
		    	.setIcon(android.R.drawable.ic_dialog_info)
		    	.setTitle(R.string.title_confirm_delete)
		    	.setMessage(message)
		    	.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								SheetActivity.this.doInitData();
						}
		    	})
		    	.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
				})
		    	.show();
			}
		}

	}

	protected void doInitData() {
		DataManager dataManager = this.getDataManager();
		BaseApplication app = (BaseApplication)this.getApplication();

		try {

			// Switches to the "default" data name. An IOException is ignored, and loading goes on
			// with the current name.
			dataManager.setCurrentDataName("default");

		} catch (IOException e) {
		}

		// The model is read before loading so it can be reapplied afterwards. super.loadData skips
		// this class's override and its model-switching check.
		String model = app.getModel();

		super.loadData();

		dataModel.setModel(model);

		app.setModel(model);

		// A reset map has no saved time, the new-map title and an empty comment.
		this.getInOutData().setSavedTime("");
    	this.getInOutData().setTitle(getString(R.string.new_map_title));
    	this.getInOutData().setComment("");

    	// Only multi-model mode resets the bar title here.
    	if (app.isMultiModel()) {
    		this.setBarTitle(getString(R.string.title_injection));
    	}

		tableView.requestDraw();
	}

	protected void doInitTemplateData(String template) {
		DataManager dataManager = this.getDataManager();
		try {

			// Copies the chosen template into the current data; a failure is logged and the reset
			// still runs.
			dataManager.copyDataFromExtract("template", template);

		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
		}

		this.doInitData();

	   	// Set after doInitData because that method clears the comment.
	   	this.getInOutData().setComment("Original from " + template);
	}

    /**
     * Template picker whose list travels in the fragment arguments, so it is still there when the
     * dialog is recreated.
     */
    public static class selectTemplateDialogFragment extends DialogFragment {

    	public static selectTemplateDialogFragment newInstance(String[] templateList) {

    		selectTemplateDialogFragment idf = new selectTemplateDialogFragment();
	        Bundle bundle = new Bundle();
	        bundle.putStringArray("list", templateList);
	        idf.setArguments(bundle);
	        return idf;
    	}

        @Override
        public Dialog onCreateDialog(Bundle savedInstranceState) {

        	final String[] templateList = getArguments().getStringArray("list");

            return new AlertDialog.Builder(getActivity())
                   .setTitle(R.string.title_template_selection)
                   .setItems(templateList, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {

                    	   if (templateList != null) {
                    		   // The tapped row indexes the list; the chosen name is passed to the
                    		   // hosting SheetActivity.
                    		   String template = templateList[whichButton];
                        	   if (template != null) {
                        		   ((SheetActivity)getActivity()).doInitTemplateData(template);
                        	   }
                    	   }

                    	   dismiss();
                       }
                   }
            ).create();
        }
    }

	/**
	 * Command codes for the parent class's write, read and verify requests.
	 */
	@Override
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE;
	}
	
	@Override
	protected int getDeviceReadCMD() {
		return CMD_BLUETOOTH_READ;
	}
	
	@Override
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY;
	}
}
