package com.obtevia.enigma.io;

/**
 * Header of a data set that can be saved to a file or written to the device.
 */
public interface InOutData {

	String getApplicationName();

	String getVersion();

	void setVersion(String version);

	String getTitle();

	void setTitle(String title);

	String getComment();

	void setComment(String comment);

	String getModelName();

	void setModelName(String modelName);

	String getModel();

	void setModel(String model);

	String getDataType();

	void setDataType(String dataType);

	String getSavedTime();

	void setSavedTime(String savedTime);

	boolean isValidVersion();

	boolean isValidModelName();

	boolean isValidDataType();
}
