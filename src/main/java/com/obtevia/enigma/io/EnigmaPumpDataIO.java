/*
 * Converts accelerator pump settings between PumpData and CSV text. Reading dispatches each row on
 * its first cell: "Switch", "Between", "MAP0" and "MAP1" rows fill the switch, interval, quantity
 * and percent values, and any other row goes to readHeaderLine. Row order therefore does not
 * matter, and a repeated key overwrites the earlier one. Writing emits the header rows followed by
 * those four rows in that order.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * アクセルポンプデータIO
 *
 */
public class EnigmaPumpDataIO extends AbstractDataIO implements InOutDataIO {
	private String SWITCH = "Switch";
	private String BETWEEN = "Between";
	/**
	 * Row keys for the quantity and percent lists; each such row holds the key followed by one
	 * cell per entry.
	 */
	private String QUANTITY = "MAP0";
	private String PERCENT = "MAP1";
	
	private static Pattern[] patterns = {null, switchPattern(), quentityPattern()};

	/** {@inheritDoc} */
	@Override
	public void read(InOutData dataIF, Reader r) throws IOException {
		PumpData data = (PumpData) dataIF;
		CSVReader reader = new CSVReader(r);

		
		while (true) {
			String[] data_array = reader.readNext();
			if(data_array == null) break;
			
			if(SWITCH.equals(data_array[0])) {
				readSwitch(data, data_array);
			} else if(BETWEEN.equals(data_array[0])) {
				readBetween(data, data_array);
			} else if(QUANTITY.equals(data_array[0])) {
				readQuantity(data, data_array);
			} else if(PERCENT.equals(data_array[0])) {
				readPercent(data, data_array);
			} else {
				readHeaderLine(dataIF, data_array);
			}
		}
	}

	private void readSwitch(PumpData data, String[] data_array) {
		// Only the exact cell "1" turns the switch on; any other value, such as "true", turns it
		// off.
		if("1".equals(data_array[1])) {
			data.setSwitchOn(true);
		} else {
			data.setSwitchOn(false);
		}
	}
	
	private void readBetween(PumpData data, String[] data_array) {
		// Seconds become milliseconds: "0.5" gives 500 and "0.05" gives 50, which getTime later
		// reports as 500 because it is below 100. An unparsable value sets 500, and a row without
		// a value leaves the time unchanged.
		if(data_array.length > 1) {
			try {
				float value = Float.parseFloat(data_array[1]);
				int time = (int)(1000*value);
				data.setTime(time);
			} catch(Exception e) {
				data.setTime(500);
			}
		}
	}
	
	private void readQuantity(PumpData data, String[] data_array) {
		// Entries are zeroed first, so cells missing from a short row read back as 0.
		for(int i = 0; i < data.getPercentDatas().length; i++) {
			data.setQuantity(i, 0);
		}
		int maxIdx = data.getQuantityDataCount();
		int indexReadData = 1;
		// Cell i+1 fills entry i, surplus cells are ignored, decimals truncate and unparsable
		// cells store 0: "MAP0,5,x,7.9" gives 5, 0, 7, then zeros.
		for(int i = 0; i < maxIdx; i++) {
			if(indexReadData < data_array.length) {
				try {
					float value = Float.valueOf(data_array[indexReadData]);
					int entry = (int)value;
					data.setQuantity(i, entry);
				} catch(Exception e) {
					data.setQuantity(i, 0);
				}
				indexReadData++;
			} else {
				break;
			}
		}
	}
	
