/*
 * Runs the sheet and map screens under MyApplication, whose models are chosen from a fixed list
 * rather than bought. The first test follows init data on the sheet into ModelListActivity, picks
 * a maker and then a model, and hands the result back to the sheet by hand through receiveResult.
 * The second connects a StandInUnit from the map list, writes a chosen map and checks the unit's
 * memory. It then makes the next reply fail, to check that resuming the screen clears the choice.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.latestAlert;
import static com.obtevia.enigma.Screens.nextMessage;
import static com.obtevia.enigma.Screens.pickUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A flavour with several fixed models: choosing one, and writing the map number to the unit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MultiModelScreensTest {

    @Test
    public void aModelIsChosenByMakerWhenTheSheetIsInitialised() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // No model is chosen at the start under this application.
        assertNull(app.getModel());
        // the model list picks the first model when none is chosen yet
        Robolectric.buildActivity(ListSelectActivity.class).setup();
        assertEquals("S000", app.getModel());

        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        shadowOf(sheet).clickMenuItem(R.id.action_init_data);
        // Init data starts ModelListActivity for a result, which the test must deliver itself
        // later.
        ShadowActivity.IntentForResult started = shadowOf(sheet).getNextStartedActivityForResult();
        ModelListActivity models = Robolectric.buildActivity(ModelListActivity.class, started.intent).setup().get();
        ListView list = models.findViewById(R.id.listview);
        assertEquals("YAMAHA", list.getItemAtPosition(1));
        // The same list first shows makers. Clicking the maker at position 1 refills it with that
        // maker's models.
        shadowOf(list).performItemClick(1);
        assertEquals("CYGNUS-X", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertEquals(ModelListActivity.RESULT_SELECT_MODEL, shadowOf(models).getResultCode());
        // The model is set when it is picked, before the sheet receives the result.
        assertEquals("Y000", app.getModel());

        // A non-zero cell before the result shows that receiving it initialises the map for the
        // new model.
        sheet.dataModel.setValueAt(30, 0, 0);
        shadowOf(sheet).receiveResult(started.intent, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        assertEquals(0, sheet.dataModel.getValueAt(0, 0));
        assertEquals("Y000", sheet.dataModel.getModel());
    }

    @Test
    public void theChosenMapIsWrittenAndVerified() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.setModel("Y000");
        StandInUnit unit = StandInUnit.pair(app);
        unit.model = "Y000";
        unit.major = 0;
        unit.minor = 1;
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        shadowOf(meter).clickMenuItem(R.id.action_map);
        Intent intent = shadowOf(meter).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<MapListActivity> controller =
                Robolectric.buildActivity(MapListActivity.class, intent).setup();
        MapListActivity maps = controller.get();
        // Building the map list starts a connection, so the device list appears and pickUnit
        // answers it.
        pickUnit();
        ListView list = maps.findViewById(R.id.choice_list_view);
        // Checked position 1 reflects the map number read from the unit after connecting.
        Wait.until(() -> list.getCheckedItemPosition() == 1);

        shadowOf(list).performItemClick(3);
        // Keeps the alert current before OK, so nextMessage can wait for the one that OK raises.
        AlertDialog before = latestAlert();
        maps.findViewById(R.id.ok_choice).performClick();
        assertEquals(maps.getString(R.string.message_notice_write_map), nextMessage(before));
        // Choosing position 3 stores 2 in the unit's word at 0x2010.
        assertEquals(2, unit.word(0x2000 + 16));

        // coming back reads the map again; a failed read leaves no map chosen
        controller.pause();
        // E2 answers the next command, so the read on resume fails.
        unit.replyNextWith("E2");
        controller.resume();
        Wait.until(() -> !Screens.connected(maps));
        assertEquals(maps.getString(R.string.message_error_password_to_device), Screens.latestMessage());
        // The failed read clears the check, so no map is marked.
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
    }
}
