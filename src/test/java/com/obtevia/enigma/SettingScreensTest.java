package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.confirm;
import static com.obtevia.enigma.Screens.latestAlert;
import static com.obtevia.enigma.Screens.latestMessage;
import static com.obtevia.enigma.Screens.nextMessage;
import static com.obtevia.enigma.Screens.pickUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevia.enigma.io.PumpDataManager;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The pump, TPS and limiter screens, with the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private StandInUnit unit;

    @Before
    public void setUp() {
        // Chooses the model and pairs the unit before any screen is built, so every screen starts
        // with a device to pick.
        unit = Screens.chooseModelAndPairUnit();
    }

    /**
     * Reads a TextView's current text as a String, used with Wait.until for values that arrive
     * after a background read.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Looks the field up inside the grid's child view at that position, so the grid must already
     * have laid out that row.
     */
    private static EditText cell(GridView grid, int position, int id) {
        return grid.getChildAt(position).findViewById(id);
    }

    @Test
    public void thePumpIsEditedWrittenVerifiedReadAndInitialised() {
        // The grid is read right after setup, so the activity is built up to a focused window
        // before its cells are looked up.
        PumpSettingActivity pump = Robolectric.buildActivity(PumpSettingActivity.class).setup().windowFocusChanged(true).get();
        GridView quantities = pump.findViewById(R.id.pumpQuantityGridView);
        // Quantity cell 0 is later expected at word 0x4000 + 2 * 16, which means quantities start
        // sixteen words after 0x4000.
        cell(quantities, 0, R.id.pumpQuantityEditText).setText("40");
        ((CheckBox) pump.findViewById(R.id.pumpOnCheckBox)).setChecked(true);
        ((Spinner) pump.findViewById(R.id.pumpTimeSpinner)).setSelection(2);
        // Runs pending main-looper work so the checkbox listeners have acted before the Off box is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Checking On is expected to clear Off, so the two boxes never show as checked together.
        assertFalse(((CheckBox) pump.findViewById(R.id.pumpOffCheckBox)).isChecked());

        // Writing asks for confirmation first and only then for the unit to use, so confirm must
        // come before pickUnit.
        shadowOf(pump).clickMenuItem(R.id.action_write);
        confirm();
        pickUnit();
        // Captured before the result arrives so that nextMessage is given the dialog that was
        // already showing.
        AlertDialog before = latestAlert();
        assertEquals(pump.getString(R.string.message_notice_write_completed), nextMessage(before));
        assertEquals(1, unit.word(0x4000));
        // Spinner position 2 is expected to be written to the unit as 300.
        assertEquals(300, unit.word(0x4002));
        assertEquals(40, unit.word(0x4000 + 2 * 16));

        // Word 0x4000 + 2 * 17 is quantity cell 1, so the read that follows should bring 55 into
        // the second cell.
        unit.setWord(0x4000 + 2 * 17, 55);
        // The unit is still connected from the write, so reading needs only the confirmation and
        // no second pick.
        shadowOf(pump).clickMenuItem(R.id.action_read);
        assertEquals(pump.getString(R.string.message_confirm_read_pump), latestMessage());
        before = latestAlert();
        confirm();
        assertEquals(pump.getString(R.string.message_notice_read_completed), nextMessage(before));
        // The cell is filled after the read ends, so the test waits for it rather than checking it
        // at once.
        Wait.until(() -> "55".equals(cell(quantities, 1, R.id.pumpQuantityEditText).getText().toString()));
        before = latestAlert();
        // Verification compares with the unit straight away and shows its result without asking
        // for confirmation.
        shadowOf(pump).clickMenuItem(R.id.action_verify);
        assertEquals(pump.getString(R.string.message_notice_verify_completed), nextMessage(before));
        shadowOf(pump).clickMenuItem(R.id.action_disconnect_device);
        assertFalse(Screens.connected(pump));

        // Initialising works after disconnecting, which shows it changes only the screen's own
        // data.
        shadowOf(pump).clickMenuItem(R.id.action_init_data);
        assertEquals(pump.getString(R.string.message_confirm_init_pump_data), latestMessage());
        confirm();
        assertEquals("0", cell(quantities, 0, R.id.pumpQuantityEditText).getText().toString());
        assertTrue(((CheckBox) pump.findViewById(R.id.pumpOffCheckBox)).isChecked());

        shadowOf(pump).clickMenuItem(R.id.action_datalist);
        // The data list screen is started with the pump's data manager class as the DataManager
        // extra.
        assertEquals(PumpDataManager.class, shadowOf(pump).getNextStartedActivity().getSerializableExtra("DataManager"));
    }

    @Test
    public void theTpsPointsAreReadMovedWithinTheLimitsAndWritten() {
        // Preset before the screen opens, because it starts reading status as soon as a unit is
        // picked.
        unit.tpsAnalog = 2000;
        unit.runningStatus = 0x04;
        TpsSettingActivity tps = Robolectric.buildActivity(TpsSettingActivity.class).setup().get();
        pickUnit();
        // The raw analog value 2000 is expected to show as 2.44 volts and 50 percent once the
        // first status reply arrives.
        Wait.until(() -> "2.44".equals(text(tps, R.id.tpsAnalogVolt)));
        assertEquals("50", text(tps, R.id.tpsAnalogPercent));
        // With runningStatus 0x04 the injection sign is expected green and the ignition sign gray.
        assertEquals(Color.GREEN, ((ColorDrawable) tps.findViewById(R.id.injectionSignOn).getBackground()).getColor());
        assertEquals(Color.GRAY, ((ColorDrawable) tps.findViewById(R.id.ignitionSignOn).getBackground()).getColor());

        // One step up for the low point, which is expected to end up as 620 in word 0x2000 + 4.
        tps.findViewById(R.id.incLowTpsButton).performClick();
        // the high point goes up while a whole step fits under the Application's upper limit
        while (tps.findViewById(R.id.incHighTpsButton).isEnabled()) {
            // Once the button is disabled the high point has reached the last whole step under the
            // limit, and it is expected as 4080 in word 0x2000 + 6.
            tps.findViewById(R.id.incHighTpsButton).performClick();
        }
        AlertDialog before = latestAlert();
        // Saving writes the low and high points together and reports them in a single message.
        tps.findViewById(R.id.saveTpsButton).performClick();
        assertEquals(tps.getString(R.string.message_notice_write_tps_low_hight), nextMessage(before));
        assertEquals(620, unit.word(0x2000 + 4));
        assertEquals(4080, unit.word(0x2000 + 6));
    }

    @Test
    public void theLimiterIsCheckedAgainstItsRangesBeforeItIsWritten() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The model file gives H009 the pit-in limit and VVA fields, without which the screen
        // would not check or write those values.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "l.json"))) {
            w.write("{\"enigma_model\":\"H009\",\"model_name\":\"GYRO\",\"maker_name\":\"HONDA\",\"enigma_type\":\"Enigma\","
                    + "\"hasPitInLimit\":\"YES\",\"hasVVA\":\"YES\",\"RPMWarning\":\"12000\"}");
        }
        // The file is removed before the model is chosen, so the data the screen starts with does
        // not come from it.
        new File(app.getFilesDir(), "ebd302.json").delete();
        app.setModel("H009");
        LimiterSettingActivity limiter = Robolectric.buildActivity(LimiterSettingActivity.class).setup().get();
        pickUnit();
        // The field shows the rev limit in hundreds, so "100" stands for 10000.
        Wait.until(() -> "100".equals(text(limiter, R.id.revLimitEditText)));
        assertTrue(((CheckBox) limiter.findViewById(R.id.limiterCutOnCheckBox)).isChecked());
        assertEquals("60", text(limiter, R.id.pitInLimitEditText));

        ((EditText) limiter.findViewById(R.id.revLimitEditText)).setText("200");
        // 200 stands for 20000, outside 5000 to 14000, so saving stops with a range alert and
        // nothing is written.
        limiter.findViewById(R.id.saveLimiterCutButton).performClick();
        assertEquals(limiter.getString(R.string.message_alert_outof_rev_limit, 5000, 14000), latestMessage());
        // A rejected save leaves the limiter-cut box unchecked, so later attempts must check it
        // again.
        assertFalse(((CheckBox) limiter.findViewById(R.id.limiterCutOnCheckBox)).isChecked());

        ((EditText) limiter.findViewById(R.id.revLimitEditText)).setText("125");
        // Typing 125 makes the alert view visible, which the field's change handling shows without
        // any save.
        assertTrue(limiter.findViewById(R.id.limiterValueAlertView).isShown());
        ((CheckBox) limiter.findViewById(R.id.limiterCutOnCheckBox)).setChecked(true);
        ((EditText) limiter.findViewById(R.id.pitInLimitEditText)).setText("95");
        // 95 stands for 9500, above the 4000 to 9000 range that applies while the pit-in limiter
        // is off.
        limiter.findViewById(R.id.saveLimiterCutButton).performClick();
        assertEquals(limiter.getString(R.string.message_alert_outof_pit_in_limit_when_off, 4000, 9000), latestMessage());

        ((EditText) limiter.findViewById(R.id.pitInLimitEditText)).setText("55");
        ((CheckBox) limiter.findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(true);
        ((EditText) limiter.findViewById(R.id.vvaSwitchEditText)).setText("90");
        ((CheckBox) limiter.findViewById(R.id.limiterCutOnCheckBox)).setChecked(true);
        // With pit-in on and 55 accepted, 90 for VVA stands for 9000, above its 5000 to 8000
        // range.
        limiter.findViewById(R.id.saveLimiterCutButton).performClick();
        assertEquals(limiter.getString(R.string.message_alert_outof_vva_switch, 5000, 8000), latestMessage());

        ((EditText) limiter.findViewById(R.id.vvaSwitchEditText)).setText("65");
        ((CheckBox) limiter.findViewById(R.id.limiterCutOnCheckBox)).setChecked(true);
        AlertDialog before = latestAlert();
        // With every field in range, one save writes all three values and joins their notices with
        // newlines in one message.
        limiter.findViewById(R.id.saveLimiterCutButton).performClick();
        assertEquals(limiter.getString(R.string.message_notice_write_limiter_on_completed, 12500) + "\n"
                + limiter.getString(R.string.message_notice_write_pitin_limiter_on_completed, 5500) + "\n"
                + limiter.getString(R.string.message_notice_write_vva_switch_completed, 6500), nextMessage(before));
        // Each field value is written times 100: 125 becomes 12500, 55 becomes 5500 and 65 becomes
        // 6500.
        assertEquals(12500, unit.word(0x2000 + 2));
        // With both the limiter-cut and pit-in boxes checked, the word at 0x2000 is expected to
        // hold 3.
        assertEquals(3, unit.word(0x2000));
        assertEquals(5500, unit.word(0x2000 + 14));
        assertEquals(6500, unit.word(0x2000 + 20));
    }
}
