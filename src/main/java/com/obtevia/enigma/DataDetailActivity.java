/*
 * Shows the details of the current data record and lets the user edit its title and comment and
 * then save them. The DataManager class is passed in the intent extras under DATA_MANAGER, and a
 * new instance is made by reflection for every load, update and save. onResume reads the current
 * record into one lazily created InOutData and fills the fields from it. The save menu item copies
 * the edited text back into that same object, writes it, and closes the screen. Read and write
 * failures open an error dialog.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DataDetailActivity extends AppCompatActivity {

    private static final String TAG_LOG = "DataListActivity";
    public static final String DATA_MANAGER = "DataManager";
    public static final String SRC_ACTIVITY = "SrcActivity";


    /**
     * Created on the first getInOutData call from the manager's newData, then kept, so later reads
     * and the save all work on the same object.
     */
    private InOutData inoutData;

    protected Menu menu;



    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();



        loadData();
        // The fields are reloaded from storage on every resume, so unsaved edits in the text
        // fields are replaced. Without a manager there is no data, and its error is shown.
        if (inoutData != null) setToView(inoutData);
    };

    @Override
    protected void onPause() {

        super.onPause();

    }

    // ------ menu, dialog
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;

        // The save item is added in code. Every menu item is shown as an action, and the save item
        // shows only its icon, with an empty title.
        menu.add(0, R.id.action_update, 1, "update");


        for (int ix = 0; ix<menu.size(); ix++) {
            MenuItem item = menu.getItem(ix);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.getItem(ix);
            if (item.getItemId() == R.id.action_update) {
                item.setIcon(R.drawable.ic_menu_save);
                item.setTitle("");
                item.setEnabled(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id;

        id = item.getItemId();

        if (id == R.id.action_update) {
            // The screen closes once the data is saved; a failed save keeps it open under its error.
            update(getInOutData());
        }

        return true;
    }

    // -------------------------------------------------------------------------------------------
    private void setToView(InOutData data) {
        ((EditText)findViewById(R.id.dataTitle)).setText(data.getTitle());
        ((EditText)findViewById(R.id.dataComment)).setText(data.getComment());
        ((TextView)findViewById(R.id.dataVersion)).setText(data.getVersion());
        ((TextView)findViewById(R.id.dataSavedTime)).setText(data.getSavedTime());
        ((TextView)findViewById(R.id.dataType)).setText(data.getDataType());

    }

    private void error(String msg) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_error)
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {

                                // ok --> do nothing

                            }
                        }).show();

    }

    /**
     * Does nothing when no manager can be made. Only title and comment are copied from the fields;
     * version, saved time and data type keep the values that were read.
     */
    private void update(InOutData dat) {
        DataManager dataManager = getDataManager();

        if (dataManager == null) {
            return;
        }

        dat.setTitle(((EditText) findViewById(R.id.dataTitle)).getText().toString());
        dat.setComment(((EditText) findViewById(R.id.dataComment)).getText().toString());

        saveData();
    }



    /**
     * The class in the extras must have a public no-argument constructor, because an instance is
     * made with it first. If a (Context, BaseApplication) constructor also exists, its instance
     * replaces the first one; if not, the first instance is kept. setContext is called on
     * whichever instance is returned. Access or instantiation failures show the error dialog and
     * return null.
     */
    private DataManager getDataManager() {
        Class<DataManager> mgrClz = null;
        DataManager result = null;

        try {
            mgrClz = (Class<DataManager>)this.getIntent().getExtras().getSerializable(DATA_MANAGER);

            result = mgrClz.newInstance();


            try {
                Constructor<DataManager> cst =
                        mgrClz.getConstructor(new Class<?>[] {Context.class, BaseApplication.class});
                result = cst.newInstance(this, (BaseApplication)getApplication());

            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }


            result.setContext(this);

            return result;
        }
        catch (IllegalAccessException e) {
            error(getString(R.string.message_error));
            return null;
        }
        catch (InstantiationException e) {
            error(getString(R.string.message_error));
            return null;
        }

    }

    private InOutData getInOutData() {
        if (inoutData == null) {
            // The first call creates the empty data object through a fresh manager's newData.
            inoutData = getDataManager().newData();
        }

        return inoutData;
    }


    protected void loadData() {
        DataManager mgr = getDataManager();
        if (mgr == null) {
            return;
        }

        try {

            mgr.readCurrentData(this.getInOutData());

            DataFile curr = mgr.getCurrentDataFile();
            // The action bar shows the display name of the file that the manager treats as
            // current.
            getSupportActionBar().setTitle(curr.getDisplayName());
        }
        catch (Exception e) {
            Logger.e("Activity", "failed in reading current data", e);
            this.error(this.getString(R.string.message_error));
        }
    }

    protected void saveData() {
        DataManager mgr = getDataManager();
        if (mgr == null) {
            return;
        }
        try {
            mgr.writeCurrentData(this.getInOutData());
            // The screen closes only after the write succeeds.
            finish();
        }
        catch (Exception e) {
            Logger.e("Activity", "failed in writing current data", e);
            this.error(this.getString(R.string.message_error_save));
        }
    }
}
