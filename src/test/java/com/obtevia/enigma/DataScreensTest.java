/*
 * Robolectric tests of the chart, data list and data detail screens. Before each test the model
 * and unit are set up, and two maps, "street" and "track", are saved with different injection
 * values at throttle 100 and engine speed 0, leaving "track" current. Screens are built with the
 * Intent extras the sheet and chart pass: the screen that opened them and the DataManager class.
 * File checks use the H009 model folder under the app's data directory.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.Screens.confirm;
import static com.obtevia.enigma.Screens.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The chart, the data list and the data detail screens, opened as the sheet and chart open them. */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
    private BaseApplication app;
    private InjectionDataManager manager;

    @Before
    public void saveTwoMaps() throws Exception {
        Screens.chooseModelAndPairUnit();
        app = (BaseApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // One manager is kept so the tests can read back what the screens saved.
        manager = new InjectionDataManager(app, app);
        for (String name : new String[] {"street", "track"}) {
            InjectionDataModel map = new InjectionDataModel(app, app);
            // Each map starts from the current data, so the second map is built from what the
            // first pass wrote.
            manager.readCurrentData(map);
            // The value marks which map is shown: "street" has 6 letters and gets 60, and "track"
            // has 5 and gets 50.
            map.setInjection(name.length() * 10, 100, 0);
            map.setTitle(name + " map");
            manager.writeCurrentData(map);
            // The current data is written before it is stored under the name, and the name is made
            // current last, so after the loop "track" is current and holds 50.
            manager.fixCurrentData(name);
            manager.setCurrentDataName(name);
        }
    }

    private static Intent from(Class<?> screen) {
        // Both extras carry Class objects, which are Serializable. The chart test reads
        // "SrcActivity" back with getSerializableExtra.
        return new Intent().putExtra("SrcActivity", screen).putExtra("DataManager", InjectionDataManager.class);
    }

    @Test
    public void theChartShowsTheCurrentMapAndADragTurnsIt() {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        // "track" was made current last, so its name is the title and its value, 50, is in the
        // model.
        assertEquals("track", chart.getSupportActionBar().getTitle());
        assertEquals(50, chart.dataModel.getInjecton(100, 0));

        View surface = chart.findViewById(R.id.chartView);
        long now = SystemClock.uptimeMillis();
        // A 140-pixel drag to the right, from x 10 to 150, at a constant y.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 150, 10, 0));
        final List<Float> angles = new ArrayList<>();
        // The proxy GL10 records each glRotatef angle. Methods that return int get 0, because
        // returning null for a primitive return type throws NullPointerException when it is
        // unboxed.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glRotatef")) angles.add((Float) args[0]);
                    return method.getReturnType() == int.class ? 0 : null;
                });
        // One frame drawn after the size is set shows the drag's effect as a positive first
        // rotation.
        chart.renderer.onSurfaceChanged(gl, surface.getWidth(), surface.getHeight());
        chart.renderer.onDrawFrame(gl);
        assertTrue(angles.get(0) > 0);

        // The list is told it was opened from the chart, so it can return there.
        shadowOf(chart).clickMenuItem(R.id.action_datalist);
        assertEquals(ChartActivity.class, shadowOf(chart).getNextStartedActivity().getSerializableExtra("SrcActivity"));
    }

    @Test
    public void theListOpensAnEntryInItsScreenAndDeletesAfterConfirmation() {
        // The sheet is set up and paused so it exists behind the list. It is resumed later in this
        // test.
        ActivityController<SheetActivity> sheet = Robolectric.buildActivity(SheetActivity.class).setup().pause();
        DataListActivity list = Robolectric.buildActivity(DataListActivity.class, from(ChartActivity.class)).setup().get();
        ListView entries = list.findViewById(R.id.listview);
        // Two saved maps plus the header row at position 0.
        assertEquals(3, entries.getCount());

        // The order of the two entries is not fixed, so the position of "street" is found by its
        // text.
        int street = "street".equals(entries.getItemAtPosition(1).toString()) ? 1 : 2;
        shadowOf(entries).performItemClick(street);
        // Clicking an entry makes it current and starts the screen named by SrcActivity.
        assertEquals("street", manager.getCurrentDataName());
        assertEquals(ChartActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        entries.getOnItemLongClickListener().onItemLongClick(entries, null, street, 0);
        entries.showContextMenu();
        // Idling the main looper lets the context menu dialog appear before its first item,
        // delete, is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(latestAlert().getListView()).performItemClick(0);
        assertEquals(list.getString(R.string.message_confirm_delete_data), Screens.latestMessage());
        confirm();
        // Confirming removes the row and the entry's file. Because "street" was current, the
        // current name falls back to the default data.
        assertEquals(2, entries.getCount());
        assertFalse(new File(app.getApplicationInfo().dataDir + "/H009/SUB/street.ebd").exists());
        assertEquals(DataManager.DEFAULT_DATA, manager.getCurrentDataName());
        // a long press on the header chooses no entry, so delete asks nothing
        entries.getOnItemLongClickListener().onItemLongClick(entries, null, 0, 0);
        entries.showContextMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is still the latest alert, which shows that no confirmation dialog was opened.
        android.app.AlertDialog menu = latestAlert();
        shadowOf(menu.getListView()).performItemClick(0);
        assertSame(menu, latestAlert());

        // The sheet is resumed and paused again after the delete. The detail opened from it then
        // shows an empty title for the default data that is now current.
        sheet.resume().pause();
        DataDetailActivity detail = Robolectric.buildActivity(DataDetailActivity.class, from(SheetActivity.class)).setup().get();
        assertEquals("", ((EditText) detail.findViewById(R.id.dataTitle)).getText().toString());
    }

    @Test
    public void theDetailShowsTheHeaderAndSavesTheEditedTitleAndComment() throws Exception {
        // Opened from the sheet, the detail shows the header of the current "track" map.
        DataDetailActivity detail = Robolectric.buildActivity(DataDetailActivity.class, from(SheetActivity.class)).setup().get();
        assertEquals("track map", ((EditText) detail.findViewById(R.id.dataTitle)).getText().toString());
        assertEquals("1.0", ((TextView) detail.findViewById(R.id.dataVersion)).getText().toString());
        assertEquals("ADJUST", ((TextView) detail.findViewById(R.id.dataType)).getText().toString());

        ((EditText) detail.findViewById(R.id.dataTitle)).setText("rain");
        ((EditText) detail.findViewById(R.id.dataComment)).setText("softer above 8000");
        // a save that cannot write keeps the screen and the edits under its error
        File current = new File(app.getApplicationInfo().dataDir + "/H009/SUB/current.ebd");
        // A directory in place of current.ebd makes the save fail. Deleting it later works because
        // the directory is empty.
        assertTrue(current.delete() && current.mkdir());
        shadowOf(detail).clickMenuItem(R.id.action_update);
        // After the failing save, the screen stays open under the error. A second save, made once
        // the directory is gone, finishes the screen.
        assertFalse(detail.isFinishing());
        assertEquals(detail.getString(R.string.message_error_save), shadowOf(latestAlert()).getMessage().toString());
        assertTrue(current.delete());
        shadowOf(detail).clickMenuItem(R.id.action_update);
        assertTrue(detail.isFinishing());

        InjectionDataModel map = new InjectionDataModel(app, app);
        manager.readCurrentData(map);
        assertEquals("rain", map.getTitle());
        assertEquals("softer above 8000", map.getComment());
        // Editing the header leaves the map values unchanged, so the 50 from setup remains.
        assertEquals(50, map.getInjecton(100, 0));
    }
}
