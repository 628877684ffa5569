/*
 * Timer task that runs when the scan timeout elapses: it stops the scanner and reports error code
 * 10 with "scan timeout" through the scanner's ScanResultRelay.
 */
package app.bluetooth2;

import java.util.TimerTask;

public class ScanTimeoutTask extends TimerTask {
    public final BleScanner scanner;

    @Override
    public void run() {
        // stopScan also cancels the Timer running this task; the listener is called on the Timer's
        // thread.
        scanner.stopScan();
        if (scanner.statusListener != null) {
            BleHelper.ScanResultListener resultListener = ((ScanResultRelay) scanner.statusListener).resultListener;
            if (resultListener != null) {
                resultListener.onResult(null, 10, "scan timeout");
            }
        }
    }

    public ScanTimeoutTask(BleScanner scanner) {
        this.scanner = scanner;
    }
}
