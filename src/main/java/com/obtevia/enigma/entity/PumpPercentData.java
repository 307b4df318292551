package com.obtevia.enigma.entity;

/**
 * Accelerator pump percentage at one engine speed.
 */
public class PumpPercentData {

	public PumpPercentData(int engineSpeed) {
		this.engineSpeed = engineSpeed;
	}
	public int engineSpeed;
	public int percent;

}
