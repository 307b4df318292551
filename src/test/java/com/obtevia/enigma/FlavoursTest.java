package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.pickUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.model.EngineSpeedMeterParams;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Each product flavour's Application, as its manifest would name it. */
@RunWith(RobolectricTestRunner.class)
public class FlavoursTest {

    /**
     * Set by meterConnectedToItsUnit. Writing to its fields afterwards changes what the meter
     * shows next, which is what majestyS waits for.
     */
    private StandInUnit unit;

    /** Connects the meter to a unit of the flavour's own model, reporting the given thermistor reading. */
    private MeterActivity meterConnectedToItsUnit(int resAnalog) {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        unit = StandInUnit.pair(app);
        unit.model = app.getModel();
        // Caps the reported version at 210 and splits it into hundreds and remainder. An
        // application allowing 300 gives 210, so major 2 and minor 10. One allowing 105 gives
        // major 1 and minor 5.
        unit.major = Math.min(210, app.getMaxAvailabelVersion()) / 100;
        unit.minor = Math.min(210, app.getMaxAvailabelVersion()) % 100;
        unit.resAnalog = resAnalog;
        unit.runningStatus = 1;
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        // Connect opens the device list. pickUnit lets a moment pass, then chooses the paired unit
        // at position 1.
        shadowOf(meter).clickMenuItem(R.id.action_connect_device);
        pickUnit();
        // An empty value means no status has been shown yet. Waiting for any text makes the
        // assertions below run after the handshake and a first reading.
        Wait.until(() -> !MeterActivityTest.text(meter, R.id.waterTemperatureValue).isEmpty());
        assertEquals("connected - " + app.getModelName(), meter.getSupportActionBar().getSubtitle());
        // The rev scale tops out at 16000 for every flavour tested here.
        assertEquals(16000, ((EngineSpeedMeterParams) meter.engineSppedRenderer.params).getMaxValue());
        return meter;
    }

    /** Through the flavour's named constant set, 3558 of 4092 is 25 degrees. */
    private MeterActivity showsItsTemperatureAs(int caption) {
        MeterActivity meter = meterConnectedToItsUnit(3558);
        // The caption argument decides which string the flavour must show, oil or water
        // temperature, while the reading stays the same.
        assertEquals(meter.getString(caption), MeterActivityTest.text(meter, R.id.waterTemperatureCaption));
        assertEquals("25", MeterActivityTest.text(meter, R.id.waterTemperatureValue));
        return meter;
    }

    @Test
    @Config(application = FireplusCygnus23Application.class)
    public void cygnus23() {
        showsItsTemperatureAs(R.string.name_oil_temperature);
    }

    @Test
    @Config(application = FireplusCygnus4Application.class)
    public void cygnus4() {
        showsItsTemperatureAs(R.string.name_oil_temperature);
    }

    @Test
    @Config(application = FireplusGromApplication.class)
    public void grom() {
        showsItsTemperatureAs(R.string.name_oil_temperature);
    }

    @Test
    @Config(application = FireplusMajestySApplication.class)
    public void majestyS() {
        MeterActivity meter = showsItsTemperatureAs(R.string.name_water_temperature);
        // A second point through the same constants: 1876 must show 80. This checks more than one
        // point of the conversion.
        unit.resAnalog = 1876;
        Wait.until(() -> "80".equals(MeterActivityTest.text(meter, R.id.waterTemperatureValue)));
    }

    @Test
    @Config(application = FireplusMonkeyApplication.class)
    public void monkey() {
        showsItsTemperatureAs(R.string.name_oil_temperature);
    }

    @Test
    @Config(application = FireplusNMAX125Application.class)
    public void nmax125() {
        showsItsTemperatureAs(R.string.name_water_temperature);
    }

    @Test
    @Config(application = FireplusZ125Application.class)
    public void z125() {
        showsItsTemperatureAs(R.string.name_oil_temperature);
    }

    @Test
    @Config(application = MyApplication.class)
    public void severalModels() {
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        // Idles the main looper so the options menu has been built before menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meter.menu.findItem(R.id.action_map) != null);
        // Even with no connection, MyApplication's subtitle carries its own fixed name rather than
        // the free trial.
        assertEquals("disconnected - ADDRESS V125K9L0", meter.getSupportActionBar().getSubtitle());
    }

    @Test
    @Config(application = FireplusTypeVApplication.class)
    public void typeVListsItsModelData() {
        // Buying fpv335 puts its model at position 2 of the list, after the free trial. Clicking
        // it stores V335 as the application's model.
        Screens.buy("fpv335");
        ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class).setup().get();
        ListView models = select.findViewById(R.id.purchaseListview);
        assertEquals("Type-V for HONDA GROM JC75", models.getItemAtPosition(2));
        shadowOf(models).performItemClick(2);
        assertEquals("V335", ((BaseApplication) RuntimeEnvironment.getApplication()).getModel());
    }

    @Test
    @Config(application = FICONTYPEeApplication.class)
    public void ficonInitialisesTheMapFromATemplate() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        Screens.buy("evt330");
        app.setModel("F330");
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        // A non-zero cell before initialising lets the later check show that the template
        // overwrote it.
        sheet.dataModel.setValueAt(30, 0, 0);
        shadowOf(sheet).clickMenuItem(R.id.action_init_data);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the template choice dialog is the template that the map comment then names.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, sheet.dataModel.getValueAt(0, 0));
        assertEquals("Original from 1.Standard", sheet.dataModel.getComment());
        shadowOf(sheet).clickMenuItem(R.id.action_save_data);
        Screens.enterName("base");
        // The saved map lands under the model's SUB folder in the app's data directory, named from
        // the entered text plus .egm.
        assertTrue(new File(app.getApplicationInfo().dataDir + "/F330/SUB/base.egm").exists());
    }
}
