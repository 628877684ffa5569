/*
 * Holds the scan state shared by one scan session, the deviceFound and scanning flags, and owns
 * the BleScanner that the scan starter wires up. DeviceFilter updates the flags through the static
 * setters.
 */
package app.bluetooth2;

public class BleHelper {
    public boolean deviceFound;
    public boolean scanning;
    public BleScanner scanner;


    public BleHelper(){
        scanner = new BleScanner();
        new BleConnection();
        new SerialPortUuid();

        // Both flags start false; DeviceFilter flips deviceFound to true on the first match and
        // relies on it to report only once.
        deviceFound = false;
        scanning = false;


    }

    /**
     * The static setters store the value and return it, so a caller can use the result inline.
     */
    public static boolean setScanning(BleHelper helper, boolean b) {
        helper.scanning = b;
        return b;
    }

    public static boolean setDeviceFound(BleHelper helper, boolean b) {
        helper.deviceFound = b;
        return b;
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {

    }

    public interface ConnectionCallback {
    }


    public interface ScanResultListener {
        /**
         * @param addr      address string/device mac address, if Bluetooth support
         * @param errorCode 0表示无异常，1表示扫描失败，10表示扫描超时。
         * @param msg       描述字符串，一般需要展示给客户
         */
        void onResult(String addr, int errorCode, String msg);
    }

}
