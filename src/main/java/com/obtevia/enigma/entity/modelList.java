package com.obtevia.enigma.entity;

/**
 * One selectable model: the model file that describes it and the names shown for it.
 */
public class modelList {

	public modelList(String filename, String name, String maker, String model, String type) {
		this.filename = filename;
		this.name = name;
		this.maker = maker;
		this.model = model;
		this.type = type;
	}
	public String filename;
	public String name;
	public String maker;
	public String model;
	public String type;

}
