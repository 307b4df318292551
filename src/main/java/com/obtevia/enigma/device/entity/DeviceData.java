package com.obtevia.enigma.device.entity;

/**
 * Data that is kept in a 0x800-byte page of the device's EEPROM: 16-bit values from offset 0,
 * dwell values from 0x540 and a note of bytes from 0x600. More than 672 values go on in a second
 * page.
 */
public interface DeviceData {

	int getCount();

	int getDwellCount();

	int getByteDataCount();

	Integer getValueWithIndex(int index);

	void setValueWithIndex(Integer value, int index);

	Integer getDwellValueWithIndex(int index);

	void setDwellValueWithIndex(Integer value, int index);

	/**
	 * The note bytes from offset as hex text, two characters a byte.
	 */
	byte[] getByteValueWithOffset(int offset, int length);

	void setByteValueWithOffset(byte[] hexChars, int offset, int length);

	void prepareWritingToDevice();

	void prepareVerifyingToDevice();

	void afterReadingFromDevice();

	boolean afterVerifyingFromDevice();

	String getDeviceSavedTime();

	/**
	 * Device address of a byte offset in the data, as four hex digits.
	 */
	String getEEpromAddress(int byteOffset);
}
