/*
 * Drives MeterActivity against a StandInUnit paired through Bluetooth shadows and checks what the
 * meter shows from the unit's status. text reads a TextView by id and is shared with FlavoursTest.
 * connect presses the connect item, picks the unit at position 1 of the device list and waits for
 * an opened connection. The first test writes a model file and rebuilds the meter to use it. It
 * then changes the unit's fields while connected, waits for each change to show, and ends with a
 * disconnect. The second test reads temperatures with the bought basic model's thermistor
 * constants.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.model.EngineSpeedMeterParams;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/** The meter, the launcher: the device list, the handshake and the live status of the unit. */
@RunWith(RobolectricTestRunner.class)
public class MeterActivityTest {

    static String text(MeterActivity meter, int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }

    /** Picks the paired stand-in unit in the device list that connect shows, and waits for the link. */
    static void connect(AbstractActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_connect_device);
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_list_view);
        assertEquals(StandInUnit.ADDRESS, ((android.bluetooth.BluetoothDevice) devices.getItemAtPosition(1)).getAddress());
        shadowOf(devices).performItemClick(1);
        // Waiting for a non-null connection alone could return before the connection is opened, so
        // both are checked.
        Wait.until(() -> screen.getBluetoothConnection() != null && screen.getBluetoothConnection().isOpened());
    }

    @Test
    public void followsTheUnitsStatusInCelsiusOrFahrenheitUntilDisconnected() throws Exception {
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        // With no model chosen, the subtitle names the free trial.
        assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());

        // A t.json in the files directory declares model T100 with a direct water temperature. A
        // new meter is built after setModel so it starts with T100 chosen.
        try (FileWriter w = new FileWriter(new File(meter.getFilesDir(), "t.json"))) {
            w.write("{\"enigma_model\":\"T100\",\"model_name\":\"Test bike\",\"maker_name\":\"M\",\"enigma_type\":\"Enigma\","
                    + "\"hasWaterTemperature\":\"directWaterTemperature\"}");
        }
        ((BaseApplication) meter.getApplication()).setModel("T100");
        meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        StandInUnit unit = StandInUnit.pair(meter);
        unit.model = "T100";
        // Running status 3 shows the rev limit in red. Setting status 0 later dims it to dark red.
        unit.runningStatus = 0x03;
        unit.engineSpeed = 6000;
        // Throttle and injection rate show a tenth of the raw value with the fraction dropped: 455
        // shows as 45, and 127 as 12.
        unit.throttle = 455;
        unit.revLimit = 11000;
        // 853 shows as 85, and later as 186 in Fahrenheit: 85.3 × 9/5 + 32 = 185.54, rounded.
        unit.temperature = 853;
        unit.injectionRate = 127;
        connect(meter);

        // A final copy for the lambdas, since meter was reassigned.
        final MeterActivity screen = meter;
        // Waiting on the throttle text shows that a status has been displayed before the other
        // fields are read.
        Wait.until(() -> "45".equals(text(screen, R.id.thtottlePositionMeterValue)));
        assertEquals("connected - Test bike", meter.getSupportActionBar().getSubtitle());
        assertEquals("11000", text(meter, R.id.revLimitValue));
        assertEquals(Color.RED, ((ColorDrawable) meter.findViewById(R.id.revLimit).getBackground()).getColor());
        assertEquals(Integer.valueOf(11000), ((EngineSpeedMeterParams) meter.engineSppedRenderer.params).getRedZoneValue());
        assertEquals(View.VISIBLE, meter.findViewById(R.id.waterTemperatureLayout).getVisibility());
        assertEquals(meter.getString(R.string.name_water_temperature), text(meter, R.id.waterTemperatureCaption));
        assertEquals("85", text(meter, R.id.waterTemperatureValue));
        assertEquals("12", text(meter, R.id.injectionRateValue));

        shadowOf(meter).clickMenuItem(R.id.action_to_fahrenheit);
        // The new throttle gives a fresh value to wait for, proving a status arrived after the
        // unit switch.
        unit.throttle = 300;
        Wait.until(() -> "30".equals(text(screen, R.id.thtottlePositionMeterValue)));
        assertEquals("186", text(meter, R.id.waterTemperatureValue));
        assertEquals("\u00b0F", text(meter, R.id.waterTemperatureUnit));
        unit.runningStatus = 0;
        unit.throttle = 100;
        Wait.until(() -> "10".equals(text(screen, R.id.thtottlePositionMeterValue)));
        assertEquals(Color.argb(255, 63, 0, 0), ((ColorDrawable) meter.findViewById(R.id.revLimit).getBackground()).getColor());

        shadowOf(meter).clickMenuItem(R.id.action_disconnect_device);
        // The disconnect has reached the unit once the last command it received starts with q.
        Wait.until(() -> unit.commands.get(unit.commands.size() - 1).startsWith("q"));
        assertNull(meter.getBluetoothConnection());
        assertEquals("disconnected - Test bike", meter.getSupportActionBar().getSubtitle());
        // After the disconnect, the readouts go back to their placeholders.
        assertEquals(meter.getString(R.string.no_content), text(meter, R.id.revLimitValue));
        assertTrue(meter.findViewById(R.id.thtottlePositionMeterValue) != null);
        assertEquals(meter.getString(R.string.value_none), text(meter, R.id.thtottlePositionMeterValue));
    }

    @Test
    public void readsABoughtModelsThermistorWithTheModelsConstants() {
        StandInUnit unit = Screens.chooseModelAndPairUnit();
        // 25 degrees by the model file's 5 kOhm thermistor; the named set's 10 kOhm one would read 41.
        unit.resAnalog = 3148;
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        connect(meter);
        Wait.until(() -> !text(meter, R.id.waterTemperatureValue).isEmpty());
        assertEquals(meter.getString(R.string.name_oil_temperature), text(meter, R.id.waterTemperatureCaption));
        assertEquals("25", text(meter, R.id.waterTemperatureValue));
        // A second point on the same curve: 1217 must show 80.
        unit.resAnalog = 1217;
        Wait.until(() -> "80".equals(text(meter, R.id.waterTemperatureValue)));
    }
}
