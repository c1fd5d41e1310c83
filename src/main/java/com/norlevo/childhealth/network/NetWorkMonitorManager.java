/*
 * An app-wide singleton that turns connectivity broadcasts into calls on subscribers, but only
 * when the derived NetWorkState differs from the last one seen. init must run first: it keeps the
 * Application, takes the starting state and registers the receiver. Without init no broadcast
 * arrives and the change handler has no Context. Each subscriber's method is looked up once, at
 * registration, and the subscribers are called in registration order. Each change is handled as a
 * fresh NetworkUtils read, a comparison with lastState, and then a dispatch over a snapshot of the
 * subscribers.
 */
package com.norlevo.childhealth.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.norlevo.childhealth.net.NetworkUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches connectivity for the whole app and calls
 * {@code public void onNetWorkStateChange(NetWorkState)} on every registered subscriber when the
 * state changes. The method is found by reflection, so subscribers need no interface. Connectivity
 * broadcasts arrive on the main thread, so subscribers are called there too.
 */
public class NetWorkMonitorManager {
    private static final String TAG = "NetWorkMonitorManager";
    private static final String METHOD_NAME = "onNetWorkStateChange";

    /**
     * Created on the first getInstance call. Because the getter is synchronized, only one instance
     * is ever made.
     */
    private static NetWorkMonitorManager instance;

    /**
     * Null until init. It serves as the started flag and is the Context used to read the state on
     * each broadcast.
     */
    private Application application;
    /**
     * Subscriber to its handler method. A map keyed by the subscriber, so registering twice keeps
     * one entry.
     */
    private final Map<Object, Method> subscribers = new LinkedHashMap<>();
    /**
     * Changes are measured against this value, so repeated broadcasts carrying the same state
     * reach no subscriber.
     */
    private NetWorkState lastState = NetWorkState.NONE;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                onConnectivityChanged();
            }
        }
    };

    public static synchronized NetWorkMonitorManager getInstance() {
        if (instance == null) {
            instance = new NetWorkMonitorManager();
        }
        return instance;
    }

    private NetWorkMonitorManager() {
    }

    /**
     * Starts watching. The current state is taken as the starting point, so the broadcast that
     * registration itself delivers does not count as a change.
     */
    public void init(Application app) {
        // Only the first Application is kept. Later calls do nothing, even when they pass a
        // different one.
        if (application != null) {
            return;
        }
        application = app;
        lastState = NetworkUtils.getNetWorkState(app);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag overload is used from API 33. NOT_EXPORTED keeps other apps from sending to
        // this receiver, while system broadcasts still reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    public void register(Object subscriber) {
        // Null and already-registered subscribers are ignored, so the reflective lookup runs at
        // most once per subscriber.
        if (subscriber == null || subscribers.containsKey(subscriber)) {
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is exactly NetWorkState. When none exists the subscriber is logged and never stored,
            // so it never gets calls.
            Method method = subscriber.getClass().getMethod(METHOD_NAME, NetWorkState.class);
            subscribers.put(subscriber, method);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, subscriber.getClass().getName() + " has no public " + METHOD_NAME + "(NetWorkState)");
        }
    }

    /**
     * Removing an unknown or null subscriber does nothing. Subscribers are held strongly until
     * they are removed here.
     */
    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    private void onConnectivityChanged() {
        NetWorkState state = NetworkUtils.getNetWorkState(application);
        // For example, WIFI followed by MOBILE notifies the subscribers, but WIFI broadcast twice
        // notifies them only once.
        if (state == lastState) {
            return;
        }
        // lastState is updated before dispatch, so a subscriber that throws does not cause the
        // same change to be sent again on the next broadcast.
        lastState = state;
        Log.i(TAG, "network state " + state.name());
        // A subscriber may unregister itself while handling the change, so iterate over a copy.
        for (Map.Entry<Object, Method> entry : new ArrayList<>(subscribers.entrySet())) {
            // Skips entries that an earlier handler in this loop unregistered, so they are not
            // called after removal.
            if (!subscribers.containsKey(entry.getKey())) {
                continue;
            }
            try {
                entry.getValue().invoke(entry.getKey(), state);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "cannot call " + METHOD_NAME, e);
            } catch (InvocationTargetException e) {
                // A failure inside the handler surfaces as if it had been called directly.
                Throwable cause = e.getCause();
                // The cause is rethrown unwrapped. Subscribers after the failing one are not
                // called for this change.
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            }
        }
    }
}
