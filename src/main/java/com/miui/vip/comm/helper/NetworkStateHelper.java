/*
 * Tracks the device's active network and notifies callbacks when its connected flag flips. attach
 * registers a connectivity broadcast receiver on the application context. Each broadcast runs
 * refreshNetworkState, as does any getNetworkState call while the state is not ready. That refresh
 * maps the active NetworkInfo into the shared NetworkState and compares the connected flag before
 * and after. attach must precede getNetworkState; detach unregisters the receiver and allows a
 * later attach.
 */
package com.miui.vip.comm.helper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkStateHelper {

    /**
     * Volatile so getNetworkState can read these flags from any thread; stateReady is false until
     * the first successful refresh and again after a failed one.
     */
    private volatile boolean attached;
    private volatile boolean stateReady;
    private final NetworkState networkState = new NetworkState();
    /**
     * Registered without a handler, so broadcasts, and the callbacks dispatched from them, run on
     * the main thread.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNetworkState(context);
        }
    };
    /**
     * Copy-on-write so a callback may add or remove callbacks during dispatch; iteration sees the
     * list as it was when dispatch began.
     */
    private final List<OnConnectChangeCallback> callbacks = new CopyOnWriteArrayList<>();
    private Context context;

    public NetworkStateHelper() {

    }

    private static String getNetworkType(NetworkInfo net) {
        // Null or disconnected info stays "NA", as do connected types other than Wi-Fi and mobile.
        String netType = "NA";
        if (net != null && net.isConnected()) {
            int type = net.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                netType = "WIFI";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes are grouped by generation, e.g. NETWORK_TYPE_LTE gives "4G" and
                // NETWORK_TYPE_EDGE gives "2G".
                switch (net.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "2G";
                        break;
                    default:
                        // Unlisted subtypes report the platform's subtype name, except the three
                        // names below, which are folded into "3G".
                        netType = net.getSubtypeName();

                        // check is 3G
                        if ("TD-SCDMA".equalsIgnoreCase(netType) || "WCDMA".equalsIgnoreCase(netType) || "CDMA2000".equalsIgnoreCase(netType)) {
                            netType = "3G";
                        }
                        break;
                }
            }
        }
        return netType;
    }


    private void dispatchConnectChange(boolean connected) {
        for (OnConnectChangeCallback callback : callbacks) {
            callback.onConnectChanged(connected);
        }
    }

    private void refreshNetworkState(@NonNull Context context) {
        ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (systemService != null) {
            try {
                // Captured before the update so only a real change is dispatched. The initial
                // state 0 counts as disconnected, so a first refresh that finds a connected
                // network dispatches true.
                boolean before = networkState.isConnected();
                NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    NetworkInfo.State state = activeNetworkInfo.getState();
                    String networkType = getNetworkType(activeNetworkInfo);
                    int type = activeNetworkInfo.getType();
                    int s;
                    // Codes are 2 for connected, 1 for connecting and 0 otherwise; isConnected
                    // tests for 2 only, so connecting counts as disconnected.
                    switch (state) {
                        case CONNECTED:
                            s = 2;
                            break;
                        case CONNECTING:
                            s = 1;
                            break;
                        default:
                            s = 0;
                            break;
                    }
                    networkState.update(type, s, networkType);
                } else {
                    // No active network resets the state to type -1, state 0 and "NA".
                    networkState.reset();
                }
                stateReady = true;
                boolean after = networkState.isConnected();
                if (after != before) {// dispatch change
                    dispatchConnectChange(after);
                }
            } catch (Exception e) {
                // Leaves stateReady false so the next getNetworkState tries again; no callback
                // fires for the failed attempt.
                stateReady = false;
            }
        }
    }

    public NetworkState getNetworkState() {
        // Called before attach or after detach, this throws IllegalStateException.
        if (!attached) {
            throw new IllegalStateException("please call attach first!");
        }
        if (!stateReady) {
            // Runs on the caller's thread, so callbacks may fire here rather than on the main
            // thread.
            refreshNetworkState(this.context);
        }
        return this.networkState;
    }

    public void attach(@NonNull Context context) {
        Objects.requireNonNull(context);
        // A second attach without detach throws IllegalStateException.
        if (attached) {
            throw new IllegalStateException("is attached!");
        }
        // Keeps an application context so the registration is not bound to an activity's lifetime.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(connectivityReceiver, intentFilter);
        attached = true;
    }

    public void addCallback(@NonNull OnConnectChangeCallback callback) {
        Objects.requireNonNull(callback);
        this.callbacks.add(callback);
    }

    public void detach() {
        // stateReady and the last NetworkState are kept, so after a later attach getNetworkState
        // returns them without refreshing.
        attached = false;
        if (this.context != null) {
            this.context.unregisterReceiver(connectivityReceiver);
            this.context = null;
        }
    }

    public void removeCallback(@NonNull OnConnectChangeCallback callback) {
        Objects.requireNonNull(callback);
        this.callbacks.remove(callback);
    }

    public interface OnConnectChangeCallback {
        void onConnectChanged(boolean state);
    }

    /**
     * Holds the callback weakly so registration does not keep the target alive; once collected,
     * notifications are dropped and the wrapper stays in the list until removed.
     */
    public static class WeakConnectChangeWrapper implements OnConnectChangeCallback {
        private final WeakReference<OnConnectChangeCallback> callbackRef;

        public WeakConnectChangeWrapper(OnConnectChangeCallback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void onConnectChanged(boolean state) {
            OnConnectChangeCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onConnectChanged(state);
            }
        }

        @Override
        public boolean equals(Object o) {
            OnConnectChangeCallback callback = callbackRef.get();
            // Equal to itself; otherwise follows the referent while it is alive and falls back to
            // identity once it is collected.
            return o == this || (callback == null ? super.equals(o) : callback.equals(o));
        }

        @Override
        public int hashCode() {
            // Matches equals: the referent's hash while it is alive, the wrapper's identity hash
            // afterwards.
            OnConnectChangeCallback callback = callbackRef.get();
            return callback == null ? super.hashCode() : callback.hashCode();
        }
    }

    /**
     * Fields are read and written under the object's own lock, so update replaces all three
     * together; separate getter calls may still see different updates.
     */
    public static class NetworkState {
        private int type;
        private int state;
        private String networkTypeName;

        public String getTypeName() {
            synchronized (this) {
                return networkTypeName;
            }
        }

        void update(int type, int state, String networkTypeName) {
            synchronized (this) {
                this.type = type;
                this.state = state;
                this.networkTypeName = networkTypeName;
            }
        }

        public boolean isConnected() {
            synchronized (this) {
                return state == 2;
            }
        }

        public boolean isWifi() {
            synchronized (this) {
                return type == ConnectivityManager.TYPE_WIFI;
            }
        }

        void reset() {
            this.update(-1, 0, "NA");
        }
    }
}
