/*
 * Shows a dialog that lists paired Bluetooth devices and reports the one the user taps. On
 * creation it builds a BluetoothConnection with itself as the connection callback, asks it to
 * enable Bluetooth, and fills the adapter with the paired devices. Devices later reported through
 * onDiscovered are appended to that same adapter unless already present. A tap on a device row
 * dismisses the dialog and then passes the device to the Callback set with setCallback, if any.
 * Instances come only from getDialog, because every constructor is private.
 */
package com.obtevia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.util.ArrayList;

public class BluetoothListDialog extends Dialog implements BluetoothCallback, AdapterView.OnItemClickListener {
    public static final int REQUEST_SELECT = 1;
    /**
     * RESULT_FIRST_USER + 0 is the first result code the platform leaves for application use.
     */
    public static final int RESULT_SELECTED = Activity.RESULT_FIRST_USER + 0;
    public static final String BUNDLE_ADDRESS = "address";
    private static final String LOG_TAG = "BluetoothListDialog";

    private Activity activity;
    /**
     * Created in onCreate; shares this dialog as its callback, so discovery events arrive through
     * the overrides below.
     */
    BluetoothConnection bluetoothConnection;

    /**
     * Receives the chosen device after the dialog has already been dismissed.
     */
    public interface Callback {
        public void onDeviceSelected(BluetoothDevice device);
    }

    private Callback callback;
    BluetoothDeviceAdapter bluetoothDeviceAdapter;

    /**
     * The only way to build an instance from outside the class, since all constructors are
     * private; layout and title are set before the dialog is shown.
     */
    public static BluetoothListDialog getDialog(Activity context) {
        BluetoothListDialog dialog = new BluetoothListDialog(context);
        dialog.setContentView(R.layout.bluetooth_list);
        dialog.setTitle(R.string.title_bluetooth_list);
        return dialog;
    }

    /**
     * Each constructor keeps the Activity because onCreate hands it to the BluetoothConnection.
     */
    private BluetoothListDialog(Activity context) {
        super(context);
        activity = context;
    }
    private BluetoothListDialog(Activity context, int theme) {
        super(context, theme);
        activity = context;
    }
    private BluetoothListDialog(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        activity = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_list);
        ListView listView = (ListView)findViewById(R.id.bluetooth_list_view);
        bluetoothConnection = new BluetoothConnection(activity);
        bluetoothConnection.setCallback(this);
        // If enabling fails, an alert is shown and the method returns before the adapter and click
        // listener exist, so the list stays empty and taps do nothing.
        if(bluetoothConnection.enableDevice() == false) {
            alert(getContext().getString(R.string.message_alert_bluetooth_not_available));
            return;
        }
        // The adapter is given a fresh ArrayList holding the paired devices, and onDiscovered adds
        // to the adapter afterwards.
        bluetoothDeviceAdapter = new BluetoothDeviceAdapter(getContext(),
                                new ArrayList<BluetoothDevice>(bluetoothConnection.getPairedDevices()));
        // The header goes in before setAdapter, and it takes list position 0, which onItemClick
        // must skip.
        listView.addHeaderView(makeHeaderView());
        listView.setAdapter(bluetoothDeviceAdapter);
        listView.setOnItemClickListener(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCheckAvailability(boolean isAvailable) {
        Logger.v(LOG_TAG, "onCheckAvailability");
    }
    @Override
    public void onChangeBluetoothState(boolean enabled) {
        Logger.v(LOG_TAG, String.format("onChangeBluetoothState enabled?=%s", enabled));
    }
    @Override
    public void onDiscoveryStarting() {
        Logger.v(LOG_TAG, "onDiscoveryStarting");
    }
    @Override
    public void onDiscovered(BluetoothDevice device) {
        Logger.v(LOG_TAG, "onDiscovered");
        // A negative position means the adapter lacks this device, so a device reported twice is
        // listed once.
        if(bluetoothDeviceAdapter.getPosition(device) < 0) {
            bluetoothDeviceAdapter.add(device);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the header row; the rest shift down by one, so a tap on list position 3
        // reads adapter index 2.
        if(position == 0) return;
        position -= 1;
        Logger.d("onItemLongClick", "position: "+String.valueOf(position));
        BluetoothDevice device = bluetoothDeviceAdapter.getItem(position);
        // The dismiss happens before the callback, so the callback runs with this dialog already
        // closed.
        dismiss();
        Logger.v(LOG_TAG, "dismiss");
        if(callback != null) {
            Logger.v(LOG_TAG, "callbak.onDeviceSelected");
            callback.onDeviceSelected(device);
        }
    }

    /**
     * メッセージ表示ダイアログ.
     */
    protected void alert(String message){
        // The OK listener is empty because an AlertDialog button already closes its dialog when
        // pressed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(R.string.title_alert);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getContext().getResources().getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                    }
                });
        alertDialog.show();
    }
    /**
     * Inflated with a null parent and labelled with the same string as the dialog title.
     */
    private View makeHeaderView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.list_header, null);
        TextView text = (TextView)header.findViewById(R.id.listview_header_text);
        text.setText(getContext().getString(R.string.title_bluetooth_list));
        return header;
    }
}
