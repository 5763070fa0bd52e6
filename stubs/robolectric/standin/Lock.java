package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import com.evvoro.slocksdk.ble.UnlockTool2;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Stand-in for one Bluetooth lock, played through Robolectric's Bluetooth shadows. It advertises
 * its device id before a scan; once the SDK has connected, it serves the connection: the written
 * key is accepted when it is the lock's own, and the answer carries the lock's battery level.
 */
public class Lock {
    String deviceId;
    String key;
    int battery;
    int rssi;
    String address;
    private transient BluetoothDevice device;

    /** Reads locks from a JSON array of {deviceId, key, battery, rssi, address}. */
    public static Lock[] load(String dataFile) throws IOException {
        return new Gson().fromJson(Files.readString(Path.of(dataFile)), Lock[].class);
    }

    public void advertise() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(deviceId);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /** Serves each open connection that the SDK made to this lock. */
    public void serve() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isClosed()) {
                continue;
            }
            BluetoothGattService service = new BluetoothGattService(UnlockTool2.SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UnlockTool2.KEY_CHAR,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(address);
            boolean accepted = Arrays.equals(key.getBytes(StandardCharsets.UTF_8), shadow.getLatestWrittenBytes());
            characteristic.setValue(new byte[] {accepted ? UnlockTool2.ACCEPTED : 0, (byte) battery});
            shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }
}
