package com.obletec.android.domain.vpn;

import android.support.annotation.NonNull;

import com.obletec.android.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the VPN service reports how the connection is doing, and where the screens listen for it.
 * Listeners are told on the thread that reports the change; a new state listener is told the
 * last state at once.
 */
public final class VpnStatus {

    /**
     * How far the connection has got.
     */
    public enum ConnectionStatus {
        LEVEL_START,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    // Copy-on-write: a listener may remove itself while it is being told.
    private static final List<StateListener> sStateListeners = new CopyOnWriteArrayList<>();
    // Only kept: no tunnel carries traffic in this build, so nothing reports byte counts.
    private static final List<ByteCountListener> sByteCountListeners = new CopyOnWriteArrayList<>();

    private static String sLastState = "NOPROCESS";
    private static String sLastMessage = "";
    private static int sLastResId = R.string.vpn_state_disconnected;
    private static ConnectionStatus sLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {
    }

    public static void addStateListener(@NonNull StateListener listener) {
        if (!sStateListeners.contains(listener)) {
            sStateListeners.add(listener);
            listener.updateState(sLastState, sLastMessage, sLastResId, sLastLevel);
        }
    }

    public static void removeStateListener(@NonNull StateListener listener) {
        sStateListeners.remove(listener);
    }

    public static void addByteCountListener(@NonNull ByteCountListener listener) {
        if (!sByteCountListeners.contains(listener)) {
            sByteCountListeners.add(listener);
        }
    }

    public static void removeByteCountListener(@NonNull ByteCountListener listener) {
        sByteCountListeners.remove(listener);
    }

    /**
     * Tells every state listener of a new state.
     *
     * @param state  the state's name
     * @param msg    details for the log
     * @param resId  the string resource that names the state for the user
     * @param level  how far the connection has got
     */
    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        sLastState = state;
        sLastMessage = msg;
        sLastResId = resId;
        sLastLevel = level;
        for (StateListener listener : sStateListeners) {
            listener.updateState(state, msg, resId, level);
        }
    }
}
