package com.obtevia.enigma.io;

/**
 * A saved data entry, named without its extension.
 */
public interface DataFile {

	String getName();

	/**
	 * The name to show; empty for the default data, which has no name of its own.
	 */
	String getDisplayName();

	boolean canDelete();
}
