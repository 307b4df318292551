/*
 * Runs under Robolectric against the real Application and drives DataManager subclasses the way
 * the screens do, checking both the values read back and the files left on disk. Before every
 * test, chooseModel makes the "ebd302" purchase and selects model H009, so each test starts on
 * that model unless it picks another. saveAs copies the save-as path from the screens, loadMap
 * reads whatever file is current into a fresh map, and names lists the saved names. The model
 * tests and the template test change the model themselves, so later assertions depend on the order
 * of calls within each test.
 */
package com.obtevia.enigma.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.EnigmaBasicApplication;
import com.obtevia.enigma.FICONTYPEeApplication;
import com.obtevia.enigma.entity.modelList;
import com.obtevia.enigma.model.InjectionDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/** Saved data and model files, through the DataManagers and Applications as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
    private BaseApplication app;

    @Before
    public void chooseModel() {
        // The cast needs every Application class used here, including the one that @Config swaps
        // in, to extend BaseApplication.
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        com.obtevia.enigma.Screens.buy("ebd302");
        app.setModel("H009");
    }

    /** What AbstractActivity.onClickSaveAs does. */
    private boolean saveAs(DataManager manager, InOutData data, String name) throws Exception {
        // A taken name returns false before anything is written, so the second saveAs of "street"
        // leaves the saved file as it was.
        if (manager.isExistWithName(name)) {
            return false;
        }
        // The order matters: the data goes into the current file, is fixed under the new name, and
        // then becomes current, so later plain writes and fixes land on that name, as the edit to
        // -75 below shows.
        manager.writeCurrentData(data);
        manager.fixCurrentData(name);
        manager.setCurrentDataName(name);
        return true;
    }

    private InjectionDataModel loadMap(DataManager manager) throws IOException {
        // A new map is filled on every call, so each check reflects what is on disk rather than an
        // object still in memory.
        InjectionDataModel map = new InjectionDataModel(app, app);
        manager.readCurrentData(map);
        return map;
    }

    @Test
    public void injectionMapsAreSavedListedOpenedAndDeleted() throws Exception {
        InjectionDataManager manager = new InjectionDataManager(app, app);
        InjectionDataModel map = loadMap(manager);
        // A fresh manager starts on "default", whose file has an empty display name.
        assertEquals("default", manager.getCurrentDataName());
        assertEquals("", manager.getCurrentDataFile().getDisplayName());

        map.setInjection(150, 50, 3000);
        map.setTitle("street");
        map.setComment("first try");
        assertTrue(saveAs(manager, map, "street"));
        assertFalse(saveAs(manager, map, "street"));
        assertEquals("street", manager.getCurrentDataFile().getDisplayName());
        assertEquals(Arrays.asList("street"), names(manager));

        map.setInjection(-75, 50, 3000);
        // A write followed by fixCurrentData() with no name commits to the file that is open, here
        // "street", which is read back below as -75.
        manager.writeCurrentData(map);
        manager.fixCurrentData();

        manager.setCurrentDataName(DataManager.DEFAULT_DATA);
        // The default still holds 0 at this cell, so saving and editing "street" never touched it.
        assertEquals(0, loadMap(manager).getInjecton(50, 3000));

        manager.setCurrentDataName("street");
        InjectionDataModel opened = loadMap(manager);
        assertEquals(-75, opened.getInjecton(50, 3000));
        assertEquals("street", opened.getTitle());
        assertEquals("first try", opened.getComment());
        assertEquals("ADJUST", opened.getDataType());
        // For H009 the map is stored under the model's folder, in SUB, with the .ebd extension;
        // the F330 test expects .egm.
        assertTrue(new File(app.getApplicationInfo().dataDir + "/H009/SUB/street.ebd").exists());

        assertTrue(manager.getCurrentDataFile().canDelete());
        // Deleting the open file empties the list and returns the manager to "default", whose cell
        // is still 0.
        manager.deleteData("street");
        assertTrue(names(manager).isEmpty());
        assertEquals("default", manager.getCurrentDataName());
        assertEquals(0, loadMap(manager).getInjecton(50, 3000));
    }

    @Test
    public void pumpDataIsSavedAndReadBack() throws Exception {
        PumpDataManager manager = new PumpDataManager(app, app);
        PumpData pump = new PumpData();
        manager.readCurrentData(pump);
        // A pump file read before any save gives an interval of 500.
        assertEquals(500, pump.getTime());
        pump.setSwitchOn(true);
        pump.setTime(300);
        pump.setQuantity(2, 40);
        pump.setPercent(9, 80);
        assertTrue(saveAs(manager, pump, "race"));
        assertEquals(Arrays.asList("race"), names(manager));

        // Switching away and back makes the read below come from the saved "race" file.
        manager.setCurrentDataName(DataManager.DEFAULT_DATA);
        manager.setCurrentDataName("race");
        PumpData read = new PumpData();
        manager.readCurrentData(read);
        assertTrue(read.isSwitchOn());
        assertEquals(300, read.getTime());
        assertEquals(40, read.getQuantity(2));
        assertEquals(80, read.getPercent(9));
    }

    @Test
    public void installedModelFilesAreListedAndSetModelFillsTheSettings() throws Exception {
        // Writing a model description into the files directory is enough for listModel to report
        // it; the list is expected to hold three entries, with FREE TRIAL first.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "x.json"))) {
            w.write("{\"enigma_model\":\"X100\",\"model_name\":\"Test bike\",\"maker_name\":\"Maker\","
                    + "\"enigma_type\":\"ENIGMA\",\"connectMaxVersion\":\"250\",\"hasPitInLimit\":\"YES\","
                    + "\"injectionSubMax\":\"2000\",\"hasReplacer\":\"Version\"}");
        }
        modelList[] models = app.listModel();
        assertEquals("FREE TRIAL", models[0].name);
        assertEquals(3, models.length);

        app.setModel("X100");
        assertEquals("X100", app.getModel());
        assertEquals("Test bike", app.getModelName());
        assertEquals("ENIGMA", app.getEnigmaType());
        // Values in the JSON are strings, such as "250", and setModel turns them into numbers.
        assertEquals(250, app.getMaxAvailabelVersion());
        assertTrue(app.showPitInLimit());
        assertEquals(2000, app.getMaxInjectionSub());
        assertEquals(-2500, app.getMinInjectionSubForColor());

        // the replacer shows once the unit's firmware reported it
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The replacer stays hidden until the "replacer" preference is true; commit() writes
        // synchronously, so the next call already sees it.
        assertFalse(app.showReplacer());
        prefs.edit().putBoolean("replacer", true).commit();
        assertTrue(app.showReplacer());

        // the settings of the model chosen before are gone
        app.setModel("H009");
        // Choosing H009 again gives its own version limit of 299 and no pit-in limit, so nothing
        // from X100 remains.
        assertEquals(299, app.getMaxAvailabelVersion());
        assertFalse(app.showPitInLimit());
        // With no model chosen, the name falls back to FREE TRIAL.
        app.setModel(null);
        assertEquals("FREE TRIAL", app.getModelName());
    }

    @Test
    public void theApplicationStatusIsKeptAcrossARestart() {
        app.applicationStatus.incOrDecValue = 50;
        // onTerminate saves the status, and clearing the field shows that onCreate reloads it
        // rather than keeping the old object.
        app.onTerminate();
        app.applicationStatus = null;
        app.onCreate();
        assertEquals(Integer.valueOf(50), app.applicationStatus.incOrDecValue);
    }

    @Test
    @Config(application = FICONTYPEeApplication.class)
    public void aTemplateModelUnpacksItsTemplatesIntoTheDefault() throws Exception {
        com.obtevia.enigma.Screens.buy("evt330");
        app.setModel("F330");
        InjectionDataManager manager = new InjectionDataManager(app, app);
        assertEquals(Arrays.asList("1.Standard"), Arrays.asList(manager.extractList("template")));
        // The "1.Standard" template is copied out of the bundled "template" set, and the default
        // is then opened so that the map is loaded from it.
        manager.copyDataFromExtract("template", "1.Standard");
        manager.setCurrentDataName(DataManager.DEFAULT_DATA);
        InjectionDataModel map = loadMap(manager);
        map.setInjection(25, 100, 14000);
        map.setModelName("street bike");
        assertTrue(saveAs(manager, map, "tuned"));
        assertTrue(new File(app.getApplicationInfo().dataDir + "/F330/SUB/tuned.egm").exists());
        assertEquals(25, loadMap(manager).getInjecton(100, 14000));
        assertEquals("street bike", loadMap(manager).getModelName());
        // a blank cell keeps the cells after it under their own engine speeds
        File tuned = new File(app.getApplicationInfo().dataDir + "/F330/SUB/tuned.egm");
        String text = new String(java.nio.file.Files.readAllBytes(tuned.toPath()), "UTF-8");
        // String.replace changes every match, so each cell written as "0" right after a "100%"
        // field is blanked, not only the first.
        java.nio.file.Files.write(tuned.toPath(), text.replace("\"100%\",\"0\",", "\"100%\",\"\",").getBytes("UTF-8"));
        manager.setCurrentDataName("tuned");
        assertEquals(25, loadMap(manager).getInjecton(100, 14000));

        // its pump file keeps the interval in a locale with a decimal comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            PumpDataManager pumps = new PumpDataManager(app, app);
            PumpData pump = new PumpData();
            pumps.readCurrentData(pump);
            pump.setTime(1200);
            pumps.writeCurrentData(pump);
            PumpData read = new PumpData();
            pumps.readCurrentData(read);
            assertEquals(1200, read.getTime());
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static java.util.List<String> names(DataManager manager) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Each DataFile's toString is what the tests compare with the names given to saveAs.
        for (DataFile file : manager.dataList()) {
            names.add(file.toString());
        }
        return names;
    }
}
