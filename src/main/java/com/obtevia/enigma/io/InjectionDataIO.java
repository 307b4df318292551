/*
 * Converts an injection-style table between InjectionData and CSV text, using a "SUB" marker row
 * and whole-number cells. Rows before the marker go to readHeaderLine; after it, each "N%" row
 * fills one throttle position. The first row that is not a throttle row ends reading, and it is
 * first loaded as the dwell list if it starts with "dwell" and the data has dwell. Writing emits
 * the header, the marker, the table rows and, when hasDwell is true, the dwell row last.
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
public class InjectionDataIO extends AbstractDataIO implements InOutDataIO {
	
	private String mark = "SUB";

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
			if (start == false) {
				if (mark.equals(data_array[0])) {
					start = true;
					continue;
				}
				// マーク行までヘッダ行
				readHeaderLine(dataIF, data_array);
				continue;
			}
			
			Matcher matcher = throttlePP.matcher(data_array[0]);
			if(matcher.find()) {	//スロットル開度%
				int throttlePosition = Integer.valueOf(matcher.group(1));
				int azimuth = data.minEngineSpeed();
				// Only matching cells advance the speed, so a skipped cell shifts later values
				// left: with min 1000 and scale 500, cells "10,x,30" store 10 at 1000 and 30 at
				// 1500.
				for(int i = 1; i < data_array.length; i++) {
					Matcher quantityM = quentityP.matcher(data_array[i]);
					if(quantityM.find()) {
						// The pattern allows an optional minus and at most four digits, so this
						// cannot throw; "12.5" does not match and is skipped.
						int val = Integer.valueOf(quantityM.group(1));
						data.setInjection(val, throttlePosition, azimuth);
						azimuth += data.scaleOfEngineSpeed();
						if(azimuth > data.maxEngineSpeed()) {
							break;
						}
					}
				}
			} else {
				// データ行以外で読込終了。Dwell行があれば読み込む
				if (data.hasDwell() && data_array[0].equals("dwell")) {
					int azimuth = data.minEngineSpeed();
					for(int i = 1; i < data_array.length; i++) {
						Matcher quantityM = quentityP.matcher(data_array[i]);
						if(quantityM.find()) {
							int val = Integer.valueOf(quantityM.group(1));
							// The dwell index follows the cell position, while the speed counter,
							// advanced only on matches, limits how many values are taken.
							data.setDwellWithIndex(val, i-1);
							azimuth += data.scaleOfEngineSpeed();
							if(azimuth > data.maxEngineSpeed()) {
								break;
							}
						}
					}
				}
				break;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void write(InOutData dataIF, Writer w) throws IOException {
		InjectionData data = (InjectionData) dataIF;
		CSVWriter writer = new CSVWriter(w);
		
		// ヘッダ
		writeHeader(dataIF, w);
		
		// テーブル行「Mark」
		{
			String[] buf = new String[1];
			buf[0] = mark;
			writer.writeNext(buf);
		}
		
		// データ行
		for(int throttlePosition = data.minThrottlePosition();
				throttlePosition <= data.maxThrottlePosition();
				throttlePosition += data.scaleOfThrottlePosition()) {
			writer.writeNext(getDataArray(data, throttlePosition));
		}

		// Dwell
		if (data.hasDwell()) {
			// The dwell row comes after every table row, where read looks for it as the first
			// non-throttle row.
			writer.writeNext(getDwellArray(data));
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
		// Throttle label plus getColumnCount cells at speeds min, min+scale and onward, so every
		// row has the same width.
		String[] ret = new String[columnCount+1];
		String val = formatThrottlePosition(throttlePosition);
		ret[0] = val;
		
		int idx = 1;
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
	 * Dwell配列.
	 * 
	 * @param data
	 * @return
	 */
	private String[] getDwellArray(InjectionData data) {
		int columnCount = data.getColumnCount();
		String[] ret = new String[columnCount+1];
		ret[0] = "dwell";
		
		// Cell i+1 holds dwell entry i, the layout read restores with index i-1.
		for (int i = 0; i < columnCount; i++) {
			int dwellQuentity = data.getDwellWithIndex(i);
			ret[i+1] = formatInjectionQuentity(dwellQuentity);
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
		// ^(-{0,1}[0-9]{1,4})$
		return Pattern.compile("^(-{0,1}[0-9]{1,4})$");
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
}
