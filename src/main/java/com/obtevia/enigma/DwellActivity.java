/*
 * Edits a dwell table indexed by engine speed in one of two variants, picked by the "datatype"
 * intent extra: "IGNITION" uses the setting models and titles, any other value uses the adjust
 * ones. onCreate builds the data model and a chart model from its dwell list. onResume loads data
 * and binds a grid adapter to that list, and each edit comes back through dwellChanged to redraw
 * the chart. The first window focus after each resume sizes the grid and chart from measured
 * views. While a Bluetooth connection is open, device status is read again after each completed
 * read until onPause saves and cancels the timer.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obtevia.android.model.ChartModel;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.DwellAdjustModel;
import com.obtevia.enigma.model.DwellSettingModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.widget.DwellAdjustAdapter;
import com.obtevia.enigma.widget.DwellSettingAdapter;
import com.obtevia.enigma.widget.PumpAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DwellActivity  extends AbstractActivity
implements ObservableScrollView.ScrollViewListener, DwellAdjustAdapter.OnValueChanged, DwellSettingAdapter.OnValueChanged {
	
	// Constants
	private static final String LOG_TAG = "DwellActivity";

	/**
	 * Delay in milliseconds before the next status read is scheduled after one completes, so 5000
	 * ms between reads.
	 */
	private static final int TIMER_PERIOD = 5 * 1000;
	
	/**
	 * Cell margins in dp. layoutGridView converts them to pixels and counts each twice, once per
	 * side.
	 */
	private static final int DWELL_EDIT_HOR_MARGIN = 5;
	private static final int DWELL_EDIT_VER_MARGIN = 5;
	
	/**
	 * Chart height as a fraction of its width: a 600 px wide chart gets 300 px in landscape and
	 * 450 px in portrait.
	 */
	private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
	private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;
	/**
	 * Width cap in dp. A wider chart is narrowed to this before the aspect ratio sets its height.
	 */
	private static final int MAX_CHART_VIEW_WIDTH = 750;
	/**
	 * DATA_MANAGER is the extra key whose Serializable value is the DataManager class that
	 * getDataManager instantiates.
	 */
	public static final String DATA_MANAGER = "DataManager";
	public static final String DATA_MODEL = "DataModel";
	public static final String SRC_ACTIVITY = "SrcActivity";
	/**
	 * Compared with equals in several lifecycle methods, so the starting intent is expected to
	 * carry a non-null "datatype".
	 */
	String datatype;

	// Variable
	private ChartModel dwellModel;
	private InOutData inoutData;

	/**
	 * Draws dwellModel and is invalidated after each edit so the curve follows the grid.
	 */
	private LineChartView dwellChartView;
	/**
	 * The pending status-read timer. scheduleToReadDeviceStatus replaces it and onPause cancels
	 * it.
	 */
	Timer timer;
	/**
	 * Created when the activity is constructed, so posted work runs on that thread's looper, which
	 * is where dwellChanged applies edits to the chart.
	 */
	Handler handler = new Handler();
	
	/**
	 * Lets onWindowFocusChanged size the views only once per resume; onResume clears it.
	 */
	private boolean isLayouted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		
		if ( intent != null){
		    this.datatype = intent.getStringExtra("datatype");
		}
		
		
		setContentView(R.layout.dwell);

		// The setting variant pairs IgnitionFullDataModel with DwellSettingModel. The else branch
		// pairs IgnitionSubDataModel with DwellAdjustModel. In both, the chart model is built from
		// the data model's dwell list.
		if(datatype.equals("IGNITION")){
			this.dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication)getApplication());
			this.dwellModel = new DwellSettingModel(this.dataModel.getDwellDatas(), (BaseApplication)getApplication());
    		((TextView)this.findViewById(R.id.editDwellNoticeView)).setText(R.string.message_notice_edit_setting);
    		((TextView)this.findViewById(R.id.dwellQuantityTitle)).setText(R.string.name_dwell_setting);   		
    	}else	{
    		this.dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
    		this.dwellModel = new DwellAdjustModel(this.dataModel.getDwellDatas(), (BaseApplication)getApplication());
    		((TextView)this.findViewById(R.id.editDwellNoticeView)).setText(R.string.message_notice_edit_adjust);
    		((TextView)this.findViewById(R.id.dwellQuantityTitle)).setText(R.string.name_dwell_adjust);
    	}

		final ActionBar ab = this.getSupportActionBar();
		
		if(datatype.equals("IGNITION")){
			ab.setTitle(R.string.title_dwellSetting);
		}else{
			ab.setTitle(getString(R.string.title_dwellAdjust));
		}
		
		
		// This listener only logs positions; it changes no layout.
		final ObservableScrollView scrollView = (ObservableScrollView) this.findViewById(R.id.dwellScrollView);
		scrollView.setOnScrollViewListener(this);
		
		this.dwellChartView = (LineChartView) findViewById(R.id.dwellChartView);
		this.dwellChartView.setModel(dwellModel);
		// Axis font and note sizes are 16 dp, converted to pixels for this screen's density.
		this.dwellChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
		this.dwellChartView.setXAxisNote(this.getString(R.string.note_chart_engine_speed));
		
		if(datatype.equals("IGNITION")){
			this.dwellChartView.setYAxisNote(this.getString(R.string.note_chart_dwell_setting));
		}else{
			this.dwellChartView.setYAxisNote(this.getString(R.string.note_chart_dwell_adjust));
		}
		this.dwellChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The grid adapter is replaced below, so the next focus gain has to measure and size the
		// views again.
		this.isLayouted = false; // Reset
		
		// Polling starts here only when an open connection exists. onCompleted then keeps
		// scheduling further reads.
		if( this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
			this.readStatusFromDevice();
		
		final BaseApplication application = (BaseApplication)this.getApplication();
 
		if (this.datatype.equals("IGNITION")){
			 setBarTitle(getString(R.string.title_dwellSetting));
		}else{
			 setBarTitle(getString(R.string.title_dwellAdjust));
		}
		
		final Bundle bundle = this.getIntent().getExtras();
		
		// Data is loaded before the adapter below is created from getDwellDatas().
		this.loadData();
		
		final GridView gridView = (GridView)this.findViewById(R.id.dwellGridView);
		if (this.datatype.equals("IGNITION")){
			// The adapter type follows datatype. Either one reports edits to dwellChanged through
			// this listener.
			final DwellSettingAdapter adapter = new DwellSettingAdapter(this,
					R.layout.edit_dwell, this.dataModel.getDwellDatas());
			adapter.setOnValueChanged(this);
			gridView.setAdapter(adapter);
		}else{
			final DwellAdjustAdapter adapter = new DwellAdjustAdapter(this,
					R.layout.edit_dwell, this.dataModel.getDwellDatas());
			adapter.setOnValueChanged(this);
			gridView.setAdapter(adapter);
		}
		
		final ActionBar ab = this.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onPause(){
		// Edits are saved before the timer is cancelled and cleared, so no scheduled read fires
		// while paused.
		this.saveData();

		if ( this.timer != null ){
			this.timer.cancel();
			this.timer = null;
		}
		
		super.onPause();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Coming back from the model list with RESULT_SELECT_MODEL resets the data through
		// doInitData instead of the base handling.
		if(resultCode == ModelListActivity.RESULT_SELECT_MODEL){
			doInitData();
		}else{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Views report real sizes only after layout, which has happened once the window has focus.
		// isLayouted limits sizing to one pass.
		if ( hasFocus == false || this.isLayouted )
			return;
			
		// Layout specified to GridView
		final GridView gridView = (GridView)this.findViewById(R.id.dwellGridView);
		// Both adapter types set in onResume are used here as PumpAdapter, for their cell width,
		// height and count.
		final PumpAdapter adapter = (PumpAdapter)gridView.getAdapter();
		this.layoutGridView(gridView, adapter);
		
		// Layout specified to ChartView
		this.layoutSurfaceView(this.dwellChartView);
		
		this.isLayouted = true;
	}

	@Override
	protected void loadData() {
		super.loadData();
		  final DataFile dataFile = this.getDataManager().getCurrentDataFile();
		    if( dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0){
		    	setBarTitle( dataFile.getDisplayName());
		    }else{
		    	if (this.datatype.equals("IGNITION")){
		    		setBarTitle(getString(R.string.title_dwellSetting));
		    	}else{
		    		setBarTitle(getString(R.string.title_dwellAdjust));
		    	}
		    }
	  }

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);
		// Adds a "return" item. The loop then shows every item on the action bar, and gives the
		// chart and sheet items the return title and enables them.
		menu.add(1, R.id.action_chart, 1, "return");
		// show every item on the action bar
		for ( int i = 0; i < menu.size(); i++){
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch( item.getItemId()){
			case R.id.action_chart: // return button
			case R.id.action_sheet: // return button
				item.setTitle(R.string.action_return); 
				item.setEnabled(true);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem vItem) {
		vItem.getItemId();
		return super.onOptionsItemSelected(vItem);
	}

	@Override
	protected void initData(){
		final BaseApplication application = (BaseApplication)this.getApplication();
	    // Asks for confirmation first. OK runs doInitData and Cancel does nothing.
	    String msg = getString(R.string.message_confirm_init_pump_data);

	    new AlertDialog.Builder ( DwellActivity.this )
		.setIcon( android.R.drawable.ic_dialog_info )
		.setTitle( R.string.title_confirm_delete )
		.setMessage(msg)
		.setPositiveButton( getResources().getString( R.string.action_ok )
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int whichButton) {
									DwellActivity.this.doInitData();
								}
							})
		.setNegativeButton( getString(R.string.action_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})	
		.show();

	}

	  /**
	   * Switches the current data to "default", reloads it and resets the saved time, model name
	   * and title. If switching throws IOException, it shows an error and returns before anything
	   * is reset.
	   */
	  protected void doInitData() {
			final BaseApplication application = (BaseApplication)this.getApplication();

			final DataManager manager = this.getDataManager();
			try {
				manager.setCurrentDataName("default");
			} catch (IOException e) {
				error(getString(R.string.message_error_read));
				return;
			}

			this.loadData();

			this.getInOutData().setSavedTime("");
			this.getInOutData().setModelName(this.getModel());
			this.getInOutData().setTitle(getString(R.string.new_pump_title));
			// Empty in this activity, so no navigation follows the reset.
			this.toPumpSetting();

			// isMultiModel is a Boolean, so this unboxes the returned value.
			if (application.isMultiModel()) {
				if (this.datatype.equals("IGNITION")){
					 setBarTitle(getString(R.string.title_dwellSetting));
				}else{
					 setBarTitle(getString(R.string.title_dwellAdjust));
				}
				}
	  }

	/**
	 * Gets the Dwell setting related data manager.
	 * @return data manager
	 */
	@Override
	protected DataManager getDataManager() {
		
		Class<?> clazz;
		
		try {
			// Builds a new DataManager from the Class extra on every call, so no manager state is
			// kept between calls. If instantiation fails, it shows an error and returns null.
			clazz = (Class<?>) this.getIntent().getExtras().getSerializable(DATA_MANAGER);
			
			DataManager mgr = (DataManager)clazz.newInstance();
			mgr.setContext(this);
			mgr.setApplication((BaseApplication) this.getApplication());
			return mgr;
		} catch (IllegalAccessException e) {
			error(this.getString(R.string.message_error));
		} catch (InstantiationException e) {
			error(this.getString(R.string.message_error));
		}
		
		return null;
		
	}

	@Override
	protected void toPumpSetting(){
		;
	}
	/**
	 * Gets the displaying data model for Dwell Setting page.
	 * @return in out model
	 */
	@Override
	protected InOutData getInOutData() {

		// Returns the same model the grid edits, so doInitData's resets apply to the displayed
		// data.
		return this.dataModel;
	}

	@Override
	public void onStatus(final AbstractDeviceTransmit transmit, final int value) {
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {

		super.onCompleted(transmit);
		
		// After each status read the orientation is unlocked and, unless paused, the next read is
		// queued TIMER_PERIOD later. This forms the polling loop.
		if ( transmit instanceof StatusReader ){
			final StatusReader reader = (StatusReader)transmit;
			
			this.unfixScreenOrientation();
			
			if ( this.isPaused() == false )
				this.scheduleToReadDeviceStatus(false);
		}
		
		this.showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {

		// Handled the same way as a completed transmission.
		super.onCompleted(transmit);
		
		if ( transmit instanceof StatusReader ){
			final StatusReader reader = (StatusReader)transmit;
			
			this.unfixScreenOrientation();
			
			if ( this.isPaused() == false )
				this.scheduleToReadDeviceStatus(false);
		}
		
		this.showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		
		// A failed status read drops the connection and the current device, so onResume does not
		// restart polling until a connection exists again.
		if ( transmit instanceof StatusReader ){
			final StatusReader reader = (StatusReader)transmit;
			
			if ( this.getBluetoothConnection() != null){
				this.getBluetoothConnection().disconnect();
				this.setBluetoothConneciton(null);
			}
			
			this.timer = null;
			this.setCurrentDevice(null);
		}
	}

	@Override
	public void dwellChanged(final Integer value, final int position) {
		
		final Handler handler = this.handler;
		
		// Posting moves the model update and redraw onto the handler's thread. A null value is
		// plotted as 0 at x index position.
		handler.post(new Runnable() {
			@Override
			public void run() {
				DwellActivity.this.dwellModel.setYWithX(value==null?0:value, position);
				DwellActivity.this.dwellChartView.invalidate();
			}
		});
	}
	
	/**
	 * Worked example: a 1080 px wide scroll view, 300 px cells and a 14 px margin give 1080/328 =
	 * 3 columns. Ten cells then need (10+2)/3 = 4 rows, so the height is (cellHeight + 2*vMargin +
	 * 12) * 4 + 10.
	 */
	private void layoutGridView(GridView gridView, PumpAdapter adapter){
		
		final ScrollView scrollView = (ScrollView) this.findViewById(R.id.dwellScrollView);
		
		final int height = scrollView.getHeight();
		final int width = scrollView.getWidth();
		
		Logger.v(LOG_TAG, "scrollView height/width = " + height + "/" + width);
		
		final int elemWidth = adapter.getWidth();
		final int elemHeight = adapter.getHeight();
		final int hMargin = DeviceUtils.dpiToPx(DWELL_EDIT_HOR_MARGIN, this);
		final int vMargin = DeviceUtils.dpiToPx(DWELL_EDIT_VER_MARGIN, this);
		final int countInRow = width / ( elemWidth + hMargin*2 );
		final int count = adapter.getCount();

		
		gridView.setNumColumns(countInRow);
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)gridView.getLayoutParams();
		
		final int count2 = ( count + countInRow - 1 ) / countInRow;
		
		param.height = ( elemHeight + vMargin * 2 + 12) * count2 + 10; // 12 is margin of line
		
		gridView.setLayoutParams(param);
	}

	/**
	 * Orientation is judged from the view's own shape, not the device's. Above
	 * MAX_CHART_VIEW_WIDTH dp the width is clamped first, and the height always comes from the
	 * resulting width times the ratio.
	 */
	private void layoutSurfaceView(View view){
		
		final int height = view.getHeight();
		final int width = view.getWidth();
		
		Logger.v(LOG_TAG, "chart view height/width = " + height + "/" + width);

		boolean isLandscape = width > height ? true : false;
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();
	
		if ( isLandscape ){ // landscape mode
			if ( DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH ){
				param.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				param.height = (int)( param.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE );
			}else{
				param.height = (int)( width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE );
			}
		}else{ // portrait
			if ( DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH ){
				param.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				param.height = (int)( param.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT );
			}else{
				param.height = (int)( width * CHART_ASPECT_RATIO_WHEN_PORTRAIT );
			}
		}
		
		view.setLayoutParams(param);
	}
	
	/**
	 * Cancels any earlier timer so at most one read is pending from this field. TimerTask runs
	 * readStatusFromDevice on the timer's own thread, immediately or after TIMER_PERIOD.
	 */
	private void scheduleToReadDeviceStatus(final boolean immediate){
		
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
		this.timer.schedule(new TimerTask(){

			@Override
			public void run() {
				DwellActivity.this.readStatusFromDevice();
			}
			
		}, immediate?0:TIMER_PERIOD);
	}
	
	@Override
	public void onScrollChanged(ObservableScrollView sv, int x, int y, int oldx, int oldy) {
		// Only logs the chart bounds and scroll offset.
		Logger.v(LOG_TAG, "chartView top/bottom = " + this.dwellChartView.getTop() + "/" + this.dwellChartView.getBottom());
		Logger.v(LOG_TAG, "scroll to  = " + y);
		
	}

}
