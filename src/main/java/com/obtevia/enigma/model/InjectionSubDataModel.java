/*
 * Holds the sub injection map as a grid of engine speed (0 to 15750 rpm in steps of 250, 64
 * columns) by throttle position (0 to 100% in steps of 5, 21 rows), and presents it to both a
 * table and a 3D chart. Cell values are read and written through the inherited getValue and
 * setValue. The index methods translate each cell between the model and the device's flat,
 * two-half layout, scaling injection by 0.5. The header fields and the byte image exchanged with
 * the device pass through one DeviceDataProperty. For that data, call a prepare method before
 * reading bytes out, and call an after method once all bytes are in.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InjectionSubDataModel extends InjectionDataModel {

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private final String LOG_TAG = "InjectionSubDataModel";

    private BaseApplication application;
    private Context context;

    private static final int HUE_FOR_MIN = 240;
    private static final int HUE_WIDTH = 240;

    /**
     * These per-device layout constants set 64 engine-speed columns split into two 32-column
     * halves, 21 throttle rows per half, and a device unit of 0.5 used to scale injection between
     * model and device.
     */
    private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 64;
    private float UNIT_INJECTION_ON_DEVICE = 0.5f;
    private int NUM_THOROTTLE_PER_COLUMN_ON_DEVICE = 21;

    private List<Integer> values = new ArrayList<>();
    /**
     * This shared object carries the header fields and byte buffer exchanged with the device, and
     * toBytes and fromBytes move data between its fields and its bytes.
     */
    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    private Integer runningPosition;
    private String dataType = "ADJUST";

    private Set<TableModelListener> tableModelListeners= new HashSet<>();

    public InjectionSubDataModel(Context context, BaseApplication application) {
        super(context, application);
        this.application = application;
        this.context = context;
    }

    private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }

    private int countOfThtottlePosision() {
        // With throttle running 0 to 100 in steps of 5, this gives (100 - 0) / 5 + 1 = 21 rows,
        // the same as getRowCount.
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    // item count for adjust data
    @Override
    public int getCount() {
        // Multiplying 64 engine-speed columns by 21 throttle rows gives 1344 cells.
        return countOfEngineSpeed() * countOfThtottlePosision();
    }

    // ----------------------------------------------- injection data ---------------------------------------


    @Override
    public int maxInjection() {
        return application.getMaxInjectionSub();
    }

    @Override
    public int minInjection() {
        return application.getMinInjectionSub();
    }


    @Override
    public int maxEngineSpeed() {
        // The top engine speed is one step below 16000, so it is 16000 - 250 = 15750 and the
        // columns run 0, 250, ..., 15750.
        return 16000 -  scaleOfEngineSpeed();
    }


    @Override
    public String getDataType() {
        return dataType;
    }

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
    public int getAxisXScaleForValue() {
        return scaleOfEngineSpeed();
    }

    @Override
    public int getAxisZScaleForValue() {
        return scaleOfThrottlePosition();
    }


    @Override
    public int getY(int scaledX, int scaledZ){
        // The argument order is swapped, so the throttle (Z) value is passed first and engine
        // speed (X) second.
        return getInjecton(scaledZ, scaledX);
    }

    @Override
    public String getAxisXName(int valueX) {
        // Engine speed is shown in thousands using integer division, so 12500 prints as "12".
        return String.format("%1$2d", valueX / 1000);
    }

    @Override
    public String getAxisYName(int valueY) {
        return String.format("%-4d", valueY);
    }

    @Override
    public String getAxisZName(int valueZ) {
        return String.format("%1$3d", valueZ);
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

    ///-----------------------------for Chart3DModel method


    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<>();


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
            // A fresh event carrying this model is made for each registered listener.
            for (Chart3DModelListener listener : chart3DModelListeners) {
                listener.chartModelChanged(new com.obtevia.android.event.Chart3DMOdelEvent(this));
            }
    }

    @Override
    public int getInjectionWithIndex(int index) {
        // The device lays the table out in two halves: indexes 0 to 671 cover columns 0 to 31 of
        // rows 0 to 20 row by row, and 672 to 1343 cover columns 32 to 63. For example, index 700
        // gives x = 700 % 32 = 28 and z = 700 / 32 = 21, which folds to x = 60, z = 0.
        int x = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        int z = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        if (z >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            x += NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2;
            z = z - NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        // A column past the table gives 0 without reading a cell, and otherwise the stored value
        // is multiplied by (int)(1 / 0.5) = 2, so a stored 30 goes to the device as 60.
        if (x >= getColumnCount())
            return 0;
        else
            return Integer.valueOf(getValue(z, x).toString()) * (int) (1.0f / UNIT_INJECTION_ON_DEVICE);
    }

    @Override
    public Integer getValueWithIndex(int index) {
        return getInjectionWithIndex(index);
    }

    @Override
    public void setInjectionWithIndex(int value, int index){
        // The same index folding as getInjectionWithIndex is used, so a read and a write at one
        // index reach the same cell.
        int x = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        int z = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        if (z >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            x += NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2;
            z = z - NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        // A column past the table is ignored, and otherwise the device value is halved before
        // storing, so 60 is stored as 30.0.
        if (x >= getColumnCount())
            return;
        else
            setValue((value * UNIT_INJECTION_ON_DEVICE), z, x);
    }

    @Override
    public void setValueWithIndex(Integer value, int index) {
        setInjectionWithIndex(value, index);
    }


    @Override
    public byte[] getByteValueWithOffset(int offset, int count) {
        // The byte image is rebuilt from the header fields before slicing, so the returned bytes
        // reflect the current field values.
        dataProperties.toBytes();
        return dataProperties.getBytes(offset, count);
    }

    @Override
    public void setByteValueWithOffset(byte[] bytes, int offset, int count) {
        // Only the byte buffer is written here, and the header fields change only when fromBytes
        // runs in one of the after methods.
        dataProperties.setBytes(bytes, offset, count);
    }

    @Override
    public int getByteDataCount() {
        return dataProperties.length();
    }

    // call before write to device
    @Override
    public void prepareWritingToDevice() {
        // The model's header is copied in with the current time stamped as savedTime, then
        // serialized, and this must run before bytes are fetched for a write.
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        dataProperties.savedTime = nowDateString();
        dataProperties.toBytes();
    }

    // call before verify setting values
    @Override
    public void prepareVerifyingToDevice() {
        // The model's existing saved time is kept instead of a new stamp, so the bytes built here
        // can match what was written earlier and be compared on read-back.
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        dataProperties.savedTime = getSavedTime();
        dataProperties.toBytes();
    }

    // after read from device
    @Override
    public void afterReadingFromDevice() {
        // This must run after every byte has arrived through setByteValueWithOffset, because the
        // whole buffer is parsed into fields before they are copied into the model.
        dataProperties.fromBytes();
        setVersion(dataProperties.version);
        setModelName(dataProperties.modelName);
        setDataType(dataProperties.dataType);
        setTitle(dataProperties.title);
        setComment(dataProperties.comment);
        setSavedTime(dataProperties.savedTime);
    }

    // after verify read from device
    @Override
    public boolean afterVerifyingFromDevice() {
        boolean result;
        // The parsed header is compared with the model field by field in a fixed order, logging
        // both values and returning false at the first mismatch, so true means all six fields
        // matched.
        dataProperties.fromBytes();
        result =  getVersion().equals(dataProperties.version);
        if (!result){
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);
            return false;
        }
        result = getModelName().equals(dataProperties.modelName);
        if (!result){
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
            return false;
        }
        result = getDataType().equals(dataProperties.dataType);
        if (!result){
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);
            return false;
        }
        result = getTitle().equals(dataProperties.title);
        if (!result){
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
            return false;
        }
        result = getComment().equals(dataProperties.comment);
        if (!result){
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
            return false;
        }
        result = getSavedTime().equals(dataProperties.savedTime);
        if (!result){
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
            return false;
        }
        return true;
    }


    @Override
    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    @Override
    public int getColumnCount() {
        // This works out to (15750 - 0) / 250 + 1 = 64 columns.
        return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
    }

    @Override
    public int getRowCount() {
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    @Override
    public Object adjustValue(Object value, int rowIndex, int columnIndex) {
        try {
            // Numeric values are clamped to the range minInjection to maxInjection, and anything
            // that cannot be parsed falls through and is returned unchanged.
            Integer val = Integer.valueOf(value.toString());
            if (val > maxInjection())
                return maxInjection();
            if (val < minInjection())
                return minInjection();
        } catch (Exception ex){}
        return value;
    }

    @Override
    public Object getColumnName(int columnIndex) {
        // The column index maps to engine speed in steps of 250, so column 63 is labelled "15750".
        return "" + (minEngineSpeed() + columnIndex * scaleOfEngineSpeed());
    }

    @Override
    public Object getRowName(int rowIndex) {
        // Rows are labelled top-down from 100%: row 0 gives 5 * (21 - 0 - 1) = 100% and row 20
        // gives 0%.
        return "" + (scaleOfThrottlePosition() * (getRowCount() - rowIndex - 1)) + "%";
    }

    @Override
    public Integer colorFor(int row, int col) {
        // A value that cannot be parsed as an integer is colored as 0.
        Object val = getValueAt(row, col);
        Integer iVal = 0;
        try {
            iVal = Integer.valueOf(val.toString());
        } catch (Exception ex) {
        }
        int min = application.getMinInjectionSubForColor();
        int max = application.getMaxInjectionSubForColor();
        // Colors are scaled against the application's color range for sub injection, not the
        // table's injection limits, with the hue starting at 240 and spanning 240.
        return ColorUtilsFirePlus.valueToARGB(max, min, iVal, HUE_FOR_MIN, HUE_WIDTH);
    }

    @Override
    public Integer activeCellColor(int row, int col) {
        Integer color;
        Object val = getValueAt(row, col);
        Integer iVal = 0;
        try {
            iVal = Integer.valueOf(val.toString());
        } catch (NumberFormatException e) {
        }
        // Only the sign matters here: zero and positive cells get a blue tone, and negative cells
        // a red-orange tone.
        if (iVal >= 0)
            color = Color.argb(255, 0x0, 0x33, 0xCC);
        else
            color = Color.argb(255, 0xCC, 0x33, 0x0);
        return color;
    }

    @Override
    public DrawingColor colorForY(int pumpQuantity) {
        int min = application.getMinInjectionSubForColor();
        int max = application.getMaxInjectionSubForColor();
        int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, pumpQuantity, HUE_FOR_MIN, HUE_WIDTH);
        // The RGB components come as 0 to 255 and are divided by 255 to give floats from 0 to 1.
        return new DrawingColor(rgb[0] / 255.0f, rgb[1] / 255.0f, rgb[2] / 255.0f);
    }

    // the first 2048 bytes map to one EEPROM block, the rest to a second block
    @Override
    public String getEEpromAddress(int bytes_index) {
        final int INT_FIRST_START = 0x02800;
        final int INT_SUB_START = 0x06800;

        int int_address;

        // For example, index 100 maps to 0x2864, and index 2048 maps to 0x6800, the first byte of
        // the second block.
        if (bytes_index < 2048) {
            int_address = INT_FIRST_START + bytes_index;
        } else {
            int_address = INT_SUB_START + bytes_index - 2048;
        }
        return to4HexString(int_address);
    }

    @Override
    protected String to4HexString(int value) {
        // The cast to short keeps the low 16 bits, and %04x pads to four hex digits, so 0x2864
        // prints as "2864".
        return String.format("%1$04x", (short) value).toUpperCase();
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

    @Override
    public Object getColumnHeaderName() {
        return "TPS";
    }

    @Override
    public Object getRowHeaderName() {
        return "rpm";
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
        return 250;
    }

    @Override
    public int scaleOfThrottlePosition() {
        return 5;
    }
}
