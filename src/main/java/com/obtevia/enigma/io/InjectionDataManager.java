/*
 * Supplies the DataManager settings for the main fuel injection data under type "SUB", choosing
 * between two file formats by application.hasTemplate().
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * 燃料噴射データマネージャ
 *
 */
public class InjectionDataManager extends DataManager {
	/** データ種別 */
	private static final String TYPE = "SUB";
	/** デフォルトアセットデータ */
	private static final String ASSET_DATA = "default.ebd";
	private static final String ASSET_DATA_ENIGMA = "default.egm";
	/** フルデータモデルのカレントデータ */
	private static final String CURRENT_DATA = "current";
	/** データ拡張子 */
	private static final String EXT = "ebd";
	private static final String EXT_ENIGMA = "egm";
	
	private BaseApplication application;
	
	public InjectionDataManager(Context c, BaseApplication a) {
		super(c);
		application = a;
	}

	/**
	 * Leaves application null; setApplication must be called before any method that reads it.
	 */
	public InjectionDataManager() {
		super(null);
	}

	@Override
	public void setApplication(BaseApplication custom) {
		application = custom;
	}

	/** {@inheritDoc} */
	@Override
	protected String dataDirPath() {
		// The path is <app data dir>/<model>/SUB.
		return context.getApplicationInfo().dataDir+"/"+application.getModel()+"/"+getType();
	}
	
	@Override
	protected String getAssetData() {
		// hasTemplate decides the asset, extension and reader together. True gives default.egm,
		// "egm" and EnigmaFileDataIO with its "MAP0" marker; false gives default.ebd, "ebd" and
		// InjectionDataIO with its "SUB" marker.
		return application.hasTemplate() ? ASSET_DATA_ENIGMA : ASSET_DATA;		
	}

	@Override
	protected String getFileExt() {
		return application.hasTemplate() ? EXT_ENIGMA : EXT;
	}

	@Override
	public DataFile newDataFile(String f) {
		return new InjectionDataFile(f, context);
	}
	
	@Override
	public InOutDataIO newDataIO() {
		return application.hasTemplate() ? new EnigmaFileDataIO() : new InjectionDataIO();
	}

	@Override
	public InOutData newData() {
		return new InjectionDataModel(context, application);
	}

	@Override
	protected String getType() {
		return TYPE;
	}
	
}
