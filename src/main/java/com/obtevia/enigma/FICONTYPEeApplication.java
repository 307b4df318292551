/*
 * Supplies the application's per-model settings by reading them from the default
 * SharedPreferences, where setModel copies them out of a model file found through ZipUtil.
 * setModel first removes every key in its list and then writes only the keys present in the
 * matching file's data. Each getter therefore falls back to its own default when a key is absent,
 * as happens for the free-trial entry. Numeric settings are stored as strings and parsed on every
 * call, so a non-numeric stored value makes that getter throw NumberFormatException. listModel
 * builds the list that setModel searches, and a few values are fixed constants not taken from any
 * file.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.Map;

public class FICONTYPEeApplication extends BaseApplication{
    @Override
    public String getModel() {
        // Null while the key is absent, for instance after setModel(null) or when the chosen
        // model's data has no enigma_model entry.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("enigma_model", null);
    }

    @Override
    public String getModelName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Gives "FREE TRIAL" whenever setModel has removed the key and no model data has written
        // it back.
        return pref.getString("model_name", "FREE TRIAL");
    }

    @Override
    public Boolean isMultiModel() {
        return false;
    }

    @Override
    public String getApplicationName() {
        return "FICON";
    }

    @Override
    public String getDataVersion() {
        return "1.0";
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    /**
     * Returns a one-element array holding an empty string; model choices in this class are built
     * by listModel instead.
     */
    @Override
    public String[] getModels() {
        return new String[]{""};
    }

    @Override
    public String getEnigmaType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("enigma_type", null);
    }

    @Override
    public int maxEngineRPM() {
        return 14000;
    }

    @Override
    public int getMaxAvailabelVersion() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the connectMaxVersion string written by setModel and defaults to 310; the stored
        // text must be a decimal integer or parseInt throws.
        return Integer.parseInt(pref.getString("connectMaxVersion", "310"));
    }

    @Override
    public Boolean hasTemplate() {
        return true;
    }

    @Override
    public Boolean showPitInLimit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact string "YES" turns this on; "yes", "NO" or an absent key all give false,
        // and the same rule holds for the other YES/NO flags below.
        return (pref.getString("hasPitInLimit", "NO").equals("YES"));
    }

    /**
     * The six TPS getters read paired bounds. With nothing stored, the low default 0 sits in the
     * low range 0 to 1023 and the high default 2048 sits at the bottom of the high range 2048 to
     * 4092.
     */
    @Override
    public int getTPS_LowDefault() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_low_default", "0"));
    }

    @Override
    public int getTPS_HiDefault() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_hi_default", "2048"));
    }

    @Override
    public int getTPS_LowUnder() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_low_under", "0"));
    }

    @Override
    public int getTPS_LowUpper() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_low_upper", "1023"));
    }

    @Override
    public int getTPS_HiUnder() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_hi_under", "2048"));
    }

    @Override
    public int getTPS_HiUpper() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_hi_upper", "4092"));
    }

    @Override
    public Boolean showReplacer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String hasReplacer = pref.getString("hasReplacer", "NONE");
        Integer hasReplacerVersion = Integer.valueOf(Integer.parseInt(pref.getString("hasReplacerVersion", "0")));
        // With "ALL" the replacer is shown whatever the firmware reports, and with "Version" the
        // stored replacer boolean decides. Any other value, including the NONE default, gives
        // false.
        if (hasReplacer.equals("ALL")) {
            return true;
        } else if (hasReplacer.equals("Version")) {
            // The firmware's flag, stored by the connection reply.
            return pref.getBoolean("replacer", false);
        }
        return false;
    }

    @Override
    public Boolean showTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String hasWaterTemperature = pref.getString("hasWaterTemperature", "NONE");
        Integer hasTemperatureVersion = Integer.valueOf(Integer.parseInt(pref.getString("hasTemperatureVersion", "0")));
        // True when a model is set and hasTemperatureVersion is 0, or when the version is positive
        // and the stored temperature flag is true. For example, version "2" with the flag false
        // gives false, version 0 with no model gives false, and a negative version always gives
        // false.
        if ((getModel() == null || hasTemperatureVersion.intValue() != 0)
                && (hasTemperatureVersion.intValue() <= 0 || !pref.getBoolean("temperature", false))) {
            return false;
        }
        return true;
    }

    @Override
    public int whichTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String hasWaterTemperature = pref.getString("hasWaterTemperature", "NONE");
        Integer hasTemperatureVersion = Integer.valueOf(Integer.parseInt(pref.getString("hasTemperatureVersion", "0")));
        // Uses the same version test as showTemperature but without the model check. The names map
        // water to 1, oil to 2 and engine to 3, and their direct variants to 4, 5 and 6. An
        // unknown name, the NONE default or a failed version test gives 0.
        if (hasTemperatureVersion.intValue() == 0
                    || (hasTemperatureVersion.intValue() > 0 && (pref.getBoolean("temperature", false) == true))) {
            if (hasWaterTemperature.equals("oilTemperature"))
                return 2;
            if (hasWaterTemperature.equals("waterTemperature"))
                return 1;
            if (hasWaterTemperature.equals("engineTemperature"))
                return 3;
            if (hasWaterTemperature.equals("directOilTemperature"))
                return 5;
            if (hasWaterTemperature.equals("directWaterTemperature"))
                return 4;
            if (hasWaterTemperature.equals("directEngineTemperature"))
                return 6;
        }
        return 0;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        // Builds a new TemperatureConstant on every call from the application context and the
        // "temperature-nmax" name.
        return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
    }

    @Override
    public int getMaxInjectionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The injection sub bounds default to -2500 to 2500. The ForColor pair below uses separate
        // keys, so a model file may set those independently of injectionSubMin and
        // injectionSubMax.
        return Integer.parseInt(pref.getString("injectionSubMax", "2500"));
    }

    @Override
    public int getMinInjectionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("injectionSubMin", "-2500"));
    }

    @Override
    public int getMaxInjectionSubForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("injectionSubMaxForColor", "2500"));
    }

    @Override
    public int getMinInjectionSubForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("injectionSubMinForColor", "-2500"));
    }

    @Override
    public Boolean showVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return (pref.getString("hasVVA", "NO").equals("YES"));
    }

    @Override
    public int getInitVVA() {
        // Fixed at 6000, which is inside the default 5000 to 8000 range read by getMinVVA and
        // getMaxVVA.
        return 6000;
    }

    @Override
    public int getMinVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("minVVASwitch", "5000"));
    }

    @Override
    public int getMaxVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("maxVVASwitch", "8000"));
    }

    @Override
    public int getRPMWarning() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns 0 when no model file supplies RPMWarning.
        return Integer.parseInt(pref.getString("RPMWarning", "0"));
    }

    @Override
    public Boolean showLoopback() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return (pref.getString("hasLoopback", "NO").equals("YES"));
    }

    @Override
    public Boolean showInjectionRate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return (pref.getString("hasInjectionRate", "NO").equals("YES"));
    }

    @Override
    public Boolean showReplacerSync() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the idleSync key.
        return (pref.getString("idleSync", "NO").equals("YES"));
    }

    @Override
    public int getNoRevLimitHis() {
        return 10;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

    /**
     * programDate is not consulted, so every call returns 8500.
     */
    @Override
    public int getSubFullSWRpm(String programDate) {
        return 8500;
    }

    @Override
    public modelList[]  listModel() {
        ArrayList<modelList> list = ZipUtil.fileList(this);

        // first entry is the free trial, followed by the installed model files
        modelList[] ml = new modelList[list.size()+1];
        // The free-trial entry has a null model, so the name match in setModel can never select
        // it.
        modelList sml = new modelList(null,getString(R.string.model_select_free_trial),null,null,null);
        ml[0] = sml;
        // Index 0 is always the free-trial entry, and entry i of the ZipUtil list lands at index
        // i+1; for example, two model files give a three-element array.
        for (int i=0; i<list.size(); ++i) {
            ml[i+1] = list.get(i);
        }
        return ml;
    }

    @Override
    public void setModel(String model) {
        // Lists every preference key that belongs to a model. Keys outside this list, such as the
        // replacer and temperature booleans, are left in place when the model changes.
        String util_keys[] = {
            "enigma_model",
            "model_name",
            "enigma_type",
            "maker_name",
            "connectMinVersion",
            "connectMaxVersion",
            "hasPitInLimit",
            "hasTemperatureVersion",
            "hasWaterTemperature",
            "hasReplacer",
            "hasReplacerVersion",
            "idleSync",
            "hasLoopback",
            "hasInjectionRate",
            "hasVVA",
            "maxVVASwitch",
            "minVVASwitch",
            "RPMWarning",
            "injectionSubMax",
            "injectionSubMin",
            "injectionSubMaxForColor",
            "injectionSubMinForColor",
            "tps_low_default",
            "tps_hi_default",
            "tps_low_under",
            "tps_low_upper",
            "tps_hi_under",
            "tps_hi_upper",
            "resistanceWhenThermistor25",
            "thermistorB",
            "absoluteTempareture",
            "resistanceBetweenSourceAndThermistor",
            "vMaxAfterADConversion",
            "resistanceWhenEngineStop"
        };

        // clear the stored model settings, then load them from the matching model file
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        for (String key : util_keys) {
            ed.remove(key);
        }
        // Committing the removals before the lookup means no setting from the previous model can
        // outlive a switch.
        ed.commit();
        // A null model selects the free trial: nothing is loaded, and every getter returns its
        // default.
        if (model != null) {
            for (modelList t : listModel()) {
                // Entries are compared by model code, and an entry with a null model is skipped.
                if (t.model != null && t.model.equals(model)) {
                    Map<String,String> m = ZipUtil.getModelData(t.filename);
                    ZipUtil.dataExtract(this, t.filename, "template", "");
                    // When the data map is null the loop moves on, so a later file with the same
                    // model code can still supply the settings.
                    if (m != null) {
                        for (String key : util_keys) {
                            // Only keys present in the file are written, and the others stay
                            // absent so their getters use defaults. Values go in as strings, which
                            // is what every getter here reads back.
                            if (m.containsKey(key))
                                ed.putString(key, m.get(key));
                        }
                        ed.commit();
                        return;
                    }
                }
            }
        }
        // Reached when the model is null, when no entry matched, or when no matching entry yielded
        // data. The keys are removed again and committed, which leaves the free-trial defaults.
        for (String key : util_keys)
            ed.remove(key);
        ed.commit();
    }

    @Override
    public PurchaseList[]  listPurchase() {
        // Returns six fixed entries, built anew on every call.
        PurchaseList[] pl = {
            new PurchaseList("HONDA", "GROM JC61", "evt330"),
            new PurchaseList("HONDA", "GROM JC75", "evt335"),
            new PurchaseList("HONDA", "MONKEY125 JB02", "evt380"),
            new PurchaseList("HONDA", "CUB110 JA44/JA45", "evt375"),
            new PurchaseList("HONDA", "CUB C125 JA48", "evt377"),
            new PurchaseList("HONDA", "CT125 JA55", "evt379"),
        };

        return pl;
    }
}
