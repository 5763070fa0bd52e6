/*
 * Stand-in for the Bluetooth locks, played through Robolectric's Bluetooth shadows. Each lock
 * advertises its device id before a scan; once the SDK has connected, it accepts the written key
 * when it is its own, and its answer carries its battery level.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.evvoro.slocksdk.ble.UnlockTool2;
import com.google.gson.Gson;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class Lock {
    String deviceId;
    String key;
    int battery;
    int rssi;
    String address;
    private transient BluetoothDevice device;

    /** Turns Bluetooth on and has the locks of a JSON array of {deviceId, key, battery, rssi, address} advertise. */
    public static Lock[] advertise(String dataFile) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Lock[] locks = new Gson().fromJson(Files.readString(Path.of(dataFile)), Lock[].class);
        for (Lock lock : locks) {
            lock.device = adapter.getRemoteDevice(lock.address);
            shadowOf(lock.device).setName(lock.deviceId);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(lock.device, null, lock.rssi, 0));
        }
        return locks;
    }

    /** Lets the SDK's scan end, then each lock serves the open connections that the SDK made to it. */
    public static void serve(Lock[] locks) {
        ShadowLooper.idleMainLooper(UnlockTool2.SCAN_MS, TimeUnit.MILLISECONDS);
        for (Lock lock : locks) {
            for (BluetoothGatt gatt : shadowOf(lock.device).getBluetoothGatts()) {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                if (!shadow.isClosed()) {
                    BluetoothGattService service = new BluetoothGattService(UnlockTool2.SERVICE, 0);
                    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UnlockTool2.KEY_CHAR,
                            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    service.addCharacteristic(characteristic);
                    shadow.addDiscoverableService(service);
                    shadow.notifyConnection(lock.address);
                    boolean accepted = Arrays.equals(lock.key.getBytes(StandardCharsets.UTF_8), shadow.getLatestWrittenBytes());
                    characteristic.setValue(new byte[] {accepted ? UnlockTool2.ACCEPTED : 0, (byte) lock.battery});
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
        }
    }
}
