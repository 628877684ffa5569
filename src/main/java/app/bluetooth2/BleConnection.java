/*
 * Logs connection, read, write, notification and service-discovery events from a
 * BluetoothGattCallback built in the constructor. Write, change and discovery events are forwarded
 * to the GattListener held weakly in callback. When the link reports STATE_CONNECTED, the callback
 * cancels and clears timeoutTimer. The callback reads the public fields each time an event
 * arrives, so whatever is assigned to them at that moment is what gets used.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;

//连接 管理
    public class BleConnection {

        /**
         * Held through a WeakReference so this object does not keep the listener's owner alive;
         * each forwarding method calls get() per event.
         */
        public WeakReference<GattListener> callback;
        public ConnectionListener listener;
        public DisconnectCallback disconnectCallback;
        /**
         * Connection timeout timer, cancelled and cleared by the STATE_CONNECTED branch of the
         * callback.
         */
        public Timer timeoutTimer;



        public BleConnection() {
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.d("BleConnect","onConnectionStateChange: "+newState);
                    if(newState == BluetoothProfile.STATE_CONNECTED){
                        // The null check lets a connection complete when no timeout was ever
                        // armed; nulling after cancel stops a second event from cancelling the
                        // same timer again.
                        if (timeoutTimer!=null){
                            timeoutTimer.cancel();
                            timeoutTimer=null;
                        }
                        ConnectionListener connectedListener = listener;
                    }else if(newState==BluetoothProfile.STATE_DISCONNECTED){
                        DisconnectCallback disconnectedCallback = disconnectCallback;
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.d("BleConnect","onCharacteristicRead: ");
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.d("BleConnect","onCharacteristicWrite: ");
                    // Write completion goes to the GattListener with the same gatt, characteristic
                    // and status values.
                    callback.get().onCharacteristicWrite(gatt,characteristic,status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    Log.d("BleConnect","onCharacteristicChanged: ");
                    // Notifications and indications are forwarded unchanged to the GattListener.
                    callback.get().onCharacteristicChanged(gatt,characteristic);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d("BleConnect","onServicesDiscovered: "+status);
                    callback.get().onServicesDiscovered(gatt,status);
                }
            };
        }

        public interface  ConnectionListener{
        }

    }
