/*
 * Holds a fuel injection map as a grid of integers and serves that one store to a table editor, a
 * 3D chart, cell coloring and device transfer code. Rows run over throttle position 0–100% in
 * steps of 5, and columns run over engine speed 0–14000 rpm in steps of 500. Values live in a flat
 * row-major list addressed through indexOf. The table view flips rows so that 100% throttle shows
 * at the top, while the device view addresses cells with a 32-slot stride per row and a value
 * factor of two. A header block is serialized through a DeviceDataProperty before writing or
 * verifying, and parsed back after reading or verifying; a running cell taken from live throttle
 * and rpm is kept as a flat index and announced through table listener events.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;
import com.obtevia.android.opengl.ColorProvider;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceData;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.io.AbstractInOutData;
import com.obtevia.enigma.io.InjectionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Most interface methods delegate to getValue, setValue and indexOf. The fixed ranges near the end
 * (min, max and scale of engine speed and throttle) drive every row, column and index calculation,
 * so changing them changes both the grid size and the device mapping.
 */
public class InjectionDataModel extends AbstractInOutData implements TableModel,
		Chart3DModel, ColorProvider, InjectionData, Validator, DeviceData, IncOrDecCellDialog.ValueFilter {

	private final String LOG_TAG = "InjectionDataModel";

	final static int MIN_INJECTION_FOR_COLOR = -2500;
	final static int MAX_INJECTION_FOR_COLOR = 2500;

	private final static int HUE_FOR_MIN = 255;
	private final static int HUE_WIDTH = 300;
	/**
	 * Hue start and hue span passed to ColorUtilsFirePlus by colorFor and colorForY.
	 */
	private final static int HUE_FOR_MIN_FIREPLUS = 240;
	private final static int HUE_WIDTH_FIREPLUS = 240;

	/**
	 * Pattern for the saved-time header stamp; with a four-digit year it always yields 19
	 * characters.
	 */
	private final static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Injection range per model name
	 */
	static Map<String, ModelParams> models;

	static {
		models = new HashMap<String, ModelParams>();
		models.put("0000", new ModelParams(-2500, 2500));
		models.put("S000", new ModelParams(0, 2500));
		models.put("Y000", new ModelParams(-2500, 2500));
		models.put("Y001", new ModelParams(-2500, 2500));
		models.put("Y002", new ModelParams(-2500, 2500));
		models.put("Y003", new ModelParams(-2500, 2500));
		models.put("YW00", new ModelParams(-2500, 2500));
		models.put("H000", new ModelParams(-2500, 2500));
		models.put("H001", new ModelParams(-2500, 2500));
		models.put("H002", new ModelParams(-2500, 2500));
		models.put("H004", new ModelParams(-2500, 2500));
		models.put("H005", new ModelParams(-2500, 2500));
		models.put("H006", new ModelParams(-2500, 2500));
		models.put("H007", new ModelParams(-2500, 2500));
		models.put("H008", new ModelParams(-2500, 2500));
		models.put("HE01", new ModelParams(-7500, 2500));
	}

	/**
	 * Device rows have 32 engine-speed slots while the table has 29 columns (0 to 14000 step 500).
	 * Flat device indexes therefore use a stride of 32, and slots 29 to 31 of each row are
	 * padding.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	/**
	 * One device unit equals half a table unit, so device values are halved on the way in and
	 * doubled on the way out.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 0.5f;

	/**
	 * Row-major store indexed as columnCount*row+column. It is zero-filled in the constructor and
	 * only read or overwritten afterwards, so its length stays 21*29 = 609.
	 */
	private List<Integer> values = new ArrayList<Integer>();

	/**
	 * Header exchanged with the device; its fields and its byte form are synced by toBytes and
	 * fromBytes in the prepare and after methods below.
	 */
	private DeviceDataProperty dataProperties = new DeviceDataProperty();

	/**
	 * One entry per device slot (32), with rpm 0, 500, … 15500; get/setDwellWithIndex reach only
	 * the first getColumnCount entries.
	 */
	private DwellData[] dwellDatas;

	private Context context;
	private BaseApplication application;

	/**
	 * Returned by getDataType and copied into the header before writing or verifying.
	 */
	private String dataType = "ADJUST";

	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

	/**
	 * A TreeMap, so entries iterate from the lowest threshold up to the Integer.MAX_VALUE
	 * catch-all.
	 */
	private Map<Integer, DrawingColor> colorMap = new TreeMap<Integer, DrawingColor>();

	/**
	 * Flat storage index of the cell marked as running, or null when there is none; set by
	 * setRunningAt and cleared by clearRunning.
	 */
	private Integer runningPosition;;

	public InjectionDataModel(Context context,
			BaseApplication application) {
		colorMap.put(-1500, new DrawingColor(0, 0, 1));
		colorMap.put(-700, new DrawingColor(0, 1, 0));
		colorMap.put(-450, new DrawingColor(0.5f, 1, 0));
		colorMap.put(-200, new DrawingColor(1, 1, 0));
		colorMap.put(200, new DrawingColor(1, 1, 1));
		colorMap.put(400, new DrawingColor(1, 180.0f / 256.0f, 0));
		colorMap.put(600, new DrawingColor(1, 0.5f, 0));
		colorMap.put(800, new DrawingColor(1, 85.0f / 256.0f, 0));
		colorMap.put(1100, new DrawingColor(1, 64.0f / 256.0f, 64.0f / 256.0f));
		colorMap.put(1500, new DrawingColor(1, 0, 0));
		colorMap.put(Integer.MAX_VALUE, new DrawingColor(.5f, 0, 0));

		this.context = context;
		this.application = application;

		// The list must hold exactly rowCount*columnCount entries before any access, because
		// setValue uses List.set, which fails on a missing index.
		for (int row = 0; row < getRowCount(); row++) {
			for (int column = 0; column < getColumnCount(); column++) {
				values.add(0);
			}
		}

		// Sized by the device slot count (32), not by the column count (29).
		dwellDatas = new DwellData[countOfEngineSpeed()];
		for (int i = 0; i < countOfEngineSpeed(); i++) {
			int rpm = scaleOfEngineSpeed() * i;
			dwellDatas[i] = new DwellData(rpm);
		}
	}

	/**
	 * Integer division maps physical units to grid indexes, so readings between steps fall to the
	 * lower cell. For example, throttle 12 and 7300 rpm give row 12/5 = 2 and column 7300/500 =
	 * 14.
	 */
	@Override
	public void setInjection(int val, int posThrottle, int posEngine) {
		/**
		 * 
		 * row : throttle position, column : engine speed
		 */
		setValue(//
				val, //
				(posThrottle - minThrottlePosition()) / scaleOfThrottlePosition(),//
				(posEngine - minEngineSpeed()) / scaleOfEngineSpeed());//
	}

	/**
	 * Same mapping as setInjection. The stored Integer is read back through its string form, and
	 * the raw table value is returned without device scaling.
	 */
	@Override
	public int getInjecton(int posThrottle, int posEngine) {
		return Integer.valueOf(getValue(//
				(posThrottle - minThrottlePosition()) / scaleOfThrottlePosition(),//
				(posEngine - minEngineSpeed()) / scaleOfEngineSpeed()//
				).toString());
	}

	/**
	 * Device index to cell: index 40 gives row 40/32 = 1 and column 40%32 = 8. Padding slots read
	 * as 0, and the stored value is multiplied by (int)(1/0.5) = 2, so a cell holding 150 reads as
	 * 300.
	 */
	@Override
	public int getInjectionWithIndex(int index) {
		int colIndex = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int rowIndex = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;

		if (colIndex >= getColumnCount()) {
			return 0;
		}
		return Integer.valueOf(getValue(rowIndex, colIndex).toString()) *  (int)(1.0f/UNIT_INJECTION_ON_DEVICE );
	}

	@Override
	public void setInjectionWithIndex(int val, int index) {
		int colIndex = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int rowIndex = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if (colIndex >= getColumnCount()) {
			return;
		}
		// Halving goes through setValue's float parse and intValue, which truncates toward zero.
		// Device 7 stores 3 and later reads back as 6; device -7 stores -3.
		setValue((float) val * UNIT_INJECTION_ON_DEVICE, rowIndex, colIndex);
	}

	/**
	 * Device slot count per row, not the table column count.
	 */
	private int countOfEngineSpeed() {
		return this.NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}

	/**
	 * Same formula as getRowCount: 100/5 + 1 = 21.
	 */
	private int countOfThtottlePosision() {
		return (maxThrottlePosition() - minThrottlePosition())
				/ scaleOfThrottlePosition() + 1;
	}

	@Override
	public int getCount() {
		// Counts device slots including padding: 32*21 = 672.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	/**
	 * The bounds come from the application, not from the grid axes. adjustValue, validate,
	 * getMaxValue and the chart's Y axis read them afresh on each call.
	 */
	@Override
	public int maxInjection() {
		return application.getMaxInjectionSub();

	}

	@Override
	public int minInjection() {
		return application.getMinInjectionSub();
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * 3D chart
	 */
	@Override
	public int getAxisXMax() {
		return maxEngineSpeed();
	}

	@Override
	public int getAxisXMin() {
		return minEngineSpeed();
	}

	@Override
	public int getAxisYMax() {
		return maxInjection();
	}

	@Override
	public int getAxisYMin() {
		return minInjection();
	}

	@Override
	public int getAxisZMax() {
		return maxThrottlePosition();
	}

	@Override
	public int getAxisZMin() {
		return minThrottlePosition();
	}

	@Override
	public int getAxisXScale() {
		return 1000;
	}

	@Override
	public int getAxisYScale() {
		return 500;
	}

	@Override
	public int getAxisZScale() {
		return 20;
	}

	/**
	 * Per-cell data step along X and Z, matching the column and row spacing of the grid.
	 */
	@Override
	public int getAxisXScaleForValue() {
		return scaleOfEngineSpeed();
	}

	@Override
	public int getAxisZScaleForValue() {
		return scaleOfThrottlePosition();
	}

	@Override
	public int getY(int x, int z) {
		// The chart's X is engine speed and its Z is throttle, so the arguments are swapped for
		// getInjecton(throttle, engine).
		return getInjecton(z, x);
	}

	@Override
	public String getAxisXName(int value) {
		// Shows rpm in thousands, right-aligned to two characters: 14000 gives "14" and 500 gives
		// " 0".
		return String.format("%1$2d", value / 1000);
	}

	@Override
	public String getAxisYName(int value) {
		// Left-justified to four characters: -500 stays "-500" and 50 becomes "50  ".
		return String.format("%-4d", value);
	}

	@Override
	public String getAxisZName(int value) {
		// Right-aligned to three characters: 5 gives "  5".
		return String.format("%1$3d", value);
	}

	@Override
	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	@Override
	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_injection_quantity);
	}

	@Override
	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.add(listener);
	}

	@Override
	public void removeChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.remove(listener);
	}

	@Override
	public void noticeChanged() {
		for (Chart3DModelListener listener : chart3DModelListeners) {
			// Each listener gets its own new event object.
			listener.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * * InjectionData
	 */
	@Override
	public Integer getValueWithIndex(int i) {
		// The generic device-index accessors share the 32-slot stride and ×2 scaling of the
		// injection accessors.
		return getInjectionWithIndex(i);
	}

	@Override
	public void setValueWithIndex(Integer value, int i) {
		setInjectionWithIndex(value, i);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * * DeviceData
	 */

	@Override
	public byte[] getByteValueWithOffset(int offset, int length) {
		// Re-serializes the header fields before slicing, so each chunk reflects the fields as
		// they stand at this call.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, length);
	}

	@Override
	public void setByteValueWithOffset(byte[] value, int offset, int lengh) {
		// Only raw bytes are handed over here; fields are taken from them in
		// afterReadingFromDevice via fromBytes, so that call must follow the last chunk.
		dataProperties.setBytes(value, offset, lengh);
	}

	@Override
	public Integer getDwellValueWithIndex(int i) {
		return getDwellWithIndex(i);
	}

	@Override
	public void setDwellValueWithIndex(Integer value, int i) {
		setDwellWithIndex(value, i);
	}

	@Override
	public int getByteDataCount() {
		return dataProperties.length();
	}
	
	/**
	 * Copies the model's header into dataProperties with a fresh saved-time stamp and serializes
	 * it, ready for getByteValueWithOffset reads during writing.
	 */
	@Override
	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();

		dataProperties.title = getTitle();
		dataProperties.comment = getComment();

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

		// Keeps the model's saved time instead of a new stamp, so the verification bytes carry the
		// same time that was written.
		dataProperties.savedTime = getSavedTime();

		dataProperties.toBytes();		
		
	}

	@Override
	public void afterReadingFromDevice() {
		DeviceDataProperty data = dataProperties;
		// Parses the bytes gathered by setByteValueWithOffset into header fields before they are
		// copied into the model.
		data.fromBytes();

		setVersion(data.version);
		setModelName(data.modelName);
		setDataType(data.dataType);
		setTitle(data.title);
		setComment(data.comment);
		setSavedTime(data.savedTime);
	}

	/**
	 * Parses the device's header and compares its six fields in a fixed order. It stops at the
	 * first mismatch after logging both values, and returns true only when all six match.
	 */
	@Override
	public boolean afterVerifyingFromDevice() {

		DeviceDataProperty data = dataProperties;
		data.fromBytes();

		if (!getVersion().equals(data.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion()+ " receive = " + data.version);
			return false;
		}
		if (!getModelName().equals(data.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + getModelName()+ " receive = " + data.modelName);
			return false;
		}
		if (!getDataType().equals(data.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + getDataType()+ " receive = "	+ data.dataType);
			return false;
		}
		if (!getTitle().equals(data.title)) {
			Logger.e(LOG_TAG, "Title get = " + getTitle()+ " receive = " + data.title);
			return false;
		}
		if (!getComment().equals(data.comment)) {
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = "+ data.comment);
			return false;
		}
		if (!getSavedTime().equals(data.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime()+ " receive = " + data.savedTime);
			return false;
		}

		return true;
	}

	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * * TableModel.
	 */
	// ---------------------------------------------------------------------------------------------

	@Override
	public int getColumnCount() {
		// (14000 - 0)/500 + 1 = 29, where the +1 counts both ends of the range.
		return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		// (100 - 0)/5 + 1 = 21 rows.
		return (maxThrottlePosition() - minThrottlePosition())
				/ scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Display row 0 maps to storage row 20 (100% throttle). setValueAt, getRowName,
		// isRunningAt and the change events use the same getRowCount() - row - 1 flip.
		return getValue(getRowCount() - row - 1, column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		setValue(value, getRowCount() - row - 1, column);
	}

	/**
	 * Clamps a numeric entry to the application's injection bounds; for example, 3000 with a
	 * maximum of 2500 returns 2500. Text that does not parse is returned unchanged.
	 */
	@Override
	public Object adjustValue(Object value, int row, int column) {
		try {
			Integer v = Integer.valueOf(value.toString());
			if (v > maxInjection()) {
				return maxInjection();
			} else if (v < minInjection()) {
				return minInjection();
			} else {
				return value;
			}
		} catch (Exception e) {
			return value;
		}
	}

	@Override
	public Object getColumnName(int column) {
		// Column 3 is named "1500" (0 + 3*500).
		return "" + (minEngineSpeed() + column * scaleOfEngineSpeed());
	}

	@Override
	public Object getRowName(int row) {
		// Display row 0 is named "100%" (5*20) and the last row "0%".
		return "" + scaleOfThrottlePosition() * (getRowCount() - row - 1) + "%";
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		tableModelListeners.add(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		tableModelListeners.remove(listener);
	}

	@Override
	public boolean isRunningAt(int row, int column) {

		Logger.v(LOG_TAG,
				"isRunningAt row/column/runnningPos - " + row + "/" + column
						+ "/" + runningPosition + "/");
		if (runningPosition == null) {
			return false;
		}
		// Flips the display row back to storage before building the flat index. pos is an int, so
		// the comparison unboxes runningPosition and compares by value.
		int pos = indexOf(getRowCount() - row - 1, column);
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos/index - " + row
				+ "/" + column + "/" + runningPosition + "/" + pos);
		return pos == runningPosition;
	}

	@Override
	public String validate(Object value) {
		// An empty string or a lone minus sign passes as partial input while a negative number is
		// being typed; null means no error.
		if ("".equals(value)) {
			return null;
		} else if ("-".equals(value)) {
			return null;
		}
		Integer v = null;
		try {
			if (value instanceof Integer) {
				v = (Integer) value;
			} else {
				v = Integer.valueOf(value.toString());
			}
		} catch (NumberFormatException nfe) {

		}
		// Text that does not parse leaves v null and gets the same out-of-range message, filled
		// with the application's bounds.
		if (v == null || v < minInjection() || v > maxInjection()) {
			return context.getString(R.string.message_alert_outof_injection, minInjection(), maxInjection());
		}
		return null;
	}

	/**
	 * Maps the displayed cell value onto a hue within the application's color bounds; cells that
	 * do not parse are colored as 0.
	 */
	@Override
	public Integer colorFor(int row, int column) {
		Object value = getValueAt(row, column);
		Integer valInt;
		try {
			valInt = Integer.valueOf(value.toString());
		} catch (Exception e) {
			valInt = 0;
		}

		int min, max;
		min = application.getMinInjectionSubForColor();
		max = application.getMaxInjectionSubForColor();

		return ColorUtilsFirePlus.valueToARGB(max, min, valInt,
				HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
	}

	@Override
	public Integer activeCellColor(int row, int column) {
		Object value = getValueAt(row, column);
		Integer valInt;
		int ret;
		try {
			valInt = Integer.valueOf(value.toString());
		} catch (NumberFormatException nfe) {
			valInt = 0;
		}

		// Zero and above get 0x0033cc, negatives get 0xcc3300.
		if (valInt >= 0) {
			ret = Color.argb(255, 0x00, 0x33, 0xcc);
		} else {
			ret = Color.argb(255, 0xcc, 0x33, 0x00);
		}
		return ret;
	}

	@Override
	public DrawingColor colorForY(int y) {

		int min, max;
		min = application.getMinInjectionSubForColor();
		max = application.getMaxInjectionSubForColor();

		int[] rgba = ColorUtilsFirePlus.valueToRGBArray(max, min, y,
				HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
		// Scales the 0–255 channels from ColorUtilsFirePlus to the 0–1 floats DrawingColor takes;
		// only the first three array entries are used.
		DrawingColor color = new DrawingColor(rgba[0] / 255.0f,
				rgba[1] / 255.0f, rgba[2] / 255.0f);
		return color;
	}

	// ---------------------------------------------------------------------------------------------

	private Integer indexOf(int row, int column) {
		// Returns null for a row or column at or past the grid size. getValue treats that as an
		// empty cell, and setValue treats it as a no-op.
		if (row < getRowCount() && column < getColumnCount()) {
			return (getColumnCount() * row) + column;
		} else {
			return null;
		}
	}

	/**
	 * Returns "" for a cell outside the grid, otherwise the stored Integer.
	 */
	public Object getValue(int row, int column) {
		Integer index = indexOf(row, column);
		if (index == null) {
			return "";
		}
		Logger.v(LOG_TAG, "get value  = " + values.get(indexOf(row, column))
				+ " at row/column = " + row + "/" + column + ",index = "
				+ index);
		return values.get(index);
	}

	public void setValue(Object value, int row, int column) {
		Integer index = indexOf(row, column);
		if (index == null) {
			return;
		}
		Integer valInt;
		try {
			// Parsing through Float accepts decimal text, and intValue then truncates toward zero,
			// so "12.7" stores 12; anything that does not parse stores 0.
			valInt = Float.valueOf(value.toString()).intValue();
		} catch (Exception e) {
			valInt = 0;
		}
		values.set(index, valInt);
		// Listeners are notified after the store has changed, so they read the new value.
		for (TableModelListener listener : tableModelListeners) {
			// The event carries the flipped display row, as the running-cell events do.
			listener.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, column));
		}
	}

	@Override
	public String toDisplayValue(int value) {
		return String.valueOf(value);
	}

	@Override
	public int fromDisplayValue(String displayValue) {
		try {
			return Integer.valueOf(displayValue);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}

	/**
	 * Same division as setInjection, with engine speed first: 7300 rpm at throttle 12 gives 29*2 +
	 * 14 = 72.
	 */
	public int indexWithEngnieSpeedAndTPS(int posEngine, int posTPS) {
		return indexOf(
				(posTPS - minThrottlePosition()) / scaleOfThrottlePosition(), (posEngine - minEngineSpeed())
						/ scaleOfEngineSpeed());
	}

	public int columnWithEngineSpeed(int posEngine) {
		// Speeds past the last column are clamped: 15000 rpm gives 30, which becomes 28.
		int column = (posEngine - minEngineSpeed()) / scaleOfEngineSpeed();
		int maxColumn = getColumnCount();
		if (column >= maxColumn) {
			return maxColumn - 1;
		} else {
			return column;
		}
	}

	public int rowWithThrottlePosition(int posThrottle) {
		return (posThrottle - minThrottlePosition()) / scaleOfThrottlePosition();
	}

	public void setRunningAt(int posThrottle, int posEngine) {
		int col = columnWithEngineSpeed(posEngine);
		int row = rowWithThrottlePosition(posThrottle);
		int index = indexOf(row, col);

		// Acts only when the running cell moves, so repeated readings within the same cell send no
		// events.
		if (runningPosition == null || index != runningPosition) {
			int beforeRow = 0;
			int beforeCol = 0;

			// The previous cell's row and column are recovered from its flat index before it is
			// overwritten, so that cell can be announced along with the new one.
			if (runningPosition != null) {
				beforeRow = runningPosition / getColumnCount();
				beforeCol = runningPosition % getColumnCount();
			}
			runningPosition = index;
			Logger.v(LOG_TAG, "setRunningAt row/column/index = "
					+ runningPosition + "/" + row + "/" + col);

			for (TableModelListener listener : tableModelListeners) {
				// Event rows are display rows, matching the flip in getValueAt.
				listener.tableChanged(new TableModelEvent(this, getRowCount()
						- row - 1, col));
				if (runningPosition != null) {
					listener.tableChanged(new TableModelEvent(this,
							getRowCount() - beforeRow - 1, beforeCol));
				}
			}
		}
	}

	public void clearRunning() {
		// Does nothing when no cell is running. Otherwise it announces the former cell after
		// clearing the field, so listeners redraw it as not running.
		if (runningPosition != null) {
			int to = runningPosition / getColumnCount();
			int co = runningPosition % getColumnCount();
			runningPosition = null;
			for (TableModelListener listener : tableModelListeners) {
				listener.tableChanged(new TableModelEvent(this, getRowCount()
						- to - 1, co));
			}
		}
	}

	protected String nowDateString() {
		// Stamp for the saved-time header, formatted with DATE_FORMAT in the default time zone.
		return formatDate(new Date());
	}

	private String formatDate(Date now) {
		// Built on each call; SimpleDateFormat instances are not thread-safe, so none is shared.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		return format.format(now);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	/**
	 * For dwell angle
	 */
	public DwellData[] getDwellDatas() {
		// Returns the array itself, so a caller's changes alter this model's dwell entries.
		return dwellDatas;
	}

	@Override
	public int getDwellWithIndex(int i) {
		// Slots at or past the column count (29–31) read as 0, although the array holds 32
		// entries.
		if (i >= getColumnCount()) {
			return 0;
		}
		return dwellDatas[i].percent;
	}

	@Override
	public void setDwellWithIndex(int percent, int i) {
		// Writes to padding slots are ignored.
		if (i >= getColumnCount()) {
			return;
		}
		dwellDatas[i].percent = percent;
	}

	@Override
	public String getEEpromAddress(int index) {
		// Cell addresses start at 0x2800, so index 5 gives "2805".
		return to4HexString(0x2800 + index);

	}

	protected String to4HexString(int value) {
		// The short cast limits the value to 16 bits, because %x prints a negative short in its
		// unsigned 16-bit form; the result is four upper-case hex digits.
		return String.format("%1$04x", (short) value).toUpperCase();
	}

	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public String getDecTitle() {
		return "";
	}

	@Override
	public int getDwellCount() {
		return 0;
	}

	@Override
	public String getIncOrDecTitle() {
		return "";
	}

	@Override
	public String getIncTitle() {
		return "";
	}

	@Override
	public String getInputTitle() {
		return "";
	}

	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}

	@Override
	public boolean hasDwell() {
		return false;
	}

	@Override
	public boolean hasRowHeader() {
		return true;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	/**
	 * These fixed ranges set getRowCount and getColumnCount. A change here changes the list length
	 * the constructor fills and every index conversion.
	 */
	@Override
	public int maxEngineSpeed() {
		return 14000;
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
		return 5;
	}

	/**
	 * Minimum and maximum injection bounds for one entry of models.
	 */
	static class ModelParams {
		public int minInjection;
		public int maxInjection;

		ModelParams(int minInjection, int maxInjection) {
			this.minInjection = minInjection;
			this.maxInjection = maxInjection;
		}
	}
}
