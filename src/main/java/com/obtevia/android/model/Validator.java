package com.obtevia.android.model;

/**
 * Checks a value before it is stored; returns null when it is good, or the message to show.
 */
public interface Validator {

	String validate(Object value);
}
