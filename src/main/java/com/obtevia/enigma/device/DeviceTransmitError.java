package com.obtevia.enigma.device;

/**
 * Why a device exchange failed. AbstractActivity.onErrored maps each type to its message:
 * 1 socket I/O, 2 protocol, 3 password, 4 socket in use, 5 model, 6 version, 7 address,
 * 8 length, 9 the two reads of a block differ, 10 verify, 11 checksum.
 */
public class DeviceTransmitError {
	private final int errorType;

	public DeviceTransmitError(int errorType) {
		this.errorType = errorType;
	}

	public int getErrorType() {
		return errorType;
	}
}
