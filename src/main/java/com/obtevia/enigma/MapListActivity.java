/*
 * Lets the user pick one of four maps for a connected device and writes that choice to the device
 * over a Bluetooth socket. cmdTargetBlutooth records which job to run once a connection is ready:
 * onResume and the device-list actions queue a parameter read, and the OK button queues a write.
 * onRequestConnectionRecieved then starts a ParameterReader, ParameterWriter or ParameterVerifyer.
 * Their results come back through onCompleted or onInCompleted, which check the stored map in the
 * list, chain a write into a verify and restart a five-second status timer. The timer is cancelled
 * before each read, write request or verify and on pause, and the paused flag keeps finished jobs
 * from rescheduling it.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapListActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String LOG_TAG = "MapListActivity";
	/**
	 * Delay in milliseconds before each status read: 5 × 1000 = 5000 ms after the previous result.
	 */
	private static final int TIMER_PERIOD = 5 * 1000;

    ArrayAdapter<String> adapter;
    private ListView listView;
	private Button okButton;

    /**
     * The one pending status-read timer. Null means none is scheduled, and onStatusRead
     * reschedules only while it is non-null.
     */
    Timer timer;
    Handler mHandler = new Handler();

    /**
     * Set by onItemLongClick to the map index of the long-pressed row, which is the list position
     * minus the header row.
     */
    private Integer selectedIndex = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.choice_list);
    	listView = (ListView) findViewById(R.id.choice_list_view);
    	okButton = (Button) findViewById(R.id.ok_choice);
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prepareWritingParameters();
			}
		});
    	
    	BaseApplication app = (BaseApplication) getApplication();
    	app.getMakers();

      	// Map strings 0 to 3 fill the adapter, and the header added next takes list position 0. So
      	// map n sits at position n + 1, and each checked-position lookup here adds or subtracts
      	// that one.
      	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, maps());
      	listView.addHeaderView(makeHeaderView());
        listView.setAdapter(adapter);
        // Single-choice mode makes getCheckedItemPosition return the one checked row, which
        // getSelectedMap turns into the map to write.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        registerForContextMenu(listView);
    }
    

    
    @Override
    public void onResume() {
    	super.onResume();

    	if (((BaseApplication)getApplication()).isMultiModel()) {
    		setBarTitle(getString(R.string.title_map_setting));
    	}

    	updateToDiscounetedStatus();

		Logger.v(LOG_TAG, "connect to device");
		// With no open connection, a new one is started with a read queued. With a connection
		// already open, the read is queued and executeDeviceCmd runs it at once.
		if (getBluetoothConnection() == null  ||  !getBluetoothConnection().isOpened()) {
    		connectDevice();
    	} else {
    		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
    		executeDeviceCmd();
    	}
    }
    
    @Override
    public void onPause() {
    	// The screen is marked paused before the timer is cancelled, so a result that arrives
    	// afterwards sees isPaused and does not start a new timer.
    	this.setPaused(true);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
    }
    
    @Override
    protected void addSettingMenuItem(SubMenu sub) {
    	super.addSettingMenuItem(sub);
        for (int i = 0; i < sub.size(); i++) {
        	MenuItem item = sub.getItem(i);
        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    		switch (item.getItemId()) {
    		case R.id.action_limiter_setting:
        		item.setTitle(R.string.action_limiter_setting);
        		item.setEnabled(true);
    			break;
    		// The map entry is the only one in this submenu that is left disabled.
    		case R.id.action_map:
        		item.setTitle(R.string.action_map);
        		item.setEnabled(false);
    			break;
    		case R.id.action_mode_setting:
        		item.setTitle(R.string.action_mode_setting);
        		item.setEnabled(true);
    			break;
    		case R.id.action_pump:
        		item.setTitle(R.string.action_pump);
        		item.setEnabled(true);
    			break;
    		case R.id.action_tps_setting:
        		item.setTitle(R.string.action_tps_setting);
        		item.setEnabled(true);
    			break;
    		}
       }
	}
    
    @Override
    protected void showDeviceList() {
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}
    
    @Override
    protected void connectDevice() {
    	disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
    }
    
    @Override
    protected void addOptionMenuItem(SubMenu sub) {
    	super.addOptionMenuItem(sub);
        // The connect and disconnect entries get orders 13 and 14, so they sort after
        // lower-ordered items. The loop then shows every entry in the action bar and enables both
        // of them.
        sub.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
        sub.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");
        for (int i = 0; i < sub.size(); i++) {
        	MenuItem item = sub.getItem(i);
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
    		}
       }
    }
    
    @Override
    protected void showConnectionStatus() {
		super.showConnectionStatus();
		// The OK button follows the connection: it can be pressed only while a socket is open, and
		// a null or closed connection disables it.
		if (getBluetoothConnection() == null  ||  !getBluetoothConnection().isOpened()) {
			okButton.setEnabled(false);
		} else {
			okButton.setEnabled(true);
		}

	}
    
	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
    	Logger.v(LOG_TAG, "onComplete!!");
    	
		super.onCompleted(transmit);

		// Each finished transmit type leads to the next step. A connection reply runs the queued
		// command. A status reply triggers a full parameter read when none are held, or else
		// continues polling. Reader, writer and verifier results go to their handlers.
		if (transmit instanceof RequestConnection) {
	    	Logger.v(LOG_TAG, "onComplete 1 !!");
			RequestConnection req = (RequestConnection) transmit;
			onRequestConnectionRecieved();
		} else if (transmit instanceof StatusReader) {
	    	Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) {
				readParameters();
			} else {
				onStatusRead((StatusReader) transmit);
			}
		} else if (transmit instanceof ParameterReader) {
	    	Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);
			if (getBluetoothConnection() != null  &&  getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if (transmit instanceof ParameterWriter) {
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) transmit);
			if (getBluetoothConnection() != null  &&  getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if (transmit instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVerify((ParameterVerifyer) transmit, true);
			if (getBluetoothConnection() != null  &&  getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else {
			super.onCompleted(transmit);
		}
	}
	
	/**
	 * Mirrors onCompleted branch for branch. The only difference is that the verifier result is
	 * passed with complete false, so the user sees the verify error instead of the success notice.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {

		Logger.v(LOG_TAG, "onComplete!!");
    	
		super.onCompleted(transmit);

		if (transmit instanceof RequestConnection) {
	    	Logger.v(LOG_TAG, "onComplete 1 !!");
			RequestConnection req = (RequestConnection) transmit;
			onRequestConnectionRecieved();
		} else if (transmit instanceof StatusReader) {
	    	Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) {
				readParameters();
			} else {
				onStatusRead((StatusReader) transmit);
			}
		} else if (transmit instanceof ParameterReader) {
	    	Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);
			if (getBluetoothConnection() != null  &&  getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if (transmit instanceof ParameterWriter) {
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) transmit);
			if (getBluetoothConnection() != null  &&  getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if (transmit instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVerify((ParameterVerifyer) transmit, false);
			if (getBluetoothConnection() != null  &&  getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else {
			super.onCompleted(transmit);
		}
	}
	
    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		// Clearing the held parameters also disables OK, so nothing can be written until a new
		// read succeeds.
		updateToDiscounetedStatus();

		// A failed parameter read leaves no valid values, so the map choice is cleared.
		if (transmit instanceof  ParameterReader) {
			listView.clearChoices();
		}

    }
    
    @Override
    public void onFailedToOpenConnection() {
    		Logger.v(LOG_TAG, "onFailedToOpenConnection");
    		updateToDiscounetedStatus();
			super.onFailedToOpenConnection();
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int status) {
    }
    
    @Override
    protected void executeDeviceCmd() {
		// Runs the queued command only when the connection is already open, then clears the
		// target. Otherwise the target stays set for the RequestConnection branch of onCompleted
		// to pick up.
		if (getBluetoothConnection() != null  && getBluetoothConnection().isOpened()  ) {
			onRequestConnectionRecieved();
			cmdTargetBlutooth = 0;
		}
	}
    
    /**
     * Maps the queued target to its job; a value matching none of the three constants starts
     * nothing.
     */
    private void onRequestConnectionRecieved() {
		if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
			readParameters();
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
			writeParameters();
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
			verifyParameters();
		}
	}
    
	private void onStatusRead(StatusReader transmit) {
    	Logger.v(LOG_TAG, "onStatusRead");

		showConnectionStatus();
		// Polling continues only while the screen is active and a timer still exists. Read,
		// verify, the OK button and pause all null the timer, so a status reply arriving after
		// those does not restart it.
		if (!isPaused()  &&  timer != null) {
			scheduleToReadDeviceStatus(false);
		}
    }
    
	private void onParametersRead(ParameterReader transmit) {
		hideProgress();
    	Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");

		DeviceParameters deviceParams = transmit.getParameters();
		// The stored map index is shifted by the header row: a stored map 2 checks list position
		// 3.
		listView.setItemChecked(deviceParams.getMap() + 1, true);

		// Keeps the read parameters as the object that writeParameters later edits and sends, so
		// fields it does not set keep the values just read.
		setDeviceParameters(deviceParams);

		showConnectionStatus();
		okButton.setEnabled(true);

		unfixScreenOrientation();

		if (!isPaused()  ) {
			scheduleToReadDeviceStatus(false);
		}
	}
	
    
	private void onParameterWrite(ParameterWriter transmit) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
		// OK stays disabled from the end of the write until the verify result, where
		// onParameterVerify enables it again.
		okButton.setEnabled(false);
		verifyParameters();
	}
	
	/**
	 * complete is true when called from onCompleted and false when called from onInCompleted. On
	 * failure, the error notice also releases the screen orientation when it is dismissed.
	 */
	private void onParameterVerify(ParameterVerifyer transmit, boolean complete) {
		hideProgress();
		showConnectionStatus();

		if (complete) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");

			transmit.getParameters();

			notice(getString(R.string.message_notice_write_map));
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
		}
		if (!isPaused()  ) {
			scheduleToReadDeviceStatus(false);
		}
		okButton.setEnabled(true);
	}
	
	private void readParameters() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_read_from_device));

		// Each read gets a new string transmitter over the current connection and an empty
		// DeviceParameters for the reader to fill.
		SocketStringTransmit trs = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterReader pr = new ParameterReader(trs, this,getConnectionSocketNo());
		DeviceParameters dpm = new DeviceParameters();
		pr.setParameters(dpm);

		Logger.v(LOG_TAG, "onComplete - ParameterReader start");

		pr.start();
    }

	/**
	 * Cancels polling first, then queues the write and reconnects. writeParameters runs once the
	 * connection reply arrives.
	 */
	private void prepareWritingParameters() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
		startConnectingToDevice();
	}
	
	private void writeParameters() {
		SocketStringTransmit trs = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterWriter pr = new ParameterWriter(trs, this,getConnectionSocketNo());
		
		// Needs parameters from an earlier read, because it edits them in place. The checked map
		// (list position minus the header) and three values from inherited getters are set before
		// sending.
		getDeviceParameters().setMap(getSelectedMap());
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());

		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		pr.setParameters(getDeviceParameters());

		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");

		// Orientation stays fixed until the writer's result arrives, where onCompleted or
		// onInCompleted releases it.
		fixScreenOrientation();

		pr.start();
    }
 
	private void verifyParameters() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));

		SocketStringTransmit trs = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterVerifyer pr = new ParameterVerifyer(trs, this,getConnectionSocketNo());
		// Verifies against the same parameters object that was just written, holding the values
		// the user chose.
		pr.setParameters(getDeviceParameters());

		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");

		pr.start();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		listView.setSelection(position);
		Logger.d("onItemClick", "position: " + String.valueOf(position - 1));
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position == 0) {
			return false;
		}
		// Position 0 is the header and is ignored. Other rows map to position − 1; for example,
		// the row at position 3 gives index 2.
		int index = position - 1;
		Logger.d("onItemLongClick", "position: " + String.valueOf(index));
		this.selectedIndex = index;
		return false;
    }
	
    private String[] maps() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.value_map_0));
        list.add(getString(R.string.value_map_1));
        list.add(getString(R.string.value_map_2));
        list.add(getString(R.string.value_map_3));
        return list.toArray(new String[list.size()]);
    }
    
    private View makeHeaderView() {
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           // カスタムビューを設定
           View customView = inflater.inflate(R.layout.list_header, null);
           // タイトルを設定
           ((TextView) customView.findViewById(R.id.listview_header_text)).setText(getString(R.string.message_select_model));

           return customView;
    }
    
    /**
     * Replaces any pending timer with a new one that fires once, immediately if now is true and
     * after TIMER_PERIOD otherwise. readStatusFromDevice then runs on the timer's own non-daemon
     * thread, and the status reply schedules the next read.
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
    	}, now ? 0L : TIMER_PERIOD);
    }
    
    /**
     * Drops the held parameters, so a later StatusReader result triggers a full read. Then
     * refreshes the status and disables OK.
     */
    private void updateToDiscounetedStatus() {
    	setDeviceParameters(null);
		showConnectionStatus();
		okButton.setEnabled(false);
    }
    
    private int getSelectedMap() {
        // Subtracts the header row: a checked position 4 writes map 3. With nothing checked,
        // ListView reports -1, which gives -2.
        return listView.getCheckedItemPosition() - 1;
    }


}
