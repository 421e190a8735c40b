/*
 * Turns a list of Bluetooth devices into two-line rows for a list view, reusing recycled row
 * views.
 */
package com.garsaza.costco.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of scanned Bluetooth LE devices: the name above, the address below. The list is the
 * caller's own, so its changes show after notifyDataSetChanged.
 */
public class BAdapter extends BaseAdapter {

    private final Context context;
    private final List<BluetoothDevice> devices;

    public BAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids; the position is the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so both texts are set on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        // A device can report no name, null or empty; such a row shows "Unknown device".
        String name = device.getName();
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(name == null || name.isEmpty() ? "Unknown device" : name);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
