/*
 * Converts a fuel injection table between InjectionData and CSV text. Reading hands every row
 * before the first "MAP0" row to readHeaderLine. After that, each row starting with a cell such as
 * "50%" is one throttle position, and its later cells fill engine speeds upward from
 * minEngineSpeed. Writing emits the header rows, the "MAP0" row and one row per throttle position
 * in the same layout.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 燃料噴射データIO */
public class EnigmaFileDataIO extends AbstractDataIO implements InOutDataIO {
	
	/**
	 * Marker that ends the header section; write puts it alone on its own row.
	 */
	private String MARK = "MAP0";

	/** {@inheritDoc} */
	@Override
	public void read(InOutData dataIF, Reader r) throws IOException {
		InjectionData data = (InjectionData) dataIF;
		Pattern throttlePP = throttlePositionPattern();
		Pattern quentityP = injectionQuentityPattern();
		CSVReader reader = new CSVReader(r);
		
		boolean start = false;
		
		while(true) {
			String[] data_array = reader.readNext();
			if(data_array == null) break;
			// Before the marker every row is header; the marker row itself is consumed and not
			// stored.
			if (start == false) {
				if (MARK.equals(data_array[0])) {
					start = true;
					continue;
				}
				// マーク行までヘッダ行
				readHeaderLine(dataIF, data_array);
				continue;
			}
			
			// After the marker, rows whose first cell is not of the form "N%" are skipped without
			// ending the read.
			Matcher matcher = throttlePP.matcher(data_array[0]);
			if(matcher.find()) {	//スロットル開度%
				// The group is one to three digits, so this cannot throw; "50%" gives 50.
				int throttlePosition = Integer.valueOf(matcher.group(1));	//key
				int azimuth = data.minEngineSpeed();
				for(int i = 1; i < data_array.length; i++) {
					Matcher quantityM = quentityP.matcher(data_array[i]);
					// Cells not matching the pattern leave their engine speed's value as it was,
					// and the engine speed still advances past them.
					if(quantityM.find()) {
						float valF = 0.0f;
						try {
							valF = Float.valueOf(quantityM.group(1));
						} catch(Exception e) {}
						// Casting truncates toward zero: "12.7" stores 12 and "-3.5" stores -3,
						// while a cell that fails to parse stores 0.
						int val = (int) valF;
						data.setInjection(val, throttlePosition, azimuth);
					}
					azimuth += data.scaleOfEngineSpeed();
					// Extra columns are dropped: with min 500, scale 500 and max 1000, columns 1
					// and 2 fill 500 and 1000, then 1500 ends the row.
					if(azimuth > data.maxEngineSpeed()) {
						break;
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void write(InOutData dataIF, Writer w) throws IOException {
		InjectionData data = (InjectionData) dataIF;
		// writeHeader writes through its own CSVWriter on the same Writer before this one adds the
		// marker and table rows.
		CSVWriter writer = new CSVWriter(w);
		
		// ヘッダ
		writeHeader(dataIF, w);
		
		// テーブル行「Mark」
		{
			String[] buf = new String[1];
			buf[0] = MARK;
			writer.writeNext(buf);
		}
		
		// データ行
		for(int throttlePosition = data.minThrottlePosition();
				throttlePosition <= data.maxThrottlePosition();
				throttlePosition += data.scaleOfThrottlePosition()) {
			// With min 0, max 100 and scale 10 this writes eleven rows, "0%" to "100%".
			writer.writeNext(getDataArray(data, throttlePosition));
		}
	}

	/**
	 * データ配列.
	 * データ無しの場合でも、値は０でセットする。
	 * 
	 * @param data
	 * @param throttlePosition
	 * @return
	 */
	private String[] getDataArray(InjectionData data, int throttlePosition) {
		int columnCount = data.getColumnCount();
		String[] ret = new String[columnCount+1];
		String val = formatThrottlePosition(throttlePosition);
		ret[0] = val;
		
		int idx = 1;
		// The loop is bounded by the cell count, not by maxEngineSpeed, so every row has
		// getColumnCount values at speeds min, min+scale and onward.
		for(int azimuth = data.minEngineSpeed();
				idx < ret.length;
				azimuth += data.scaleOfEngineSpeed()) {
			int injectionQuentity = data.getInjecton(throttlePosition, azimuth);
			ret[idx] = formatInjectionQuentity(injectionQuentity);
			idx++;
		}
		return ret;
	}
	
	/**
	 * スロットル開度%パターン
	 * @return
	 */
	private Pattern throttlePositionPattern() {
		// ^([0-9]{1,3})%$
		return Pattern.compile("^([0-9]{1,3})%$");
	}
	
	/**
	 * 増減係数パターン
	 * @return
	 */
	private Pattern injectionQuentityPattern() {
		// Optional minus, one to five digits, optional dot and at most one decimal digit: "12.5",
		// "-3" and "12." match, "1.25" and ".5" do not.
		return Pattern.compile("^(-{0,1}[0-9]{1,5}\\.{0,1}[0-9]{0,1})$");
	}
	
	/**
	 * スロットル開度フォーマット
	 */
	private String formatThrottlePosition(int value) {
		return value + "%";
	}
	
	/**
	 * 増減係数フォーマット
	 */
	private String formatInjectionQuentity(int value) {
		return ""+value;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void writeHeader(InOutData dataIF, Writer w) {
		// Writes Version with application name, version, model name and data type, then NewDate,
		// SaveDate, Title and Comment; both date rows carry getSavedTime.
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
		// Rows with fewer than two cells are ignored so data[1] exists below; unlisted keys such
		// as NewDate are ignored too.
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
			// The Version row stores the version in field 2 and the model name in field 3, because
			// field 1 holds the application name written by writeHeader.
			if(data.length > 2) dataIF.setVersion(data[2]);
			if(data.length > 3) dataIF.setModelName(data[3]);
		} else if("SaveDate".equals(data[0])) {
			dataIF.setSavedTime(data[1]);
		}
	}
}
