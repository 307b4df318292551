/*
 * Supplies the DataManager settings for ignition sub data: type "IGNITIONSUB", default asset
 * "default_ignition_sub.ebd" and extension "ebd". Files are InjectionDataFile instances read and
 * written by InjectionDataIO, and IgnitionSubDataModel is the data object.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IgnitionSubDataModel;

/**
 * 点火サブデータマネージャ
 *
 */
public class IgnitionSubDataManager extends DataManager {
	/** データ種別 */
	private static final String TYPE = "IGNITIONSUB";
	/** デフォルトアセットデータ */
	private static final String ASSET_DATA = "default_ignition_sub.ebd";
	/** フルデータモデルのカレントデータ */
	private static final String CURRENT_DATA = "current";
	/** データ拡張子 */
	private static final String EXT = "ebd";
	
	/**
	 * Set by the two-argument constructor or by setApplication; after the no-argument constructor
	 * it stays null until setApplication, and both dataDirPath and newData read it.
	 */
	private BaseApplication application;
	
	public IgnitionSubDataManager(Context c, BaseApplication a) {
		super(c);
		application = a;
	}

	/** {@inheritDoc} */
	@Override
	protected String dataDirPath() {
		// Files live under <app data dir>/<model>/IGNITIONSUB, one directory per model.
		return context.getApplicationInfo().dataDir+"/"+application.getModel()+"/"+getType();
	}
	
	/** {@inheritDoc} */
	@Override
	public DataFile newDataFile(String f) {
		return new InjectionDataFile(f, context);
	}
	
	/** {@inheritDoc} */
	@Override
	public InOutDataIO newDataIO() {
		return new InjectionDataIO();
	}

	/** {@inheritDoc} */
	@Override
	public InOutData newData() {
		return new IgnitionSubDataModel(context, application);
	}

	/** {@inheritDoc} */
	@Override
	protected String getType() {
		return TYPE;
	}

	/** {@inheritDoc} */
	@Override
	protected String getAssetData() {
		return ASSET_DATA;		
	}

	/** {@inheritDoc} */
	@Override
	protected String getFileExt() {
		return EXT;
	}

	public IgnitionSubDataManager() {
		super(null);
	}

	@Override
	public void setApplication(BaseApplication custom) {
		application = custom;
	}


}
