/*
 * Robolectric tests of the map detail, spark mode, meter connect and Bluetooth device list
 * screens. Setup chooses the model and pairs a unit, and the returned StandInUnit is kept so a
 * test can read what was written to it. Answers from the unit arrive later, so the tests poll with
 * Wait.until or wait for an alert newer than one taken before the action.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.latestAlert;
import static com.obtevia.enigma.Screens.nextMessage;
import static com.obtevia.enigma.Screens.pickUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map detail, spark mode and device list screens, started by Intent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private StandInUnit unit;

    @Before
    public void setUp() {
        unit = Screens.chooseModelAndPairUnit();
    }

    @Test
    public void theMapDetailShowsTheNameAndSavesTheComment() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        InjectionDataManager manager = new InjectionDataManager(app, app);
        InjectionDataModel map = new InjectionDataModel(app, app);
        // The current data is stored as "street" and made current. The detail's title field is
        // expected to show that entry name.
        manager.readCurrentData(map);
        manager.fixCurrentData("street");
        manager.setCurrentDataName("street");

        Intent intent = new Intent().putExtra("DataManager", InjectionDataManager.class);
        MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
        assertEquals("street", ((EditText) detail.findViewById(R.id.dataTitle)).getText().toString());
        // Nothing has been written to the device yet, so the saved-time field shows the no-write
        // notice.
        assertEquals(detail.getString(R.string.message_alert_no_write_data),
                ((TextView) detail.findViewById(R.id.dataSavedTime)).getText().toString());
        ((EditText) detail.findViewById(R.id.dataComment)).setText("for the track");
        // a save that cannot write keeps the screen under its error
        java.io.File current = new java.io.File(app.getApplicationInfo().dataDir + "/" + app.getModel() + "/SUB/current.ebd");
        // The path is built from app.getModel(). A directory at current.ebd makes the save fail.
        assertTrue(current.delete() && current.mkdir());
        shadowOf(detail).clickMenuItem(R.id.action_update);
        assertFalse(detail.isFinishing());
        // The failed save keeps the screen open under the error. Once the directory is removed,
        // the next save finishes the screen.
        assertEquals(detail.getString(R.string.message_error_save), Screens.latestMessage());
        assertTrue(current.delete());
        shadowOf(detail).clickMenuItem(R.id.action_update);
        assertTrue(detail.isFinishing());
        // readCurrentData refills the same map, so the comment checked is the one the screen
        // saved.
        manager.readCurrentData(map);
        assertEquals("for the track", map.getComment());
    }

    @Test
    public void theSparkModeIsReadAndChangedToEasy() {
        ModeChangeActivity mode = Robolectric.buildActivity(ModeChangeActivity.class).setup().get();
        // pickUnit chooses the paired unit. The mode is read later, so the test waits until the
        // pro mode text appears.
        pickUnit();
        Wait.until(() -> mode.getString(R.string.sparkmode_pro)
                .equals(((TextView) mode.findViewById(R.id.nowSparkMode)).getText().toString()));
        assertTrue(mode.findViewById(R.id.saveChangeModeButton).isShown());

        // The alert is taken before the click, so nextMessage waits for a newer alert instead of
        // returning an older one.
        AlertDialog before = latestAlert();
        mode.findViewById(R.id.saveChangeModeButton).performClick();
        assertEquals(mode.getString(R.string.message_notice_write_easymode_completed), nextMessage(before));
        // An EEPROM mode of 0 is easy mode, as ModeAttribute reads it. The screen disconnects
        // after the write.
        assertEquals(0, unit.eepromMode);
        assertFalse(Screens.connected(mode));
    }

    @Test
    public void withBluetoothOffTheMeterAsksToTurnItOnAndThenOffersTheUnit() {
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, the connect action starts the system request to turn Bluetooth on.
        shadowOf(adapter).setEnabled(false);
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        shadowOf(meter).clickMenuItem(R.id.action_connect_device);
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(meter).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // The state broadcast tells the screen that Bluetooth is on. Idling the main looper
        // delivers it before the unit is picked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        pickUnit();
        Wait.until(() -> Screens.connected(meter));
    }

    @Test
    public void theDeviceListHandsTheChosenAddressToTheScreenThatAsked() {
        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.bluetooth_list_view);
        // Two paired devices are listed before discovery.
        assertEquals(2, devices.getCount());
        // a unit found by discovery is added to the paired ones
        list.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(
                android.bluetooth.BluetoothDevice.EXTRA_DEVICE,
                ((android.bluetooth.BluetoothManager) list.getSystemService(android.content.Context.BLUETOOTH_SERVICE))
                        .getAdapter().getRemoteDevice("00:1B:DC:0F:00:02")));
        // Idling delivers the ACTION_FOUND broadcast, which adds the found device as a third row.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, devices.getCount());
        // Row 1 holds the paired unit. Choosing it finishes the list with result code 1 and the
        // unit's address.
        shadowOf(devices).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(1, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(StandInUnit.ADDRESS, result.getStringExtra("address"));

        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        // Passing the result with request code 0 and result code 1 makes the meter connect to that
        // address.
        meter.onActivityResult(0, 1, result);
        // The check that the text is not empty keeps startsWith from passing on an empty string.
        Wait.until(() -> Screens.connected(meter)
                && meter.getString(R.string.subtitle_connected).length() > 0
                && meter.getSupportActionBar().getSubtitle().toString().startsWith(meter.getString(R.string.subtitle_connected)));
    }
}
