package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.confirm;
import static com.obtevia.enigma.Screens.latestAlert;
import static com.obtevia.enigma.Screens.nextMessage;
import static com.obtevia.enigma.Screens.pickUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InjectionSubDataManager;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.enigma.widget.DwellAdjustAdapter;
import com.obtevia.stub.StandInUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The sub injection and ignition maps, their charts and dwell, under a flavour that has them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FireplusTypeVApplication.class)
public class SubMapScreensTest {
    private StandInUnit unit;

    @Before
    public void chooseModel() {
        // The model package is bought before V335 is chosen, and only then is the unit paired to
        // the application.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        Screens.buy("fpv335");
        app.setModel("V335");
        unit = StandInUnit.pair(app);
        unit.model = "V335";
    }

    /**
     * Builds the screen through the full setup lifecycle and returns it without further events.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Runs the write menu item, confirms it, picks a unit when none is connected yet, and expects
     * the write-completed notice.
     */
    private static void writeToTheUnit(AbstractActivity screen, boolean pick) {
        shadowOf(screen).clickMenuItem(R.id.action_write);
        confirm();
        if (pick) {
            pickUnit();
        }
        AlertDialog before = latestAlert();
        assertEquals(screen.getString(R.string.message_notice_write_completed), nextMessage(before));
    }

