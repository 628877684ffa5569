/*
 * Starts a BLE scan for one BleHelper. Each startScan call attaches a fresh DeviceFilter for
 * matches and a ScanResultRelay for failures and timeouts. It replaces any pending timeout with a
 * new ScanTimeoutTask, then registers the scanner's callback with the adapter. The API-level
 * branch here must match the one in BleScanner.stopScan, so that the callback is unregistered
 * through the same API that registered it.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

    public class BleScanStarter {


        public BleHelper bleHelper;

        public boolean isScanning(){
            return bleHelper.scanning;
        }

        public BleScanStarter(){
            bleHelper = new BleHelper();
            bleHelper.setConnectionCallback(new BleHelper.ConnectionCallback() {
            });
        }

        /**
         * 开始扫描设备
         * @param timeoutSeconds 超时时间 秒为单位
         * @param callback 回调函数
         * */
        public void startScan(int timeoutSeconds, BleHelper.ScanResultListener callback){
            BleScanner scanner = bleHelper.scanner;

            // New listener objects are built on every call, so results from this scan reach only
            // this call's callback.
            DeviceFilter deviceFilter = new DeviceFilter(bleHelper,callback);
            ScanResultRelay scanResultRelay = new ScanResultRelay(bleHelper,callback);

            scanner.deviceListener = deviceFilter;
            scanner.statusListener = scanResultRelay;

            // Cancelling an older timer first keeps a previous scan's timeout from stopping this
            // scan and reporting code 10 to the new callback.
            Timer oldTimer = scanner.timeoutTimer;
            if(oldTimer!=null){
                oldTimer.cancel();
                scanner.timeoutTimer = null;
            }

            scanner.timeoutTimer = new Timer();

            TimerTask timeoutTimerTask = new ScanTimeoutTask(scanner);
            // Seconds become milliseconds in int arithmetic; for example, 15 becomes 15000 ms.
            scanner.timeoutTimer.schedule(timeoutTimerTask,timeoutSeconds*1000);

            BluetoothAdapter bluetoothAdapter = SdkContext.getInstance().adapter;
            // Below API 24 the legacy adapter scan is used, matching the branch in stopScan.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                bluetoothAdapter.startLeScan(scanner.leScanCallback);
            } else {
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanner.scanCallback);
            }
        }

    }
