package com.obtevia.enigma.device.entity;

/**
 * Spark mode of the device: 0 is easy mode, any other value pro mode.
 */
public class ModeAttribute {
	public int nowMode;
	public int eepromMode;
	/** The mode to write. */
	public int changeMode;

	public boolean isNowProMode() {
		return nowMode != 0;
	}

	public boolean isEepromProMode() {
		return eepromMode != 0;
	}
}
