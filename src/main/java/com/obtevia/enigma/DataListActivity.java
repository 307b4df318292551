/*
 * Lists the stored data files from a DataManager whose class arrives in the intent extras. A
 * tapped file becomes current, and a file chosen by long-press can be deleted after a
 * confirmation. The list has a header row at position 0, so every position from the list listeners
 * is lowered by one to index dataList. A long-press stores selectedIndex and opens the context
 * menu. Its delete item checks canDelete, asks for confirmation, then removes the file through the
 * manager and from the adapter. A tap makes the file current and starts the activity class given
 * under SRC_ACTIVITY, or SheetActivity when none is given.
 */
package com.obtevia.enigma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class DataListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener {

    private static final String TAG_LOG = "DataListActivity";
    public static final String DATA_MANAGER = "DataManager";
    public static final String SRC_ACTIVITY = "SrcActivity";

    /**
     * Filled once in onCreate and handed to the adapter; each index into it is a list position
     * minus the header row.
     */
    private List<DataFile> dataList;

    private ListView listView;
    /**
     * Index into dataList of the row last long-pressed, or null when nothing or only the header
     * was long-pressed.
     */
    private Integer selectedIndex = null;
    ArrayAdapter<DataFile> adapter;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_list);

        listView = (ListView)findViewById(R.id.listview);

        // If the manager cannot be created, an error is shown and onCreate returns before the
        // adapter is set, so the list stays empty.
        DataManager dm = null;
        try {
            dm = getDataManager();
        }
        catch (IllegalAccessException e) {
            error(getString(R.string.message_error));
            return;
        }
        catch (InstantiationException e) {
            error(getString(R.string.message_error));
            return;
        }

        dataList = dm.dataList();
        adapter = new ArrayAdapter<DataFile>
                (this, R.layout.row, R.id.row_textview1, dataList);

        // The header is added before setAdapter, which makes it position 0 for every click
        // listener.
        listView.addHeaderView(makeHeaderView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // onItemLongClick returns false, so a long-press is not consumed and goes on to open this
        // context menu after selectedIndex has been set.
        registerForContextMenu(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    };

    @Override
    protected void onPause() {

        super.onPause();
    }

    // ------ menu, dialog

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Logger.v(TAG_LOG, "onCreateContextMenu...selected index = " + this.selectedIndex);

        super.onCreateContextMenu(menu, v, menuInfo);


        // The menu also opens on the header row; delete then finds selectedIndex null and does
        // nothing.
        menu.setHeaderTitle(R.string.menu_header_edit);
        menu.setHeaderIcon( getResources().getDrawable(R.mipmap.ic_launcher_enigma));

        // The delete item runs delete(). The cancel item has no listener, so choosing it only
        // closes the menu.
        MenuItem pasteItem = menu.add(Menu.NONE, R.id.action_delete, 1, getResources().getString(R.string.action_delete));
        MenuItem closeItem = menu.add(Menu.NONE, R.id.action_cancel, 2, getResources().getString(R.string.action_cancel));

        pasteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Logger.v("tableView", "pasteitem clicked");
                delete();
                return true;
            }});


    }
    @Override
    public void onItemClick(AdapterView<?> parent, View target, int position,
            long id) {
        // Position 0 is the header. Tapping the third data row gives position 3, which becomes
        // index 2 below.
        if (position <= 0) {
            return;
        }
        position--;

        Logger.d("onItemClick", "position: " + String.valueOf(position));


        try {
            // A failure here shows an error dialog, but the target activity is still started
            // below.
            getDataManager().setCurrentDataName(dataList.get(position).getName());
        }
        catch (IOException ioe) {
            error(getString(R.string.message_error_read));
        }
        catch (IllegalAccessException e) {
            error(getString(R.string.message_error_read));
        }
        catch (InstantiationException e) {
            error(getString(R.string.message_error_read));
        }


        Bundle bundle = getIntent().getExtras();
        // The screen to open is passed as a Class in the extras under SRC_ACTIVITY.
        Class<Activity> clz = (Class<Activity>)bundle.getSerializable(SRC_ACTIVITY);
        if (clz == null) {
            clz = (Class<Activity>)(Class<?>)SheetActivity.class;
        }

        Intent intent = new Intent(this, clz);
        this.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (position == 0) {
            selectedIndex = null;
            return false;
        }
        position--;

        Logger.d("onItemLongClick", "position: " + String.valueOf(position));
        selectedIndex = position;

        return false;
    }


    // ------  private ---- menu actions ----

    private void delete() {
        Logger.v(TAG_LOG, "delete...");

        if (selectedIndex == null) {
            return;
        }

        // Files that refuse deletion get an alert before any confirmation is asked.
        DataFile df = dataList.get(selectedIndex);

        if (!df.canDelete()) {
            error(getString(R.string.message_alert_unable_to_delete));
            return;
        }

        confirmDelete();
    }



    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_delete)
                .setMessage(R.string.message_confirm_delete_data)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {

                                // The file is deleted only after the user confirms with OK.
                                doDelete();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {

                                // cancel --> do nothing
                            }
                        }).show();
    }

    private void doDelete() {
        Logger.v(TAG_LOG, "delete...");

        // selectedIndex is checked again because the dialog runs after the context menu has
        // closed.
        if (selectedIndex == null) {
            return;
        }

        DataManager dm = null;
        try {
            dm = getDataManager();
        }
        catch (Exception e) {

        }
        DataFile df = dataList.get(selectedIndex);

        // delete selected data
        dm.deleteData(df.getName());

        // update list.
        adapter.remove(df);
        adapter.notifyDataSetChanged();
    }

    // Show error dialog.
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

    // Show alert dialog.
    private void alert(String msg) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_alert)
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
     * Builds the header row with the data-list title; it is inflated with no parent.
     */
    private View makeHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View result = inflater.inflate(R.layout.list_header, null);

        TextView headerText = (TextView) result.findViewById(R.id.listview_header_text);

        headerText.setText(getString(R.string.title_data_list));

        return result;
    }

    /**
     * The class in the extras must have a public no-argument constructor, which is used first. A
     * (Context, BaseApplication) constructor replaces that instance when one exists. Access and
     * instantiation failures are thrown to the caller, which shows the dialog itself.
     */
    private DataManager getDataManager() throws IllegalAccessException, InstantiationException {
        Class<DataManager> mgrClz = null;
        DataManager result = null;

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
}
