package com.obtevia.enigma.entity;

import java.io.Serializable;

/**
 * Settings kept across launches of the app.
 */
public class ApplicationStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Step of the table's increase and decrease dialog; null until one is used. */
	public Integer incOrDecValue;
}
