/*
 * Second step of the unbonded connect path. It runs 2000 ms after connectDevice starts discovery,
 * stops discovery if it is still running, and schedules ConnectDeviceTask 500 ms later on the main
 * thread.
 */
package com.velvolor.ecglib;

import app.bluetooth2.ThreadHelper;

import android.bluetooth.BluetoothAdapter;

/**
 * 取消发现设备，500 毫秒后再连接
 */
public class CancelDiscoveryTask implements Runnable {
  public final BluetoothAdapter adapter;
  public final String address;
  public final BlueChain.DeviceConnectCallback callback;

  public final BlueChain chain;

  public CancelDiscoveryTask(BlueChain chain, BluetoothAdapter adapter, String address, BlueChain.DeviceConnectCallback callback) {
    this.chain = chain;
    this.adapter = adapter;
    this.address = address;
    this.callback = callback;
  }

  @Override
  public void run() {
    if (adapter.isDiscovering()) {
      adapter.cancelDiscovery();
    }
    ThreadHelper.postDelayedOnMain(new ConnectDeviceTask(this), 500);
  }
}
