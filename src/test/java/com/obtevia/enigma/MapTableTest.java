/*
 * Drives the sheet's TableView with synthetic touches and dialogs, and the chart screens with
 * stubbed drawing. The basic model is bought and chosen before each test. tap turns a row and
 * column into pixel coordinates and idles the main looper, so the cell's dialog is open for
 * applyInDialog. applyInDialog types an amount and presses one of that dialog's buttons. Edits,
 * clipboard copy and paste, and status-driven highlighting are checked through sheet.dataModel.
 * The 3D chart is checked by feeding its renderer a proxy GL10 that records colour buffers, and
 * the line chart through Robolectric's legacy canvas shadow.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.PumpQuantityModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The map table and the charts, as the sheet and chart screens join them. */
@RunWith(RobolectricTestRunner.class)
public class MapTableTest {

    /**
     * Every test needs ebd302 bought and H009 chosen before its screen is built. The range alerts
     * below name -2500 to 2500 for this model.
     */
    @Before
    public void chooseModel() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        Screens.buy("ebd302");
        app.setModel("H009");
    }

    private static void tap(TableView table, int row, int column) {
        // Hits a cell by the table's layout: 70 pixels before the first column, 65 per column, and
        // 30 into the cell. Column 2 gives x = 70 + 130 + 30 = 230.
        float x = 70 + column * 65 + 30;
        // Uses 30 pixels above the first row, 30 per row, and 15 into the row. Row 0 gives y = 45.
        float y = 30 + row * 30 + 15;
        long now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A release at the same point 10 ms after the press completes the tap.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so that whatever the tap opens, such as the edit dialog, exists before the caller
        // looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Dialog applyInDialog(TableView table, int row, int column, String input, int button) {
        tap(table, row, column);
        // Takes the newest dialog, so the tap must have opened one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_inc_or_dec)).setText(input);
        dialog.findViewById(button).performClick();
        // Idles so the button's effect on the model and any alert it raises have happened before
        // the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void selectedCellsAreEditedThroughTheDialogWithinTheModelsRange() {
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        TableView table = sheet.findViewById(R.id.jetTableView);
        tap(table, 0, 2);
        // A single tap selects the cell. contains with a fresh Selected passes, so Selected
        // compares by row and column.
        assertTrue(table.getSelectedSet().contains(new TableView.Selected(0, 2)));

        // Incrementing by 10 from 0 gives 10, and the table remembers 10 as the last amount used.
        applyInDialog(table, 0, 2, "10", R.id.action_inc);
        assertEquals(10, sheet.dataModel.getValueAt(0, 2));
        assertEquals(Integer.valueOf(10), table.getIncOrDec());

        // Decrementing by 4 from 10 gives 6, and the dialog closes after applying.
        Dialog dialog = applyInDialog(table, 0, 2, "4", R.id.action_dec);
        assertFalse(dialog.isShowing());
        assertEquals(6, sheet.dataModel.getValueAt(0, 2));

        // 9999 is outside -2500 to 2500, so the value stays 6 and an alert names the range.
        applyInDialog(table, 0, 2, "9999", R.id.action_input_value);
        assertEquals(6, sheet.dataModel.getValueAt(0, 2));
        assertEquals(sheet.getString(R.string.message_alert_outof_injection, -2500, 2500),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An in-range value entered directly replaces the cell as is.
        applyInDialog(table, 0, 2, "120", R.id.action_input_value);
        assertEquals(120, sheet.dataModel.getValueAt(0, 2));
        tap(table, 0, 2);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.input_inc_or_dec);
        input.setText("1234.5");
        // Deleting the decimal point from 1234.5 is refused, so the text stays whole.
        input.getText().delete(4, 5);
        assertEquals("1234.5", input.getText().toString());
        input.setText("1.5");
        ShadowDialog.getLatestDialog().findViewById(R.id.action_ten).performClick();
        assertEquals("11", input.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // clearSelection reports whether anything was selected: true the first time, false once
        // the selection is empty.
        assertTrue(table.clearSelection());
        assertFalse(table.clearSelection());
    }

    @Test
    public void selectedCellsAreCopiedAndPastedThroughTheContextMenu() {
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        TableView table = sheet.findViewById(R.id.jetTableView);
        // Two adjacent cells in row 0 hold 11 and -22 and are both selected before the tap, so the
        // copy covers both.
        sheet.dataModel.setValueAt(11, 0, 0);
        sheet.dataModel.setValueAt(-22, 0, 1);
        table.getSelectedSet().add(new TableView.Selected(0, 0));
        table.getSelectedSet().add(new TableView.Selected(0, 1));
        tap(table, 0, 1);
        // The cell dialog's clipboard button leads to a list alert, whose item 0 copies.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_clipboard).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) sheet.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Copied cells are tab-separated, with a newline ending each row.
        assertEquals("11\t-22\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        table.clearSelection();
        // With only (3,3) selected, paste item 1 writes the copied row starting there, so -22
        // lands in column 4.
        table.getSelectedSet().add(new TableView.Selected(3, 3));
        table.openContextMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        assertEquals(11, sheet.dataModel.getValueAt(3, 3));
        assertEquals(-22, sheet.dataModel.getValueAt(3, 4));

        // A clip with one out-of-range value is rejected as a whole. (3,3) keeps 11 rather than
        // taking the in-range 5, and the range alert appears.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("table", "5\t9999"));
        table.openContextMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        assertEquals(11, sheet.dataModel.getValueAt(3, 3));
        assertEquals(sheet.getString(R.string.message_alert_outof_injection, -2500, 2500),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theRunningCellIsMarkedFromAStatusReading() {
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        TableView table = sheet.findViewById(R.id.jetTableView);
        // The reader is fed a status line directly through onDataArrived rather than reading it
        // from a connected unit.
        StatusReader reader = new StatusReader(new SocketStringTransmit(new BluetoothConnection(sheet)), sheet, "42");
        // 3000 rpm at 50 %: column 6, display row 10
        reader.onDataArrived("S0001,0BB8,01F4,0800,0000,0400,0064,2EE0,0000,0000,0000,0000,0000,0352");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sheet.dataModel.isRunningAt(10, 6));
        // Table children are counted row by row, 29 per display row, so row 10, column 6 is child
        // 296.
        int cell = 10 * 29 + 6;
        assertEquals(new PorterDuffColorFilter(sheet.dataModel.activeCellColor(10, 6), PorterDuff.Mode.MULTIPLY),
                table.getChildAt(cell).getBackground().getColorFilter());
        // The cell to its right keeps its ordinary colour from colorFor, so the running tint does
        // not spread to the next column.
        assertEquals(new PorterDuffColorFilter(sheet.dataModel.colorFor(10, 7), PorterDuff.Mode.MULTIPLY),
                table.getChildAt(cell + 1).getBackground().getColorFilter());
    }

    @Test
    public void theChartDrawsTheMapInTheModelsColours() {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // On the chart screen, the chart's own menu item is disabled.
        assertFalse(chart.menu.findItem(R.id.action_chart).isEnabled());
        // Gives the map an injection of 2500, whose colour from colorForY is searched for below.
        chart.dataModel.setInjection(2500, 50, 7000);
        final List<FloatBuffer> colours = new ArrayList<>();
        final int[] drawn = new int[1];
        // A dynamic proxy stands in for GL10. It keeps the buffer passed as glColorPointer's
        // fourth argument and counts glDrawArrays calls.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glColorPointer")) colours.add((FloatBuffer) args[3]);
                    if (method.getName().equals("glDrawArrays")) drawn[0]++;
                    // Returning 0 for int-returning methods avoids unboxing null, and void calls
                    // get null.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        // Sets the surface size first, as GLSurfaceView does before it asks for frames.
        chart.renderer.onSurfaceChanged(gl, 480, 320);
        chart.renderer.onDrawFrame(gl);
        assertTrue(drawn[0] > 0);
        float[] red = chart.dataModel.colorForY(2500).toArrayRef();
        // Only the last colour buffer recorded is searched.
        FloatBuffer buffer = colours.get(colours.size() - 1);
        boolean found = false;
        // Colours are RGBA quadruples. The loop steps by 4 and compares red, green and blue,
        // ignoring alpha, and i + 3 < capacity keeps each read inside one whole quadruple.
        for (int i = 0; i + 3 < buffer.capacity(); i += 4) {
            found |= buffer.get(i) == red[0] && buffer.get(i + 1) == red[1] && buffer.get(i + 2) == red[2];
        }
        assertTrue(found);
    }

    @Test
    public void theLineChartDrawsEveryPointAtItsValue() {
        PumpQuantityData[] points = {new PumpQuantityData(10), new PumpQuantityData(20), new PumpQuantityData(30)};
        // Only the middle point gets a quantity, so the first and last share whatever quantity the
        // constructor leaves.
        points[1].quantity = 1000;
        LineChartView view = new LineChartView(RuntimeEnvironment.getApplication());
        view.setModel(new PumpQuantityModel(points));
        // Laying the view out at 400 by 300 gives it a size to scale points into before drawing.
        view.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        // Under Robolectric's legacy graphics, a plain Canvas records draw calls, which are read
        // back through ShadowLegacyCanvas.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        // Screen y grows downward, so the larger quantity is drawn with a smaller centre y.
        assertTrue(drawn.getDrawnCircle(1).centerY < drawn.getDrawnCircle(0).centerY);
        assertEquals(drawn.getDrawnCircle(0).centerY, drawn.getDrawnCircle(2).centerY, 0.01);
    }
}
