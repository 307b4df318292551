/*
 * Shows the current data file's name, comment, version, saved time and type, and lets the user
 * edit only the comment and write it back. Each step gets a fresh manager from getDataManager,
 * built from the class passed in the launching intent. loadData fills the shared inoutData through
 * that manager, and setToView copies it into the form. The save menu item puts the edited comment
 * into the same object and writes it through writeCurrentData. The title field is made read-only
 * in onCreate, so the comment is the only value update takes from the form.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;

public class MapDetailActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the launcher passes the DataManager subclass as a Class object,
     * which getDataManager instantiates reflectively.
     */
    public static final String DATA_MANAGER = "DataManager";
    public static final String SRC_ACTIVITY = "SrcActivity";

    private static final String TAG_LOG = "MapDetailActivity";
    /**
     * Created lazily by getInOutData and then reused, so the object filled in onResume is the same
     * one whose comment update changes and saveData writes.
     */
    private InOutData inoutData;

    protected Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // After the layout is set, the title field loses its key listener, clickability, focus and
        // cursor, so it shows the file name but cannot be edited.
        setContentView(R.layout.data_detail);
        ((TextView)findViewById(R.id.detailLabelTitle)).setText(R.string.name_data_filename);
        ((EditText) findViewById(R.id.dataTitle)).setKeyListener(null);
        ((EditText) findViewById(R.id.dataTitle)).setClickable(false);
        ((EditText)findViewById(R.id.dataTitle)).setFocusable(false);
        ((EditText)findViewById(R.id.dataTitle)).setCursorVisible(false);
        ((EditText)findViewById(R.id.dataTitle)).setFocusableInTouchMode(false);
        ((TextView)findViewById(R.id.detailLabelTime)).setText(R.string.name_data_writed_time);

    }

    @Override
    protected void  onResume()  {
        super.onResume();
        // Loading must come before setToView, which reads the data the load just filled in.
        // Without a manager there is no data, and its error is shown.
        loadData();
        if (inoutData != null) setToView(inoutData);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void  onPause()  {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // The update item gets group 0 and order 1. The loop below puts every item in the action
        // bar and gives update a save icon with an empty title, so only the icon shows.
        menu.add(0, R.id.action_update, 1, "update");
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.getItem(i);

            if (item.getItemId() ==  R.id.action_update) {
                item.setIcon(R.drawable.ic_menu_save);
                item.setTitle("");
                item.setEnabled(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_update:
            // Saves, and the save closes the screen once written; a failed save keeps it open under
            // its error.
            update(getInOutData());
            return true;
        case android.R.id.home:
            finish();
            return true;
        }
        return true;
    }


    private void setToView(InOutData in) {
        DataFile df = getDataManager().getCurrentDataFile();

        // An absent or empty display name shows a red warning string in place of the name;
        // otherwise the name is shown in white. The saved time below follows the same rule.
        if (df.getDisplayName() == null  ||  df.getDisplayName().isEmpty()  ||  df.getDisplayName().length() <= 0) {
            ((EditText) findViewById(R.id.dataTitle)).setTextColor(Color.rgb(160, 0, 0));
            ((EditText) findViewById(R.id.dataTitle)).setText(R.string.message_alert_no_save_data);
        } else {
            ((EditText) findViewById(R.id.dataTitle)).setTextColor(Color.WHITE);
            ((EditText) findViewById(R.id.dataTitle)).setText(df.getDisplayName());
        }
        ((EditText) findViewById(R.id.dataComment)).setText(in.getComment());
        ((TextView) findViewById(R.id.dataVersion)).setText(in.getVersion());

        if (in.getSavedTime() == null  ||  in.getSavedTime().isEmpty()  ||  in.getSavedTime().length() <= 0) {
            // 書き込み日時が無い場合
            ((TextView) findViewById(R.id.dataSavedTime)).setTextColor(Color.rgb(160, 0, 0));
            ((TextView) findViewById(R.id.dataSavedTime)).setText(R.string.message_alert_no_write_data);
        } else {
            ((TextView) findViewById(R.id.dataSavedTime)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.dataSavedTime)).setText(in.getSavedTime());
        }
        ((TextView) findViewById(R.id.dataType)).setText(in.getDataType());
    }

    /**
     * Shows the message in an alert whose OK button only dismisses it; callers do not wait for it
     * and carry on or return straight away.
     */
    private void error(String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private void update(InOutData in) {
        if (getDataManager() == null) {
            return;
        }
        // The comment is the only form value copied in before writing; version, time and type keep
        // whatever loadData read into the object.
        in.setComment(((EditText) findViewById(R.id.dataComment)).getText().toString());
        saveData();
    }

    /**
     * Builds a new manager on every call instead of caching one: the Class stored under
     * DATA_MANAGER is instantiated through its no-argument constructor and given this activity and
     * the application. If instantiation fails, the error dialog is shown and null is returned,
     * which loadData, saveData and update check before going on.
     */
    private DataManager getDataManager() {
        try {
            Class<? extends DataManager> clazz = (Class<? extends DataManager>) getIntent().getExtras().getSerializable(DATA_MANAGER);
            DataManager dm = clazz.newInstance();
            dm.setContext(this);
            dm.setApplication((BaseApplication)getApplication());
            return dm;
        } catch (IllegalAccessException e) {
            error(getString(R.string.message_error));
            return null;
        } catch (InstantiationException e) {
            error(getString(R.string.message_error));
            return null;
        }
    }

    /**
     * The manager creates the data object the first time it is asked for; later calls return the
     * already filled object instead of a blank one.
     */
    private InOutData getInOutData() {
        if (inoutData == null) {
            inoutData = getDataManager().newData();
        }
        return inoutData;
    }

    protected void loadData() {
        DataManager dm = getDataManager();
        if (dm == null) {
            return;
        }
        try {
            // Fills the cached data object in place, then sets the action bar title to the current
            // file's display name. Any exception from either step is logged and reported in the
            // dialog.
            dm.readCurrentData(getInOutData());

            DataFile df = dm.getCurrentDataFile();
            getSupportActionBar().setTitle(df.getDisplayName());
        } catch (Exception e) {
            Logger.e("Activity", "failed in reading current data", e);
            error(getString(R.string.message_error));
        }
    }

    protected void saveData() {
        DataManager dm = getDataManager();
        if (dm == null) {
            return;
        }
        try {
            dm.writeCurrentData(getInOutData());
            finish();
        } catch(Exception e) {
            Logger.e("Activity", "failed in writing current data", e);
            error(getString(R.string.message_error_save));
        }
    }

}
