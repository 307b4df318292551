/*
 * Supplies the pump-specific pieces a DataManager needs: where pump files live, which bundled
 * asset and file extension to use, and which reader/writer and data object to create. Each method
 * that reads application.hasTemplate() switches between a template variant (egp extension,
 * default.egp asset, EnigmaPumpDataIO) and a plain variant (ebd extension, pump.ebd asset,
 * PumpDataIO).
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

public class PumpDataManager extends DataManager {

  //-----------------------------------------------------------------------------
  private static final String CURRENT_DATA = "current";
  private static final String EXT_ENIGMA = "egp";
  private static final String EXT = "ebd";
  private static final String TYPE = "PUMP";
  private static final String ASSET_DATA = "pump.ebd";
  private static final String ASSET_DATA_ENIGMA = "default.egp";

  private BaseApplication application;

  public PumpDataManager(Context context, BaseApplication application) {
    super(context);
    this.application = application;
  }

  /**
   * Leaves context null and application unset; setApplication must run before any method that
   * reads application.
   */
  public PumpDataManager() {
    super(null);
  }

  @Override
  public void setApplication(BaseApplication custom) {
    application = custom;
  }

  //-----------------------------------------------------------------------------
  @Override
  protected String dataDirPath() {
    // With a template, files are grouped per model, for example dataDir/<model>/PUMP instead of
    // dataDir/PUMP.
    if (application.hasTemplate()) {
      return context.getApplicationInfo().dataDir + "/"
          + application.getModel() + "/" + getType();
    }
    return context.getApplicationInfo().dataDir + "/" + getType();
  }

  @Override
  protected String getAssetData() {
    return application.hasTemplate() ? ASSET_DATA_ENIGMA : ASSET_DATA;
  }

  @Override
  protected String getFileExt() {
    return application.hasTemplate() ? EXT_ENIGMA : EXT;
  }

  //-----------------------------------------------------------------------------
  @Override
  public DataFile newDataFile(String name) {
    return new InjectionDataFile(name, context);
  }

  //-----------------------------------------------------------------------------
  @Override
  public InOutDataIO newDataIO() {
    return application.hasTemplate() ? new EnigmaPumpDataIO() : new PumpDataIO();
  }

  //-----------------------------------------------------------------------------
  @Override
  public InOutData newData() {
    return new PumpData();
  }

  //-----------------------------------------------------------------------------
  @Override
  protected String getType() {
    return TYPE;
  }
}
