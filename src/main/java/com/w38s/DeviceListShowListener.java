/*
 * Hooks up the print dialog's buttons when it appears and runs Bluetooth discovery for it. Each
 * found device is appended to both bluetoothDevices and deviceNames in the same step, so their
 * positions stay paired, and the dropdown is rebuilt from the names. search() registers a
 * discovery receiver and stopSearch() removes it. stopSearch() runs when discovery finishes and
 * when the dialog is dismissed. A non-null receiver field marks a search in progress. Printing
 * writes the form values to preferences and then calls the activity's printReceipt.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Wires the print dialog's buttons once it shows. Search discovers nearby devices and adds the
 * ones not listed yet; Print keeps the price, paper size, header and footer and prints the
 * receipt, then closes the dialog. The print button is the one the printer listener enables while
 * a printer is connected.
 */
@SuppressLint("MissingPermission")
public class DeviceListShowListener implements DialogInterface.OnShowListener {
    private final TransactionDetailsActivity activity;
    /**
     * Names shown in the dropdown, appended together with their device so an index in one list
     * matches the other.
     */
    private final ArrayList<String> deviceNames;
    private final AutoCompleteTextView devices;
    private final AlertDialog dialog;
    private final ArrayList<BluetoothDevice> bluetoothDevices;
    private final TextInputEditText price, header, footer;
    private final AutoCompleteTextView paperSize;
    /**
     * Non-null while a discovery is running, which stops a second receiver from being registered.
     */
    private BroadcastReceiver receiver;

    public DeviceListShowListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames, AutoCompleteTextView devices, View view, AlertDialog dialog, ArrayList<BluetoothDevice> bluetoothDevices, TextInputEditText price, AutoCompleteTextView paperSize, TextInputEditText header, TextInputEditText footer) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.devices = devices;
        this.dialog = dialog;
        this.bluetoothDevices = bluetoothDevices;
        this.price = price;
        this.paperSize = paperSize;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void onShow(DialogInterface d) {
        Button print = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        activity.connectButton = print;
        // Starts enabled only when a socket exists and reports itself connected.
        print.setEnabled(activity.printerSocket != null && activity.printerSocket.isConnected());
        // Listeners set on the shown dialog's buttons replace AlertDialog's default handling,
        // which would dismiss on any tap. That lets Search keep the dialog open, while Print
        // dismisses it explicitly.
        print.setOnClickListener(v -> print());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> search());
        // However the dialog closes, discovery is cancelled and the receiver is unregistered.
        dialog.setOnDismissListener(x -> stopSearch());
    }

    private void search() {
        BluetoothAdapter adapter = activity.printer.getAdapter();
        // No adapter means the device has no Bluetooth. A live receiver means a search is already
        // running, so a repeated tap does nothing.
        if (adapter == null || receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                } else {
                    // The filter holds only ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so this
                    // branch means discovery ended.
                    stopSearch();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The overload taking receiver flags exists from API 33. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        activity.progressBar.setVisibility(View.VISIBLE);
        // A discovery that is already running is cancelled first, so a fresh one starts.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // Skips null extras and addresses already listed, so repeated broadcasts for the same
        // device add it only once.
        if (device == null || activity.containsDeviceAddress(bluetoothDevices, device.getAddress())) {
            return;
        }
        bluetoothDevices.add(device);
        // Devices that report no name are listed by their address.
        deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        // A new adapter is set each time, so the dropdown shows the longer list.
        devices.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // Checked for null because print() clears this field before dismissing.
        if (activity.devicesLayout != null) {
            activity.devicesLayout.setEnabled(true);
        }
    }

    private void stopSearch() {
        // With no registered receiver this part is skipped, so both the broadcast and the dismiss
        // listener can call it.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
            activity.progressBar.setVisibility(View.GONE);
        }
        if (activity.printer != null && activity.printer.getAdapter() != null && activity.printer.getAdapter().isDiscovering()) {
            activity.printer.getAdapter().cancelDiscovery();
        }
    }

    private void print() {
        // An empty price field leaves the activity's current amountText unchanged.
        if (price.getText() != null && price.getText().length() > 0) {
            activity.amountText = price.getText().toString();
        }
        String hdr = header.getText() != null ? header.getText().toString() : "";
        String ftr = footer.getText() != null ? footer.getText().toString() : "";
        // The header is cut to 32 characters and the footer to 160. For example, a 40-character
        // header is stored as its first 32. apply() updates the in-memory preferences at once and
        // writes them to disk in the background.
        activity.appPreferences.getPrefs().edit()
                .putString("print_size", paperSize.getText().toString())
                .putString("print_header", hdr.substring(0, Math.min(hdr.length(), 32)))
                .putString("print_footer", ftr.substring(0, Math.min(ftr.length(), 160)))
                .apply();
        activity.printReceipt();
        // Cleared so a late discovery broadcast does not touch the layout of the closing dialog.
        activity.devicesLayout = null;
        dialog.dismiss();
    }
}
