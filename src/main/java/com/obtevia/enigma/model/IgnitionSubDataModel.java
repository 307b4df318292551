/*
 * Holds a grid of ignition adjustment values, in tenths of a display unit, indexed by throttle
 * position (21 rows, 0–100% in 5% steps) and engine speed (32 columns, 0–15500 rpm in 500 rpm
 * steps). It serves the same grid to a table view, with the rows flipped so 100% throttle is at
 * the top, and to a 3D chart with engine speed on X, value on Y and throttle on Z. Device transfer
 * goes through a DeviceDataProperty buffer. To write, call prepareWritingToDevice and then read
 * bytes from the buffer. To read, fill the buffer with bytes and then call afterReadingFromDevice.
 * To verify, call prepareVerifyingToDevice before sending and afterVerifyingFromDevice after the
 * device's bytes are loaded.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceDataProperty;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Value limits, colour ranges and display titles come from the application and resources. The grid
 * shape comes from the fixed scale and limit overrides at the end of the class.
 */
public class IgnitionSubDataModel extends InjectionDataModel {
	@SuppressWarnings("unused")
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    
    private static final int HUE_FOR_MIN = 240;
    private static final int HUE_WIDTH = 240;

    static final int MAX_INJECTION_FOR_COLOR = 300;
	static final int MIN_INJECTION_FOR_COLOR = -300;
	
	private final String LOG_TAG = "IgnitionSubDataModel";

	private Context context;
	
	
	MathContext _mathContext = new MathContext(4, RoundingMode.HALF_EVEN);
	DecimalFormat _format = new DecimalFormat("###0.0");
	BigDecimal ten = new BigDecimal("10.0");

