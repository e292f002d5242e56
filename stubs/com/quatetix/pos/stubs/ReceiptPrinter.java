package com.quatetix.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a Bluetooth receipt printer: a device bonded to this phone, with Bluetooth on,
 * whose socket's received bytes can be read back.
 */
public final class ReceiptPrinter {

  private final PipedInputStream received;

  public ReceiptPrinter(Context context, String name, String address) throws IOException {
    BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(adapter).setBondedDevices(Set.of(device));
    // The socket the app opens to it; a pipe large enough that a bill never waits for a reader.
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    PipedOutputStream wire = new PipedOutputStream();
    received = new PipedInputStream(wire, 16 << 20);
    shadowOf(socket).setOutputStream(wire);
    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
  }

  /** The bytes received since the last call. */
  public byte[] take() throws IOException {
    return received.readNBytes(received.available());
  }
}
