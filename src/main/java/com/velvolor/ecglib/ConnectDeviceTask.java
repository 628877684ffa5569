/*
 * Last step of the unbonded path: resolves the saved address to a device and hands it to the
 * callback with the chain's current scanning flag.
 */
package com.velvolor.ecglib;

import android.bluetooth.BluetoothDevice;

/**
 * 停止扫描后连接设备
 */
public class ConnectDeviceTask implements Runnable {
  public final CancelDiscoveryTask task;

  public ConnectDeviceTask(CancelDiscoveryTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    BluetoothDevice bluetoothDevice = task.adapter.getRemoteDevice(task.address);
    task.callback.onDeviceReady(bluetoothDevice, task.chain.mBlueCommand.isScanning());
  }
}
