package com.obtevia.enigma.io;

import android.content.Context;

/**
 * A saved entry of a DataManager. The default and current data are the manager's own and cannot
 * be deleted.
 */
public class InjectionDataFile implements DataFile {
	private final String name;

	public InjectionDataFile(String name, Context context) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return DataManager.DEFAULT_DATA.equals(name) ? "" : name;
	}

	@Override
	public boolean canDelete() {
		return !DataManager.DEFAULT_DATA.equals(name) && !DataManager.CURRENT_DATA.equals(name);
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
