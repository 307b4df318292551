package com.obtevia.enigma.io;

/**
 * A map over throttle position (rows) and engine speed (columns), with an optional dwell row.
 */
public interface InjectionData {

	int minEngineSpeed();

	int maxEngineSpeed();

	int scaleOfEngineSpeed();

	int minThrottlePosition();

	int maxThrottlePosition();

	int scaleOfThrottlePosition();

	void setInjection(int value, int throttlePosition, int engineSpeed);

	int getInjecton(int throttlePosition, int engineSpeed);

	int getInjectionWithIndex(int index);

	void setInjectionWithIndex(int value, int index);

	int maxInjection();

	int minInjection();

	int getColumnCount();

	boolean hasDwell();

	void setDwellWithIndex(int value, int index);

	int getDwellWithIndex(int index);
}
