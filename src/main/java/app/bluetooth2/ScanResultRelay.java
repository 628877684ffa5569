/*
 * Holds the caller's ScanResultListener for the scanner's failure path and for ScanTimeoutTask;
 * the helper argument is not kept.
 */
package app.bluetooth2;

//Ble扫描-保存扫描失败和超时时使用的回调
    public class ScanResultRelay implements BleScanner.ScanStatusListener {

        public final BleHelper.ScanResultListener resultListener;

        public ScanResultRelay(BleHelper helper, BleHelper.ScanResultListener resultListener) {
            this.resultListener = resultListener;
        }
    }
