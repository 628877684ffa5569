/*
 * Lazily created singleton that holds a main-thread Handler and a worker thread with its own
 * Looper. The two static post methods route delayed Runnables to one or the other.
 */
package app.bluetooth2;

import android.os.Handler;
import android.os.Looper;

//线程管理器
public class ThreadHelper {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully constructed
     * object.
     */
    public static volatile ThreadHelper instance;

    public Handler mainHandler;

    public WorkerThread workerThread;

    public ThreadHelper(){

        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new WorkerThread();
        workerThread.start();

        // Waits until the worker thread has created its Handler, so posting never finds it null.
        while (workerThread.handler == null) {
            Thread.yield();
        }
    }

    //获取本实例
    public static ThreadHelper getInstance(){
        // Double-checked creation over the volatile field.
        if(instance==null){
            synchronized (ThreadHelper.class){
                if(instance==null){
                    instance=new ThreadHelper();
                }
            }
        }
        return instance;
    }

    //开启一个事件
    public static void postDelayedOnWorker(Runnable r, long delayMillis){
        getInstance().workerThread.handler.postDelayed(r,delayMillis);
    }

    //开启一个UI事件
    public static void postDelayedOnMain(Runnable r, long delayMillis){
        getInstance().mainHandler.postDelayed(r, delayMillis);
    }


    public class WorkerThread extends Thread{

        public volatile Handler handler;

        //线程-创建Looper和Handler
        @Override
        public void run() {
            super.run();
            // Looper.prepare must run before new Handler(), because a Handler binds to the current
            // thread's Looper.
            Looper.prepare();
            handler = new Handler();
            // loop() blocks for the life of the thread, processing the Runnables posted through
            // postDelayedOnWorker.
            Looper.loop();
        }
    }
}
