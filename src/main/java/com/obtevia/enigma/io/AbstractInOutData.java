/*
 * Holds the header metadata of one data set and checks header values read back from a file against
 * what this class expects. The version and data type arriving through the setters are kept apart
 * from the expected ones so isValidVersion and isValidDataType can compare them; the expected data
 * type comes from the subclass.
 */
package com.obtevia.enigma.io;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInOutData implements InOutData {
	private static final String APPLICATION_NAME = "andriod-enigma";
	private String modelName = "";
	private String model = "";
	private String comment;
	private String title;
	private String inVersion;
	private String inDataType;
	private String inModelName;
	private String savedTime;

	@Override
	public String getModelName() {
		return this.modelName;
	}

	@Override
	public String getModel() {
		return this.model;
	}

	@Override
	public String getComment(){
		if(this.comment != null){
			return StringUtils.trim(this.comment);
		}else{
			return "";
		}
	}

	@Override
	public String getTitle(){
		if (this.title != null){
			return StringUtils.trim(this.title);			
		}else{
			return "";
		}
	}

	@Override
	public void setVersion(String version){
		this.inVersion = version;
	}

	@Override
	public void setModelName(String modelName){
		this.inModelName = modelName;
		this.modelName = modelName;
	}

	@Override
	public void setModel(String model){
		this.model = model;
	}

	@Override
	public void setDataType(String dataType){
		this.inDataType = dataType;
	}
	@Override
	public void setTitle(String title){
		this.title = title;
	}

	@Override
	public void setComment(String comment){
		this.comment = comment;
	}

	@Override
	public boolean isValidVersion(){
		return inVersion != null && inVersion.equals(getVersion());
	}

	@Override
	public boolean isValidModelName(){
		return true;
	}

	@Override
	public boolean isValidDataType(){
		return inDataType != null && inDataType.equals(getDataType());
	}

	@Override
	public String getSavedTime(){
		return this.savedTime;
	}

	@Override
	public void setSavedTime(String savedTime){
		this.savedTime = savedTime;
	}

	@Override
	public String getApplicationName() {
		return APPLICATION_NAME;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}



}
