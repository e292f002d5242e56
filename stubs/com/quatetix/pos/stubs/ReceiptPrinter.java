package com.quatetix.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a Bluetooth receipt printer: a device bonded to this phone, with Bluetooth on,
 * that takes a new connection for each bill and whose received bytes can be read back.
 */
public final class ReceiptPrinter {

  /** The printers paired in this test, by address. */
  private static final Map<String, ReceiptPrinter> paired = new ConcurrentHashMap<>();

  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  public ReceiptPrinter(Context context, String name, String address) {
    BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(adapter).setBondedDevices(Set.of(device));
    paired.put(address, this);
  }

  /** The bytes received since the last call, every connection's in order. */
  public byte[] take() {
    synchronized (received) {
      byte[] bytes = received.toByteArray();
      received.reset();
      return bytes;
    }
  }

  /** One connection's end of the wire: what the app writes reaches the printer. */
  private final class Wire extends PipedOutputStream {
    @Override
    public void write(int b) {
      received.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
      received.write(b, off, len);
    }
  }

  /**
   * The devices, as a shadow (listed in robolectric.properties): each socket the app opens to a
   * paired printer is a fresh one on that printer's wire; a socket to any other address refuses
   * to connect.
   */
  @Implements(BluetoothDevice.class)
  public static class Device extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
      ReceiptPrinter printer = paired.get(device.getAddress());
      BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
      if (printer == null) {
        // No printer answers there: Robolectric's socket refuses connect() once it is closed.
        shadowOf(socket).setConnectException(
            new IOException("No printer answers at " + device.getAddress()));
        socket.close();
        return socket;
      }
      shadowOf(socket).setOutputStream(printer.new Wire());
      return socket;
    }

    @Resetter
    public static void reset() {
      paired.clear();
      ShadowBluetoothDevice.reset();
    }
  }
}
