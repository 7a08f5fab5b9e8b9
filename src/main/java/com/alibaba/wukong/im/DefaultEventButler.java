/*
 * Ties receivers, handlers and callback proxies to an activity's lifetime. Each registration finds
 * or creates the Scope for its activity and records the object there. The destroy callback, hooked
 * on construction into the LIFECYCLE artifact, removes that activity's Scope and closes it.
 * Closing marks it closed, unregisters its receivers and drops queued handler messages. Wrapped
 * handlers and proxies check the closed flag on every call, so they go quiet without being
 * unregistered themselves.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receivers, handlers and callbacks scoped to an activity: when the activity is destroyed the
 * receivers are unregistered, the handler drops its messages and the callback stops reaching its
 * object.
 */
public class DefaultEventButler implements EventButler {

    /**
     * The shown code only adds and removes monitors here; nothing reads the list.
     */
    private final List<EventMonitor> mMonitors = new CopyOnWriteArrayList<EventMonitor>();

    /**
     * Copy-on-write, so the destroy callback can remove a Scope while it iterates; the loop runs
     * over a snapshot taken at its start.
     */
    private final List<Scope> mScopes = new CopyOnWriteArrayList<Scope>();

    public DefaultEventButler() {
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        lifecycleMonitor.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksCompat() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                for (Scope scope : mScopes) {
                    if (scope.activity == activity) {
                        mScopes.remove(scope);
                        scope.close();
                    }
                }
            }
        });
    }

    @Override
    public void registerEventMonitor(EventMonitor eventMonitor) {
        mMonitors.add(eventMonitor);
    }

    @Override
    public void unregisterEventMonitor(EventMonitor eventMonitor) {
        mMonitors.remove(eventMonitor);
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, Activity scopeActivity, IntentFilter filter) {
        // The receiver is registered with the activity first, then recorded so close can
        // unregister it.
        scopeActivity.registerReceiver(receiver, filter);
        scopeOf(scopeActivity).receivers.add(receiver);
    }

    @Override
    public void registerLocalReceiver(BroadcastReceiver receiver, Activity scopeActivity, IntentFilter filter) {
        LocalBroadcastManager.getInstance(scopeActivity).registerReceiver(receiver, filter);
        scopeOf(scopeActivity).localReceivers.add(receiver);
    }

    @Override
    public Handler newHandler(final Handler.Callback callback, Activity scopeActivity, Looper looper) {
        final Scope scope = scopeOf(scopeActivity);
        Handler handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Messages posted after close are still delivered to this handler but are dropped
                // here instead of reaching the callback.
                if (!scope.closed && callback != null) {
                    callback.handleMessage(msg);
                }
            }
        };
        scope.handlers.add(handler);
        return handler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newCallback(final Object object, Class<T> listenerClz, Activity scopeActivity) {
        final Scope scope = scopeOf(scopeActivity);
        // The proxy implements only listenerClz, which Proxy requires to be an interface.
        return (T) Proxy.newProxyInstance(listenerClz.getClassLoader(), new Class<?>[]{listenerClz},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Object methods do not reach the wrapped object. equals is identity with
                        // the proxy, and the others, such as hashCode and toString, run on this
                        // InvocationHandler.
                        if (method.getDeclaringClass() == Object.class) {
                            if ("equals".equals(method.getName()) && args != null && args.length == 1) {
                                return proxy == args[0];
                            }
                            return method.invoke(this, args);
                        }
                        if (scope.closed) {
                            // Once closed, calls return the zero value of the return type. A null
                            // for a primitive return would fail on unboxing, for example with a
                            // NullPointerException for an int.
                            return defaultValue(method.getReturnType());
                        }
                        try {
                            return method.invoke(object, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapped, so the caller sees the exception the wrapped object threw
                            // and not the reflection wrapper.
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * Scopes are matched by activity identity; the first registration for an activity creates its
     * Scope.
     */
    private Scope scopeOf(Activity activity) {
        for (Scope scope : mScopes) {
            if (scope.activity == activity) {
                return scope;
            }
        }
        Scope scope = new Scope(activity);
        mScopes.add(scope);
        return scope;
    }

    private static Object defaultValue(Class<?> type) {
        // Reference types and void get null; each primitive gets its own boxed zero so the proxy's
        // return converts cleanly.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        // Only int reaches here, since every other primitive returned above, and it yields Integer
        // 0.
        return 0;
    }

    private static class Scope {
        final Activity activity;
        final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
        final List<BroadcastReceiver> localReceivers = new ArrayList<BroadcastReceiver>();
        final List<Handler> handlers = new ArrayList<Handler>();
        /**
         * Volatile because close sets it in the destroy callback while handler threads and proxy
         * callers read it.
         */
        volatile boolean closed = false;

        Scope(Activity activity) {
            this.activity = activity;
        }

        void close() {
            // Set first, so handlers and proxies stop forwarding before the receivers are
            // unregistered.
            closed = true;
            for (BroadcastReceiver receiver : receivers) {
                activity.unregisterReceiver(receiver);
            }
            for (BroadcastReceiver receiver : localReceivers) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            }
            for (Handler handler : handlers) {
                // A null token removes every pending callback and message of the handler.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
