package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.confirm;
import static com.obtevia.enigma.Screens.connected;
import static com.obtevia.enigma.Screens.latestAlert;
import static com.obtevia.enigma.Screens.latestMessage;
import static com.obtevia.enigma.Screens.nextMessage;
import static com.obtevia.enigma.Screens.pickUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The injection map's sheet: its data, the save dialog, and the transfers with the unit. */
@RunWith(RobolectricTestRunner.class)
public class SheetScreenTest {
    private StandInUnit unit;

    @Before
    public void setUp() {
        // Pairs a unit before each test, so every read, write and verify below can find a device.
        unit = Screens.chooseModelAndPairUnit();
    }

    /**
     * Builds a fresh sheet screen, and with it the data left behind by earlier saves, as the
     * reopening check relies on.
     */
    private SheetActivity open() {
        return Robolectric.buildActivity(SheetActivity.class).setup().get();
    }

    @Test
    public void savesUnderTheCurrentNameOrANewUniqueOne() {
        SheetActivity sheet = open();
        // A new sheet is titled with the injection title until it is saved under a name.
        assertEquals(sheet.getString(R.string.title_injection), sheet.getSupportActionBar().getTitle());
        sheet.dataModel.setValueAt(30, 0, 0);

        // the default data can't be overwritten, so only a name is asked for
        shadowOf(sheet).clickMenuItem(R.id.action_save_data);
        // An empty name is refused with an alert, and the save dialog has to be opened again.
        Screens.enterName("");
        assertEquals(sheet.getString(R.string.message_alert_no_data_name), latestMessage());
        shadowOf(sheet).clickMenuItem(R.id.action_save_data);
        Screens.enterName("street");
        // The saved name becomes the action bar title.
        assertEquals(sheet.getString(R.string.message_notice_save_data_completed), latestMessage());
        assertEquals("street", sheet.getSupportActionBar().getTitle());

        sheet.dataModel.setValueAt(45, 0, 0);
        shadowOf(sheet).clickMenuItem(R.id.action_save_data);
        // Once the data has a name, the save dialog offers overwrite and save-as buttons.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_overwrite).performClick();
        assertEquals(sheet.getString(R.string.message_notice_save_data_completed), latestMessage());

        shadowOf(sheet).clickMenuItem(R.id.action_save_data);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_save_as).performClick();
        // Saving as a name that already exists is refused, so the data saved last is still the one
        // with 45.
        Screens.enterName("street");
        assertEquals(sheet.getString(R.string.message_alert_not_uniq_data_name), latestMessage());

        SheetActivity reopened = open();
        // A new screen reopens the data saved last under its name, with the overwritten value 45.
        assertEquals("street", reopened.getSupportActionBar().getTitle());
        assertEquals(45, reopened.dataModel.getValueAt(0, 0));
    }

    @Test
    public void initialisingReturnsToTheDefaultAfterConfirmation() throws Exception {
        SheetActivity sheet = open();
        sheet.dataModel.setValueAt(30, 0, 0);
        shadowOf(sheet).clickMenuItem(R.id.action_init_data);
        assertEquals(sheet.getString(R.string.message_confirm_init_data), latestMessage());
        // Nothing changes until the confirmation, and after it the cell is 0 and the title is the
        // new map title.
        confirm();
        assertEquals(0, sheet.dataModel.getValueAt(0, 0));
        assertEquals(sheet.getString(R.string.new_map_title), sheet.dataModel.getTitle());
    }

    @Test
    public void readsWritesAndVerifiesTheMapWithTheUnit() {
        // Unit row 20, column 4 holds 40, which reads into model cell (0, 4) as 20 because the
        // unit stores twice the cell value.
        unit.setWord(0x2800 + 2 * (32 * 20 + 4), 40);
        SheetActivity sheet = open();

        shadowOf(sheet).clickMenuItem(R.id.action_read);
        assertEquals(sheet.getString(R.string.message_confirm_read_data), latestMessage());
        confirm();
        // The read asks for confirmation first and only then for the unit to use.
        pickUnit();
        AlertDialog before = latestAlert();
        assertEquals(sheet.getString(R.string.message_notice_read_completed), nextMessage(before));
        assertEquals(20, sheet.dataModel.getValueAt(0, 4));

        // Cell (2, 6) maps to unit row 18, column 6, so -35 is written as -70 at 0x2800 + 2 * (32
        // * 18 + 6).
        sheet.dataModel.setValueAt(-35, 2, 6);
        shadowOf(sheet).clickMenuItem(R.id.action_write);
        confirm();
        before = latestAlert();
        assertEquals(sheet.getString(R.string.message_notice_write_completed), nextMessage(before));
        assertEquals(-70, unit.word(0x2800 + 2 * (32 * 18 + 6)));

        // Changing one word after the write makes the verification find a difference and report an
        // error.
        unit.setWord(0x2800, 8);
        before = latestAlert();
        shadowOf(sheet).clickMenuItem(R.id.action_verify);
        assertEquals(sheet.getString(R.string.message_error_verify), nextMessage(before));

        // connecting again, the running cell follows the unit's status
        shadowOf(sheet).clickMenuItem(R.id.action_connect_device);
        // Connecting again needs a unit to be picked, and its status is then polled while the
        // screen stays connected.
        pickUnit();
        unit.engineSpeed = 2000;
        unit.throttle = 1000;
        // With engine speed 2000 and throttle 1000, cell (0, 4) is expected to be marked as the
        // running cell.
        Wait.until(() -> sheet.dataModel.isRunningAt(0, 4));

        shadowOf(sheet).clickMenuItem(R.id.action_disconnect_device);
        assertFalse(connected(sheet));
        // Disconnecting clears the running mark together with the connection.
        assertFalse(sheet.dataModel.isRunningAt(0, 4));
    }

    @Test
    public void detailAndListOpenWithTheSheetsData() {
        SheetActivity sheet = open();
        shadowOf(sheet).clickMenuItem(R.id.action_detail);
        Intent detail = shadowOf(sheet).getNextStartedActivity();
        assertEquals(DataDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the injection data manager class as its DataManager extra.
        assertEquals(InjectionDataManager.class, detail.getSerializableExtra("DataManager"));
        shadowOf(sheet).clickMenuItem(R.id.action_datalist);
        Intent list = shadowOf(sheet).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
        // The list screen gets the sheet's class as SrcActivity.
        assertEquals(SheetActivity.class, list.getSerializableExtra("SrcActivity"));
    }
}
