/*
 * Runs an Android screen for editing pump settings held in one PumpData: an on/off pair of check
 * boxes, a time spinner, and two grids of values whose edits also update two line charts through
 * the OnValueChanged callbacks. Device transfers run through the base activity. A pending command
 * code is run by executeDeviceCmd once a RequestConnection completes, which starts a PumpReader,
 * PumpWriter or PumpVerifyer, and results come back through onCompleted or onInCompleted. Every
 * write is followed by a verify with writeAfterVerifyFlg set, so one result message covers both
 * steps. A shared one-shot Timer polls device status between transfers, and each transfer start
 * cancels it. Grid and chart sizes are measured once per resume, on the first window focus gain.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.PumpReader;
import com.obtevia.enigma.device.PumpVerifyer;
import com.obtevia.enigma.device.PumpWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.PumpData;
import com.obtevia.enigma.io.PumpDataManager;
import com.obtevia.enigma.model.PumpPercentModel;
import com.obtevia.enigma.model.PumpQuantityModel;
import com.obtevia.enigma.widget.PumpAdapter;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PumpSettingActivity extends AbstractActivity
	implements ObservableScrollView.ScrollViewListener, PumpQuantityAdapter.OnValueChanged, PumpPercentAdapter.OnValueChanged, DeviceTransmitCallback
{
	public static final String SRC_ACTIVITY = "SrcActivity";
	
    private static final String LOG_TAG = "PumpSettingActivity";

    /**
     * Chart height as a fraction of its width, chosen by orientation; for example a 900 px wide
     * chart gets 675 px in portrait and 450 px in landscape.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;
    private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
    
    /**
     * Width limit compared against pxTpDpi of the chart width; above it, the chart width is
     * replaced by dpiToPx of this value.
     */
    private static final int MAX_CHART_VIEW_WIDTH = 500;
    
    /**
     * Margins passed through dpiToPx and counted on both sides of each grid cell when working out
     * columns and grid height.
     */
    private static final int PUMP_SETTING_EDIT_HOR_MARGIN = 5;
    private static final int PUMP_SETTING_EDIT_VER_MARGIN = 5;
    
    /**
     * Delay in milliseconds before the status read that scheduleToReadDeviceStatus(false)
     * schedules.
     */
    private static final int TIMER_PERIOD = 5000;

    /**
     * Pending status-read timer, or null. Each transfer start cancels and clears it so that a
     * status read does not run during a read, write or verify.
     */
    Timer timer;
    /**
     * Created with the activity, so runnables posted here run on the main thread; chart and grid
     * updates go through it.
     */
    Handler handler = new Handler();

	/**
	 * The single object this screen edits. getInOutData returns it, so base-class load and save,
	 * the grid adapters and the device readers and writers all act on the same instance.
	 */
	private PumpData pumpData;
	
	private LineChartView pumpQuantityChartView;
	private LineChartView pumpPercentChartView;
	
	/**
	 * Models given to the charts in onCreate; the value-change callbacks update these and then
	 * redraw the matching chart.
	 */
	private PumpQuantityModel pumpQuantityModel;
	private PumpPercentModel pumpPercentModel;
	
	/**
	 * True while a verify is running as the second step of a write, so onPumpVerify reports the
	 * write as complete. It is false for a verify started by the verify command.
	 */
	private boolean  writeAfterVerifyFlg;
	
	/**
	 * Cleared in each onResume and set once sizing is done. This stops later focus gains, such as
	 * after a dialog closes, from measuring and resizing again.
	 */
	private boolean  isLayouted;;
    
	/**
	 * Empty here, so the call from doInitData does nothing on this screen.
	 */
	@Override
	protected void toPumpSetting(){}
	
    /**
     * Builds the widgets and the charts. Values come later, in onResume, after loadData has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Cleared before the base class runs, so a new instance never starts in the
    	// write-then-verify state.
    	writeAfterVerifyFlg = false;
    	
        super.onCreate(savedInstanceState);
        
        //閲覧データ(編集データ)の取得
        pumpData = new PumpData();

        setContentView(R.layout.pump_setting);
        getSupportActionBar().setTitle(R.string.title_pump_setting);

        Spinner timeSpinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
        // Any selection change writes the spinner's value back into pumpData in milliseconds. The
        // position argument is not used; the value is read from the spinner itself.
        timeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
        	{
        		onSelectPumpTime((Spinner)findViewById(R.id.pumpTimeSpinner));
        	}

        	public void onNothingSelected(AdapterView<?> parent) {
        	}
		});

        ((CheckBox)findViewById(R.id.pumpOffCheckBox)).setChecked(true);
        
        ((CheckBox)findViewById(R.id.pumpOnCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// The off box is checked before these listeners are attached, so that starting state
			// does not pass through onChangePumpSwitch or change pumpData.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangePumpSwitch((CheckBox)buttonView, isChecked);
			}
		});
        
        ((CheckBox)findViewById(R.id.pumpOffCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangePumpSwitch((CheckBox)buttonView, isChecked);
			}
		});
        
        // The scroll listener only logs positions (see onScrollChanged).
        ObservableScrollView scroll = (ObservableScrollView)findViewById(R.id.pumpSettingScrollView);
        scroll.setOnScrollViewListener(this);
        
        pumpQuantityChartView = (LineChartView)findViewById(R.id.pumpQuantityChartView);
        pumpPercentChartView = (LineChartView)findViewById(R.id.pumpPercentChartView);

        // The models wrap the lists from pumpData, and the charts get these models below.
        pumpQuantityModel = new PumpQuantityModel(pumpData.getQuantities());
        pumpPercentModel = new PumpPercentModel(pumpData.getPercentDatas());
        
        pumpQuantityChartView.setModel(pumpQuantityModel);
        // Font and axis-note sizes are 16 converted by dpiToPx, so the text keeps the same size
        // across screen densities.
        pumpQuantityChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        pumpPercentChartView.setModel(pumpPercentModel);
        pumpPercentChartView.setFontSize(DeviceUtils.dpiToPx(16, this));

        pumpQuantityChartView.setXAxisNote(getString(R.string.note_chart_throttle));
        pumpQuantityChartView.setYAxisNote(getString(R.string.note_chart_quantity));
        pumpPercentChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));
        pumpPercentChartView.setYAxisNote(getString(R.string.note_chart_percent));
        
        pumpPercentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
        pumpQuantityChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
        
        // Must run before onResume, because setPumpTime reads the spinner's ArrayAdapter and
        // getPumpTime casts its items to Float.
        initPumpTime();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Forces grids and charts to be measured again on the next focus gain, because sizes may
        // differ after a resume such as a rotation.
        isLayouted = false;

        // If the connection is already open, the status read starts now and does not wait for a
        // reconnect.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            readStatusFromDevice();
        }
        
        //非適用データはタイトルに表示する
        BaseApplication app = ((BaseApplication)this.getApplication());
        if(app.isMultiModel()){
        	setBarTitle(getString(R.string.title_pump_setting));
        }

        getIntent().getExtras();
        
        // Data is loaded before the adapters are built, so the grids show the loaded lists and not
        // the empty ones created in onCreate.
        loadData();
        
    	GridView quantityGrid = (GridView)findViewById(R.id.pumpQuantityGridView);
    	PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, pumpData.getQuantities());
        quantityAdapter.setOnValueChanged(this);
    	quantityGrid.setAdapter(quantityAdapter);
    	
    	GridView percentGrid = (GridView)findViewById(R.id.pumpPercnetGridView);
    	PumpPercentAdapter percentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, pumpData.getPercentDatas());
    	percentAdapter.setOnValueChanged(this);
    	percentGrid.setAdapter(percentAdapter);
    	
    	// Checking the on box here also fires onChangePumpSwitch, which sets the off box to the
    	// opposite state and writes the same value back into pumpData.
    	setSwitchOn(pumpData.isSwitchOn());
    	setPumpTime(pumpData.getTime());
    }

    @Override
    public void onPause()
    {
        // Data is saved first, then the status timer is stopped so that no read fires while the
        // screen is paused.
        saveData();

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Choosing a model resets the screen to the default data straight away, without the
    	// confirmation that initData shows.
    	if(resultCode == ModelListActivity.RESULT_SELECT_MODEL)
    	{
    		doInitData();
    	}
    	else
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
 // 設定メニューの表示
	@Override
	protected void addSettingMenuItem(SubMenu settingMenu) {
		// Every setting entry is shown in the action bar. The entry for the pump screen is
		// disabled because it opens this screen; items with other ids only get the show-as-action
		// flag.
		super.addSettingMenuItem(settingMenu);
		
		//メニューの名前設定
		MenuItem item;
		for (int i = 0; i < settingMenu.size(); i++) {
			item = settingMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId())
			{
				case R.id.action_tps_setting:
					item.setTitle(R.string.action_tps_setting);
					item.setEnabled(true);
					break;
				case R.id.action_limiter_setting:
					item.setTitle(R.string.action_limiter_setting);
					item.setEnabled(true);
					break;
				case R.id.action_pump:
					item.setTitle(R.string.action_pump);
					item.setEnabled(false);
					break;
			}
		}
	}
    
    @Override
    public void onWindowFocusChanged(boolean isWindowFocused)
    {
        super.onWindowFocusChanged(isWindowFocused);

		// Sizing needs real view sizes, which are only known after layout. The first focus gain
		// after a resume is the point used.
		if (isWindowFocused && isLayouted == false)
        {
			GridView quantityGrid;
			PumpQuantityAdapter quantityAdapter;
			GridView percentGrid;
			PumpPercentAdapter percentAdapter;

			quantityGrid = (GridView)findViewById(R.id.pumpQuantityGridView);
			quantityAdapter = (PumpQuantityAdapter)quantityGrid.getAdapter();
	    	
	    	layoutGridView(quantityGrid, quantityAdapter);

	    	percentGrid = (GridView)findViewById(R.id.pumpPercnetGridView);
	    	percentAdapter = (PumpPercentAdapter)percentGrid.getAdapter();
	    	
	    	layoutGridView(percentGrid, percentAdapter);
			layoutSurfaceView(pumpPercentChartView);
			layoutSurfaceView(pumpQuantityChartView);
			
			isLayouted = true;
        }
    }
    
    /**
     * Restores the base data, then fills a blank version or model name with the current ones. The
     * bar title shows the data file's display name, or the screen title when that name is null or
     * empty.
     */
    @Override
    protected void loadData()
    {
    	super.loadData();
    	
    	DataFile dataFile = getDataManager().getCurrentDataFile(); 
    	
    	if(getInOutData().getVersion().equals(""))
        {
        	getInOutData().setVersion(getDataVersion());
        }
        if(getInOutData().getModelName().equals(""))
        {
        	getInOutData().setModelName(getDataModelName());
        }
        
        if(dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0)
    	{
    	    setBarTitle(dataFile.getDisplayName());
    	}else{
    		setBarTitle(getString(R.string.title_pump_setting));
    	}
    	
    }

    
    /**
     * The fourth argument of add is the order, so the menu shows detail (1), datalist (2),
     * initdata (3), savedata (4), read (10), write (11), verify (12), connect (13) and disconnect
     * (14). The literal titles are replaced with string resources in the loop below.
     */
    @Override
    protected void addOptionMenuItem(SubMenu optionMenu) {
        super.addOptionMenuItem(optionMenu);
        
        optionMenu.add(1, R.id.action_detail, 1, "detail");
        optionMenu.add(1, R.id.action_datalist, 2, "datalist");
        optionMenu.add(1, R.id.action_save_data, 4, "savedata");
        optionMenu.add(1, R.id.action_init_data, 3, "initdata");
        optionMenu.add(1, R.id.action_connect_device, 13, "device_list");
        optionMenu.add(1, R.id.action_write, 11, "write");
        optionMenu.add(1, R.id.action_read, 10, "read");
        optionMenu.add(1, R.id.action_verify, 12, "verify");
        optionMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

        //メニューの名前設定
        MenuItem item;
        for (int i = 0; i < optionMenu.size(); i++) {
            item = optionMenu.getItem(i);

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            switch (item.getItemId()) {
            
            case R.id.action_detail:
                item.setTitle(R.string.action_detail);
	            item.setEnabled(true);
                break;
            case R.id.action_datalist:
                item.setTitle(R.string.action_datalist_pump);
	            item.setEnabled(true);
                break;
            case R.id.action_save_data:
                item.setTitle(getString(R.string.action_save_data_pump));
	            item.setEnabled(true);
                break;
            case R.id.action_init_data:
                item.setTitle(R.string.action_init_data_pump);
	            item.setEnabled(true);
                break;
            //Bluetooth接続関連：ここから
            case R.id.action_connect_device:
            	item.setTitle(R.string.action_connect_device);
	            item.setEnabled(true);
                break;
            case R.id.action_write:
            	item.setTitle(R.string.action_write_pump);
	            item.setEnabled(true);
                break;
            case R.id.action_read:
            	item.setTitle(R.string.action_read_pump);
	            item.setEnabled(true);
                break;
            case R.id.action_verify:
            	item.setTitle(R.string.action_verify_pump);
	            item.setEnabled(true);
	            break;
            case R.id.action_disconnect_device:
                item.setTitle(R.string.action_disconnect_device);
	            item.setEnabled(true);
                break;
           //Bluetooth接続関連：ここまで
            }
        }
    }
    
    /**
     * Asks for confirmation first; only the positive button calls doInitData, and cancel leaves
     * the data as it is.
     */
    @Override
    protected void initData(){
        BaseApplication app = ((BaseApplication)this.getApplication());
    	String message = getString(R.string.message_confirm_init_pump_data);
    	new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_delete)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	doInitData();
                }
            })
        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    };
    /**
     * Switches to the "default" data and rebuilds the editors from it. If that switch throws
     * IOException, an error is shown and nothing on screen changes.
     */
    protected void doInitData(){
        BaseApplication app = ((BaseApplication)this.getApplication());

        DataManager manager = getDataManager();
        try {
			manager.setCurrentDataName("default");
		} catch (IOException e) {
			error(getString(R.string.message_error_read));
			return;
		}
        // The header fields are reset after loadData, so the values read from the default file are
        // replaced by a blank saved time and comment, the current model name and a new title.
        loadData();
        
        //各種パラメータを初期化する。
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle(getString(R.string.new_pump_title));
        getInOutData().setComment("");
        toPumpSetting();
    	
    	pumpData.setSwitchOn(false);
    	// Time is kept in milliseconds (getPumpTime multiplies the spinner's seconds by 1000).
    	// setPumpTime then selects the last entry whose value is not above 500.
    	pumpData.setTime(500);
    	
    	// New adapters are needed so the grids show the lists held by the reloaded pumpData.
    	GridView quantityGrid = (GridView)findViewById(R.id.pumpQuantityGridView);
    	PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, pumpData.getQuantities());
        quantityAdapter.setOnValueChanged(this);
    	quantityGrid.setAdapter(quantityAdapter);
    	
    	GridView percentGrid = (GridView)findViewById(R.id.pumpPercnetGridView);
    	PumpPercentAdapter percentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, pumpData.getPercentDatas());
    	percentAdapter.setOnValueChanged(this);
    	percentGrid.setAdapter(percentAdapter);
    	
    	setSwitchOn(pumpData.isSwitchOn());
    	setPumpTime(pumpData.getTime());
    	
        if(app.isMultiModel()){
        	setBarTitle(getString(R.string.title_pump_setting));
        }
    }
    
    @Override
    protected int getDeviceReadCMD(){
    	// executeDeviceCmd compares these codes with cmdTargetBlutooth.
    	return CMD_BLUETOOTH_READ_PUMP;
    }
    @Override
    protected int getDeviceWriteCMD(){
    	return CMD_BLUETOOTH_WRITE_PUMP;
    }
    @Override
    protected int getDeviceVerifyCMD(){
    	return CMD_BLUETOOTH_VERIFY_PUMP;
    }
    
    @Override
    protected DataManager getDataManager(){
    	// A new manager is built on each call, so no manager state is kept between calls in this
    	// class.
    	return new PumpDataManager(this, (BaseApplication)getApplication());
    }
    
    @Override
    protected InOutData getInOutData(){
    	return pumpData;
    }
    
    /* デバイス操作関係 */
    
    @Override
    protected void executeDeviceCmd(){
    	//Bluetooth接続関連：ここから
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened())
        {
        	// The target is reset to 0 so a later connection completion does not repeat the
        	// command. With no pending command, the screen goes back to polling device status.
        	if(cmdTargetBlutooth == CMD_BLUETOOTH_READ_PUMP){
        		onPreparedReadingPump();
        		cmdTargetBlutooth = 0;
        	}else if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PUMP){
        		onPreparedWritingPump();
        		cmdTargetBlutooth = 0;
        	}else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PUMP){
        		// A verify started by command is a plain check, so the flag is cleared and success
        		// reports "verify completed" and not "write completed".
        		writeAfterVerifyFlg = false;
        		onPreparedVerifyingPump();
        		cmdTargetBlutooth = 0;
        	}else{
	            // With nothing pending, the screen marks itself as reading status and schedules
	            // the next status read after TIMER_PERIOD.
	            setReadingStatus(true);
	            scheduleToReadDeviceStatus(false);
        	}
        }
    	//Bluetooth接続関連：ここまで
        

    }

    //BLUETOOTH関連：ここから
    /* 書込/読み出し/検証の確認ダイアログ表示 */
    @Override
    protected void beforeStartToWriteDataToDevice(){
    	// The write starts only after the user confirms; cancel leaves the device untouched.
    	String message = getString(R.string.message_confirm_write_data);
    	
    	new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_write)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	startToWriteDataToDevice();
                }
            })
        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    }
    
    @Override
    protected void startToWriteDataToDevice(){
        // Status polling stops before the base class begins the connect-and-write sequence.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    	super.startToWriteDataToDevice();
    }
    
    @Override
    protected void beforeStartToReadDataFromDevice(){
    	// The read replaces the on-screen values, so it also needs the user to confirm.
    	String message = getString(R.string.message_confirm_read_pump);
    	
    	new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_read)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	startToReadDataFromDevice();
                }
            })
        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    }
    
	@Override
	protected void startToReadDataFromDevice(){
        // Polling stops before a read, for the same reason as before a write.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    	super.startToReadDataFromDevice();
    }
    @Override
    protected void startToVerifyDataFromDevice(){
        // Polling stops before a verify, for the same reason as before a write.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    	super.startToVerifyDataFromDevice();
    }

    //BLUETOOTH関連：ここまで

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit){
		// Sends each finished transmit to its handler by type. A completed RequestConnection runs
		// the pending command, and the connection status display is refreshed after every case.
		Logger.v(LOG_TAG, "onComplete!!");
    	super.onCompleted(transmit);
    	if (transmit instanceof RequestConnection)
        {
    	  executeDeviceCmd();
        }
        else if (transmit instanceof PumpReader)
        {
            onPumpRead((PumpReader) transmit);
        }
        else if(transmit instanceof PumpWriter)
        {
        	onPumpWrite((PumpWriter) transmit);
        }
        else if (transmit instanceof PumpVerifyer)
        {
        	onPumpVerify((PumpVerifyer)transmit, true);
        }
        else
        {
        	super.onCompleted(transmit);
        }
        showConnectionStatus();
	}
    /**
     * Uses the same dispatch as onCompleted, but a verifier that ends here is reported as a
     * mismatch (success flag false).
     */
    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit)
    {
		Logger.v(LOG_TAG, "onComplete!!");
    	super.onCompleted(transmit);
    	if (transmit instanceof RequestConnection)
        {
    	  executeDeviceCmd();
        }
        else if (transmit instanceof PumpReader)
        {
            onPumpRead((PumpReader) transmit);
        }
        else if(transmit instanceof PumpWriter)
        {
        	onPumpWrite((PumpWriter) transmit);
        }
        else if (transmit instanceof PumpVerifyer)
        {
        	onPumpVerify((PumpVerifyer)transmit, false);
        }
        else
        {
        	super.onCompleted(transmit);
        }
        showConnectionStatus();
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int status)
    {
    	// Transfer progress goes straight to the progress bar shown by showHorizontalProgress.
    	valueProgress(status);
    }
    
    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error)
    {
    	// When a status read fails, the connection is closed and forgotten, the timer is dropped
    	// and the current device is cleared. For any error the keep-screen-on flag is removed.
    	super.onErrored(transmit, error);
    	if (transmit instanceof StatusReader)
    	{
    		StatusReader reader = (StatusReader)transmit;
    		
    		if (getBluetoothConnection() != null)
    		{
    			getBluetoothConnection().disconnect();
    			setBluetoothConneciton(null);
    		}
    		timer = null;
            setCurrentDevice(null);
    	}
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void pumpQuentityChanged(final Integer yValue, final int position)
    {
    	// The update is posted to the UI handler so the model change and redraw run on the main
    	// thread. A cleared cell arrives as null and is plotted as 0.
    	handler.post(new Runnable() {
			public void run() {
				pumpQuantityModel.setYWithX(yValue == null ? 0 : yValue, position);
				pumpQuantityChartView.invalidate();
			}
		});
	}

	@Override
	public void pumpPercentChanged(final Integer yValue, final int position)
    {   
    	handler.post(new Runnable() {
			public void run() {
				pumpPercentModel.setYWithX(yValue == null ? 0 : yValue, position);
				pumpPercentChartView.invalidate();
			}
		});
	}
	

	/**
	 * Stops polling, shows progress and keeps the screen on for the whole transfer, then sends
	 * pumpData over a new string socket wrapper on the current connection.
	 */
	private void onPreparedWritingPump()
	{
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    	
    	showHorizontalProgress(getString(R.string.message_progress_write_to_device));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        SocketStringTransmit socket = new SocketStringTransmit(getBluetoothConnection());
        PumpWriter pumpWriter = new PumpWriter(socket, this, getConnectionSocketNo());
        pumpWriter.setPump(pumpData);
        pumpWriter.start();
	}
	
	/**
	 * The reader gets pumpData as its target; onReadingCompleted later rebuilds the grids and
	 * charts from that same object.
	 */
	private void onPreparedReadingPump()
	{
        SocketStringTransmit socket = new SocketStringTransmit(getBluetoothConnection());

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    	
    	showHorizontalProgress(getString(R.string.message_progress_read_from_device));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        PumpReader pumpReader = new PumpReader(socket, this, getConnectionSocketNo());
        pumpReader.setPump(pumpData);
        Logger.v(LOG_TAG, "onPreparedReadingPump");
        pumpReader.start();
	}
	
	/**
	 * The flag is passed to the verifier. It is true when the verify follows a write and false for
	 * a plain verify.
	 */
	private void onPreparedVerifyingPump()
	{
        SocketStringTransmit socket = new SocketStringTransmit(getBluetoothConnection());
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    	
    	showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        PumpVerifyer pumpVerifyer = new PumpVerifyer(socket, this, getConnectionSocketNo());
        pumpVerifyer.setPump(pumpData, writeAfterVerifyFlg);
        Logger.v(LOG_TAG, "onPreparedReadingPump");
        pumpVerifyer.start();
	}

	private void onPumpRead(PumpReader reader)
    {
		onReadingCompleted();
	}
	
	/**
	 * Records the device's saved time in the data, then verifies straight away. The verify shows
	 * its own progress, so the write's progress bar is hidden first.
	 */
	private void onPumpWrite(PumpWriter writer)
    {
    	hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getInOutData().setSavedTime(writer.getDeviceData().getDeviceSavedTime());
		writeAfterVerifyFlg = true;
		onPreparedVerifyingPump();
	}
	
	
	/**
	 * Ends the read by restarting status polling after TIMER_PERIOD and showing a notice.
	 * Dismissing the notice unlocks the screen orientation.
	 */
	private void onReadingCompleted(){

    	Logger.v(LOG_TAG, "onReadingCompleted");
    	hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scheduleToReadDeviceStatus(false);
        
    	// Adapters and models are built here, and only the swap into the views is posted to the UI
    	// handler.
    	final PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, pumpData.getQuantities());
    	final PumpPercentAdapter pumpPercentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, pumpData.getPercentDatas());
    	final PumpQuantityModel pumpQuantityModel = new PumpQuantityModel(pumpData.getQuantities());
    	final PumpPercentModel pumpPercentModel = new PumpPercentModel(pumpData.getPercentDatas());
    	
    	final PumpSettingActivity activity = this;
		handler.post(new Runnable() {
			public void run() {
		    	pumpQuantityChartView.setModel(pumpQuantityModel);
		    	pumpPercentChartView.setModel(pumpPercentModel);
		    	
		    	pumpQuantityChartView.invalidate();
		    	pumpPercentChartView.invalidate();
		    	
		        final GridView quantityGrid = (GridView)findViewById(R.id.pumpQuantityGridView);
		    	quantityGrid.setAdapter(quantityAdapter);
		    	final GridView percentGrid = (GridView)findViewById(R.id.pumpPercnetGridView);
		    	percentGrid.setAdapter(pumpPercentAdapter);
		        pumpPercentAdapter.setOnValueChanged(activity);
		        quantityAdapter.setOnValueChanged(activity);
		    	// The switch and time widgets are set from the values just read, and their
		    	// listeners write those same values back into pumpData.
		    	setSwitchOn(pumpData.isSwitchOn());
		    	setPumpTime(pumpData.getTime());
			}
		});
        
		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});
    }
    
    /**
     * Ends a verify, hides progress and restarts polling. It picks one of three notices: write
     * completed (success after a write), verify completed (plain verify), or verify error (not
     * successful). Each notice unlocks orientation when dismissed.
     */
    private void onPumpVerify(PumpVerifyer verifier, boolean sccess)
    {
        hideProgress();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scheduleToReadDeviceStatus(false);
		
		if (sccess)
        {
            Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if (writeAfterVerifyFlg)
			{
				notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
			else
			{
				notice(getString(R.string.message_notice_verify_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
        }
        else
        {
            Logger.v(LOG_TAG, "onInCompleted verifying from device.");
            notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
        }
	}

	
	
    /**
     * Fits as many cells as the scroll view's width allows. For example, width 1080, cell width
     * 200 and margin 15 px give 1080 / 230 = 4 columns. Ten cells then need 2 full rows plus 1
     * partial row, so the height is 3 * (cell height + 30) + 10.
     */
    private void layoutGridView(GridView gridView, PumpAdapter adapter)
    {
        ScrollView scroll = (ScrollView)findViewById(R.id.pumpSettingScrollView);
    	int height = scroll.getHeight();
    	int width = scroll.getWidth();
		Logger.v(LOG_TAG, "scrollView height/width = " + height + "/" + width);

    	int itemWidth = adapter.getWidth();
    	int itemHeight = adapter.getHeight();
    	
    	int horizontalMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_HOR_MARGIN, this);
    	int verticalMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_VER_MARGIN, this);
    	
    	int columnNum = width / (itemWidth + horizontalMargin * 2);
    	int itemCount = adapter.getCount();
    	gridView.setNumColumns(columnNum);
    	
    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
    	int rowCount = itemCount / columnNum + (itemCount % columnNum > 0 ? 1 : 0);
    	params.height = rowCount * (itemHeight + verticalMargin * 2) + 10;
    	gridView.setLayoutParams(params);
    }

    /**
     * Treats the view as landscape when it is wider than it is tall. If the converted width is
     * above the limit, the width is capped and the height comes from the capped width; otherwise
     * only the height changes, as a ratio of the current width.
     */
    private void layoutSurfaceView(View surfaceview)
    {
    	int height = surfaceview.getHeight();
    	int width = surfaceview.getWidth();
		Logger.v(LOG_TAG, "chart view height/width = " + height + "/" + width);

    	boolean isLandscape = width > height ? true : false;
    	
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)surfaceview.getLayoutParams();
    	
    	if (isLandscape)
    	{
    		if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH)
    		{
    			params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
            	params.height = (int)(params.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
    		}
    		else
    		{
            	params.height = (int)(width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
    		}
    	}
    	else
    	{
    		if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH)
    		{
    			params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
            	params.height = (int)(params.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
    		}
    		else
    		{
            	params.height = (int)(width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
    		}
    	}
        
        surfaceview.setLayoutParams(params);
    }
    
    /**
     * Keeps the two boxes opposite. Checking "on" unchecks "off". Unchecking "on" checks "off", so
     * both boxes are never left unchecked. The second box's own callback then finds it already
     * opposite and changes nothing, and pumpData receives the on box's final state.
     */
    private void onChangePumpSwitch(CheckBox selectedCheckBox, boolean isChecked)
    {
    	CheckBox onCheckBox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    	CheckBox offCheckBox = (CheckBox)findViewById(R.id.pumpOffCheckBox);
    	
    	if (selectedCheckBox == onCheckBox)
    	{
    		if (offCheckBox.isChecked() == isChecked)
    			offCheckBox.setChecked(!isChecked);
    	}
    	else
    	{
    		if (onCheckBox.isChecked() == isChecked)
    			onCheckBox.setChecked(!isChecked);
    	}
    	
    	pumpData.setSwitchOn(isSwitchOn());
    }
    
    private void onSelectPumpTime(Spinner timeSpinner)
    {
    	// The spinner argument is not read; getPumpTime finds the spinner itself.
    	pumpData.setTime(getPumpTime());
    }
    
    /**
     * The on box alone decides the switch state; onChangePumpSwitch keeps the off box opposite to
     * it.
     */
    private boolean isSwitchOn()
    {
    	CheckBox onCheckBox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    	
    	return onCheckBox.isChecked();
    }
    
    private void setSwitchOn(boolean value)
    {
    	CheckBox onCheckBox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    	
    	onCheckBox.setChecked(value);
    }

    /**
     * If nowait is true the read runs at once, otherwise after TIMER_PERIOD. readStatusFromDevice
     * runs on the Timer's own thread, not on the main thread.
     */
    private void scheduleToReadDeviceStatus(boolean nowait)
    {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

        // A one-shot read, not a repeating one. A new timer replaces the cancelled one on each
        // call, and the cancels elsewhere act on the field.
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                readStatusFromDevice();
            }

        }, nowait ? 0 : TIMER_PERIOD);
    }
    
    /**
     * Spinner items are seconds stored as Float and are returned as whole milliseconds; for
     * example, 1.5 gives 1500.
     */
    private int getPumpTime()
    {
    	Spinner timeSpinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
    	Float value = (Float)timeSpinner.getSelectedItem();
    	
    	return Integer.valueOf((int)(value.doubleValue() * 1000.0));
    }
    
    /**
     * Starts at the default index, then walks every entry and keeps the last one whose millisecond
     * value is not above timeValue. For example, entries 0.5, 1.0 and 1.5 with 1200 select 1.0. If
     * no entry fits, the default stays selected.
     */
    private void setPumpTime(int timeValue)
    {
    	Spinner timeSpinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
    	timeSpinner.setSelection(PumpData.getDefaultPumpTimeIndex());
    	ArrayAdapter<Float> adapter = (ArrayAdapter<Float>)timeSpinner.getAdapter();
    	for (int i = 0; i< adapter.getCount(); i++)
    	{
        	Float value = adapter.getItem(i);
        	if (timeValue >= (int)(value.doubleValue() * 1000.0))
        		timeSpinner.setSelection(i);
    	}
    }
    
    /**
     * Turns the millisecond table from PumpData into seconds for display; for example, 1500
     * becomes 1.5. getPumpTime and setPumpTime convert back by multiplying by 1000.
     */
    private void initPumpTime()
    {
    	int[] values = PumpData.getPumpTimeEntries();
    	Float[] entries = new Float[values.length];;
    	
    	for (int i = 0; i < values.length; i++)
    	{
    		entries[i] = (float)((double)(float)values[i] / 1000.0);
    	}
    	
        ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, entries);

        Spinner timeSpinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
        timeSpinner.setAdapter(adapter);
        timeSpinner.setSelection(PumpData.getDefaultPumpTimeIndex());
    }

	/**
	 * Only logs the chart bounds and the scroll position; nothing on screen depends on it.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x,
			int y, int oldx, int oldy) {
		
		Logger.v(LOG_TAG, "chartView top/bottom = " + pumpQuantityChartView.getTop() + "/" + pumpPercentChartView.getBottom());
		Logger.v(LOG_TAG, "scroll to  = " + y);
	}

}
