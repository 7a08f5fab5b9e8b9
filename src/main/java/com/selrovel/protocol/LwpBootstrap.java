/*
 * Starts and stops the SDK's long-lived connection on Android. start runs once per instance and
 * builds, in order, the IO executor, schedule engine, connection manager and log manager. It then
 * registers the connectivity and tick receivers, arms a repeating wake-up alarm and subscribes the
 * push command handler. With no service class, each tick reaches heartbeat through
 * heartbeatReceiver; otherwise the alarm starts that service with the tick action. stop cancels
 * the alarm, unregisters the receivers and drops the singleton, so the next getInstance builds a
 * fresh instance that has not been started.
 */
package com.selrovel.protocol;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.config.ConfigCommandHandler;
import com.selrovel.protocol.log.AndroidLogger;
import com.selrovel.protocol.log.LogManager;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.thread.ThreadPoolIoExecutor;
import com.selrovel.protocol.util.DeviceInfo;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(8)
public class LwpBootstrap {
 
    /////////////////////////////////////////////////////////////////
    // 静态属性
    /////////////////////////////////////////////////////////////////
    
    private static LwpBootstrap instance;

    /**
     * Used for the alarm intent and for the heartbeatReceiver filter. start and stop build the
     * same intent from it, so the alarm can be cancelled.
     */
    public static String tickAction = "tick";
    
    /////////////////////////////////////////////////////////////////
    // 属性
    /////////////////////////////////////////////////////////////////
    
    private Application application;
    
    private Context context;
    private AlarmManager alarmManager;
    private ConnectionManager connection;
    private LogManager logManager;
    /**
     * Set by the first start; compareAndSet lets only one of several concurrent calls through.
     */
    private volatile AtomicBoolean initialized = new AtomicBoolean(false);
    
    // SDK日志输出
    private Logger log = LogManager2.getSdkLogger();
    
    // LWPService 类
    private Class<? extends LWPService> serviceClass;
    
    /////////////////////////////////////////////////////////////////
    // 构造方法
    /////////////////////////////////////////////////////////////////
    
    private LwpBootstrap() {
    }

    /////////////////////////////////////////////////////////////////
    // BroadcastReceiver
    /////////////////////////////////////////////////////////////////
    
