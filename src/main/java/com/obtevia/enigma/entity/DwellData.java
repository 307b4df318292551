package com.obtevia.enigma.entity;

/**
 * Dwell at one engine speed, in tenths (of a percent for the adjust, of a millisecond for the
 * setting).
 */
public class DwellData {

	public DwellData(int engineSpeed) {
		this.engineSpeed = engineSpeed;
	}
	public int engineSpeed;
	public int percent;

}
