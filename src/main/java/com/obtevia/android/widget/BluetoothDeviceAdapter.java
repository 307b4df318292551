/*
 * Shows Bluetooth devices with the platform's two-line list item. getView reuses a recycled row
 * when given one, otherwise it inflates a new row without attaching it to the parent. It then
 * writes the device name into the first text line and the hardware address into the second.
 */
package com.obtevia.android.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of Bluetooth devices, each with its name over its address.
 */
public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, android.R.layout.simple_list_item_2, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
