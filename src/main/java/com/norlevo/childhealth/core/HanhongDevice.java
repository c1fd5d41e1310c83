/*
 * Each Connect starts a connect thread that opens the link, starts one reader and one writer
 * thread for it, runs the handshake through command(), and then stays on as the heartbeat loop.
 * The reader parses frames and lines. Replies land in a single reply slot that command() waits on,
 * and notifications update the mode and the play bookkeeping. Anything meant for the app goes
 * through emit(), whose single-thread executor delivers events in order, away from the reading
 * thread. The writer sends queued commands first and play frames only while the bytes not yet
 * reported played stay within the play window. New token objects for each session and each link,
 * checked under lock, let threads of a dropped or replaced link notice and stop without touching
 * the newer one.
 */
package com.norlevo.childhealth.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Driver of the stethoscope: connection and login, device info, settings, realtime record and
 * play streaming. It runs on BluetoothHelper, which carries one byte stream over either link.
 *
 * <h3>Link</h3>
 * Connect(mac) upper-cases the MAC ("AA:BB:CC:DD:EE:FF") and hands it to BluetoothHelper.Connect,
 * which takes adapter.getRemoteDevice(mac). A device whose getType() is DEVICE_TYPE_CLASSIC is
 * reached over RFCOMM (createInsecureRfcommSocketToServiceRecord with the SPP UUID
 * 00001101-0000-1000-8000-00805F9B34FB; the app reads the socket's input stream and writes its
 * output stream). Any other type goes over BLE Nordic UART (service 6E400001-..., the app writes
 * 6E400002-..., the device notifies on 6E400003-..., MTU 247). The byte stream is the same on both.
 * Search(XINFEIAN) scans BLE for the exact advertised name "Xinfeian" for 10 s (or until
 * AbortSearch) and then reports on_search_finished. GetPairedDevices lists bonded devices whose name
 * contains "Xinfeian". The transport drops a link that delivers no byte for 10 s, so the app sends
 * a heartbeat (AT+BAT?) every 3 s, which the device must answer.
 *
 * <h3>Byte stream</h3>
 * Two kinds of message, told apart by their first byte; bytes '\r', '\n' and 0x00 between messages
 * are skipped. Each message is written whole, never interleaved with another.
 * <ul>
 * <li>Binary frame, first byte 0xA5: {@code A5 5A type seq lenLo lenHi payload[len]}.
 *   len is 1..400 (little-endian); any other second byte or length is a broken stream and the app
 *   drops the link. PCM is 11025 Hz, signed 16-bit little-endian, mono.
 *   <ul>
 *   <li>type 0x01, device to app, recorded sound: exactly 400 bytes (200 samples; shorter frames are
 *     dropped). seq numbers the frames from +EVT:REC_BEGIN on (0, 1, 2, ... modulo 256); a frame the
 *     device could not send keeps its number, so a jump in seq tells the app that frames were lost.</li>
 *   <li>type 0x02, app to device, sound to play: 1..400 bytes (an even count for whole samples);
 *     seq counts the app's play frames modulo 256 (informational).</li>
 *   </ul></li>
 * <li>Text line, any other first byte, printable ASCII only. The app ends its lines with "\r"; the
 *   device must end every line with "\r\n" (the app consumes the byte after '\r').</li>
 * </ul>
 *
 * <h3>Commands (app to device)</h3>
 * Each command gets exactly one reply line {@code +KEY:STATUS[ payload]} with STATUS OK, BUSY or
 * ERR, KEY being the command's name. The app sends one command at a time and waits up to 3 s for
 * the reply with its KEY (other replies are ignored); AT+STOP is sent without waiting. A reply is
 * sent before any notification the command causes.
 * <pre>
 * AT+LOGIN=XELChildHealth  +LOGIN:OK | +LOGIN:ERR (password refused: the app reports a login
 *                          error and does not retry)
 * AT+INFO?                 +INFO:OK MODEL=Xinfeian;TYPE=STETHOSCOPE;UID=&lt;unique id&gt;;SN=&lt;serial&gt;;
 *                          DATE=&lt;yyyyMMdd&gt;;FW=V10012.x.y;BL=&lt;bootloader&gt;;MAC=AABBCCDDEEFF;BAT=&lt;0..100&gt;
 *                          (one line; ';' between fields, unknown fields ignored)
 * AT+CFG?                  +CFG:OK ADV=0|1;AUTOOFF=&lt;min&gt;;MODESEQ=&lt;n&gt;;VOL=&lt;n&gt;;EPADDR=&lt;earphone mac or
 *                          empty&gt;;EPEN=0|1;EPOFF=&lt;min&gt;
 * AT+CFG=KEY,value         +CFG:OK | +CFG:ERR, KEY one of ADV AUTOOFF MODESEQ VOL BATTYPE (1 = Li,
 *                          set only) EPADDR EPEN EPOFF
 * AT+STATE?                +STATE:OK IDLE | +STATE:OK RECORD | +STATE:OK PLAY
 * AT+BAT?                  +BAT:OK &lt;0..100&gt;  (heartbeat)
 * AT+REC=&lt;RECORD_TYPE name&gt; +REC:OK, then +EVT:REC_BEGIN | +REC:BUSY when not IDLE
 * AT+PLAY=1|0              +PLAY:OK, then +EVT:PLAY_BEGIN | +PLAY:BUSY when not IDLE
 *                          (1 = live stream from the app, 0 = a clip; the device treats both alike)
 * AT+STOP                  +STOP:OK, then +EVT:REC_END or +EVT:PLAY_END if a mode was running
 * </pre>
 * Login, INFO, CFG and STATE are the handshake, in that order, before ReadyEvent.
 *
 * <h3>Notifications (device to app)</h3>
 * {@code +EVT:NAME[ arg]}: REC_BEGIN, REC_ON (button pressed on), REC_OFF (button pressed off),
 * REC_END, REC_INSTABLE (unsteady sound pickup), PLAY_BEGIN, PLAY_SYNC &lt;samples consumed since
 * the last PLAY_SYNC&gt;, PLAY_END, PLAY_INSTABLE (play data came too late, sound broke up).
 *
 * <h3>Device behaviour</h3>
 * The device is in one mode, IDLE, RECORD or PLAY, and keeps it while the link is down.
 * RECORD: the *_IMMEDIATELY types send record frames in real time (55.125 frames per second) from
 * REC_BEGIN on; RECORD_LUNG waits for the button: a press sends REC_ON and starts the frames, the
 * next press sends REC_OFF and pauses them, and so on. When ADV is 1, a button press in IDLE starts
 * RECORD_LUNG by itself (REC_BEGIN, then REC_ON). Recording lasts until AT+STOP.
 * PLAY: the device buffers at least 8800 bytes of play frames and plays them at 11025 samples per
 * second, sending PLAY_SYNC as it consumes them (e.g. every 200 samples); the app never has more
 * than 8800 bytes sent and not yet reported. With an empty buffer it waits (silence) until more
 * frames or AT+STOP come. STOP drops the buffer, sends PLAY_END and returns to IDLE.
 */
