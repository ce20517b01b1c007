package app.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A receipt printer over Bluetooth: checks the adapter and permissions, lists paired devices and
 * opens an SPP (RFCOMM) socket, reporting each step to its PrinterListener. The ESC/POS commands
 * and the text formatters lay out 58 mm (32 columns) and 80 mm (48 columns) receipts.
 */
@SuppressLint("MissingPermission")
public class BluetoothPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int WIDTH_58 = 32, WIDTH_80 = 48;

    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private PrinterListener listener;

    public interface PrinterListener {
        void onConnectFailed(BluetoothDevice device, IOException e);
        void onPermissionRequired();
        void onScanPermissionRequired();
        void onBluetoothUnsupported();
        void onConnected(BluetoothSocket socket);
        void onAdapterReady(BluetoothAdapter adapter);
        void onBluetoothDisabled();
        void onDisconnected();
    }

    public static class EscPosCommands {
        public static final byte[] RESET = {0x1B, 0x40};
        public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
        public static final byte[] DOUBLE_HEIGHT = {0x1D, 0x21, 0x01};
        public static final byte[] DOUBLE_WIDTH_HEIGHT = {0x1D, 0x21, 0x11};
        public static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};
    }

    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }

    /**
     * Reports, in this order, no adapter, a missing connect or scan permission (Android 12 and
     * later), Bluetooth off, or else a ready adapter.
     */
    public void start(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.onBluetoothUnsupported();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionRequired();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            listener.onScanPermissionRequired();
        } else if (!adapter.isEnabled()) {
            listener.onBluetoothDisabled();
        } else {
            listener.onAdapterReady(adapter);
        }
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<BluetoothDevice> getPairedDevices() {
        return new ArrayList<>(adapter.getBondedDevices());
    }

    /** Opens the SPP socket on a worker thread; the listener hears from that thread. */
    public void connect(BluetoothDevice device) {
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                socket = s;
                listener.onConnected(s);
            } catch (IOException e) {
                try {
                    if (s != null) s.close();
                } catch (IOException ignored) {
                }
                listener.onConnectFailed(device, e);
            }
        }).start();
    }

    /** Closes the open socket, if any, and reports it. */
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            listener.onDisconnected();
        }
    }

    /** Stops any discovery and drops the adapter; start gets it again. */
    public void release() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter = null;
    }

    /** Centred lines of at most 32 columns, words wrapped. */
    public static String formatText58(String text) {
        return center(wrap(text, WIDTH_58), WIDTH_58);
    }

    /** Label left and value right on one 32-column line, or on two when they do not fit. */
    public static String formatRow58(String label, String value) {
        return row(label, value, WIDTH_58);
    }

    /** Centred lines of at most 48 columns: wrapped when wrap is true, else one line cut to fit. */
    public static String formatText80(String text, boolean wrap) {
        return center(wrap ? wrap(text, WIDTH_80) : text.substring(0, Math.min(text.length(), WIDTH_80)), WIDTH_80);
    }

    public static String formatRow80(String label, String value) {
        return row(label, value, WIDTH_80);
    }

    public static String formatCentered80(String text) {
        return formatText80(text, false);
    }

    private static String wrap(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split(" +")) {
                while (word.length() > width) {
                    if (line.length() > 0) {
                        out.append(line).append('\n');
                        line.setLength(0);
                    }
                    out.append(word, 0, width).append('\n');
                    word = word.substring(width);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    out.append(line).append('\n');
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            out.append(line).append('\n');
        }
        return out.substring(0, out.length() - 1);
    }

    private static String center(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            out.append(spaces((width - line.length()) / 2)).append(line);
        }
        return out.toString();
    }

    private static String row(String label, String value, int width) {
        if (label.length() + 1 + value.length() <= width) {
            return label + spaces(width - label.length() - value.length()) + value + "\n";
        }
        return wrap(label, width) + "\n" + spaces(width - Math.min(width, value.length())) + wrap(value, width) + "\n";
    }

    private static String spaces(int n) {
        return n > 0 ? new String(new char[n]).replace('\0', ' ') : "";
    }
}
