/*
 * Receiver of the GATT events that BleConnection forwards: service discovery, write completion and
 * characteristic changes, each with its BluetoothGatt.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface GattListener {
    public void onServicesDiscovered(BluetoothGatt gatt,int status);

    public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status);

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
