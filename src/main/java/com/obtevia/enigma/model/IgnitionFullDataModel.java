/*
 * Holds an ignition table of integer values stored in tenths, with columns for engine speed (0 to
 * 15500 rpm in steps of 500, so 32 columns) and rows for throttle position (0 to 100 percent in
 * steps of 5, so 21 rows). It serves a table editor through getValueAt, setValueAt, validate and
 * the colour methods, and a 3D chart through the axis getters, getY and colorForY. Metadata goes
 * to and from the device through one shared DeviceDataProperty buffer. Before a write or verify,
 * call prepareWritingToDevice or prepareVerifyingToDevice to fill and serialize it; after bytes
 * arrive, call afterReadingFromDevice or afterVerifyingFromDevice to decode them.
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

public class IgnitionFullDataModel extends InjectionDataModel {
	/**
	 * Tag for the mismatch errors logged by afterVerifyingFromDevice.
	 */
	private final String LOG_TAG = IgnitionFullDataModel.class.getSimpleName();

	/** Number of engine speed per row in Ignition Full Data on device. */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;

	/** Linear unit in injection value on device. */
	private float UNIT_INJECTION_ON_DEVICE = 1.0f;

	/**
	 * Shared by the byte transfer methods and the prepare and after methods, so its contents
	 * depend on which of those ran last.
	 */
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	@Override
	public int getAxisXScale() {
		return 1000;
	}

	/**
	 * Calculate the number of engine speed.
	 * 
	 * @return the number of engine speed
	 */
	private int countOfEngineSpeed() {
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}

	/**
	 * Calculate the number of throttle position.
	 * 
	 * @return the number of throttle position
	 */
	private int countOfThtottlePosision() {
		// (100 - 0) / 5 + 1 = 21 throttle rows.
		return (maxThrottlePosition() - minThrottlePosition())
				/ scaleOfThrottlePosition() + 1;
	}

	/**
	 * Return the cell count of the model. the number of engine speed multiples
	 * the number of throttle position.
	 * 
	 * @return the cell count of the model
	 */
	public int getCount() {
		int nEngineSpeed = countOfEngineSpeed();
		int nThrottlePosition = countOfThtottlePosision();
		// 32 * 21 = 672 cells.
		return nEngineSpeed * nThrottlePosition;
	}

	/**
	 * Return the maximum ignition value.
	 * 
	 * @return the maximum ignition value.
	 */
	public int maxInjection() {
		return application.getMaxIgnitionFull();
	}

	/**
	 * Return the minimum ignition value.
	 * 
	 * @return the minimum ignition value.
	 */
	public int minInjection() {
		return application.getMinIgnitionFull();
	}

	public int maxThrottlePosition() {
		return 100;
	}

	public int minThrottlePosition() {
		return 0;
	}

	public int maxEngineSpeed() {
		// Subtracting one step keeps the last column at 15500, so getColumnCount gives (15500 - 0)
		// / 500 + 1 = 32, which matches NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE.
		return 16000 - scaleOfEngineSpeed();
	}

	public int minEngineSpeed() {
		return 0;
	}

	public int scaleOfEngineSpeed() {
		return 500;
	}

	public int scaleOfThrottlePosition() {
		return 5;
	}

	public String getDataType() {
		return dataType;
	}

	public int getAxisXMax() {
		return maxEngineSpeed();
	}

	public int getAxisXMin() {
		return minEngineSpeed();
	}

	public int getAxisYMax() {
		return maxInjection();
	}

	public int getAxisYMin() {
		return minInjection();
	}

	public int getAxisZMax() {
		return maxThrottlePosition();
	}

	public int getAxisZMin() {
		return minThrottlePosition();
	}

	public int getAxisXScaleForValue() {
		return scaleOfEngineSpeed();
	}

	public int getAxisZScaleForValue() {
		return scaleOfThrottlePosition();
	}

	public int getY(int x, int z) {
		// The arguments are passed in swapped order, z first and then x.
		return getInjecton(z, x);
	}

	public String getAxisXName(int value) {
		// Shows whole thousands of rpm, padded to two characters; 3500 becomes " 3".
		return String.format("%1$2d", value / 1000);
	}

	public String getAxisYName(int value) {
		// Values are in tenths, so 125 becomes "12.5", left-justified.
		return String.format("%1$-3.1f", (float) value / 10);
	}

	public String getAxisZName(int value) {
		return String.format("%1$3d", value);
	}

	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	public String getAxisYTitle() {
		return context.getResources().getString(
				R.string.axis_name_ignition_quantity);
	}

	public String getAxisZTitle() {
		return context.getResources().getString(
				R.string.axis_name_throttle_position);
	}

	public int getAxisYScale() {
		return 20;
	}

	public int getAxisZScale() {
		return 20;
	}

	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();

	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

	public void addChart3DModelListener(Chart3DModelListener l) {
		chart3DModelListeners.add(l);
	}

	public void removeChart3DModelListener(Chart3DModelListener l) {
		chart3DModelListeners.remove(l);
	}

	public void noticeChanged() {
		for (Chart3DModelListener l : chart3DModelListeners) {
			// A new event object is built for each listener.
			l.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}

	/**
	 * Return the injection quantity on index.
	 * 
	 * Injection value which returns here has from minInjection() to
	 * maxInjection() value.
	 * 
	 * @param index
	 *            The index of injection quantity.
	 * @return The injection quantity on index.
	 */
	@Override
	public int getInjectionWithIndex(int index) {
		// Splits a flat index row by row; index 70 gives column 6 in row 2.
		int nColumn = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int nRow = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if (nColumn >= getColumnCount())
			return 0;

		int injectionOnDevice = Integer.valueOf(getValue(nRow, nColumn)
				.toString());

		// With a unit of 1.0 this factor is 1, so the stored value is returned unchanged.
		int ONDISPLAY = (int) (1.0f / UNIT_INJECTION_ON_DEVICE);

		return injectionOnDevice * ONDISPLAY;
	}

	@Override
	public Integer getValueWithIndex(int index) {
		return getInjectionWithIndex(index);
	}

	@Override
	public void setValueWithIndex(Integer val, int index) {
		setInjectionWithIndex(val, index);
	}

	public void setInjectionWithIndex(int val, int index) {
		int nColumn = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int nRow = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if (nColumn >= getColumnCount())
			return;

		// The value is multiplied by a float, so setValue receives a float rather than an Integer.
		setValue(val * UNIT_INJECTION_ON_DEVICE, nRow, nColumn);
	}

	public byte[] getByteValueWithOffset(int offset, int length) {
		// Serializes the current fields first, so the slice reflects any changes made since the
		// last prepare call.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, length);
	}

	public void setByteValueWithOffset(byte[] receivedBuffer, int offset,
			int length) {
		dataProperties.setBytes(receivedBuffer, offset, length);
	}

	public int getByteDataCount() {
		return dataProperties.length();
	}

	public int getDwellCount() {
		return countOfEngineSpeed();
	}

	@Override
	public boolean hasDwell() {
		return true;
	}

	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// A write stamps the current time, while a verify sends the model's stored saved time
		// instead.
		dataProperties.savedTime = nowDateString();

		dataProperties.toBytes();
	}

	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();

		dataProperties.toBytes();
	}

	public void afterReadingFromDevice() {
		DeviceDataProperty property = dataProperties;
		// The buffer must already hold the bytes received through setByteValueWithOffset.
		property.fromBytes();

		setVersion(property.version);
		setModelName(property.modelName);
		setDataType(property.dataType);
		setTitle(property.title);
		setComment(property.comment);
		setSavedTime(property.savedTime);
	}

	public boolean afterVerifyingFromDevice() {
		DeviceDataProperty property = dataProperties;
		property.fromBytes();

		// Fields are checked in this order and only the first mismatch is logged. Every getter
		// here must return non-null, because equals is called on it.
		if (!getVersion().equals(property.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = "
					+ property.version);
		} else if (!getModelName().equals(property.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + getModelName()
					+ " receive = " + property.modelName);
		} else if (!getDataType().equals(property.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = "
					+ property.dataType);
		} else if (!getTitle().equals(property.title)) {
			Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = "
					+ property.title);
		} else if (!getComment().equals(property.comment)) {
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = "
					+ property.comment);
		} else if (!getSavedTime().equals(property.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime()
					+ " receive = " + property.savedTime);
		} else {
			return true;
		}
		return false;
	}

	public String getDeviceSavedTime() {
		// Returns the time last decoded from the device or set by a prepare call.
		return dataProperties.savedTime;
	}

	@Override
	public int getColumnCount() {
		return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		return (maxThrottlePosition() - minThrottlePosition())
				/ scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object adjustValue(Object value, int row, int column) {
		float temp;
		try {
			// Works in tenths; with a maximum of 450, an input of "50" gives 500 and returns 45.
			// Integer division truncates the bound, and text that cannot be parsed is returned
			// unchanged.
			temp = (int) (Float.valueOf(value.toString()) * 10f);
			if (temp > maxInjection()) {
				return maxInjection() / 10;
			} else if (temp < minInjection()) {
				return minInjection() / 10;
			}
		} catch (Exception e) {
		}
		return value;
	}

	@Override
	public Object getColumnName(int columnIndex) {
		// Column 3 gives "1500".
		return "" + (minEngineSpeed() + columnIndex * scaleOfEngineSpeed());
	}

	public Object getColumnHeaderName() {
		return "TPS";
	}

	public Object getRowHeaderName() {
		return "rpm";
	}

	public Object getRowName(int rowIndex) {
		// Rows are listed top-down from 100 percent: row 0 gives "100%" and row 20 gives "0%".
		return scaleOfThrottlePosition() * (getRowCount() - rowIndex - 1) + "%";
	}

	@Override
	public Object getValueAt(int row, int column) {
		float injection;
		// Reverses the row to match getRowName, so table row 0 reads storage row 20; a stored 125
		// is shown as "12.5".
		injection = ((Integer) getValue((getRowCount() - row) - 1, column))
				.floatValue() / 10f;

		// Rounding to four significant digits removes float noise before formatting; values at or
		// above 1000 lose their last digits.
		BigDecimal displayInjection = new BigDecimal(injection, _mathContext);
		return _format.format(displayInjection);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Truncates to tenths, so "12.57" is stored as 125. Text that cannot be parsed throws
		// NumberFormatException to the caller.
		setValue((int) (Float.valueOf(value.toString()) * 10f),
				(getRowCount() - row) - 1, column);
	}

	// MathContext for the injection. The precision is 4 and the RoundingMode is
	// HALF_EVEN.
	MathContext _mathContext = new MathContext(4, RoundingMode.HALF_EVEN);

	// DecimalFormat for the injection with one decimal place.
	DecimalFormat _format = new DecimalFormat("###0.0");

	BigDecimal ten = new BigDecimal("10.0");

	@Override
	public String toDisplayValue(int val) {
		BigDecimal bd;

		// Dividing by ten always gives an exact decimal, so this exact divide never throws.
		bd = new BigDecimal(val).divide(ten);

		return _format.format(bd);
	}

	@Override
	public int fromDisplayValue(String valStr) {
		int v = 0;
		try {
			// Text that cannot be parsed yields 0, which looks the same as a real zero.
			v = (int) (Float.valueOf(valStr) * 10f);
		} catch (Exception e) {
		}
		return v;
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}

	@Override
	public String getIncOrDecTitle() {
		return context.getResources().getString(
				R.string.title_inc_or_dec_ignitionFull);
	}

	@Override
	public String getIncTitle() {
		return context.getResources().getString(
				R.string.action_inc_ignitionFull);
	}

	@Override
	public String getDecTitle() {
		return context.getResources().getString(
				R.string.action_dec_ignitionFull);
	}

	@Override
	public String getInputTitle() {
		return context.getResources().getString(
				R.string.action_input_ignitionFull);
	}

	@Override
	public String validate(Object value) {
		// An empty string and a lone minus sign are accepted as partial input, so the user can
		// start typing a negative number.
		if ("".equals(value)) {
			return null;
		} else if ("-".equals(value)) {
			return null;
		} else {
			Float number = null;
			try {
				if (value instanceof Float) {
					number = (Float) value;
				} else {
					number = Float.valueOf(value.toString());
				}
			} catch (NumberFormatException e) {
			}
			// Compares in tenths against the limits, while the message shows the limits divided by
			// 10.
			if (number != null && number * 10f >= minInjection()
					&& number * 10f <= maxInjection())
				return null;
			else
				return context.getString(
						R.string.message_alert_outof_injection,
						minInjection() / 10, maxInjection() / 10);
		}
	}

	private Context context;
	private BaseApplication application;
	private Integer runningPosition;

	/** The type of the model. */
	private String dataType = "IGNITION";

	public IgnitionFullDataModel(Context context, BaseApplication application) {
		super(context, application);
		// These private copies are assigned only after the superclass constructor has returned.
		this.context = context;
		this.application = application;
	}

	@Override
	public Integer colorFor(int row, int column) {
		Object injection = getValueAt(row, column);
		Integer injectionValue = 0;
		try {
			// Converts the formatted display string back into tenths; if parsing fails, the value
			// stays 0.
			injectionValue = (int) (Float.valueOf(injection.toString()) * 10f);
		} catch (Exception e) {
		}
		int min = application.getMinIgnitionFullForColor();
		int max = application.getMaxIgnitionFullForColor();
		// Maps the value onto a hue range bounded by the application's colour minimum and maximum.
		return ColorUtilsFirePlus.valueToARGB(max, min, injectionValue,
				HUE_WIDTH, HUE_FOR_MIN);
	}

	@Override
	public Integer activeCellColor(int row, int column) {
		Object injection = getValueAt(row, column);
		int injectionValue = 0;
		try {
			injectionValue = (int) (Float.valueOf(injection.toString()) * 10f);
		} catch (NumberFormatException e) {
		}
		// Non-negative values get blue and negative values get red.
		if (injectionValue >= 0)
			return Color.argb(255, 0, 51, 204);
		else
			return Color.argb(255, 204, 51, 0);
	}

	@Override
	public DrawingColor colorForY(int injection) {
		int max = application.getMaxIgnitionFullForColor();
		int min = application.getMinIgnitionFullForColor();
		int[] color = ColorUtilsFirePlus.valueToRGBArray(max, min, injection,
				HUE_WIDTH, HUE_FOR_MIN);

		// Scales 0–255 channel values to the 0–1 range used by DrawingColor.
		return new DrawingColor(color[0] / 255f, color[1] / 255f,
				color[2] / 255f);
	}

	@SuppressWarnings("unused")
	private Integer indexOf(int row, int column) {
		// Row-major index that returns null when the row or column is at or beyond its count.
		if (row < getRowCount() && column < getColumnCount())
			return row * getColumnCount() + column;
		else
			return null;
	}

	@Override
	public String getEEpromAddress(int start) {
		// ignition Full Data eeprom address starts 0x7000.
		// So we shall plus 28672=0x7000.
		start += 28672;
		// For example, a start of 0x40 gives "7040".
		return to4HexString(start);
	}

	@Override
	protected String to4HexString(int i) {
		// The short cast and the 04x format keep exactly four upper-case hex digits; 0x8000 comes
		// out as "8000".
		return String.format("%1$04x", (short) i).toUpperCase();
	}
	
	/**
	 * Hue used for the colour minimum, and the width of the hue range passed to
	 * ColorUtilsFirePlus.
	 */
	private static final int HUE_FOR_MIN = 240;
	private static final int HUE_WIDTH = 240;

	
	static final int MAX_INJECTION_FOR_COLOR = 600;
	static final int MIN_INJECTION_FOR_COLOR = 0;
}
