package com.talvivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** The printers the tests plug in: a paired Bluetooth printer and the built-in (Sunmi) printer service. */
final class TestDevices {
    private TestDevices() {}

    static final String RECEIPT_PRINTER = "00:11:22:33:44:55", KITCHEN_PRINTER = "66:77:88:99:AA:BB";
    /** The serial-port service a Bluetooth printer offers. */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** What a Bluetooth printer receives over its RFCOMM socket. */
    static final class Paper extends PipedOutputStream {
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();
        @Override public synchronized void write(int b) { got.write(b); }
        @Override public synchronized void write(byte[] b, int o, int n) { got.write(b, o, n); }
        @Override public void flush() {}
        @Override public void close() {}
        synchronized byte[] bytes() { return got.toByteArray(); }
    }

    /** A paired printer at the address with a fresh socket (the app opens one socket per print job). */
    static Paper pairedPrinter(Context ctx, String address) throws IOException {
        shadowOf((Application) ctx.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        Paper paper = new Paper();
        shadowOf(socket).setOutputStream(paper);
        return paper;
    }

    /** The receipt printer: a paired Bluetooth printer, chosen as PrinterActivity saves it. */
    static Paper bluetoothReceiptPrinter(Context ctx) throws IOException {
        Prefs.savePrinter(ctx, Prefs.TYPE_BT, RECEIPT_PRINTER, "XP-58");
        return pairedPrinter(ctx, RECEIPT_PRINTER);
    }

    /** The built-in printer service; it keeps what it is sent. */
    static final class SunmiService extends IWoyouService.Stub {
        final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        /** Raw commands, in order (a drawer kick comes as one). */
        final List<byte[]> raw = new CopyOnWriteArrayList<>();
        volatile int fed;
        public void printerInit(ICallback c) {}
        public void setAlignment(int a, ICallback c) {}
        public void printText(String t, ICallback c) {}
        public void lineWrap(int n, ICallback c) { fed += n; }
        public void printBitmap(Bitmap b, ICallback c) { bitmaps.add(b.copy(Bitmap.Config.ARGB_8888, false)); }
        public void sendRAWData(byte[] d, ICallback c) { raw.add(d.clone()); }
        public void printBarCode(String d, int s, int h, int w, int p, ICallback c) {}
    }

    /** The built-in printer, bound the way SunmiPrinter binds it and chosen as the receipt printer. */
    static SunmiService sunmiPrinter(Context ctx) {
        SunmiService s = new SunmiService();
        shadowOf((Application) ctx.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SunmiPrinter.SERVICE_ACTION).setPackage(SunmiPrinter.SERVICE_PACKAGE),
                new ComponentName(SunmiPrinter.SERVICE_PACKAGE, "PrinterService"), s);
        Prefs.savePrinter(ctx, Prefs.TYPE_SUNMI, "", "Sunmi");
        return s;
    }
}
