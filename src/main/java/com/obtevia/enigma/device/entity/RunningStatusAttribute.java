package com.obtevia.enigma.device.entity;

/**
 * One status reading of the device. runningStatus holds flags: bit 0 engine running, bit 1 rev
 * limiter working, bit 2 injection signal, bit 3 ignition signal.
 */
public class RunningStatusAttribute {
	private static final int ENGINE_RUN = 0x01;
	private static final int REV_LIMIT_SWITCH = 0x02;
	private static final int INJECTION_SIGN = 0x04;
	private static final int IGNITION_SIGN = 0x08;

	public int runningStatus;
	/** rpm */
	public int engineSpeed;
	/** % */
	public int throttlePosition;
	public int tpsAnalog;
	public int resAnalog;
	public int injiAnalog;
	public int revLimitValue;
	public int tempAnalog;

	public boolean engineRun() {
		return (runningStatus & ENGINE_RUN) != 0;
	}

	public boolean revLimitSwitch() {
		return (runningStatus & REV_LIMIT_SWITCH) != 0;
	}

	public boolean injectionSignOn() {
		return (runningStatus & INJECTION_SIGN) != 0;
	}

	public boolean ignitionSignOn() {
		return (runningStatus & IGNITION_SIGN) != 0;
	}

	/**
	 * Throttle position on the map's 5 % grid, within 0 to 100 %.
	 */
	public int getScaledThrottlePosition() {
		int position = Math.round(throttlePosition / 5.0f) * 5;
		return Math.max(0, Math.min(100, position));
	}

	/**
	 * Engine speed on the map's 500 rpm grid.
	 */
	public int getScaledEngineSpeed() {
		return Math.round(engineSpeed / 500.0f) * 500;
	}

	/**
	 * Engine speed on the 250 rpm grid of the sub injection map.
	 */
	public int getScaledEngineSpeed250() {
		return Math.round(engineSpeed / 250.0f) * 250;
	}
}
