/*
 * Runs four one-shot Bluetooth jobs on an ECG device: reading settings, writing settings,
 * downloading stored records and deleting them. Each entry method puts the adapter and context
 * into the shared SdkContext, stores the name prefix and the caller's callback, makes a fresh
 * BleScanStarter and scans. A result with rssi 0 leads, 2000 ms later on the main thread, to
 * connectDevice, which resolves the address and connects with that job's ConnectStateCallback. At
 * state 3 a task delayed 1500 ms sends the session request, and its listener reports to the caller
 * and disconnects. Callback fields are read when each event fires, and mDeviceConfig carries the
 * last read settings into the next write.
 */
package com.velvolor.ecglib;

import app.ble.protocol.listener.AlarmListener;
import app.ble.protocol.listener.CommunicateCallback;
import app.ble.protocol.listener.ConfigListener;
import app.ble.protocol.callback.ConnectStateCallback;
import app.ble.protocol.listener.ChannelListener;
import app.ble.protocol.model.DeviceConfig;
import app.ble.protocol.model.DeviceModel;
import app.ble.protocol.model.EcgData;
import app.bluetooth.AppConfig;
import app.ble.protocol.connection.BleSessionBase;
import app.bluetooth2.BleHelper;
import app.bluetooth2.BleScanStarter;
import app.bluetooth2.SdkContext;
import app.bluetooth2.ThreadHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class BlueChain {
  public static final String TAG = "BlueChain";

  /**
   * Error codes handed to the callbacks' onComplete as errorType; each success path reports 0
   * instead. They are static and not final, so assigning one changes the code that every later
   * failure of that kind reports, across all instances.
   */
  public static int ERROR_TYPE_BLUETOOTH_DISABLE = 1;
  public static int ERROR_TYPE_SCAN_TIMEOUT = 2;

  public static int ERROR_TYPE_BLUETOOTH_CONNECT_FAIL = 3;
  public static int ERROR_TYPE_BLUETOOTH_DISCONNECTED = 4;

  public static int ERROR_TYPE_SYNC_TIME_FAIL = 5;
  public static int ERROR_TYPE_INFO_LIST_EMPTY = 6;
  public static int ERROR_TYPE_NO_UNDOWNLOAD_REPORT = 7;
  public static int ERROR_TYPE_DOWNLOAD_DATA_FAIL = 8;
  public static int ERROR_TYPE_DOWNLOAD_DATA_TIMEOUT = 9;
  public static int ERROR_TYPE_DELETE_DEVICE_DATA_FAIL = 10;


  /**
   * Callback for getDeviceParam. onDidScannedDevice fires once the scan finds a device, with an
   * empty name and its address. onComplete then gets either the settings map with errorType 0 or a
   * null map with an error code.
   */
  public interface EcgGetDeviceParamCallback {
    void onDidScannedDevice(String name, String macAddress);

    /*
      ret:当前设备的参数配置，包括:
{
  "currentLanguage"       : String 当前使用的语言,
  "heartbeatSound"        : String
  "saveTime"              : String
  "shield"                : String
  "waveFilter"            : String
  "measureMode"           : String
  "screenOrientation"     : String
  "bradycardiaThreshold"  : String
  "tachycardiaThreshold"  : String
  "supportLanguages"      : String 支持的语言，多个支持的语言以","号分隔
}
     */
    void onComplete(HashMap<String, String> ret, int errorType, String errorMessage);
  }

  /**
   * Callback for setDeviceParam. onSetDeviceParam is called on the main thread after the
   * connection is up, and it must return a non-null map. Its enum values must be exact constant
   * names, because they go through valueOf.
   */
  public interface EcgSetDeviceParamCallback {
    void onDidScannedDevice(String name, String macAddress);

    /*
      ret:需要设置的参数，包括:
{
  "currentLanguage"       : String 语言,
  "saveTime"              : String
  "heartbeatSound"        : String
  "screenOrientation"     : String
  "bradycardiaThreshold"  : String
  "tachycardiaThreshold"  : String
}
     */
    HashMap<String, String> onSetDeviceParam();

    void onComplete(int errorType, String errorMessage);
  }

  /**
   * Callback for downloadDeviceData. onSync fires as soon as the link is up, and each record gives
   * onDownloadOneMetaData followed by onInfoProgress. onDownloadOneMetaDataProgress relays the
   * session's progress, and onComplete ends the job.
   */
  public interface EcgDownloadDeviceDataCallback {
    void onDidScannedDevice(String name, String macAddress);

    void onSync();

    void onDownloadOneMetaData(HashMap<String, String> ret);

    void onDownloadOneMetaDataProgress(int currentIndex, int endIndex);

    void onComplete(int eorrorType, String error);

    void onInfoProgress(int currentIndex, int endIndex);
  }

  /**
   * Callback for removeDeviceData. onComplete reports 0 when deletion succeeds and 1 when it
   * fails, or a scan or connect error code.
   */
  public interface EcgRemoveDeviceDataCallback {
    void onDidScannedDevice(String name, String macAddress);

    void onComplete(int errorType, String error);

  }

  /**
   * Replaced by each entry method. connectDevice and ConnectDeviceTask read isScanning from it to
   * choose between connect and connectWithoutBond, so it has to refer to the scanner of the job in
   * progress.
   */
  public BleScanStarter mBlueCommand;
  public AppConfig mContecSdk = null;

  public BluetoothDevice mCurrentDevice;
  public boolean mIsManualDisconnect = false;
  /**
   * Passed with DeviceModel.PM10 to setModel before every connect.
   */
  public String mBluetoothNamePrefix = "";

  //方式一：获取设备参数
  public EcgGetDeviceParamCallback mEcgGetDeviceParamCallback;
  //方式二：传输设备参数
  public EcgSetDeviceParamCallback mEcgSetDeviceParamCallback;
  //方式三：获取设备历史报告
  public EcgDownloadDeviceDataCallback mEcgDownloadDeviceDataCallback;

  public EcgRemoveDeviceDataCallback mEcgRemoveDeviceDataCallback;
  //    1:仅上传报告，其他:全部
  public Integer mDownloadType = 0;

  public Integer currentDownloadIndex = -1;

  // Settings from the last read; a write sends them back with the caller's changes.
  public DeviceConfig mDeviceConfig = new DeviceConfig();

  /**
   * Creates the AppConfig lazily from the context in SdkContext and calls init(false) on it once.
   * While no context is set it returns null, so an entry method must store the context before any
   * connect or session call goes through here.
   */
  public final AppConfig getContecSdk() {
    if (mContecSdk == null) {
      Context context = SdkContext.getInstance().context;
      if (context != null) {
        mContecSdk = new AppConfig(context);
        mContecSdk.init(false);
      }
    }
    return mContecSdk;
  }

  // 连接状态：3 连接成功，4 已断开，2 连接中，其他为连接失败
  public ConnectStateCallback mGetDeviceParamConnectCallback = new ConnectStateCallback() {
    @Override
    public void onStateChanged(int state) {
      if (state == 3) {
        Log.i(TAG, "onComplete: 连接成功");

            // The request waits 1500 ms on the worker thread. The session is fetched inside the
            // task rather than at connect time, so a link that dropped during the wait is caught
            // by the connected check.
            ThreadHelper.postDelayedOnWorker(new Runnable() {
              @Override
              public void run() {
                ConfigListener listener = getDeviceParameterCallback;
                BleSessionBase session = getContecSdk().session;
                // When the session is missing or not connected, the listener gets the
                // disconnected error and never a request.
                if (session != null && session.connected) {
                  session.getDeviceParams(listener);
                } else if (listener != null) {
                  // Reported through the same listener as a failed request. The caller therefore
                  // sees errorType 4 with "Failed to get parameter.", and the link is closed.
                  listener.onError(ERROR_TYPE_BLUETOOTH_DISCONNECTED);
                }
              }
            }, 1500);
      } else if (state == 4) {
        Log.i(TAG, "onComplete: 蓝牙已断开");
      } else if (state == 2) {
        Log.i(TAG, "onComplete: 蓝牙连接中");
      } else {
        Log.i(TAG, "onComplete: 获取参数，连接失败:" + state);
        if (mEcgGetDeviceParamCallback != null) {
          mEcgGetDeviceParamCallback.onComplete(null, ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
        }
      }
    }
  };

  /**
   * Ends the read job: both outcomes report to the caller and then disconnect. onError passes the
   * code it receives through unchanged as errorType.
   */
  public ConfigListener getDeviceParameterCallback = new ConfigListener() {

    @Override
    public void onError(int error) {
      if (mEcgGetDeviceParamCallback != null) {
        mEcgGetDeviceParamCallback.onComplete(null, error, "Failed to get parameter.");
      }
        getContecSdk().disconnect();
    }

    public void onSuccess(DeviceConfig deviceConfig) {
      // Kept on this instance so a later setDeviceParam writes back the fields its map leaves out,
      // as the device reported them. If no read has happened, the freshly constructed DeviceConfig
      // is used instead.
      mDeviceConfig = deviceConfig;
      HashMap<String, String> map = mapWithDeviceParamInfo(deviceConfig);
      if (mEcgGetDeviceParamCallback != null) {
        mEcgGetDeviceParamCallback.onComplete(map, 0, "ok");
      }
      getContecSdk().disconnect();
    }
  };


  /**
   * Connection states for the write job. They are handled like the read job's, except that the
   * request task runs on the main thread.
   */
  public ConnectStateCallback mSetDeviceParamConnectCallback = new ConnectStateCallback() {
    @Override
    public void onStateChanged(int state) {
      if (state == 3) {
        Log.i(TAG, "onComplete: 连接成功");

        ThreadHelper.postDelayedOnMain(new Runnable() {
          @Override
          public void run() {
            // The write starts from the settings last read, so the fields the map doesn't carry
            // are sent back as the device reported them.
            DeviceConfig deviceConfig = mDeviceConfig;
            // setDeviceParam must have been given a non-null callback, since it is called here
            // without a check. The map it returns is then read key by key below.
            HashMap<String, String> deviceParams = mEcgSetDeviceParamCallback.onSetDeviceParam();

            // 枚举类型解析
            DeviceConfig.Language language = DeviceConfig.Language.ENGLISH;
            if (deviceParams.get("currentLanguage") != null) {
              // valueOf needs the exact, case-sensitive constant name. It throws
              // IllegalArgumentException for any other string, before the request is sent.
              language = DeviceConfig.Language.valueOf(deviceParams.get("currentLanguage"));
            }
            deviceConfig.language = language;

            DeviceConfig.Duration duration = DeviceConfig.Duration.FIFTEENSECONDS;
            if (deviceParams.get("saveTime") != null) {
              duration = DeviceConfig.Duration.valueOf(deviceParams.get("saveTime"));
            }
            deviceConfig.duration = duration;

            DeviceConfig.ToggleState heartbeatSound = DeviceConfig.ToggleState.OPEN;
            if (deviceParams.get("heartbeatSound") != null) {
              heartbeatSound = DeviceConfig.ToggleState.valueOf(deviceParams.get("heartbeatSound"));
            }
            deviceConfig.heartbeatSound = heartbeatSound;

            DeviceConfig.Orientation orientation = DeviceConfig.Orientation.PORTRAIT;
            if (deviceParams.get("screenOrientation") != null) {
              orientation = DeviceConfig.Orientation.valueOf(deviceParams.get("screenOrientation"));
            }
            deviceConfig.orientation = orientation;

            // 数字类型解析
            String bradycardia = deviceParams.get("bradycardiaThreshold");
            if (bradycardia != null) {
              // The value must be a decimal integer, or Integer.valueOf throws
              // NumberFormatException. When the key is absent, the value last read stays.
              deviceConfig.bradycardiaThreshold = Integer.valueOf(bradycardia);
            }

            // Same rule as the bradycardia threshold: the text must be a decimal integer, and the
            // value last read stays when the key is absent.
            String tachycardia = deviceParams.get("tachycardiaThreshold");
            if (tachycardia != null) {
              deviceConfig.tachycardiaThreshold = Integer.valueOf(tachycardia);
            }

            // With no connected session, onError(0) ends the job as errorType 1 and closes the
            // link, the same as a refused write.
            AlarmListener listener = setDeviceParameterCallback;
            BleSessionBase session = getContecSdk().session;
            if (session != null && session.connected) {
              session.setDeviceParams(deviceConfig, listener);
            } else if (listener != null) {
              listener.onError(0);
            }
          }
        }, 1500);
      } else if (state == 4) {
        Log.i(TAG, "onComplete: 蓝牙已断开");
      } else if (state == 2) {
        Log.i(TAG, "onComplete: 蓝牙连接中");
      } else {
        Log.i(TAG, "onComplete: 连接失败");
        if (mEcgSetDeviceParamCallback != null) {
          mEcgSetDeviceParamCallback.onComplete(ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
        }
      }
    }
  };


  /**
   * Ends the write job. Success reports 0, and any error reports errorType 1 with a fixed message,
   * whatever code arrived; both paths disconnect.
   */
  public AlarmListener setDeviceParameterCallback = new AlarmListener() {

    public void onSuccess() {
      if (mEcgSetDeviceParamCallback != null) {
        mEcgSetDeviceParamCallback.onComplete(0, "ok");
      }
      getContecSdk().disconnect();
    }

    @Override
    public void onError(int error) {
      if (mEcgSetDeviceParamCallback != null) {
        mEcgSetDeviceParamCallback.onComplete(1, "Failed to set parameters");
      }
      getContecSdk().disconnect();
    }
  };


  /**
   * Connection states for the download job. onSync is called on reaching state 3, before the 1500
   * ms wait, so the caller hears of the connection before any data request goes out.
   */
  public ConnectStateCallback mDownloadDeviceDataConnectCallback = new ConnectStateCallback() {
    @Override
    public void onStateChanged(int state) {
      if (state == 3) {
        Log.i(TAG, "onComplete: 连接成功");

        if (mEcgDownloadDeviceDataCallback != null) {
          mEcgDownloadDeviceDataCallback.onSync();
        }

        // Three steps run in order on the worker thread: set the slow phase, set the download
        // mode, then request data. The session is fetched again before each step so that a drop
        // between steps is noticed. The first two steps are skipped silently, and only the data
        // request reports onError(0), which the caller sees as errorType 9 with "0:Download data
        // timeout".
        ThreadHelper.postDelayedOnWorker(new Runnable() {
          @Override
          public void run() {

            DeviceConfig.Phase phase = DeviceConfig.Phase.SLOW;

            BleSessionBase session = getContecSdk().session;
            if (session != null && session.connected) {
              session.setPhase(phase);
            }

            // 设置下载数据模式

            DeviceConfig.Mode mode = DeviceConfig.Mode.ALL;

            if (mDownloadType == 1) {
              mode = DeviceConfig.Mode.UPLOAD;
            }

            session = getContecSdk().session;
            if (session != null && session.connected) {
              session.setDownloadMode(mode);
            }

            CommunicateCallback listener = downloadDeviceDataCallback;

            session = getContecSdk().session;
            if (session != null && session.connected) {
              session.downloadData(listener);
            } else if (listener != null) {
              listener.onError(0);
            }
          }
        }, 1500);

      } else if (state == 4) {
        Log.i(TAG, "onComplete: 蓝牙已断开");
      } else if (state == 2) {
        Log.i(TAG, "onComplete: 蓝牙连接中");
      } else {
        Log.i(TAG, "onComplete: 连接失败");
        if (mEcgDownloadDeviceDataCallback != null) {
          mEcgDownloadDeviceDataCallback.onComplete(ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
        }
      }
    }
  };


  /**
   * Relays download events to the caller. onComplete, onEmpty and onError each end the job and
   * disconnect, while onDeleteSucceeded and onDeleteFailed only log and report nothing to the
   * caller.
   */
  public CommunicateCallback downloadDeviceDataCallback = new CommunicateCallback() {
    public void onProgress(int current, int total) {
      if (mEcgDownloadDeviceDataCallback != null) {
        mEcgDownloadDeviceDataCallback.onDownloadOneMetaDataProgress(current, total);
      }
    }
    public void onRecord(EcgData data) {
      if (mEcgDownloadDeviceDataCallback != null) {
        mEcgDownloadDeviceDataCallback.onDownloadOneMetaData(mapWithEcgData(data));
        // Each record is converted with mapWithEcgData and followed by its position, recordIndex
        // out of recordCount.
        mEcgDownloadDeviceDataCallback.onInfoProgress(data.recordIndex, data.recordCount);
      }
    }
    public void onComplete() {
      if (mEcgDownloadDeviceDataCallback != null) {
        mEcgDownloadDeviceDataCallback.onComplete(0, "ok");
      }
      getContecSdk().disconnect();
    }
    public void onEmpty() {
      if (mEcgDownloadDeviceDataCallback != null) {
        // An empty device ends the job with errorType 7 rather than 0, so 7 marks a device that
        // had nothing to send.
        mEcgDownloadDeviceDataCallback.onComplete(ERROR_TYPE_NO_UNDOWNLOAD_REPORT, "No new data");
      }
      getContecSdk().disconnect();
    }
    public void onDeleteFailed() {
      Log.e(TAG, "数据接收完毕后，删除数据失败");
    }
    public void onDeleteSucceeded() {
      Log.e(TAG, "数据接收完毕后，删除数据成功");
    }
    @Override
    public void onError(int error) {
      Log.e(TAG, "获取数据超时");
      if (mEcgDownloadDeviceDataCallback != null) {
        // Every session error becomes errorType 9, with the session's code prefixed to the
        // message. For example, an error code of 3 gives "3:Download data timeout".
        mEcgDownloadDeviceDataCallback.onComplete(ERROR_TYPE_DOWNLOAD_DATA_TIMEOUT, error + ":Download data timeout");
      }
      getContecSdk().disconnect();
    }
  };

  /**
   * Starts the read job. The adapter and context go into the SdkContext singleton, replacing
   * whatever another job stored there, and the callback field is replaced too. Starting a second
   * read before the first finishes therefore routes the first one's later events to the new
   * callback.
   */
  public void getDeviceParam(BluetoothAdapter bluetoothAdapter, Context context, String namePrefix, EcgGetDeviceParamCallback callback) {

    // 初始化
    SdkContext.getInstance().adapter = bluetoothAdapter;
    SdkContext.getInstance().context = context;

    mBluetoothNamePrefix = namePrefix;
    mEcgGetDeviceParamCallback = callback;
    mBlueCommand = new BleScanStarter();
    scanToGetDeviceParam();
  }


  /**
   * Scans with argument 30. An rssi of 0 is taken as a found device: its address is reported with
   * an empty name and connected 2000 ms later on the main thread. Any other rssi ends the job with
   * ERROR_TYPE_SCAN_TIMEOUT and the scanner's error text.
   */
  public void scanToGetDeviceParam() {

    String description = "";
    mBlueCommand.startScan(30, new BleHelper.ScanResultListener() {
      @Override
      public void onResult(String address, int rssi, String error) {
        Log.d(TAG, "scanToGetDeviceParam did on thread:" + Thread.currentThread());
        if (rssi == 0) {
          if (mEcgGetDeviceParamCallback != null) {
            mEcgGetDeviceParamCallback.onDidScannedDevice(description, address);
          }
          ThreadHelper.postDelayedOnMain(new Runnable() {
            @Override
            public void run() {
              connectToGetDeviceParam(address);
            }
          }, 2000);
        } else {
          Log.d(TAG, "complete: " + rssi + error);
          if (mEcgGetDeviceParamCallback != null) {
            mEcgGetDeviceParamCallback .onComplete(null, ERROR_TYPE_SCAN_TIMEOUT, error);
          }
        }
      }
    });
  }

  /**
   * Resolves the address through connectDevice, and a null device ends the job with a connect
   * failure. Otherwise the model and prefix are set before connecting. connect is used while the
   * scanner still runs and connectWithoutBond otherwise, both reporting to
   * mGetDeviceParamConnectCallback.
   */
  public void connectToGetDeviceParam(String address) {
    connectDevice(address, new DeviceConnectCallback() {
      @Override
      public void onDeviceReady(BluetoothDevice device, Boolean isScanning) {
        if (device == null) {
          //根据需要实现设备未扫描到
          if (mEcgGetDeviceParamCallback != null) {
            mEcgGetDeviceParamCallback.onComplete(null, ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
          }
          Log.d(TAG, "run: connect device is null");
          return;
        }

        getContecSdk().setModel(DeviceModel.PM10, mBluetoothNamePrefix);
        Log.d(TAG, "connect_12 will on Thread" + Thread.currentThread());
        mCurrentDevice = device;
        if (isScanning) {
          getContecSdk().connect(device, mGetDeviceParamConnectCallback);
        } else {
          getContecSdk().connectWithoutBond(device, mGetDeviceParamConnectCallback);
        }
      }
    });
  }



  /**
   * Starts the write job with the same setup and shared-field rules as getDeviceParam. The write
   * starts from mDeviceConfig, so a read on this instance should come first to keep the unmapped
   * fields as the device has them.
   */
  public void setDeviceParam(BluetoothAdapter bluetoothAdapter, Context context, String namePrefix, EcgSetDeviceParamCallback callback) {

    // 初始化
    SdkContext.getInstance().adapter = bluetoothAdapter;
    SdkContext.getInstance().context = context;
    mBluetoothNamePrefix = namePrefix;
    mEcgSetDeviceParamCallback = callback;
    mBlueCommand = new BleScanStarter();
    scanToSetDeviceParam();
  }

  /**
   * Same scan handling as the read job, with the write callback and a two-argument onComplete.
   */
  public void scanToSetDeviceParam() {

    String description = "";
    mBlueCommand.startScan(30, new BleHelper.ScanResultListener() {
      @Override
      public void onResult(String address, int rssi, String error) {
        Log.d(TAG, "scanToSetDeviceParam did on thread:" + Thread.currentThread());
        if (rssi == 0) {
          if (mEcgSetDeviceParamCallback != null) {
            mEcgSetDeviceParamCallback.onDidScannedDevice(description, address);
          }
          ThreadHelper.postDelayedOnMain(new Runnable() {
            @Override
            public void run() {
              connectToSetDeviceParam(address);
            }
          }, 2000);
        } else {
          Log.i(TAG, "complete: " + rssi + error);
          if (mEcgSetDeviceParamCallback != null) {
            mEcgSetDeviceParamCallback.onComplete(ERROR_TYPE_SCAN_TIMEOUT, error);
          }
        }
      }
    });
  }

  /**
   * Same device handling as connectToGetDeviceParam, connecting with
   * mSetDeviceParamConnectCallback.
   */
  public void connectToSetDeviceParam(String address) {
    connectDevice(address, new DeviceConnectCallback() {
      @Override
      public void onDeviceReady(BluetoothDevice device, Boolean isScanning) {
        if (device == null) {
          //根据需要实现设备未扫描到
          if (mEcgSetDeviceParamCallback != null) {
            mEcgSetDeviceParamCallback.onComplete(ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
          }
          Log.d(TAG, "run: connect device is null");
          return;
        }

        getContecSdk().setModel(DeviceModel.PM10, mBluetoothNamePrefix);
        Log.d(TAG, "connect_12 will on Thread" + Thread.currentThread());
        mCurrentDevice = device;
        if (isScanning) {
          getContecSdk().connect(device, mSetDeviceParamConnectCallback);
        } else {
          getContecSdk().connectWithoutBond(device, mSetDeviceParamConnectCallback);
        }
      }
    });
  }

  /*
    type:下载类型，1:仅上传报告，其他:全部
   */
  public void downloadDeviceData(BluetoothAdapter bluetoothAdapter, Context context, String namePrefix, Integer type, EcgDownloadDeviceDataCallback callback) {

    // 初始化
    SdkContext.getInstance().adapter = bluetoothAdapter;
    // Same setup as getDeviceParam. The type is only read once the link is up, when the download
    // task picks its mode.
    SdkContext.getInstance().context = context;
    mBluetoothNamePrefix = namePrefix;
    mDownloadType = type;
    mEcgDownloadDeviceDataCallback = callback;
    mBlueCommand = new BleScanStarter();
    scanToDownloadDeviceData();
  }

  /**
   * Same scan handling as the other jobs, reporting to the download callback.
   */
  public void scanToDownloadDeviceData() {

    String description = "";
    mBlueCommand.startScan(30, new BleHelper.ScanResultListener() {
      @Override
      public void onResult(String address, int rssi, String error) {
        Log.i(TAG, "scanToDownloadDeviceData did on thread:" + Thread.currentThread());
        if (rssi == 0) {
          if (mEcgDownloadDeviceDataCallback != null) {
            mEcgDownloadDeviceDataCallback.onDidScannedDevice(description, address);
          }
          ThreadHelper.postDelayedOnMain(new Runnable() {
            @Override
            public void run() {
              connectToDownloadDeviceData(address);
            }
          }, 2000);
        } else {
          Log.i(TAG, "scanToDownloadDeviceData complete: " + rssi + error);
          if (mEcgDownloadDeviceDataCallback != null) {
            mEcgDownloadDeviceDataCallback.onComplete(ERROR_TYPE_SCAN_TIMEOUT, error);
          }
        }
      }
    });
  }


  /**
   * Same device handling as the other jobs, connecting with mDownloadDeviceDataConnectCallback.
   */
  public void connectToDownloadDeviceData(String address) {
    connectDevice(address, new DeviceConnectCallback() {
      @Override
      public void onDeviceReady(BluetoothDevice device, Boolean isScanning) {
        if (device == null) {
          //根据需要实现设备未扫描到
          if (mEcgDownloadDeviceDataCallback != null) {
            mEcgDownloadDeviceDataCallback.onComplete(ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
          }
          Log.d(TAG, "run: connect device is null");
          return;
        }

        getContecSdk().setModel(DeviceModel.PM10, mBluetoothNamePrefix);
        Log.d(TAG, "connect_12 will on Thread" + Thread.currentThread());
        mCurrentDevice = device;
        if (isScanning) {
          getContecSdk().connect(device, mDownloadDeviceDataConnectCallback);
        } else {
          getContecSdk().connectWithoutBond(device, mDownloadDeviceDataConnectCallback);
        }
      }
    });

  }


  /**
   * Starts the delete job with the same setup and the same shared-field rules as getDeviceParam.
   */
  public void removeDeviceData(BluetoothAdapter bluetoothAdapter, Context context, String namePrefix, EcgRemoveDeviceDataCallback callback) {
    // 初始化
    SdkContext.getInstance().adapter = bluetoothAdapter;
    SdkContext.getInstance().context = context;
    mBluetoothNamePrefix = namePrefix;
    mEcgRemoveDeviceDataCallback = callback;
    mBlueCommand = new BleScanStarter();
    scanToRemoveDeviceData();
  }


  /**
   * Same scan handling as the other jobs, reporting to the delete callback.
   */
  public void scanToRemoveDeviceData() {

    String description = "";
    mBlueCommand.startScan(30, new BleHelper.ScanResultListener() {
      @Override
      public void onResult(String address, int rssi, String error) {
        Log.i(TAG, "scanToRemoveDeviceData did on thread:" + Thread.currentThread());
        if (rssi == 0) {
          if (mEcgRemoveDeviceDataCallback != null) {
            mEcgRemoveDeviceDataCallback.onDidScannedDevice(description, address);
          }
          ThreadHelper.postDelayedOnMain(new Runnable() {
            @Override
            public void run() {
              connectToRemoveDeviceData(address);
            }
          }, 2000);
        } else {
          Log.i(TAG, "scanToRemoveDeviceData complete: " + rssi + error);
          if (mEcgRemoveDeviceDataCallback != null) {
            mEcgRemoveDeviceDataCallback.onComplete(ERROR_TYPE_SCAN_TIMEOUT, error);
          }
        }
      }
    });
  }


  /**
   * Same device handling as the other jobs, connecting with mRemoveDeviceDataConnectCallback.
   */
  public void connectToRemoveDeviceData(String address) {
    connectDevice(address, new DeviceConnectCallback() {
      @Override
      public void onDeviceReady(BluetoothDevice device, Boolean isScanning) {
        if (device == null) {
          //根据需要实现设备未扫描到
          if (mEcgRemoveDeviceDataCallback != null) {
            mEcgRemoveDeviceDataCallback.onComplete(ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
          }
          Log.d(TAG, "run: connect device is null");
          return;
        }

        getContecSdk().setModel(DeviceModel.PM10, mBluetoothNamePrefix);
        Log.d(TAG, "connect_12 will on Thread" + Thread.currentThread());
        mCurrentDevice = device;
        if (isScanning) {
          getContecSdk().connect(device, mRemoveDeviceDataConnectCallback);
        } else {
          getContecSdk().connectWithoutBond(device, mRemoveDeviceDataConnectCallback);
        }
      }
    });

  }


  /**
   * Ends the delete job. Success reports 0, any error reports errorType 1, and both paths
   * disconnect.
   */
  public ChannelListener deleteDataCallback = new ChannelListener() {

    public void onSuccess() {
      if (mEcgRemoveDeviceDataCallback != null) {
        mEcgRemoveDeviceDataCallback.onComplete(0, "ok");
      }
      getContecSdk().disconnect();
    }

    @Override
    public void onError(int error) {
      if (mEcgRemoveDeviceDataCallback != null) {
        mEcgRemoveDeviceDataCallback.onComplete(1, "Failed to delete data.");
      }
      getContecSdk().disconnect();
    }
  };

  /**
   * Connection states for the delete job. At state 3 it waits 1500 ms on the worker and asks the
   * session to delete with Mode.ALL, calling onError(0) itself when no session is connected.
   */
  public ConnectStateCallback mRemoveDeviceDataConnectCallback = new ConnectStateCallback() {
    @Override
    public void onStateChanged(int state) {
      if (state == 3) {
        Log.i(TAG, "onComplete: 连接成功");

        ThreadHelper.postDelayedOnWorker(new Runnable() {
          @Override
          public void run() {

            DeviceConfig.Mode mode = DeviceConfig.Mode.ALL;
            ChannelListener listener = deleteDataCallback;
            BleSessionBase session = getContecSdk().session;
            if (session != null && session.connected) {
              session.deleteData(mode, 0, listener);
            } else if (listener != null) {
              listener.onError(0);
            }
          }
        }, 1500);

      } else if (state == 4) {
        Log.i(TAG, "onComplete: 蓝牙已断开");
      } else if (state == 2) {
        Log.i(TAG, "onComplete: 蓝牙连接中");
      } else {
        Log.i(TAG, "onComplete: 连接失败");
        if (mEcgRemoveDeviceDataCallback != null) {
          mEcgRemoveDeviceDataCallback.onComplete(ERROR_TYPE_BLUETOOTH_CONNECT_FAIL, "Connection failed, please try again");
        }
      }
    }
  };




  /**
   * Receives the resolved device along with the scanner's isScanning value at hand-off time, which
   * decides between connect and connectWithoutBond.
   */
  public interface DeviceConnectCallback {
    void onDeviceReady(BluetoothDevice device, Boolean isScanning);
  }

  /**
   * Resolves an address to a device along three paths. If the scanner is still running, or the
   * address is among the bonded devices, the callback gets the device at once. Otherwise discovery
   * is restarted, CancelDiscoveryTask stops it 2000 ms later, and ConnectDeviceTask hands over the
   * device 500 ms after that, 2500 ms in all. The bonded check uses String.equals, so the address
   * must match getAddress exactly.
   */
  private void connectDevice(final String address, final DeviceConnectCallback callback) {
    // 连接蓝牙
    BluetoothAdapter bluetoothAdapter = SdkContext.getInstance().adapter;
    if (mBlueCommand.isScanning()) {
      callback.onDeviceReady(bluetoothAdapter.getRemoteDevice(address), mBlueCommand.isScanning());
    } else {
      // 是否已配对
      Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
      Boolean isBonded = false;

      for (BluetoothDevice boundedDevice : devices) {
        if (boundedDevice.getAddress().equals(address)) {
          isBonded = true;
          break;
        }
      }

      if (isBonded) {
        callback.onDeviceReady(bluetoothAdapter.getRemoteDevice(address), mBlueCommand.isScanning());
      } else {
        // 未配对：重新开始发现设备，2 秒后取消发现再连接
        if (bluetoothAdapter.isDiscovering()) {
          bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        ThreadHelper.postDelayedOnMain(new CancelDiscoveryTask(this, bluetoothAdapter, address, callback), 2000);
      }
    }
  }

  /*
    "time"       : String 测量时间
    "duration"   : String 测量时长
    "result"     : String 测量结果，多个结果以","号分隔
    "hr"         : String 测量心率
    "metadata"   : String 原始数据
  */
  public HashMap<String, String> mapWithEcgData(EcgData data) {
    // Locale.US keeps the zero-padded fields as ASCII digits, so the fixed-width date and time
    // text does not depend on the device locale.
    String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
            data.year, data.month, data.day, data.hour, data.minute, data.second);
    // Integer division truncates: 7600 samples give "30", and fewer than 250 give "0".
    String duration = Integer.toString(data.sampleCount / 250);
    String heartRate = Integer.toString(data.pulseRate);

    // Each tag is followed by a comma, and the text stored under "result" keeps the trailing one.
    // Tags A and B give "A,B,", and no tags give "".
    String result = "";
    for (int i = 0; i< data.tags.size(); i++){
      String resultItem = data.tags.get(i);
      result += resultItem + ",";
    }

    if (!result.isEmpty()) {
      String newCharSequence = result.substring(0, result.length() - 2);
    }

    // 原始数据
    StringBuilder sb = new StringBuilder(data.rawData.length * 3);
    for (int i = 0; i < data.rawData.length; i++) {
      sb.append(Integer.toString(data.rawData[i]) + ",");
    }
    // 去除最后一个","
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }

    HashMap<String, String> map = new HashMap<>();
    map.put("time", time);
    map.put("duration", duration);
    map.put("hr", heartRate);
    map.put("result", result);
    map.put("metadata", sb.toString());
    Log.d(TAG, "mapWithDeviceData: 时间:" + time + ",duration:" + duration + ",byte length:" + data.rawData.length);
    return map;
  }


  /**
   * Builds the map documented on EcgGetDeviceParamCallback.onComplete. The four enum fields use
   * toString and the other values use string concatenation. supportLanguages keeps a trailing
   * comma, so two entries L1 and L2 give "L1,L2,". When toString returns the constant name, the
   * enum strings match what the write path passes to valueOf, so a read map can be edited and
   * handed back from onSetDeviceParam.
   */
  public HashMap<String, String> mapWithDeviceParamInfo(DeviceConfig info) {
    DeviceConfig.Language currentLanguage = info.language;
    DeviceConfig.ToggleState buzzer = info.heartbeatSound;
    DeviceConfig.Duration duration = info.duration;
    DeviceConfig.Orientation orientation = info.orientation;

    ArrayList<?> languages = info.supportedLanguages;
    // 支持的语言，以","号分隔
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i< languages.size(); i++){
      sb.append(languages.get(i) + ",");
    }

    HashMap<String, String> map = new HashMap<>();
    map.put("currentLanguage", currentLanguage.toString());
    map.put("heartbeatSound", buzzer.toString());
    map.put("saveTime", duration.toString());
    map.put("shield", "" + info.shield);
    map.put("waveFilter", "" + info.waveFilter);
    map.put("measureMode", "" + info.measureMode);
    map.put("screenOrientation", "" + orientation.toString());
    map.put("bradycardiaThreshold", "" + info.bradycardiaThreshold);
    map.put("tachycardiaThreshold", "" + info.tachycardiaThreshold);
    map.put("supportLanguages", sb.toString());

    return map;
  }


  /**
   * Formats a fixed millisecond timestamp as yyyyMMddHHmmss. SimpleDateFormat uses the default
   * time zone, so the same build gives different strings on devices set to different zones.
   */
  public String sdkVersion() {
    Date buildTime = new Date(1616462618982L);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    return sdf.format(buildTime);
  }
}
