package com.obtevia.enigma.entity;

/**
 * Accelerator pump quantity at one throttle position.
 */
public class PumpQuantityData {

	public PumpQuantityData(int throttlePosition) {
		this.throttlePosition = throttlePosition;
	}
	public int throttlePosition;
	public int quantity;

}