    // connectivity broadcast
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the current network state to the connection on every connectivity broadcast.
            connection.onNetworkChange(DeviceInfo.getNetworkState(context));
        }
    };
    
    // keep alive intent
    BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heartbeat();
        }
    };
    
    /////////////////////////////////////////////////////////////////
    // 静态方法
    /////////////////////////////////////////////////////////////////
    
    public static synchronized LwpBootstrap getInstance() {
        // Synchronized so concurrent first calls share one instance; stop clears it.
        if (instance == null) {
            instance = new LwpBootstrap();
        }
        return instance;
    }
    
    /////////////////////////////////////////////////////////////////
    // public 方法
    /////////////////////////////////////////////////////////////////
    
    public void start(Application application, Context context, Class<? extends LWPService> serviceClass) {
        start(application, context, serviceClass, null);
    }
    
    public void start(Application application, Context context, Extension ex) {
        start(application, context, null, ex);
    }
    
    /**
     * A null serviceClass selects broadcast ticks handled in-process; a null ex is looked up from
     * manifest meta-data.
     */
    public void start(Application application, Context context, Class<? extends LWPService> serviceClass, Extension ex) {
        
        // step 1. check initialized, make sure only initialized once
        if (!initialized.compareAndSet(false, true)) {
            log.logError("[Init] LWP has initialized");
            return;
        } 
        
        // step 2. get device information
        DeviceInfo.init(context);
        
        // step 3. init some info
        this.context = context;
        this.application = application;
        this.serviceClass = serviceClass;
        // Kept for the keep-alive alarm that is set and cancelled below.
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // step 4. init log
        LogManager2.setLogger(new AndroidLogger());
        // Any Throwable from locating or initializing the log directory is logged, and start
        // carries on.
        try {
            LogManager2.init(context.getExternalFilesDir("logs"));
        } catch (Throwable e) {
            log.logError("[Init] lwp logs getExternalFilesDir error " + e.getMessage());
        }
        
        // step 5. create io executor
        IoExecutor executor = new ThreadPoolIoExecutor();
        
        // step 6. reset sdk logger
        log = LogManager2.getSdkLogger();
        
        // step 7. load lwp extension
        if (ex == null) ex = loadExtension(context);
        
        // The extension's vhost replaces Config.VHOST.
        if (ex != null) Config.VHOST = ex.vhost();
        
        // step 8. schedule engine
        ScheduleEngine engine = new ScheduleEngine(executor, ex);
        
        // step 9. create Connection manager
        connection = new ConnectionManager(executor, ex, engine);
        
        // step 10. create LogManager
        logManager = new LogManager(executor, connection);
        // The log manager takes the connection, so it comes after it, just as the connection comes
        // after the engine it is given.
        logManager.addLogger(log);
        logManager.addLogger(LogManager2.getPerfLogger());
        
        // step 11. set log uploader's executor
        LogUploader.setExecutor(executor);
        
        // step 12. subscribe receivers
        try {
            // connectivity receiver
            context.registerReceiver(connectivityReceiver, 
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            
            // Ticks arrive as broadcasts only when there is no service class; otherwise the alarm
            // targets the service and this receiver stays unregistered.
            if (serviceClass == null) {
                context.registerReceiver(heartbeatReceiver, new IntentFilter(tickAction));
            }
            
        } catch (Exception e) {
            // Receiver failures are logged and do not stop the rest of start.
            log.logException("[init] init receiver error", e);
        }
        
        // startKeepAlive
        startKeepAlive();
        
        // 注册监听的通配符
        LWP.subscribe("/push/lwp", new CommandHandler(executor));
        // Registers the log manager, the schedule engine and a config handler with CommandHandler
        // under these names.
        CommandHandler.register("log", logManager);
        CommandHandler.register("aladdin", engine);
        CommandHandler.register("conf", new ConfigCommandHandler(executor));
        
        // Foreground setup needs an Application and API level 14 or higher.
        if (application != null && Build.VERSION.SDK_INT>= 14) {
            Foreground.init(application);
        }
        
        log.logError("[Init] LWP initialized done");
    }
    
    // keep alive
    public void heartbeat() {
        // Runs on each tick. Any Throwable is logged rather than thrown to the receiver, including
        // one from a call before start while connection is still null.
        try {
            connection.maintain();
            logManager.schedule();
        } catch (Throwable e) {
            log.logException("[heartbeat] LWP heartbeat ", e);
        }
    }

    // load extension
    @SuppressWarnings("unchecked")
    private Extension loadExtension(Context context) {
        try {
            // The meta-data value must name a class implementing Extension with a public
            // constructor taking a Context.
            String extensionCls = readMetaData("lwp.extension");
            if (extensionCls != null) {
                Class<? extends Extension> clazz = (Class<? extends Extension>) Class.forName(extensionCls);
                Constructor<? extends Extension> cons = clazz.getConstructor(new Class[] {Context.class});
                return cons.newInstance(context);
            }
        } catch (Exception e) {
            // Any lookup, load or construction failure is logged and yields null, so start runs
            // without an extension.
            if (log != null) {
                log.logException("[Init] get extension error", e);
            }
        }
        return null;
    }

    private String readMetaData(String name) {
        String value = null;
        try {
            // Uses this.context, which start sets before calling loadExtension.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // With no meta-data in the manifest the bundle is null. The resulting
            // NullPointerException is not caught here but by loadExtension.
            value = bundle.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }
    
    private void startKeepAlive() {
        try {
            long interval = Config.KEEP_ALIVE_INTERVAL;
    
            // Intent
            PendingIntent pi = null;
            // Same choice as in start: a broadcast for heartbeatReceiver, or a service intent
            // carrying the tick action.
            if (serviceClass == null) {
                Intent i = new Intent(tickAction);
                pi = PendingIntent.getBroadcast(context, 0, i, 0);
            } else {
                Intent i = new Intent(context, serviceClass);
                i.setAction(tickAction);
                pi = PendingIntent.getService(context, 0, i, 0);
            }
            
            // Set alarm time; Do not consider time zone
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
                        System.currentTimeMillis() + interval, interval, pi);
            } else {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
                        System.currentTimeMillis() + interval, interval, pi);
            }
        } catch (Exception e) {
            if (log != null) {
                log.logException("[KeepAlive] start error", e);
            }   
        }
    }
    
    private void stopKeepAlive() {
        try {
            // Intent
            PendingIntent pi = null;
            if (serviceClass == null) {
                Intent i = new Intent(tickAction);
                pi = PendingIntent.getBroadcast(context, 0, i, 0);
            } else {
                Intent i = new Intent(context, serviceClass);
                i.setAction(tickAction);
                pi = PendingIntent.getService(context, 0, i, 0);
            }
            // The PendingIntent is built exactly as in startKeepAlive, so it matches the alarm set
            // there and cancel removes it.
            alarmManager.cancel(pi);
            
        } catch (Exception e) {
            if (log != null) {
                log.logException("[KeepAlive] stop error", e);
            }   
        }
    }
    
    public void stop() {
        // Undoes start: connection reset, alarm cancelled, receivers unregistered, and the service
        // stopped when one was used.
        if (connection != null) connection.reset();
        
        if (context != null) {
            stopKeepAlive();
            
            context.unregisterReceiver(connectivityReceiver);
            if (serviceClass == null) {
                context.unregisterReceiver(heartbeatReceiver);
            } else {
                context.stopService(new Intent(context, serviceClass));
            }
        }
        
        // Clearing the singleton lets getInstance return a new instance whose initialized flag is
        // false, so start can run again.
        instance = null;
    }
    
    public void deleteLogs() {
        // Before start there is no log manager, so nothing is deleted.
        if (logManager != null) {
            log.info("[logs] delete all logs");
            logManager.deleteAllLogs();
        }
    }
    
    /**
     * Null until start has built it.
     */
    public ConnectionManager getConnection() {
        return connection;
    }
}
