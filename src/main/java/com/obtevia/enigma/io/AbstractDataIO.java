/*
 * Base for CSV readers and writers of InOutData: writeHeader emits eight key/value rows taken from
 * the data object, and readHeaderLine maps such rows back onto its setters one row at a time.
 * getSavedTime gives the current time as text for subclasses to store.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVWriter;

import com.obtevia.enigma.Logger;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDataIO implements InOutDataIO {
	private static final String LOG_TAG = "AbstractDataIO";
	/**
	 * Hours, minutes and seconds are not zero-padded, so 09:03:05 formats as 9:3:5.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd H:m:s";
	private static final String APPLICATION_NAME = "andriod-injecton";
	private static final String VERSION = "1.0";

	protected String getSavedTime() {
		return formatDate(new Date());
	}

	private String formatDate(Date date) {
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(DATE_FORMAT);
		return formatter.format(date);
	}

	protected void writeHeader(InOutData dataIF, Writer w) {
		// This CSVWriter is neither flushed nor closed here; that is left to whoever owns w.
		CSVWriter writer = new CSVWriter(w);
		writer.writeNext(new String[]{"Application",dataIF.getApplicationName()});
		writer.writeNext(new String[]{"Version", dataIF.getVersion()});
		writer.writeNext(new String[]{"Title",dataIF.getTitle()});
		writer.writeNext(new String[]{"Comment",dataIF.getComment()});
		writer.writeNext(new String[]{"ModelName", dataIF.getModelName()});
		writer.writeNext(new String[]{"Model",dataIF.getModel()});
		writer.writeNext(new String[]{"DataType",dataIF.getDataType()});
		writer.writeNext(new String[]{"SavedTime", dataIF.getSavedTime()});
	}

	/**
	 * Rows with fewer than two cells are skipped; keys match case-sensitively, unknown keys such
	 * as Application are ignored, and a repeated key overwrites the earlier value.
	 */
	protected void readHeaderLine(InOutData dataIF, String[] nextLine) {
		if(nextLine.length < 2){
			return;
		}
		Logger.v(LOG_TAG, "read " + nextLine[0] + " = " + nextLine[1]);
		if("Title".equals(nextLine[0])){
			dataIF.setTitle(nextLine[1]);
		}else if("Comment".equals(nextLine[0])){
			dataIF.setComment(nextLine[1]);
		}else if("ModelName".equals(nextLine[0])){
			dataIF.setModelName(nextLine[1]);
		}else if("Model".equals(nextLine[0])){
			dataIF.setModel(nextLine[1]);
		}else if("DataType".equals(nextLine[0])){
			dataIF.setDataType(nextLine[1]);
		}else if("Version".equals(nextLine[0])){
			dataIF.setVersion(nextLine[1]);
		}else if("SavedTime".equals(nextLine[0])){
			dataIF.setSavedTime(nextLine[1]);
		}
	}
}
