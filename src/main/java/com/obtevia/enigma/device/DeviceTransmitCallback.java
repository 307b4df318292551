package com.obtevia.enigma.device;

/**
 * Results of device exchanges; the screens implement it and get every call on the main thread.
 */
public interface DeviceTransmitCallback {

	void onCompleted(AbstractDeviceTransmit transmit);

	/**
	 * A verify that found the device's data different from the app's.
	 */
	void onInCompleted(AbstractDeviceTransmit transmit);

	void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);

	/**
	 * Progress of a transfer in percent.
	 */
	void onStatus(AbstractDeviceTransmit transmit, int percent);

	void onIgnoreMode(AbstractDeviceTransmit transmit);

	void onShutdown(AbstractDeviceTransmit transmit, boolean isReading);
}