	private void readPercent(PumpData data, String[] data_array) {
		// Same scheme as readQuantity for the percent list: entries are zeroed, then entry i is
		// filled from cell i+1.
		for(int i = 0; i < data.getPercentDatas().length; i++) {
			data.setPercent(i, 0);
		}
		int maxIdx = data.getPercentDataCount();
		int indexReadData = 1;
		for(int i = 0; i < maxIdx; i++) {
			if(indexReadData < data_array.length) {
				try {
					float value = Float.valueOf(data_array[indexReadData]);
					int entry = (int)value;
					data.setPercent(i, entry);
				} catch(Exception e) {
					data.setPercent(i, 0);
				}
				indexReadData++;
			} else {
				break;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void write(InOutData dataIF, Writer w) throws IOException {
		PumpData data = (PumpData) dataIF;
		CSVWriter writer = new CSVWriter(w);
		
		// ヘッダ
		writeHeader(dataIF, w);

		//(1)
		writer.writeNext(new String[]{ SWITCH, (data.isSwitchOn() ? "1" : "0") });
		//(2)
		String strSec = String.format(Locale.US, "%.1f", data.getTime()/1000.0f);
		writer.writeNext(new String[]{BETWEEN, strSec});
		//(3)PumpQuantityData
		writer.writeNext(getPumpQuantityArray(data));
		//(4)PumpPercentData
		writer.writeNext(getPumpPercentArray(data));
		
	}
	
	/**
	 * @param data
	 * @return
	 */
	private String[] getPumpQuantityArray(PumpData data) {
		int maxIdx = data.getQuantityDataCount();
		// Key cell plus one cell per entry in index order, the layout readQuantity expects.
		String[] values = new String[maxIdx+1];
		int indexWriteData = 0;
		values[indexWriteData++] = QUANTITY;
		for(int i = 0; i < maxIdx; i++) {
			values[indexWriteData++] = String.valueOf(data.getQuantity(i));
		}
		return values;
	}
	
	/**
	 * @param data
	 * @return
	 */
	private String[] getPumpPercentArray(PumpData data) {
		int maxIdx = data.getPercentDataCount();
		String[] values = new String[maxIdx+1];
		int indexWriteData = 0;
		values[indexWriteData++] = PERCENT;
		for(int i = 0; i < maxIdx; i++) {
			values[indexWriteData++] = String.valueOf(data.getPercent(i));
		}
		return values;
	}
	
	/**
	 * Matches exactly "0" or "1".
	 */
	private static Pattern switchPattern() {
		// ^([01]{1})$
		return Pattern.compile("^([01]{1})$");
	}

	private static Pattern quentityPattern() {
		return Pattern.compile("^(-{0,1}[0-9]{1,5}\\.{0,1}[0-9]{0,1})$");
	}
	
	/**
	 * ヘッダ行の出力
	 */
	@Override
	protected void writeHeader(InOutData dataIF, Writer w) {
		// Writes Version (application name, version, model name, data type), NewDate, SaveDate,
		// Title and Comment rows, with both dates taken from getSavedTime.
		CSVWriter writer = new CSVWriter(w);
		{
			String[] buf = new String[5];
			buf[0] = "Version";		//"ﾊﾞｰｼﾞｮﾝ"
			buf[1] = dataIF.getApplicationName();
			buf[2] = dataIF.getVersion();
			buf[3] = dataIF.getModelName();

			buf[4] = dataIF.getDataType();	//"ﾃﾞｰﾀﾀｲﾌﾟ"
			writer.writeNext(buf);
		}
		{
			String[] buf = new String[2];
			buf[0] = "NewDate";		//"ﾆｭｰﾃﾞｰﾀ"
			buf[1] = dataIF.getSavedTime();	//"作成日時"
			writer.writeNext(buf);
		}
		{
			String[] buf = new String[2];
			buf[0] = "SaveDate";
			buf[1] = dataIF.getSavedTime();	//"最終作成日時"
			writer.writeNext(buf);
		}
		{
			String[] buf = new String[2];
			buf[0] = "Title";		//"ﾀｲﾄﾙ"
			buf[1] = dataIF.getTitle();
			writer.writeNext(buf);
		}
		{
			String[] buf = new String[2];
			buf[0] = "Comment";	//"ｺﾒﾝﾄ"
			buf[1] = dataIF.getComment();
			writer.writeNext(buf);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void readHeaderLine(InOutData dataIF, String[] data) {
		// Rows under two cells are ignored; the Version row takes its version from field 2 because
		// field 1 holds the application name.
		if(data.length < 2) return;
		if("Title".equals(data[0])) {
			dataIF.setTitle(data[1]);
		} else if("Comment".equals(data[0])) {
			dataIF.setComment(data[1]);
		} else if("ModelName".equals(data[0])) {
			dataIF.setModelName(data[1]);
		} else if("Model".equals(data[0])) {
			dataIF.setModel(data[1]);
		} else if("Version".equals(data[0])) {
			dataIF.setVersion(data[2]);
		} else if("SaveDate".equals(data[0])) {
			dataIF.setSavedTime(data[1]);
		}
	}

}