    /** Selects a cell by a tap, then a second tap opens the dialog, where a value is put in. */
    private static void editCell(TableView table, int column, String input) {
        // The x value is 30 px into the column's cell, counting a 70 px offset and 65 px per
        // column: column 3 gives 70 + 195 + 30 = 295.
        float x = 70 + column * 65 + 30;
        // Two down-up pairs at the same point, the first selecting the cell and the second opening
        // the input dialog.
        for (int tap = 0; tap < 2; tap++) {
            long now = SystemClock.uptimeMillis();
            table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 45, 0));
            table.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 45, 0));
        }
        // The dialog is shown from posted work, so the main looper is run before the latest dialog
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_inc_or_dec)).setText(input);
        dialog.findViewById(R.id.action_input_value).performClick();
    }

    /** Saves the screen's own data under a name in its own folder, then initialises it after confirmation. */
    private static void savesAndInitialisesItsOwnData(Class<? extends AbstractActivity> screenClass, String folder,
            java.util.function.Function<AbstractActivity, com.obtevia.enigma.model.InjectionDataModel> model) {
        AbstractActivity screen = open(screenClass);
        // The value is given as text, so the model takes a string and parses it for the cell.
        model.apply(screen).setValueAt("4", 0, 0);
        shadowOf(screen).clickMenuItem(R.id.action_save_data);
        Screens.enterName("mine");
        // The file sits under the app's data directory, in the model's folder and then the map's
        // own folder, named after the data.
        assertTrue(new java.io.File(screen.getApplicationInfo().dataDir + "/V335/" + folder + "/mine.ebd").exists());
        shadowOf(screen).clickMenuItem(R.id.action_init_data);
        assertEquals(screen.getString(R.string.message_confirm_init_data), Screens.latestMessage());
        confirm();
        // The cell's value is compared through toString and parseFloat, so a 0 and a 0.0 from any
        // cell type both pass.
        assertEquals(0.0, Float.parseFloat(model.apply(screen).getValueAt(0, 0).toString()), 0.0);
        shadowOf(screen).clickMenuItem(R.id.action_datalist);
        // The data list is started with the screen's own class as SrcActivity.
        assertEquals(screenClass, shadowOf(screen).getNextStartedActivity().getSerializableExtra("SrcActivity"));
    }

    @Test
    public void eachMapSavesAndInitialisesItsOwnData() {
        // Each map uses its own folder and its own model field, reached through the function given
        // to the helper.
        savesAndInitialisesItsOwnData(InjectionSubActivity.class, "INJECTIONSUB", s -> s.injectionSubDataModel);
        savesAndInitialisesItsOwnData(IgnitionSubActivity.class, "IGNITIONSUB", s -> s.ignitionSubDataModel);
        savesAndInitialisesItsOwnData(IgnitionFullActivity.class, "IGNITIONFULL", s -> s.ignitionFullDataModel);
    }

    @Test
    public void theSubInjectionMapUsesBothOfItsPagesAndOpensItsChart() {
        InjectionSubActivity screen = open(InjectionSubActivity.class);
        assertEquals(screen.getString(R.string.title_injectionSub), screen.getSupportActionBar().getTitle());
        // Column 40 is past the 32 columns of the first page, so it lands on the second page at
        // column 8.
        screen.injectionSubDataModel.setValueAt(-300, 0, 40);
        writeToTheUnit(screen, true);
        // The second page's block starts at 0x6800, and -300 is stored doubled as -600 at row 20,
        // column 40 - 32 = 8.
        assertEquals(-600, unit.word(0x6800 + 2 * (32 * 20 + 8)));

        // Columns under 32 are read from the first page's block at 0x2800, so 90 at column 2 reads
        // into cell (0, 2) as 45.
        unit.setWord(0x2800 + 2 * (32 * 20 + 2), 90);
        shadowOf(screen).clickMenuItem(R.id.action_read);
        // Already connected since the write, so the read needs only the confirmation.
        confirm();
        AlertDialog before = latestAlert();
        assertEquals(screen.getString(R.string.message_notice_read_completed), nextMessage(before));
        assertEquals(45, screen.injectionSubDataModel.getValueAt(0, 2));

        shadowOf(screen).clickMenuItem(R.id.action_graphInjectionSub);
        Intent chart = shadowOf(screen).getNextStartedActivity();
        assertEquals(InjectionSubDataManager.class, chart.getSerializableExtra("DataManager"));
        // The chart screen is built from the started intent and shows the same value that was
        // read.
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, chart).setup().get();
        assertEquals(45, graph.dataModel.getValueAt(0, 2));
        shadowOf(graph).clickMenuItem(R.id.action_sheet);
        assertEquals(SheetActivity.class.getName(), shadowOf(graph).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theIgnitionAdjustMapTakesTenthsAndItsDwellIsEdited() {
        // The controller is kept so the screen can be paused and stopped before the dwell screen
        // is built.
        org.robolectric.android.controller.ActivityController<IgnitionSubActivity> controller =
                Robolectric.buildActivity(IgnitionSubActivity.class).setup();
        IgnitionSubActivity screen = controller.get();
        TableView table = screen.findViewById(R.id.jetTableView);
        editCell(table, 3, "1.5");
        // The ignition adjust map keeps the typed tenth as 1.5 rather than rounding it.
        assertEquals("1.5", screen.ignitionSubDataModel.getValueAt(0, 3).toString());
        // the step is offered again as it was typed
        long now = SystemClock.uptimeMillis();
        // Selecting the already selected cell again opens its dialog, which brings back the step
        // as it was typed.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 70 + 3 * 65 + 30, 45, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 70 + 3 * 65 + 30, 45, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("1.5", ((EditText) again.findViewById(R.id.input_inc_or_dec)).getText().toString());
        // Dismissed so that the write's dialogs are the latest ones the helper works with.
        again.dismiss();
        writeToTheUnit(screen, true);
        // Stored in tenths: 1.5 is written as 15 at unit row 20, column 3 of the block at 0x3800.
        assertEquals(15, unit.word(0x3800 + 2 * (32 * 20 + 3)));

        shadowOf(screen).clickMenuItem(R.id.action_dwelladjust);
        Intent dwellIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(IgnitionSubDataManager.class, dwellIntent.getSerializableExtra("DataManager"));
        // Pausing and stopping leaves the sheet as it would be once the dwell screen started on
        // top of it.
        controller.pause().stop();
        org.robolectric.android.controller.ActivityController<DwellActivity> dwellController =
                Robolectric.buildActivity(DwellActivity.class, dwellIntent).setup().windowFocusChanged(true);
        DwellActivity dwell = dwellController.get();
        GridView grid = dwell.findViewById(R.id.dwellGridView);
        // Dwell row 1's percent field; the grid children are there because the window has been
        // given focus.
        EditText field = grid.getChildAt(1).findViewById(R.id.dwellPercentEditText);
        field.setText("");
        // typed one key at a time, from a lone minus sign
        for (char key : "-2.5".toCharArray()) {
            // Appending key by key makes the field go through "-", "-2" and "-2." before "-2.5",
            // each of which the watcher must accept.
            field.append(String.valueOf(key));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // a row bound again reports each edit once
        DwellAdjustAdapter adapter = (DwellAdjustAdapter) grid.getAdapter();
        // Binding the same row twice before a listener is set checks that rebinding does not stack
        // watchers.
        adapter.getView(1, grid.getChildAt(1), grid);
        adapter.getView(1, grid.getChildAt(1), grid);
        List<Integer> reported = new ArrayList<>();
        adapter.setOnValueChanged((value, position) -> reported.add(value));
        // Only the binding after the listener is set may report, and it reports -2.5 once as -25
        // tenths.
        adapter.getView(1, grid.getChildAt(1), grid);
        assertEquals(Arrays.asList(-25), reported);
        assertTrue(dwell.findViewById(R.id.dwellChartView) instanceof LineChartView);
        // Pausing the dwell screen keeps its edits, which the reopened map shows as -25 at dwell
        // row 1.
        dwellController.pause();

        IgnitionSubActivity reopened = open(IgnitionSubActivity.class);
        assertEquals(-25, reopened.ignitionSubDataModel.getDwellDatas()[1].percent);
        // The dwell screen's chart menu item opens ChartActivity.
        shadowOf(dwell).clickMenuItem(R.id.action_chart);
        assertEquals(ChartActivity.class.getName(), shadowOf(dwell).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theIgnitionMapAndDwellAreReadFromTheUnit() {
        // Row 20, column 0 of the block at 0x7000 holds 125, which reads as 12.5 in cell (0, 0).
        unit.setWord(0x7000 + 2 * (32 * 20), 125);
        // Dwell row 4 is read from the word at 0x7540 + 2 * 4.
        unit.setWord(0x7540 + 2 * 4, 31);
        org.robolectric.android.controller.ActivityController<IgnitionFullActivity> controller =
                Robolectric.buildActivity(IgnitionFullActivity.class).setup();
        IgnitionFullActivity screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.action_read);
        confirm();
        pickUnit();
        AlertDialog before = latestAlert();
        assertEquals(screen.getString(R.string.message_notice_read_completed), nextMessage(before));
        assertEquals("12.5", screen.ignitionFullDataModel.getValueAt(0, 0).toString());
        assertEquals(31, screen.ignitionFullDataModel.getDwellDatas()[4].percent);

        shadowOf(screen).clickMenuItem(R.id.action_dwellSetting);
        Intent dwellIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(IgnitionFullDataManager.class, dwellIntent.getSerializableExtra("DataManager"));
        controller.pause().stop();
        // a decimal comma in the device's locale still shows the read value
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, and the finally block puts the old
        // locale back for the tests that follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            DwellActivity dwell = Robolectric.buildActivity(DwellActivity.class, dwellIntent).setup().windowFocusChanged(true).get();
            GridView grid = dwell.findViewById(R.id.dwellGridView);
            // The rows fill in after setup, so the test waits until row 4 exists.
            Wait.until(() -> grid.getChildCount() > 4);
            // A dwell percent of 31 shows as 3.1 with a dot even under the German locale.
            assertEquals("3.1", ((EditText) grid.getChildAt(4).findViewById(R.id.dwellPercentEditText)).getText().toString().trim());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