public class HanhongDevice {
    private static final String TAG = "HanhongDevice";

    public enum CONNECT_STATE {
        DEVICE_NOT_CONNECT,
        DEVICE_CONNECTING,
        DEVICE_CONNECTED,
    }

    public enum DEVICE_MODEL {
        XINFEIAN("Xinfeian");

        // Advertised BLE names; a reported model name starting with one of them is this model.
        private final String[] names;

        DEVICE_MODEL(String... names) {
            this.names = names;
        }
    }

    public enum DEVICE_TYPE {
        STETHOSCOPE,
    }

    public enum RECORD_TYPE {
        RECORD_IMMEDIATELY,         //立即录音
        RECORD_FULL_IMMEDIATELY,    //立即录音，全频
        RECORD_HEART_IMMEDIATELY,   //立即录音，心音
        RECORD_LUNG_IMMEDIATELY,    //立即录音，肺音
        RECORD_LUNG,                //肺音，按键启动
    }

    public enum DEVICE_EVENT {
        ConnectingEvent,
        ConnectFailEvent,
        ReadyEvent,
        DisconnectedEvent,
        UserLoginErrorEvent,
        RealtimeRecordBeginEvent,
        RealtimeRecordOnEvent,
        RealtimeRecordOffEvent,
        RealtimeRecordSyncEvent,
        RealtimeRecordEndEvent,
        RealtimeRecordLostEvent,
        RealtimeRecordInstableEvent,
        RealtimePlayBeginEvent,
        RealtimePlayBufferSyncEvent,
        RealtimePlayBufferEmptyEvent,
        RealtimePlayEndEvent,
        RealtimePlayInstableEvent,
    }

    /**
     * Called on the driver's event thread, one event at a time in arrival order.
     */
    public interface EventCallback {
        void on_event(DEVICE_EVENT event, Object... values);
    }

    public interface SearchCallback {
        void on_search_find(BluetoothDevice dev);
        void on_search_start();
        void on_search_finished();
    }

    private static final String LOGIN_PASSWORD = "XELChildHealth";
    /**
     * Milliseconds, like the other timing constants here; SAMPLE_RATE is in hertz.
     */
    private static final int SEARCH_TIMEOUT = 10000;
    private static final int REPLY_TIMEOUT = 3000;
    private static final int HEARTBEAT_PERIOD = 3000;
    private static final int RETRY_DELAY = 1000;
    /**
     * Used only for the WAV header: 11025 Hz times 1 channel times 2 bytes gives 22050 bytes per
     * second.
     */
    private static final int SAMPLE_RATE = 11025;

    private static final byte FRAME_SYNC0 = (byte) 0xA5, FRAME_SYNC1 = 0x5A;
    private static final byte FRAME_RECORD = 0x01, FRAME_PLAY = 0x02;
    /**
     * Length of A5 5A type seq lenLo lenHi; read_frame reads one byte fewer because read_loop has
     * already consumed the first sync byte.
     */
    private static final int FRAME_HEADER = 6;
    private static final int FRAME_PAYLOAD_MAX = 400;
    /**
     * Cap on play bytes written and not yet reported by PLAY_SYNC; 8800 bytes is 4400 samples,
     * about 0.4 s at 11025 Hz.
     */
    private static final int PLAY_WINDOW = 8800;

    /**
     * Values of rt_mode, taken from the last reply or notification.
     */
    private static final int MODE_IDLE = 0, MODE_RECORD = 1, MODE_PLAY = 2;
    /**
     * Results of connect_once: REFUSED ends the attempts at once, while FAIL may be retried.
     */
    private static final int CONNECT_OK = 0, CONNECT_FAIL = 1, CONNECT_REFUSED = 2;

    private final BluetoothHelper bt;
    /**
     * Main-looper handler used only to time out a search.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor event_executor;
    /**
     * Read once per event at delivery time, so an event already queued reaches whatever callback
     * is set when it runs, and a null callback drops it.
     */
    private volatile EventCallback event_callback = null;