	/**
	 * Must equal getColumnCount(), which is 32 from (15500 - 0) / 500 + 1. A flat position is
	 * split into a row and column by this stride.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	/**
	 * 1000/1000 is integer division, so this is exactly 1.0 and the conversions using it leave
	 * values unchanged.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 1000/1000;
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	private Integer runningPosition;
	
	private String dataType = "IGNITION ADJUST";
	
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	
	private BaseApplication application;
	
	public IgnitionSubDataModel(Context context, BaseApplication injectionApplication) {
		super(context, injectionApplication);
		this.context = context;

		application = injectionApplication;
	}
	
	private int countOfEngineSpeed(){
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}
	
	private int countOfThtottlePosision(){
		// (100 - 0) / 5 + 1 = 21 throttle rows.
		return (maxThrottlePosition()-minThrottlePosition())/scaleOfThrottlePosition()+1;
	}

	public int getCount(){
		// 32 speeds × 21 throttle positions = 672 cells.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}
	
	public int maxInjection(){
		return application.getMaxIgnitionSub();
	}
	
	public int minInjection(){
		return application.getMinIgnitionSub();
	}
	
	public int maxEngineSpeed(){
		// With a step of 500 this gives 15500, the start of the last of 32 columns.
		return 16000-scaleOfEngineSpeed();
	}
	
	public String getDataType(){
		return dataType;
	}
	
	public int getAxisXMax(){
		return maxEngineSpeed();
	}
	
	public int getAxisXMin(){
		return minEngineSpeed();
	}
	
	public int getAxisYMax(){
		return maxInjection();
	}
	
	public int getAxisYMin(){
		return minInjection();
	}
	
	public int getAxisZMax(){
		return maxThrottlePosition();
	}
	
	public int getAxisZMin(){
		return minThrottlePosition();
	}
	
	public int getAxisXScaleForValue(){
		return scaleOfEngineSpeed();
	}
	
	public int getAxisZScaleForValue(){
		return scaleOfThrottlePosition();
	}
	
	public int getAxisXScale(){
		return 1000;
	}
	
	public int getAxisYScale(){
		return 20;
	}
	
	public int getAxisZScale(){
		return 20;
	}
	
	public int getY(int x, int z){
		return getInjecton(z, x);
	}
	
	public String getAxisXName(int x){
		// Labels in thousands of rpm, so 15500 shows as "15".
		return String.format("%1$2d", x/1000);
	}
	
	public String getAxisYName(int y){
		// Y values are in tenths, so 25 is labelled "2.5".
		return String.format("%1$-3.1f", (float)y/10);
	}
	
	public String getAxisZName(int z){
		return String.format("%1$3d", z);
	}
	
	public String getAxisXTitle(){
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}
	
	public String getAxisYTitle(){
		return context.getResources().getString(R.string.axis_name_ignition_adjust_quantity);
	}
	
	public String getAxisZTitle(){
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	public void addChart3DModelListener(Chart3DModelListener l){
		chart3DModelListeners.add(l);
	}

	public void removeChart3DModelListener(Chart3DModelListener l){
		chart3DModelListeners.remove(l);
	}

	public void noticeChanged(){
		for (Chart3DModelListener l : chart3DModelListeners) {
			// A fresh event is built for each listener. The HashSet makes a repeated registration
			// of the same listener notify only once.
			l.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}

	public int getInjectionWithIndex(int position){
		int numberOfSpeed = NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		// Position is row * 32 + column over raw (unflipped) rows. For example, position 70 gives
		// row 2, which is 10% throttle, and column 6, which is 3000 rpm.
		int column = position % numberOfSpeed;
		int row = position / numberOfSpeed;

		if(column >= getColumnCount())  return 0;

		return Integer.valueOf(getValue(row, column).toString()) * (int)(1/UNIT_INJECTION_ON_DEVICE);
	}
	
	public Integer getValueWithIndex(int position){
		
		return getInjectionWithIndex(position);
	}
	
	public void setValueWithIndex(Integer value, int position){
		setInjectionWithIndex(value, position);
	}
	
	public void setInjectionWithIndex(int value, int position){
		int numberOfSpeed = NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int column = position % numberOfSpeed;
		int row = position / numberOfSpeed;

		if(column >= getColumnCount())  return;

		setValue(value * UNIT_INJECTION_ON_DEVICE, row, column);
	}
	
	public byte[] getByteValueWithOffset(int offset, int length){
		// Re-serialises the current fields before each slice, so bytes reflect any field changes
		// made since the last prepare call.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, length);
	}
	
	public void setByteValueWithOffset(byte[] bytes, int offset, int length){
		dataProperties.setBytes(bytes, offset, length);
	}

	public int getByteDataCount(){
		return dataProperties.length();
	}

	public int getDwellCount(){
		return countOfEngineSpeed();
	}
	
	public void prepareWritingToDevice(){
		// Copies the model's header fields into the buffer and stamps the current time as the
		// saved time before serialising.
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = nowDateString();
		
		dataProperties.toBytes();
	}
	

	public void prepareVerifyingToDevice(){
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// Reuses the stored saved time instead of the current time. Otherwise
		// afterVerifyingFromDevice would always see a SavedTime mismatch.
		dataProperties.savedTime = getSavedTime();
		
		dataProperties.toBytes();
	}
	
	
	public void afterReadingFromDevice(){
		// dp is the same object as dataProperties, so after fromBytes it holds the fields parsed
		// from the bytes received from the device.
		DeviceDataProperty dp = dataProperties;
		dataProperties.fromBytes();
		setVersion(dp.version);
		setModelName(dp.modelName);
		setDataType(dp.dataType);
		setTitle(dp.title);
		setComment(dp.comment);
		setSavedTime(dp.savedTime);
	}

	public boolean afterVerifyingFromDevice() {
		DeviceDataProperty dp = dataProperties;
		dataProperties.fromBytes();
		// Fields are compared in a fixed order. Only the first mismatch is logged before returning
		// false, and true means every header field matched.
		if(!getVersion().equals(dp.version)) {
			Logger.e(LOG_TAG, "Version"
						+ " get = " + getVersion()
						+ " receive = " + dp.version);
			return false;
		} else if(!getModelName().equals(dp.modelName)) {
			Logger.e(LOG_TAG, "modelName"
						+ " get = " + getModelName()
						+ " receive = " + dp.modelName);
			return false;
		} else if(!getDataType().equals(dp.dataType)) {
			Logger.e(LOG_TAG, "DataType"
					+ " get = " + getDataType()
					+ " receive = " + dp.dataType);
			return false;
		} else if(!getTitle().equals(dp.title)) {
			Logger.e(LOG_TAG, "Title"
					+ " get = " + getTitle()
					+ " receive = " + dp.title);
			return false;
		} else if(!getComment().equals(dp.comment)) {
			Logger.e(LOG_TAG, "Comment"
					+ " get = " + getComment()
					+ " receive = " + dp.comment);
			return false;
		} else if(!getSavedTime().equals(dp.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime"
					+ " get = " + getSavedTime()
					+ " receive = " + dp.savedTime);
			return false;
		}
		return true;
	}
	
	public String getDeviceSavedTime(){
		return dataProperties.savedTime;
	}
	
	
	// ***** @TableModel *****
	@Override
	public int getColumnCount() {
		// Yields 32 columns. getInjectionWithIndex and setInjectionWithIndex assume this matches
		// NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE.
		return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}
	
	public int getRowCount(){
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object adjustValue(Object value, int row, int col) {
		int injection = 0;
		try {
			// Input is in display units and the limits are in tenths. An out-of-range value is
			// replaced by the limit divided by 10 (integer division), as an Integer. Unparsable
			// input is returned unchanged.
			injection = (int) (Float.valueOf(value.toString()).floatValue() * 10.0f);
			if(injection > maxInjection()){
				value = maxInjection()/10;
			} else if(injection < minInjection()) {
				value = minInjection()/10;
			} 
		} catch (Exception e) {
		}
		return value;
	}

	@Override
	public Object getColumnName(int col) {
		return "" + (minEngineSpeed() + col * scaleOfEngineSpeed());
	}
	
	public Object getRowName(int row){
		// Table row 0 is the highest throttle: 5 × (21 - 0 - 1) = 100%, and row 20 is 0%.
		return (scaleOfThrottlePosition() * (getRowCount() - row - 1)) + "%";
	}

	@Override
	public Object getValueAt(int r, int c) {
		// Flips the table row to the stored row, where stored row 0 is 0% throttle, then converts
		// tenths to display units.
		float injection = ((Integer)getValue(getRowCount() - r - 1,c)).floatValue() / 10.0f;
		
		// Rounding to 4 significant digits drops float noise before formatting. For example, 123 /
		// 10.0f becomes 12.30 and displays as "12.3".
		BigDecimal bd = new BigDecimal(injection, _mathContext);
		
		return _format.format(bd); 
	}

	@Override
	public void setValueAt(Object value, int r, int c) {
		// Truncates toward zero after scaling, so "2.5" is stored as 25. Unparsable input throws
		// here instead of being ignored.
		int inject = (int)(Float.valueOf(value.toString()).floatValue() * 10.0f);
		setValue(inject, getRowCount() - r - 1, c);
	}
	
	public String toDisplayValue(int value){
		// Exact decimal division: 25 gives "2.5" and -5 gives "-0.5".
		BigDecimal bd = new BigDecimal(value).divide(ten);
		
		return _format.format(bd);
	}

	public int fromDisplayValue(String value){
		int intVal = 0;
		try {
			// "2.5" gives 25, and anything unparsable gives 0.
			intVal = (int)(Float.valueOf(value).floatValue() * 10.0f);
		} catch (Exception e) {
		}
		
		return intVal;
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}
	
	@Override
	public String getIncOrDecTitle() {
		return context.getResources().getString(R.string.title_inc_or_dec_ignitionSub);
	}
	
	@Override
	public String getIncTitle() {
		return context.getResources().getString(R.string.action_inc_ignitionSub);
	}
	
	@Override
	public String getDecTitle() {
		return context.getResources().getString(R.string.action_dec_ignitionSub);
	}
	
	@Override
	public String getInputTitle() {
		return context.getResources().getString(R.string.action_input_ignitionSub);
	}
	
	@Override
	public String validate(Object editValue){
		// An empty string or a lone minus sign passes, so the user can keep typing a value.
		if("".equals(editValue)) return null;
		if("-".equals(editValue)) return null;
		Float floatValue = null;
		try {
			if(editValue instanceof Float){
				floatValue = (Float)editValue;
			}else{
				floatValue = Float.valueOf(editValue.toString());
			}
		} catch (NumberFormatException e) {
		}
		// Compares the scaled value against limits kept in tenths. A null value, which comes from
		// unparsable text, falls through to the error message.
		if(floatValue != null && floatValue * 10 >= minInjection() && floatValue * 10 <= maxInjection()){
			return null;
		}
		return context.getString(R.string.message_alert_outof_injection, minInjection()/10, maxInjection()/10);
	}
	
	@Override
	public Integer colorFor(int row, int column) {
		// Reads the formatted display string, so the row index here is the flipped table row, then
		// converts it back to tenths for the colour scale.
		Object value = getValueAt(row, column);
		Integer injection = 0;
		try {
			injection = (int) (Float.valueOf(value.toString()).floatValue() * 10.0f);
		} catch (Exception e) {
		}
		return ColorUtilsFirePlus.valueToARGB(application.getMaxIgnitionSubForColor(),
				application.getMinIgnitionSubForColor(), injection, HUE_FOR_MIN, HUE_WIDTH);
	}
	
	@Override
	public Integer activeCellColor(int row, int column) {
		Object value = getValueAt(row, column);
		int injection = 0;
		try {
			injection = (int) (Float.valueOf(value.toString()).floatValue() * 10.0f);
		} catch (NumberFormatException e) {
		}
		// Zero and positive values get one fixed highlight colour, and negative values get
		// another.
		if (injection >= 0) {
			return Color.argb(0xff, 0, 0x33, 0xcc);
		} else {
			return Color.argb(0xff, 0xcc, 0x33, 0);
		}
	}

	@Override
	public DrawingColor colorForY(int y) {
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(
				application.getMaxIgnitionSubForColor(),
				application.getMinIgnitionSubForColor(), y, HUE_FOR_MIN, HUE_WIDTH);
		// Converts 0–255 channel values to the 0–1 range DrawingColor takes.
		return new DrawingColor(rgb[0]/255.0f, rgb[1]/255.0f, rgb[2]/255.0f);
	}
	
	private Integer indexOf(int row, int column){
		if(row >= getRowCount() || column >= getColumnCount()) return null;
		// Row-major index using the 32-column stride. It returns null instead of an index when
		// either coordinate is past the grid.
		return getColumnCount() * row + column;
	}

	@Override
	public String getEEpromAddress(int index) {
		// Addresses start at 14336, so index 0 gives "3800" and index 31 gives "381F".
		return to4HexString(14336 + index);
	}

	@Override
	protected  String to4HexString(int i){
		// The short cast together with %x on a Short yields the 16-bit unsigned form, so the
		// result never exceeds four hex digits.
		return String.format("%1$04x",(short)i).toUpperCase();
	}

	@Override
	public Object getColumnHeaderName(){
		return "TPS";
	}

	@Override
	public Object getRowHeaderName(){
		return "rpm";
	}

	@Override
	public boolean hasDwell() {
		return true;
	}

	@Override
	public int maxThrottlePosition() {
		return 100;
	}

	@Override
	public int minEngineSpeed() {
		return 0;
	}

	@Override
	public int minThrottlePosition() {
		return 0;
	}

	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}

	@Override
	public int scaleOfThrottlePosition() {
		// Together with maxThrottlePosition this fixes 21 rows. Changing either also changes
		// getCount and getRowName.
		return 5;
	}
}
