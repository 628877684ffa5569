/*
 * Receives BLE advertisements through either the legacy LeScanCallback or the LE ScanCallback and
 * reduces each to a device, an RSSI and a map holding "localName". That map goes to
 * deviceListener, which must be a DeviceFilter. Scan failures stop the scan and report code 1
 * through statusListener, which must be a ScanResultRelay. stopScan cancels the timeout timer and
 * unregisters whichever callback matches the API level.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class BleScanner {
        public DeviceFoundListener deviceListener;
        public ScanStatusListener statusListener;
        public Timer timeoutTimer;

        public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
                Map<String, String> extraFields = new HashMap<>();
                String localName = null;

                // p is the read position in the advertisement bytes and k counts consumed bytes.
                // Each field is a length byte n followed by n bytes: one type byte plus fieldSize
                // = n-1 data bytes.
                int p = 0, n = -1, fieldSize = -1;
                for (int k = 0; k < bytes.length; ) {
                    n = bytes[p++] & 0xff;
                    // A zero length byte marks the end of the significant part of the record, so
                    // parsing stops there.
                    if (n == 0)
                        break;

                    fieldSize = n - 1;
                    // The data must fit after the type byte. For bytes {5,9,'A','B','C','D',0}:
                    // n=5, fieldSize=4, p=1, and 4 > 7-1-1=5 is false, so the field is read as
                    // "ABCD"; then p=6 reads 0 and stops.
                    if (p >= bytes.length || fieldSize > bytes.length - p - 1)
                        break;
                    n = bytes[p++] & 0xff;
                    switch (n) {
                        // 0x09 and 0x08 are the complete and shortened local name types; if both
                        // appear, the later field wins.
                        case 0x09:
                        case 0x08:
                            byte[] cs = new byte[fieldSize];
                            System.arraycopy(bytes, p, cs, 0, fieldSize);
                            localName = new String(cs);
                            break;
                    }
                    // k advances by the whole field (length byte, type byte and data), while p has
                    // already passed the type byte and so only adds the data.
                    k += fieldSize + 2;
                    p += fieldSize;
                }

                // The "Unknown" default keeps the map shape the same as the ScanCallback path, so
                // DeviceFilter sees identical keys either way.
                localName = localName == null ? "Unknown" : localName;
                extraFields.put("localName", localName);

                if (deviceListener != null) {
                    ((DeviceFilter) deviceListener).onDeviceFound(device, rssi, extraFields);
                }

            }
        };

        public ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.i("BleScan", "onScanFailed: " + errorCode);
                String failReason = "Scan fail:" + errorCode;
                // Stopping first also cancels the timeout timer, so a failed scan does not report
                // code 10 afterwards.
                stopScan();
                if (statusListener != null) {
                    BleHelper.ScanResultListener resultListener = ((ScanResultRelay) statusListener).resultListener;
                    if (resultListener != null) {
                        resultListener.onResult(null, 1, failReason);
                    }
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();
                int rssi = result.getRssi();
                // The advertised name comes from the parsed scan record rather than from the
                // raw-byte parsing used in the legacy path.
                String localName = result.getScanRecord().getDeviceName();
                localName = localName == null ? "Unknown" : localName;

                Map<String, String> extraFields = new HashMap<>();
                extraFields.put("localName", localName);


                if (deviceListener != null) {
                    ((DeviceFilter) deviceListener).onDeviceFound(device, rssi, extraFields);
                }
            }
        };

        public void stopScan() {
            // The timer is cleared before unregistering so that a timeout task already queued
            // finds nothing left to cancel.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            BluetoothAdapter bluetoothAdapter = SdkContext.getInstance().adapter;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }

        /**
         * Ble扫描-位于BleScanner内部类，接收"新扫描到设备"事件并进行相应处理
         */
        public interface DeviceFoundListener {
        }

        /**
         * Ble扫描-位于BleScanner内部类，接收"超时"事件并进行相应处理
         */
        public interface ScanStatusListener {
        }

    }
