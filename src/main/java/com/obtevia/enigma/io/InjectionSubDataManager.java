/*
 * Supplies the DataManager settings for fuel injection sub data: type "INJECTIONSUB", default
 * asset "default_sub.ebd" and extension "ebd". Storage uses InjectionDataFile with
 * InjectionDataIO, and InjectionSubDataModel is the data object.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionSubDataModel;

/**
 * 燃料噴射データマネージャ
 *
 */
public class InjectionSubDataManager extends DataManager {
	/** データ種別 */
	private static final String TYPE = "INJECTIONSUB";
	/** デフォルトアセットデータ */
	private static final String ASSET_DATA = "default_sub.ebd";
	/** フルデータモデルのカレントデータ */
	private static final String CURRENT_DATA = "current";
	/** データ拡張子 */
	private static final String EXT = "ebd";
	
	/**
	 * Set by the two-argument constructor or by setApplication; after the no-argument constructor
	 * it stays null until setApplication, and both dataDirPath and newData read it.
	 */
	private BaseApplication application;
	
	public InjectionSubDataManager(Context c, BaseApplication a) {
		super(c);
		application = a;
	}

	/** {@inheritDoc} */
	@Override
	protected String dataDirPath() {
		// Each model gets its own directory: <app data dir>/<model>/INJECTIONSUB.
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
		// Files use the "SUB" marker and the whole-number cells of InjectionDataIO.
		return new InjectionDataIO();
	}

	/** {@inheritDoc} */
	@Override
	public InOutData newData() {
		return new InjectionSubDataModel(context, application);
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

	public InjectionSubDataManager() {
		super(null);
	}
		
	/**
	 * カスタムアプリ設定
	 * @param custom
	 */
	@Override
	public void setApplication(BaseApplication custom) {
		application = custom;
	}
	
	
}
