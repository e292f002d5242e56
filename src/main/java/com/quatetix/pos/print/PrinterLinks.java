/*
 * Reaches receipt printers through the system Bluetooth adapter and holds no state between calls.
 * discover reports every bonded device as a printer entry, but only when the caller says Bluetooth
 * may be used and the adapter is on. send checks the configuration and the adapter, then opens an
 * RFCOMM socket to the configured address and writes the bytes in one connection, which it closes
 * afterwards. Each failure reaches the caller as a CodedError with its own code and message.
 */
package com.quatetix.pos.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.quatetix.pos.NativeBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The ways to a receipt printer: paired Bluetooth printers over the Serial Port Profile. */
public final class PrinterLinks {

  /**
   * The service record UUID that the RFCOMM socket connects to on the printer.
   */
  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private PrinterLinks() {}

  private static BluetoothAdapter adapter(Context context) {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    // Without a BluetoothManager the adapter is null, and both methods treat that as no Bluetooth.
    return manager == null ? null : manager.getAdapter();
  }

  /** The paired printers, or none when Bluetooth may not be used or is off. */
  public static JSONArray discover(Context context, boolean btReady) throws JSONException {
    JSONArray printers = new JSONArray();
    BluetoothAdapter adapter = adapter(context);
    // When btReady is false the bonded devices are never read, and an empty array comes back
    // instead of an error.
    if (!btReady || adapter == null || !adapter.isEnabled()) return printers;
    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
    if (bonded == null) return printers;
    for (BluetoothDevice device : bonded) {
      // Every bonded device is listed, whatever it is; a null name becomes "" so each entry has a
      // string name.
      printers.put(new JSONObject()
          .put("type", "bluetooth")
          .put("name", device.getName() == null ? "" : device.getName())
          .put("address", device.getAddress()));
    }
    return printers;
  }

  /** Sends the bytes to the configured printer in one connection. */
  public static void send(Context context, PrinterConfig cfg, byte[] data) throws NativeBridge.CodedError {
    // The checks run in this order, so any type other than "bluetooth", "system" included, gets
    // ENODEV before the adapter is looked at.
    if (!"bluetooth".equals(cfg.type)) {
      throw new NativeBridge.CodedError("ENODEV", "This printer cannot take receipts.");
    }
    BluetoothAdapter adapter = adapter(context);
    if (adapter == null) throw new NativeBridge.CodedError("ENODEV", "This device has no Bluetooth.");
    if (!adapter.isEnabled()) throw new NativeBridge.CodedError("ENODEV", "Turn Bluetooth on to print.");
    // checkBluetoothAddress accepts only upper-case, colon-separated hex such as
    // "00:11:22:33:44:55", so an empty or lower-case address gets EINVAL.
    if (cfg.address == null || !BluetoothAdapter.checkBluetoothAddress(cfg.address)) {
      throw new NativeBridge.CodedError("EINVAL", "Choose the receipt printer again in Settings.");
    }
    BluetoothDevice device = adapter.getRemoteDevice(cfg.address);
    // try-with-resources closes the socket after the flush, on success and on failure alike.
    try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
      // Discovery slows a connection down.
      adapter.cancelDiscovery();
      socket.connect();
      OutputStream out = socket.getOutputStream();
      out.write(data);
      out.flush();
    } catch (IOException e) {
      throw new NativeBridge.CodedError("ECONNREFUSED",
          "The printer could not be reached. Check that it is on and near.");
    }
  }
}
