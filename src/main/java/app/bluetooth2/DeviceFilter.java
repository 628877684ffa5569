/*
 * Filters scan results by name prefix, checking both the device name and the advertised local
 * name. The first device whose name starts with "EMAY EKG" or "EMAY ECG" sets deviceFound, stops
 * the scanner and reports its address with code 0 and "ok". A "PM10" prefix only sets scanning to
 * false and reports nothing. Because deviceFound is never reset here, later matches from the same
 * BleHelper produce no further reports.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Map;

//Ble扫描-用于过滤扫描到的内容，并发送回调
    public class DeviceFilter implements BleScanner.DeviceFoundListener {

        public final BleHelper helper;
        public final BleHelper.ScanResultListener resultListener;

        public void onDeviceFound(BluetoothDevice device, int rssi, Map<String, String> extraFields) {
            // A null device name becomes "unknown" so the prefix checks below never see null.
            String deviceName = device.getName() != null ? device.getName() : "unknown";
            String localName = extraFields.get("localName");
            localName = localName == null ? "Unknown" : localName;

            Log.i("BlueHelper", "onFound: "
                    + deviceName + ",local:" + localName + "--" + device.getAddress() + "record:" + extraFields.toString());
            boolean hasScanResult = false;
            // The EKG match sets scanning to true while the ECG match sets it to false; both count
            // as a result.
            if (deviceName.startsWith("EMAY EKG") || localName.startsWith("EMAY EKG")) {
                BleHelper.setScanning(helper,true);
                hasScanResult = true;
            } else if (deviceName.startsWith("EMAY ECG") || localName.startsWith("EMAY ECG")) {
                BleHelper.setScanning(helper,false);
                hasScanResult = true;
            } else if (deviceName.startsWith("PM10") || localName.startsWith("PM10")) {
                BleHelper.setScanning(helper,false);
            }
            // The deviceFound guard stops advertisements that arrive before stopScan takes effect
            // from reporting the device a second time.
            if ((hasScanResult) && !helper.deviceFound) {
                BleHelper.setDeviceFound(helper,true);

                helper.scanner.stopScan();

                Log.i("BlueHelper", "onFound: stop scan");

                String address = device.getAddress();
                if (resultListener != null) {
                    resultListener.onResult(address, 0, "ok");
                }
            }
        }

        public DeviceFilter(BleHelper helper, BleHelper.ScanResultListener resultListener) {
            this.helper = helper;
            this.resultListener = resultListener;
        }

    }