    public HanhongDevice(Context context) {
        bt = new BluetoothHelper(context);
        // One thread keeps the events in order; it ends when idle and comes back with the next one.
        event_executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "HanhongDeviceEvent");
            t.setDaemon(true);
            return t;
        });
        event_executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Replaces any earlier callback; null stops delivery.
     */
    public void RegisterDeviceEventCallback(EventCallback callback) {
        event_callback = callback;
    }

    /**
     * The values array is handed over as it is, e.g. a record payload array is shared with the
     * callback, not copied.
     */
    private void emit(DEVICE_EVENT event, Object... values) {
        event_executor.execute(() -> {
            EventCallback callback = event_callback;
            if (callback != null)
                callback.on_event(event, values);
        });
    }

    //region 搜索

    private final Object search_lock = new Object();
    /**
     * Callback of the running search, or null when none runs. It is set and cleared under
     * search_lock and read without it in the helper callbacks to drop results from an older
     * search.
     */
    private volatile SearchCallback search_callback = null;
    /**
     * A single Runnable instance, so removeCallbacks in end_search can cancel the pending timeout.
     */
    private final Runnable search_timeout = () -> end_search(null);

    /**
     * Scans for the model's advertised names. The search ends by itself after SEARCH_TIMEOUT, on
     * AbortSearch or on a scan failure, each reporting on_search_finished once.
     */
    public boolean Search(DEVICE_MODEL model, SearchCallback callback) {
        // Ends any earlier search first, which reports on_search_finished to that search's
        // callback before the new one starts.
        AbortSearch();
        // When the adapter check fails, no callback is stored and no timeout is posted.
        if (!bt.CheckAdapter())
            return false;
        synchronized (search_lock) {
            search_callback = callback;
        }
        // Posted before bt.Search starts, so even a scan that never reports finishing ends after
        // SEARCH_TIMEOUT.
        handler.postDelayed(search_timeout, SEARCH_TIMEOUT);
        return bt.Search(model.names, new BluetoothHelper.SearchCallback() {
            @Override
            public void on_search_start() {
                // Compared with the stored callback so results from a search that was aborted or
                // replaced are dropped.
                if (search_callback == callback)
                    callback.on_search_start();
            }

            @Override
            public void on_search_find(BluetoothDevice device) {
                if (search_callback == callback)
                    callback.on_search_find(device);
            }

            @Override
            public void on_search_finished() {
                // Passes its own callback, so a late finish from an older scan cannot end a newer
                // search.
                end_search(callback);
            }
        });
    }

    public void AbortSearch() {
        end_search(null);
    }

    /**
     * Ends the running search, or only the given one when expected is not null.
     */
    private void end_search(SearchCallback expected) {
        // Example: scan A finishes after B has started. expected is A and search_callback is B, so
        // this call returns without touching B.
        SearchCallback callback;
        synchronized (search_lock) {
            callback = search_callback;
            if (callback == null || (expected != null && expected != callback))
                return;
            // Cleared under the lock, so of the timeout, AbortSearch and the helper's finish only
            // the first gets past here, and on_search_finished is reported once.
            search_callback = null;
        }
        handler.removeCallbacks(search_timeout);
        bt.AbortSearch();
        // Called outside the lock on whichever thread ended the search, which is the main thread
        // for the timeout.
        callback.on_search_finished();
    }

    /**
     * Collects the advertised names of every model; the helper does the matching against bonded
     * devices.
     */
    public List<BluetoothDevice> GetPairedDevices() {
        List<String> names = new ArrayList<>();
        for (DEVICE_MODEL model : DEVICE_MODEL.values())
            Collections.addAll(names, model.names);
        return bt.GetPairedDevices(names.toArray(new String[0]));
    }

    //endregion

    //region 连接

    /**
     * Guards state, session and link. session is the token of the running Connect (null when
     * none); link is the token of the link whose reader and writer threads are current.
     */
    private final Object lock = new Object();
    private volatile CONNECT_STATE state = CONNECT_STATE.DEVICE_NOT_CONNECT;
    private volatile Object session = null;
    private volatile Object link = null;
    // The MAC of the last Connect.
    private volatile String session_mac = null;
    // Only one BluetoothHelper.Connect at a time, so an old attempt cannot close a newer link.
    private final Object link_mutex = new Object();
    /**
     * Retries after the first attempt: 2 allows up to three connect_once calls. SetConnectRetryMax
     * turns a negative value into 0.
     */
    private volatile int connect_retry_max = 2;

    public void SetConnectRetryMax(int max) {
        connect_retry_max = Math.max(0, max);
    }

    /**
     * Starts connecting in the background and returns at once; false if already connected or
     * connecting to this device. Another device connected or connecting is disconnected first.
     * ConnectingEvent comes first, then ReadyEvent with the device info read, or ConnectFailEvent
     * after the first try and connect_retry_max retries failed.
     */
    public boolean Connect(String mac) {
        // Null or empty is refused before anything changes, so a running connection is left alone.
        if (mac == null || mac.isEmpty())
            return false;
        // Upper-cased so "aa:bb:..." and "AA:BB:..." count as the same device in the session_mac
        // check.
        final String address = mac.toUpperCase(Locale.ROOT);
        // Example: Connect(X) while connected to X skips Disconnect, and the state check below
        // returns false. Connect(Y) while connected to X disconnects X first and then connects Y.
        if (!address.equals(session_mac))
            Disconnect();
        // A new token for each Connect; connect threads compare it with session to learn they were
        // superseded.
        final Object s = new Object();
        synchronized (lock) {
            // Checked and set under lock, so two concurrent Connect calls start only one connect
            // thread.
            if (state != CONNECT_STATE.DEVICE_NOT_CONNECT)
                return false;
            state = CONNECT_STATE.DEVICE_CONNECTING;
            session = s;
            session_mac = address;
        }
        // The thread outlives connect_once: after a successful handshake it becomes the heartbeat
        // loop.
        new Thread(() -> connect_run(s, address), "HanhongDeviceConnect").start();
        return true;
    }

    public CONNECT_STATE ConnectState() {
        return state;
    }

    /**
     * Safe to call at any time and any number of times. A link that was up reports
     * DisconnectedEvent. The device keeps its mode, so a recording goes on until the next link.
     */
    public void Disconnect() {
        // Clearing both tokens first makes every thread of this session see it is no longer
        // current: sleep_alive and keep_alive on the connect thread, a waiting command, and the
        // reader and writer loops.
        synchronized (lock) {
            if (session == null && link == null)
                return;
            session = null;
            link = null;
            // Wakes the connect thread if it waits on lock in sleep_alive or keep_alive.
            lock.notifyAll();
        }
        // Wakes the writer and any command waiting for a reply, so both recheck link at once
        // instead of waiting out their timeouts.
        wake_waiters();
        // Any later link_lost for this link returns at once because link is already null.
        bt.Disconnect();
        boolean was_connected;
        synchronized (lock) {
            // Only a link that was DEVICE_CONNECTED reports DisconnectedEvent. Cancelling a
            // connect in progress reports nothing at all, since connect_run then finds its session
            // gone and returns silently.
            was_connected = state == CONNECT_STATE.DEVICE_CONNECTED;
            state = CONNECT_STATE.DEVICE_NOT_CONNECT;
        }
        rt_mode = MODE_IDLE;
        // Drops queued play data, so nothing queued now is written on a later link.
        close_play();
        if (was_connected)
            emit(DEVICE_EVENT.DisconnectedEvent);
    }

    /**
     * Body of the connect thread. Example with connect_retry_max 2: after the first failure retry
     * becomes 1, after the second it becomes 2, and the third failure finds 2 >= 2 and stops. That
     * gives three attempts with RETRY_DELAY between them before ConnectFailEvent.
     */
    private void connect_run(Object s, String mac) {
        emit(DEVICE_EVENT.ConnectingEvent);
        int retry = 0;
        while (true) {
            int result = connect_once(s, mac);
            if (result == CONNECT_OK) {
                // keep_alive returns when the link drops or the session ends, and the thread ends
                // with it.
                keep_alive(s);
                return;
            }
            // A refused login is not retried; it reports UserLoginErrorEvent and then still
            // reaches ConnectFailEvent below if the session is unchanged.
            if (result == CONNECT_REFUSED) {
                emit(DEVICE_EVENT.UserLoginErrorEvent);
                break;
            }
            // A false from sleep_alive means Disconnect or a newer Connect took over during the
            // pause.
            if (retry++ >= connect_retry_max || !sleep_alive(s, RETRY_DELAY))
                break;
        }
        synchronized (lock) {
            // A superseded session leaves the state to its successor and emits nothing.
            if (session != s)
                return;
            session = null;
            state = CONNECT_STATE.DEVICE_NOT_CONNECT;
        }
        emit(DEVICE_EVENT.ConnectFailEvent);
    }

    /**
     * One link and handshake: login, device info, settings and device mode.
     */
    private int connect_once(Object s, String mac) {
        // A new link token for each attempt; the reader and writer threads stop as soon as link no
        // longer equals it.
        final Object l = new Object();
        synchronized (link_mutex) {
            // Rechecked inside the mutex, so a session cancelled while waiting for it does not
            // open a link.
            if (session != s || !bt.Connect(mac))
                return CONNECT_FAIL;
            // Queues and play state are reset before the new reader and writer start, so nothing
            // left from the previous link is written on this one.
            synchronized (tx_lock) {
                tx_cmds.clear();
                play_queue.clear();
                play_inflight = 0;
                play_armed = false;
                play_accept = false;
            }
            // -1 means no record frame has been seen yet, so the first frame never counts as a
            // loss.
            rx_seq = -1;
            rt_mode = MODE_IDLE;
            boolean current;
            synchronized (lock) {
                current = session == s;
                if (current)
                    link = l;
            }
            // If Disconnect or a newer Connect came while bt.Connect ran, the new transport is
            // closed again instead of being adopted.
            if (!current) {
                bt.Disconnect();
                return CONNECT_FAIL;
            }
        }
        // Started after link is set, because both loops exit at once while link differs from l.
        new Thread(() -> read_loop(l), "HanhongDeviceRead").start();
        new Thread(() -> write_loop(l), "HanhongDeviceWrite").start();

        // A null login (timeout or link gone) is a plain failure that may be retried; only an ERR
        // reply counts as refused.
        String login = command(l, "LOGIN", "AT+LOGIN=" + LOGIN_PASSWORD);
        if (login != null && login.startsWith("ERR")) {
            link_lost(l);
            return CONNECT_REFUSED;
        }
        // Each step runs only if the previous reply was OK, so the first failure turns all later
        // replies into null.
        String info = is_ok(login) ? command(l, "INFO", "AT+INFO?") : null;
        String config = is_ok(info) ? command(l, "CFG", "AT+CFG?") : null;
        String mode = is_ok(config) ? command(l, "STATE", "AT+STATE?") : null;
        if (!is_ok(mode)) {
            link_lost(l);
            return CONNECT_FAIL;
        }
        // Parsed only after all four replies are OK, so a failed handshake leaves the previous
        // device info in place.
        read_info(payload(info));
        read_config(payload(config));
        // Rechecked because the link may have dropped, or a Disconnect may have come, during the
        // handshake. A dropped link with the session intact returns FAIL, so connect_run may
        // retry.
        synchronized (lock) {
            if (link != l || session != s)
                return CONNECT_FAIL;
            state = CONNECT_STATE.DEVICE_CONNECTED;
        }
        // Queued after state is DEVICE_CONNECTED, so a callback reacting to ReadyEvent can already
        // use the methods that go through request().
        emit(DEVICE_EVENT.ReadyEvent);
        return CONNECT_OK;
    }

    /**
     * Runs on the connect thread while the link is up: the heartbeat keeps the link from timing
     * out and refreshes the battery level.
     */
    private void keep_alive(Object s) {
        // The timed wait on lock is both the heartbeat timer and the stop signal: Disconnect and
        // link_lost notify lock, and the check below ends the loop.
        while (true) {
            Object l;
            synchronized (lock) {
                try {
                    lock.wait(HEARTBEAT_PERIOD);
                } catch (InterruptedException e) {
                    return;
                }
                // Leaves when disconnected or superseded, or when link_lost has moved the state
                // away from DEVICE_CONNECTED.
                if (session != s || state != CONNECT_STATE.DEVICE_CONNECTED)
                    return;
                l = link;
            }
            // A missed reply only makes this command time out; the battery keeps its last value,
            // as it does when the payload is not a number.
            String r = command(l, "BAT", "AT+BAT?");
            if (is_ok(r))
                battery = to_double(payload(r), battery);
        }
    }

    /**
     * Loops because wait can return early on notifyAll or spuriously; it returns true only if the
     * session survived the whole pause.
     */
    private boolean sleep_alive(Object s, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (lock) {
            try {
                long left;
                while (session == s && (left = end - System.currentTimeMillis()) > 0)
                    lock.wait(left);
            } catch (InterruptedException e) {
                return false;
            }
            return session == s;
        }
    }

    /**
     * Drops the given link once, whoever notices first. Only a link that had reached
     * DEVICE_CONNECTED reports DisconnectedEvent; during the handshake the connect thread retries.
     */
    private void link_lost(Object l) {
        synchronized (lock) {
            // Compare and clear under lock: of the reader, the writer and the handshake, only the
            // first caller for this link gets past here.
            if (link != l)
                return;
            link = null;
        }
        wake_waiters();
        bt.Disconnect();
        boolean was_connected = false;
        synchronized (lock) {
            // During the handshake the state is DEVICE_CONNECTING, so session stays set and
            // connect_once returns CONNECT_FAIL for a retry.
            if (state == CONNECT_STATE.DEVICE_CONNECTED) {
                was_connected = true;
                state = CONNECT_STATE.DEVICE_NOT_CONNECT;
                // Clearing session also ends keep_alive and stops any reconnecting; a new link
                // needs a new Connect.
                session = null;
                lock.notifyAll();
            }
        }
        rt_mode = MODE_IDLE;
        close_play();
        if (was_connected)
            emit(DEVICE_EVENT.DisconnectedEvent);
    }

    /**
     * Used after a token changes, so threads blocked in either lock recheck their link without
     * waiting out their timeouts.
     */
    private void wake_waiters() {
        synchronized (tx_lock) {
            tx_lock.notifyAll();
        }
        synchronized (reply_lock) {
            reply_lock.notifyAll();
        }
    }

    //endregion

    //region 收发

    /**
     * Everything written goes through the writer thread, so callers never block on the link.
     * Commands go first; play frames go while the device has room for them.
     */
    private final Object tx_lock = new Object();
    /**
     * Complete command lines in ASCII, each ending with "\r".
     */
    private final ArrayDeque<byte[]> tx_cmds = new ArrayDeque<>();
    /**
     * PCM chunks of at most 400 bytes waiting for room in the play window.
     */
    private final ArrayDeque<byte[]> play_queue = new ArrayDeque<>();
    private int play_inflight = 0;          // bytes sent and not yet reported played
    private boolean play_accept = false;    // play data is taken between PLAY start and stop
    private boolean play_armed = false;     // data was written since the last empty report
    /**
     * Narrowed to a byte in frame(), so it counts modulo 256; it is not reset between links or
     * plays.
     */
    private int tx_seq = 0;

    /**
     * Allows only one command at a time, because there is only one reply slot.
     */
    private final Object cmd_mutex = new Object();
    private final Object reply_lock = new Object();
    /**
     * The single reply slot: reply_key is the KEY being waited for, and reply holds the first body
     * received for it.
     */
    private String reply_key = null, reply = null;

    /**
     * Written by the reader from replies and notifications and by Disconnect and link_lost; the
     * Running getters read it.
     */
    private volatile int rt_mode = MODE_IDLE;
    /**
     * Seq of the last record frame, or -1. Only the reader changes it, apart from the reset in
     * connect_once before the reader starts.
     */
    private int rx_seq = -1;

    private void write_loop(Object l) {
        try {
            while (true) {
                byte[] out = null;
                synchronized (tx_lock) {
                    while (out == null) {
                        if (link != l)
                            return;
                        // Commands come first, so a STOP or a heartbeat is never held behind
                        // queued play data.
                        if (!tx_cmds.isEmpty()) {
                            out = tx_cmds.poll();
                        } else if (play_accept && !play_queue.isEmpty()
                                && play_inflight + play_queue.peek().length <= PLAY_WINDOW) {
                            byte[] pcm = play_queue.poll();
                            play_inflight += pcm.length;
                            out = frame(FRAME_PLAY, tx_seq++, pcm);
                        } else {
                            // A bounded wait notices a change of link even without a notify.
                            tx_lock.wait(100);
                        }
                    }
                }
                // Written outside tx_lock, so callers queueing data are never blocked by a slow
                // write.
                bt.WriteBytes(out);
            }
        } catch (Exception e) {
            Log.e(TAG, "write_loop exception:" + e.getMessage());
            // Any write failure drops this link.
            link_lost(l);
        }
    }

    /**
     * The length goes out little-endian: 400 = 0x0190 gives the bytes 0x90 then 0x01. Only the low
     * 8 bits of seq are kept.
     */
    private static byte[] frame(byte type, int seq, byte[] payload) {
        byte[] f = new byte[FRAME_HEADER + payload.length];
        f[0] = FRAME_SYNC0;
        f[1] = FRAME_SYNC1;
        f[2] = type;
        f[3] = (byte) seq;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, FRAME_HEADER, payload.length);
        return f;
    }

    private void read_loop(Object l) {
        try {
            while (link == l) {
                // The sync byte decides between frame and text line; line endings and zero bytes
                // between messages are skipped here.
                byte c = bt.ReadBytes(1)[0];
                if (c == FRAME_SYNC0)
                    read_frame();
                else if (c != '\r' && c != '\n' && c != 0)
                    read_line((char) (c & 0xFF) + bt.ReadLine(true));
            }
        } catch (Exception e) {
            Log.e(TAG, "read_loop exception:" + e.getMessage());
        }
        // Reached however the loop ends; it does nothing if the link was already dropped or
        // replaced.
        link_lost(l);
    }

    private void read_frame() throws Exception {
        // head[0..4] are frame bytes 1 to 5: second sync byte, type, seq, lenLo and lenHi.
        byte[] head = bt.ReadBytes(FRAME_HEADER - 1);
        // Example: lenLo 0x90 and lenHi 0x01 give 0x90 | 0x100 = 400.
        int len = (head[3] & 0xFF) | ((head[4] & 0xFF) << 8);
        if (head[0] != FRAME_SYNC1 || len == 0 || len > FRAME_PAYLOAD_MAX)
            throw new Exception("bad frame header");
        // The payload is read for every type, so the next read starts at the next message.
        byte[] payload = bt.ReadBytes(len);
        if (head[1] != FRAME_RECORD)
            return;
        int seq = head[2] & 0xFF;
        // Example: after 255 the next expected seq is 0. Receiving 2 reports one loss and then
        // counts on from 2. Short frames also advance rx_seq, even though they are not delivered.
        if (rx_seq >= 0 && seq != ((rx_seq + 1) & 0xFF))
            emit(DEVICE_EVENT.RealtimeRecordLostEvent);
        rx_seq = seq;
        // The helper stores whole 400-byte packets only.
        if (len == FRAME_PAYLOAD_MAX)
            emit(DEVICE_EVENT.RealtimeRecordSyncEvent, payload);
    }

    private void read_line(String line) {
        line = line.trim();
        int colon = line.indexOf(':');
        // Ignores lines that do not start with "+" or have no key before ":"; colon < 2 rejects
        // "+:", whose key would be empty.
        if (!line.startsWith("+") || colon < 2)
            return;
        String key = line.substring(1, colon);
        // Example: "+INFO:OK MODEL=..." gives the key INFO and the body "OK MODEL=...".
        String body = line.substring(colon + 1).trim();
        if (key.equals("EVT")) {
            read_notification(body);
            return;
        }
        // The mode is taken here, in arrival order with the notifications.
        if (is_ok(body)) {
            // An OK to REC or PLAY sets the mode before the BEGIN notification. Because open_play
            // runs before the reply is stored, RealtimePlayBufferWrite already accepts data when
            // RealtimeStartPlay returns true.
            if (key.equals("REC")) {
                rt_mode = MODE_RECORD;
            } else if (key.equals("PLAY")) {
                rt_mode = MODE_PLAY;
                open_play();
            } else if (key.equals("STATE")) {
                String mode = payload(body);
                // The STATE payload, e.g. "RECORD", selects the mode; anything not recognised
                // counts as IDLE.
                rt_mode = mode.startsWith("RECORD") ? MODE_RECORD : mode.startsWith("PLAY") ? MODE_PLAY : MODE_IDLE;
            }
        }
        synchronized (reply_lock) {
            // Only the first reply for the awaited key is kept; replies nobody waits for,
            // including late ones after a timeout, are dropped.
            if (key.equals(reply_key) && reply == null) {
                reply = body;
                reply_lock.notifyAll();
            }
        }
    }

    private void read_notification(String body) {
        String name = body, arg = "";
        int space = body.indexOf(' ');
        // Splits "PLAY_SYNC 200" into the name PLAY_SYNC and the arg "200"; a notification without
        // an argument keeps arg empty. Names not listed below are ignored.
        if (space > 0) {
            name = body.substring(0, space);
            arg = body.substring(space + 1).trim();
        }
        switch (name) {
            case "REC_BEGIN":
                rt_mode = MODE_RECORD;
                // Seq numbering restarts with each recording, so the first frame after this is
                // never reported as lost.
                rx_seq = -1;
                emit(DEVICE_EVENT.RealtimeRecordBeginEvent);
                break;
            case "REC_ON":
                emit(DEVICE_EVENT.RealtimeRecordOnEvent);
                break;
            case "REC_OFF":
                emit(DEVICE_EVENT.RealtimeRecordOffEvent);
                break;
            case "REC_END":
                rt_mode = MODE_IDLE;
                emit(DEVICE_EVENT.RealtimeRecordEndEvent);
                break;
            case "REC_INSTABLE":
                emit(DEVICE_EVENT.RealtimeRecordInstableEvent);
                break;
            case "PLAY_BEGIN":
                rt_mode = MODE_PLAY;
                // open_play returns early when the PLAY reply has already opened play, so data
                // queued in between is kept.
                open_play();
                emit(DEVICE_EVENT.RealtimePlayBeginEvent);
                break;
            case "PLAY_SYNC":
                // A missing or non-numeric count is taken as 0 samples, which still emits a sync
                // event.
                play_consumed(to_int(arg, 0));
                break;
            case "PLAY_END":
                rt_mode = MODE_IDLE;
                close_play();
                emit(DEVICE_EVENT.RealtimePlayEndEvent);
                break;
            case "PLAY_INSTABLE":
                emit(DEVICE_EVENT.RealtimePlayInstableEvent);
                break;
        }
    }

    /**
     * Sends one command on the given link and waits for the reply with the same key. Returns the
     * reply after "+KEY:", or null on timeout or when the link goes.
     */
    private String command(Object l, String key, String line) {
        // The heartbeat thread and app calls share this method; cmd_mutex keeps them from
        // overwriting each other's reply slot.
        synchronized (cmd_mutex) {
            synchronized (reply_lock) {
                // The slot is armed before the line is queued, so a fast reply cannot arrive
                // before anyone waits for it.
                reply_key = key;
                reply = null;
            }
            synchronized (tx_lock) {
                // Nothing is queued for a link that is no longer current.
                if (link != l)
                    return null;
                tx_cmds.add((line + "\r").getBytes(StandardCharsets.US_ASCII));
                tx_lock.notifyAll();
            }
            long end = System.currentTimeMillis() + REPLY_TIMEOUT;
            synchronized (reply_lock) {
                try {
                    long left;
                    // Example: a reply after 0.5 s is returned at once, silence for 3 s returns
                    // null, and a dropped link wakes the wait through wake_waiters and returns
                    // null.
                    while (reply == null && link == l && (left = end - System.currentTimeMillis()) > 0)
                        reply_lock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the caller's thread still sees it; the
                    // method then returns whatever the slot holds, usually null.
                    Thread.currentThread().interrupt();
                }
                String r = reply;
                // Disarms the slot, so later replies with this key are dropped.
                reply_key = null;
                reply = null;
                return r;
            }
        }
    }

    /**
     * command() on the current link, only when connected.
     */
    private String request(String key, String line) {
        Object l;
        synchronized (lock) {
            if (state != CONNECT_STATE.DEVICE_CONNECTED)
                return null;
            l = link;
        }
        return command(l, key, line);
    }

    private static boolean is_ok(String r) {
        // Accepts "OK" or "OK ..." but not "OKAY"; null from a timeout counts as not OK.
        return r != null && (r.equals("OK") || r.startsWith("OK "));
    }

    private static String payload(String r) {
        // Strips the "OK " prefix: "OK 87" gives "87", and a bare "OK" gives nothing. It is only
        // called on replies that is_ok accepted.
        return r.length() > 3 ? r.substring(3).trim() : "";
    }

    //endregion

    //region 实时录音与播放

    /**
     * False when not connected or when the device is busy (it has not finished the last mode).
     */
    public boolean RealtimeStartRecord(RECORD_TYPE type) {
        // Example: RECORD_LUNG sends "AT+REC=RECORD_LUNG"; BUSY, ERR or a timeout gives false.
        return is_ok(request("REC", "AT+REC=" + type.name()));
    }

    /**
     * realtimeData true plays a live stream, false a clip; the app supplies the sound in both
     * cases through RealtimePlayBufferWrite.
     */
    public boolean RealtimeStartPlay(boolean realtimeData) {
        return is_ok(request("PLAY", "AT+PLAY=" + (realtimeData ? "1" : "0")));
    }

    /**
     * Does not wait: the device ends the mode and reports RecordEnd or PlayEnd.
     */
    public void RealtimeStop() {
        // Play data is dropped before STOP is queued, so the writer sends no more play frames from
        // here on.
        close_play();
        synchronized (lock) {
            if (state != CONNECT_STATE.DEVICE_CONNECTED)
                return;
        }
        synchronized (tx_lock) {
            // Queued without waiting; the later +STOP reply matches no awaited key and is dropped.
            tx_cmds.add("AT+STOP\r".getBytes(StandardCharsets.US_ASCII));
            tx_lock.notifyAll();
        }
    }

    public boolean RealtimeRecordRunning() {
        // Reflects the last reply or notification, not a new query to the device.
        return state == CONNECT_STATE.DEVICE_CONNECTED && rt_mode == MODE_RECORD;
    }

    public boolean RealtimePlayRunning() {
        return state == CONNECT_STATE.DEVICE_CONNECTED && rt_mode == MODE_PLAY;
    }

    /**
     * Only queues the sound (split into frames of at most 400 bytes) and returns; data written
     * outside a play is dropped.
     */
    public void RealtimePlayBufferWrite(byte[] pcm) {
        if (pcm == null || pcm.length == 0)
            return;
        synchronized (tx_lock) {
            // Before PLAY is acknowledged, and after STOP or PLAY_END, writes are discarded
            // without notice.
            if (!play_accept)
                return;
            // Example: 1000 bytes become chunks of 400, 400 and 200, each copied, so the caller
            // may reuse its buffer.
            for (int off = 0; off < pcm.length; off += FRAME_PAYLOAD_MAX)
                play_queue.add(Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + FRAME_PAYLOAD_MAX)));
            // Marks new data, so the next drain to zero reports one BufferEmpty event.
            play_armed = true;
            tx_lock.notifyAll();
        }
    }

    /**
     * A second call while play is already open keeps what is queued.
     */
    private void open_play() {
        synchronized (tx_lock) {
            if (play_accept)
                return;
            play_queue.clear();
            play_inflight = 0;
            play_armed = false;
            play_accept = true;
        }
    }

    /**
     * Stops accepting data and forgets queued and in-flight bytes; calling it again changes
     * nothing.
     */
    private void close_play() {
        synchronized (tx_lock) {
            play_accept = false;
            play_queue.clear();
            play_inflight = 0;
            play_armed = false;
        }
    }

    /**
     * The device played samples: reports them, and reports the buffer empty once everything
     * written has been played.
     */
    private void play_consumed(int samples) {
        boolean empty;
        synchronized (tx_lock) {
            // Samples are 2 bytes each, so PLAY_SYNC 200 frees 400 bytes. The value is clamped at
            // 0, so a report larger than what was sent cannot make it negative.
            play_inflight = Math.max(0, play_inflight - samples * 2);
            // Reported once per drain: play_armed stays false until RealtimePlayBufferWrite adds
            // data again.
            empty = play_accept && play_armed && play_queue.isEmpty() && play_inflight == 0;
            if (empty)
                play_armed = false;
            // Wakes the writer, which may now have room for the next frame.
            tx_lock.notifyAll();
        }
        emit(DEVICE_EVENT.RealtimePlayBufferSyncEvent, samples);
        if (empty)
            emit(DEVICE_EVENT.RealtimePlayBufferEmptyEvent);
    }

    /**
     * Fills wav[0..43] with the RIFF header of pcmLength bytes of 11025 Hz 16-bit mono PCM.
     */
    public void GenerateWavFileHeader(int pcmLength, byte[] wav) {
        // wav must hold at least 44 bytes; only the header bytes are written. Example: pcmLength
        // 22050 (one second) gives a RIFF size of 22086, a byte rate of 11025 × 1 × 16 / 8 =
        // 22050, and a block size of 2.
        int channels = 1, bits = 16;
        put_ascii(wav, 0, "RIFF");
        put_int(wav, 4, 36 + pcmLength, 4);
        put_ascii(wav, 8, "WAVE");
        put_ascii(wav, 12, "fmt ");
        put_int(wav, 16, 16, 4);                                    //fmt块大小
        put_int(wav, 20, 1, 2);                                     //PCM
        put_int(wav, 22, channels, 2);
        put_int(wav, 24, SAMPLE_RATE, 4);
        put_int(wav, 28, SAMPLE_RATE * channels * bits / 8, 4);     //每秒字节数
        put_int(wav, 32, channels * bits / 8, 2);                   //每个采样的字节数
        put_int(wav, 34, bits, 2);
        put_ascii(wav, 36, "data");
        put_int(wav, 40, pcmLength, 4);
    }

    private static void put_ascii(byte[] buf, int off, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, buf, off, b.length);
    }

    /**
     * Writes the low size bytes, least significant first: 11025 = 0x2B11 becomes 11 2B 00 00.
     */
    private static void put_int(byte[] buf, int off, int value, int size) {
        for (int i = 0; i < size; i++)
            buf[off + i] = (byte) (value >> (8 * i));
    }

    //endregion

    //region 设备信息

    private volatile String model_name = "", unique_id = "", serial_number = "", production_date = "",
            firmware_version = "", bootloader_version = "", mac = "";
    /**
     * Stays null unless the INFO reply names a known DEVICE_TYPE exactly.
     */
    private volatile DEVICE_TYPE type = null;
    private volatile double battery = 0.0;

    /**
     * Every field is overwritten on each successful handshake; a field missing from the reply
     * becomes empty, or 0.0 for BAT, instead of keeping its old value.
     */
    private void read_info(String list) {
        model_name = field(list, "MODEL");
        type = null;
        for (DEVICE_TYPE t : DEVICE_TYPE.values())
            if (t.name().equals(field(list, "TYPE")))
                type = t;
        unique_id = field(list, "UID");
        serial_number = field(list, "SN");
        production_date = field(list, "DATE");
        firmware_version = field(list, "FW");
        bootloader_version = field(list, "BL");
        mac = field(list, "MAC");
        battery = to_double(field(list, "BAT"), 0.0);
    }

    /**
     * The value of KEY in "KEY=value;KEY=value", or "" when absent.
     */
    private static String field(String list, String key) {
        // Example: looking up B in "A=1; B = 2" gives "2". Items without "=", or starting with
        // "=", are skipped, and the first match wins.
        for (String item : list.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0 && item.substring(0, eq).trim().equals(key))
                return item.substring(eq + 1).trim();
        }
        return "";
    }

    private static int to_int(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double to_double(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String GetModelName() {
        return model_name;
    }

    public DEVICE_MODEL GetModel() {
        // Prefix match on the reported MODEL, e.g. "Xinfeian-2" maps to XINFEIAN; null before any
        // handshake or for a name that matches no model.
        for (DEVICE_MODEL model : DEVICE_MODEL.values())
            for (String name : model.names)
                if (!model_name.isEmpty() && model_name.startsWith(name))
                    return model;
        return null;
    }

    public DEVICE_TYPE GetType() {
        return type;
    }

    public String GetUniqueId() {
        return unique_id;
    }

    public String GetSerialNumber() {
        return serial_number;
    }

    /**
     * yyyyMMdd
     */
    public String GetProductionDate() {
        return production_date;
    }

    public String GetFirmwareVersion() {
        return firmware_version;
    }

    public String GetBootloaderVersion() {
        return bootloader_version;
    }

    /**
     * As the device reports it, e.g. "AABBCCDDEEFF".
     */
    public String GetMac() {
        return mac;
    }

    /**
     * "AA:BB:CC:DD:EE:FF"
     */
    public String GetStandardMac() {
        // Colons are removed and then put back, so "aabbccddeeff" and "AA:BB:CC:DD:EE:FF" both
        // give "AA:BB:CC:DD:EE:FF"; any other length is returned without colons, upper-cased.
        String raw = mac.replace(":", "").toUpperCase(Locale.ROOT);
        if (raw.length() != 12)
            return raw;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0)
                sb.append(':');
            sb.append(raw, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Percent, 0 to 100; 0.0 until the device has told it.
     */
    public double GetBatteryState() {
        return battery;
    }

    //endregion

    //region 设置

    private volatile boolean adv_start = false, earphone_enable = false;
    /**
     * Filled from AT+CFG? at each handshake and after each accepted Set call; they are not read
     * back from the device otherwise.
     */
    private volatile int auto_off_time = 0, mode_seq = 0, default_volume = 0, earphone_auto_off_time = 0;
    private volatile String earphone_address = "";

    /**
     * ADV and EPEN are true only for exactly "1"; numeric keys that are missing or not numbers
     * become 0.
     */
    private void read_config(String list) {
        adv_start = "1".equals(field(list, "ADV"));
        auto_off_time = to_int(field(list, "AUTOOFF"), 0);
        mode_seq = to_int(field(list, "MODESEQ"), 0);
        default_volume = to_int(field(list, "VOL"), 0);
        earphone_address = field(list, "EPADDR");
        earphone_enable = "1".equals(field(list, "EPEN"));
        earphone_auto_off_time = to_int(field(list, "EPOFF"), 0);
    }

    /**
     * Writes one setting to the device; true when it accepted it. Nothing is sent when not
     * connected.
     */
    private boolean set_config(String key, String value) {
        // Example: SetAutoOffTime(10) sends "AT+CFG=AUTOOFF,10".
        return is_ok(request("CFG", "AT+CFG=" + key + "," + value));
    }

    public boolean GetAdvStartState() {
        return adv_start;
    }

    public void SetAdvStartState(boolean enable) {
        // The cached value changes only when the device answers OK; on ERR, a timeout or no
        // connection it keeps the old value, and the method returns nothing either way.
        if (set_config("ADV", enable ? "1" : "0"))
            adv_start = enable;
    }

    public int GetAutoOffTime() {
        return auto_off_time;
    }

    public void SetAutoOffTime(int autoOffTime) {
        if (set_config("AUTOOFF", String.valueOf(autoOffTime)))
            auto_off_time = autoOffTime;
    }

    public int GetModeSeq() {
        return mode_seq;
    }

    public void SetModeSeq(int modes) {
        if (set_config("MODESEQ", String.valueOf(modes)))
            mode_seq = modes;
    }

    public int GetDefaultVolume() {
        return default_volume;
    }

    public void SetDefaultVolume(int defaultVolume) {
        if (set_config("VOL", String.valueOf(defaultVolume)))
            default_volume = defaultVolume;
    }

    public void SetBatteryType(boolean isLi) {
        // Set only: there is no getter, and the result is not kept.
        set_config("BATTYPE", isLi ? "1" : "0");
    }

    public String GetWirelessEarphoneAddress() {
        return earphone_address;
    }

    public void SetWirelessEarphoneAddress(String address) {
        // Null is sent and stored as an empty value.
        if (set_config("EPADDR", address == null ? "" : address))
            earphone_address = address == null ? "" : address;
    }

    public boolean GetWirelessEarphoneEnable() {
        return earphone_enable;
    }

    public void SetWirelessEarphoneEnable(boolean value) {
        if (set_config("EPEN", value ? "1" : "0"))
            earphone_enable = value;
    }

    public int GetWirelessEarphoneAutoOffTime() {
        return earphone_auto_off_time;
    }

    public void SetWirelessEarphoneAutoOffTime(int minute) {
        if (set_config("EPOFF", String.valueOf(minute)))
            earphone_auto_off_time = minute;
    }

    //endregion
}
