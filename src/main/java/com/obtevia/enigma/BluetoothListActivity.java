/*
 * Lets the user pick a Bluetooth device. Paired devices are listed at once under a header row, and
 * devices found by discovery are appended while the screen is in front. A tap returns the chosen
 * device's address to the caller as the activity result and closes the screen.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.widget.BluetoothDeviceAdapter;

import java.util.ArrayList;

public class BluetoothListActivity extends AppCompatActivity implements
		BluetoothCallback, AdapterView.OnItemClickListener {
	/** ログ表示用タグ */
	private static final String LOG_TAG = "BluetoothListActivirty";
	/** 選択要求コード */
	public static final int REQUEST_SELECT = 1;
	/** 選択済みコード */
	public static final int RESULT_SELECTED = 1;
	/** 選択されたデバイスの識別子を格納する定数 */
	public static final String BUNDLE_ADDRESS = "address";
	/** Bluetoothコネクション */
	BluetoothConnection bluetoothConnection;
	/** リストに表示するデータアダプタ */
	BluetoothDeviceAdapter bluetoothDeviceAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_list);
		ListView listview = (ListView)findViewById(R.id.bluetooth_list_view);
		//Bluetoothオブジェクトの初期化と利用可否の確認
		bluetoothConnection = new BluetoothConnection(this);
		bluetoothConnection.setCallback(this);
		// If Bluetooth cannot be enabled, only the alert is shown: the adapter and click listener
		// are never set, so no devices are listed.
		if(!bluetoothConnection.enableDevice()){
			alert(getString(R.string.message_alert_bluetooth_not_available));
			return;
		}
		//リストに表示するものをセット
		bluetoothDeviceAdapter = new BluetoothDeviceAdapter(
				this,
				new ArrayList<BluetoothDevice>(bluetoothConnection
						.getPairedDevices()));
		// The header takes list position 0, which shifts every device row down by one; onItemClick
		// undoes that offset.
		listview.addHeaderView(makeHeaderView());
		listview.setAdapter(bluetoothDeviceAdapter);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		// Discovery restarts on every resume; it is stopped on pause, back or selection.
		bluetoothConnection.startDiscovery();
		super.onResume();
	}

	@Override
	public void onStop() {
		Logger.v(LOG_TAG, "onStop!");
		super.onStop();
	}

	@Override
	public void onPause() {
		Logger.v(LOG_TAG, "onPause!");
		bluetoothConnection.stopDiscovery();
		super.onPause();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back opens SheetActivity instead of finishing with a result, and the event is consumed.
    	// Other keys return false without calling super.
    	if(keyCode ==  KeyEvent.KEYCODE_BACK){ // 押されたキーが戻るキーだったら
    		bluetoothConnection.stopDiscovery();
            Intent intent = new Intent(this, SheetActivity.class);
            this.startActivity(intent);

            return true;
    	}else{
    		return false;
    	}
    }

	@Override
	public void onCheckAvailability(boolean available) {
		Logger.v(LOG_TAG, "onCheckAvailability");
	}

	@Override
	public void onChangeBluetoothState(boolean enabled) {
		Logger.v(LOG_TAG, "onChangeBluetoothState enabled?=" + enabled);
	}

	@Override
	public void onDiscoveryStarting() {
		Logger.v(LOG_TAG, "onDiscoveryStarting");
	}
	
	@Override
	public void onDiscovered(BluetoothDevice device) {
		Logger.v(LOG_TAG, "onDiscovered");
		// Adds only devices the adapter does not yet hold (negative position), so a paired device
		// seen again by discovery is not listed twice.
		if (0 > bluetoothDeviceAdapter.getPosition(device)) {
			bluetoothDeviceAdapter.add(device);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row and is ignored. For example, tapping the first device gives
		// position 1, which maps to adapter index 0.
		if(position == 0){
			return;
		}
    	BluetoothDevice device = bluetoothDeviceAdapter.getItem(position - 1);
    	bluetoothConnection.stopDiscovery();
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	bundle.putString(BluetoothListActivity.BUNDLE_ADDRESS,
    			device.getAddress());
    	intent.putExtras(bundle);
    	// RESULT_SELECTED is 1, the platform's first user-defined result code; the caller reads
    	// the address under BUNDLE_ADDRESS.
    	setResult(RESULT_SELECTED, intent);
    	finish();
    	Logger.v(LOG_TAG, "finishi activity");
	}
	
	/**
	 * Shows an info dialog whose OK handler does nothing beyond the dialog closing itself.
	 */
	protected void alert(String message) {
		 new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_alert)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
	}
	
	private View makeHeaderView() {
		LayoutInflater inflater 
			= (LayoutInflater) this.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_header, null);
		TextView textView = (TextView)v.findViewById(
				R.id.listview_header_text);
		textView.setText(this.getString(R.string.title_bluetooth_list));
		return v;
	}
}
