/*
 * Wraps one Bluetooth link to a device, either a classic RFCOMM socket or a BLE GATT connection,
 * behind a single byte-stream API of blocking reads and writes. Connect picks the transport from
 * the device type. For BLE it may rescan first, then opens GATT and waits while
 * bluetoothGattCallback steps through service discovery, notification enable, the MTU request and
 * a priority request before clearing ble_connecting. BLE writes go into a chunk queue that is
 * drained one characteristic write at a time, and notifications fill a receive queue that ble_read
 * polls. Shared flags such as connected, connecting, connect_error, ble_connecting and
 * abort_connect coordinate the caller's thread with the callback threads, while Search runs a
 * separate name-filtered BLE scan reported through SearchCallback.
 */
package com.norlevo.childhealth.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BluetoothHelper {
    protected String TAG = "BluetoothHelper";
    private Context context;

    public final static String sdk_editor = "Morgan", sdk_date = "2021.12.29", sdk_version = "1.0";

    /**
     * Receives scan events. on_search_start is called synchronously from actionStartScan,
     * on_search_find once per scan result (so possibly many times for the same device), and
     * on_search_finished only when the scan fails.
     */
    public interface SearchCallback {
        void on_search_start();
        void on_search_find(BluetoothDevice device);
        void on_search_finished();
    }

    /**
     * Bound to the main looper; the GATT callback posts the delayed discoverServices call and the
     * final clearing of ble_connecting through it.
     */
    private final Handler handler;

    public BluetoothHelper(Context context){
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    private BluetoothAdapter mAdapter = null;
    private BluetoothDevice mDevice = null;
    private String[] search_filter = null;
    /**
     * Re-fetches the default adapter on every call and returns false when there is none or
     * Bluetooth is off; Connect and GetPairedDevices rely on this call to set mAdapter before they
     * use it.
     */
    public boolean CheckAdapter(){
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || !mAdapter.isEnabled())
            return false;
        return true;
    }


    private BluetoothLeScannerCompat btScanner;
    private List<ScanFilter> filterList = new ArrayList<>();
    /**
     * Builds one exact-name ScanFilter per entry, so a device whose name matches any entry is
     * reported. Both scan callbacks are stopped first so that an earlier search or connect scan
     * stops delivering results. Always returns true, and a null array throws from the loop.
     */
    public boolean Search(String[] search_filter, SearchCallback search_callback){
        btScanner = BluetoothLeScannerCompat.getScanner();
        filterList = new ArrayList<>();
        for (String s : search_filter) {
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(s).build();
            filterList.add(scanFilter);
        }
        btScanner.stopScan(bleScanCallback);
        btScanner.stopScan(bleConnectCallback);
        Log.e(TAG,"search");
        this.search_filter = search_filter;
        this.search_callback = search_callback;
        actionStartScan();
        return true;

    }

    /**
     * Needs btScanner and filterList to have been set by Search; the start callback fires right
     * after the scan is requested, not when results arrive.
     */
    private void actionStartScan() {
        btScanner.startScan(filterList,null,bleScanCallback);
        if (search_callback!=null)
            search_callback.on_search_start();
    }

    /**
     * Stops only the search scan, not a connect scan, and also cancels classic discovery if the
     * adapter is running it.
     */
    public void AbortSearch(){
        if (btScanner != null)
            btScanner.stopScan(bleScanCallback);
        if (mAdapter != null && mAdapter.isDiscovering())
            mAdapter.cancelDiscovery();
    }

    /**
     * Returns bonded devices whose name contains any of the given substrings. The break adds a
     * device once even if it matches several entries; for example, names {"ABC","AB"} add "ABC-1"
     * only once. Devices with a null name are skipped, and an unavailable adapter yields an empty
     * list.
     */
    public List<BluetoothDevice> GetPairedDevices(String[] search_name){
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        if (!CheckAdapter())
            return list;
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                for (int i=0; i<search_name.length; i++)
                    if (device.getName() != null && device.getName().contains(search_name[i])){
                        list.add(device);
                        break;
                    }
            }
        }
        return list;
    }


    /**
     * 0x0104 is 260, the MTU requested in onDescriptorWrite. ble_support_pkt_length starts at
     * 260-16 = 244, and onMtuChanged accepts only a negotiated MTU of 247, because 247-3 = 244.
     */
    private final static int mtu_size_max = 0x0104;
    /**
     * The standard Serial Port Profile UUID, used for the classic RFCOMM socket.
     */
    private final static String RFCOMM_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private final static String DATA_SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    /**
     * onServicesDiscovered looks this UUID up as ble_rx, the notifying characteristic this side
     * reads from, while RX_CHARACT_UUID becomes ble_tx, which this side writes to.
     */
    private final static String TX_CHARACT_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private final static String RX_CHARACT_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it makes the peer send notifications on ble_rx.
     */
    private final static String CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Guards the connected/connecting check-and-set in Connect, so that a second concurrent
     * Connect returns false instead of starting another link.
     */
    private Object connect_lock = new Object();
    private boolean connected = false, connecting = false, connect_error = false;
    /**
     * Milliseconds that every blocking read waits for enough buffered bytes before it throws.
     */
    private int read_timeout = 10000;
    private boolean is_classical_bt = true;
    private BluetoothSocket socket = null;
    private InputStream in_stream;
    private OutputStream out_stream;

    private BluetoothGatt ble_gatt = null;
    private bluetoothGattCallback ble_gatt_callback = new bluetoothGattCallback();
    private BluetoothGattCharacteristic ble_rx = null, ble_tx = null;

    /**
     * Largest chunk ble_send passes to one characteristic write; onMtuChanged sets it to the
     * negotiated MTU minus 3.
     */
    private int ble_support_pkt_length = mtu_size_max-16;

    /**
     * True while a chain of characteristic writes is in flight; only ble_send clears it, when it
     * finds the queue empty.
     */
    private boolean ble_tx_running = false;
    private Object ble_tx_mutex = new Object();
    /**
     * Parallel to ble_tx_pkt_list: entry i is how many bytes of array i have already been sent.
     * ble_tx_avaliable is the total of unsent bytes across all queued arrays.
     */
    private List<Integer> ble_tx_ptr = new ArrayList<>();
    private List<byte[]> ble_tx_pkt_list = new ArrayList<>();
    private int ble_tx_avaliable = 0;
    private byte[] ble_tx_data = null;

    private Object ble_rx_mutex = new Object();
    /**
     * Same layout as the transmit queue: entry i is the read offset into received array i, and
     * ble_rx_avaliable counts the unread bytes across all of them.
     */
    private List<Integer> ble_rx_ptr = new ArrayList<>();
    private List<byte[]> ble_rx_pkt_list = new ArrayList<>();
    private int ble_rx_avaliable = 0;

    /**
     * On any stream failure it marks the link down and throws a blank exception, so the cause is
     * only in the log.
     */
    private void classical_bt_write(byte[] data) throws Exception{
        try {
            out_stream.write(data);
            tx_size_cnt += data.length;
        }catch (Exception e){
            Log.e(TAG, "classical_bt_write(byte[] data) exception:" + e.getMessage());
            connected = false;
            throw new Exception("");
        }
    }
    /**
     * Polls available() every 10 ms until a byte arrives, read_timeout passes or connected clears.
     * A timeout or error sets connected false, which also ends ReadLine's loop. The timeout
     * exception is caught by the outer catch and rethrown, so it is logged twice.
     */
    private byte classical_bt_read() throws Exception{
        try {
            long tmo_time = System.currentTimeMillis() + read_timeout;
            while (System.currentTimeMillis() < tmo_time && in_stream.available() == 0 && connected)
                Thread.sleep(10);
            if (in_stream.available() > 0) {
                rx_size_cnt += 1;
                return (byte)in_stream.read();
            }
            else{
                Log.e(TAG, "classical_bt_read() timeout");
                connected = false;
                throw new Exception("");
            }
        }catch (Exception e){
            Log.e(TAG, "classical_bt_read() exception:" + e.getMessage());
            connected = false;
            throw new Exception("");
        }
    }
    /**
     * All-or-nothing: waits until all len bytes are buffered, then reads them in one call. For
     * example, with len 8 and only 5 bytes buffered at timeout, it throws and consumes nothing,
     * and the link is marked down.
     */
    private void classical_bt_read(byte[] data, int off, int len) throws Exception{
        try {
            long tmo_time = System.currentTimeMillis() + read_timeout;
            while (System.currentTimeMillis() < tmo_time && in_stream.available() < len && connected)
                Thread.sleep(10);
            if (in_stream.available() >= len) {
                rx_size_cnt += len;
                in_stream.read(data, off, len);
            }
            else{
                Log.e(TAG, "classical_bt_read(byte b[], int off, int len) timeout");
                connected = false;
                throw new Exception("");
            }
        }catch (Exception e){
            Log.e(TAG, "classical_bt_read(byte b[], int off, int len) exception:" + e.getMessage());
            connected = false;
            throw new Exception("");
        }
    }
    /**
     * Queues the caller's array itself, not a copy, so changing it before it is sent changes what
     * is sent. Only a call that finds no chain running starts ble_send; other calls just enqueue,
     * and later onCharacteristicWrite callbacks send their bytes.
     */
    private void ble_write(byte[] data)throws Exception{
        try {
            synchronized (ble_tx_mutex) {
                ble_tx_pkt_list.add(data);
                ble_tx_ptr.add(0);
                ble_tx_avaliable += data.length;
                if (ble_tx_running)
                    return;
                else
                    ble_tx_running = true;
            }
            ble_send();
        }catch (Exception e){
            Log.e(TAG, "ble_write(byte[] data) exception:" + e.getMessage());
            throw new Exception("");
        }
    }

    /**
     * Cuts the next chunk of up to ble_support_pkt_length bytes across queued arrays, advancing or
     * removing the head entries. For example, with a queue of [300 bytes, 10 bytes] and a 244-byte
     * limit, the first call sends 244 bytes of the first array. The next call sends its remaining
     * 56 bytes plus all 10 bytes of the second array. An empty queue clears ble_tx_running and
     * ends the chain, and exceptions are only logged.
     */
    private void ble_send(){
        try {
            synchronized (ble_tx_mutex) {
                // This is the only exit that ends the write chain; every other path issues a write
                // whose completion calls ble_send again.
                if (ble_tx_avaliable == 0) {
                    ble_tx_running = false;
                    return;
                }
                int data_length = ble_tx_avaliable;
                if (data_length >= ble_support_pkt_length)
                    data_length = ble_support_pkt_length;
                ble_tx_avaliable = ble_tx_avaliable - data_length;
                ble_tx_data = new byte[data_length];
                int pkt_off = 0;
                while (data_length > 0) {
                    int left_len = ble_tx_pkt_list.get(0).length - ble_tx_ptr.get(0);
                    if (data_length >= left_len) {
                        System.arraycopy(ble_tx_pkt_list.get(0), ble_tx_ptr.get(0), ble_tx_data, pkt_off, left_len);
                        pkt_off += left_len;
                        data_length = data_length - left_len;
                        ble_tx_pkt_list.remove(0);
                        ble_tx_ptr.remove(0);
                    } else {
                        System.arraycopy(ble_tx_pkt_list.get(0), ble_tx_ptr.get(0), ble_tx_data, pkt_off, data_length);
                        ble_tx_ptr.set(0, ble_tx_ptr.get(0) + data_length);
                        data_length = 0;
                    }
                }
                // The write type was set to no-response in onServicesDiscovered; completion still
                // arrives in onCharacteristicWrite, which sends the next chunk.
                ble_tx.setValue(ble_tx_data);
                ble_gatt.writeCharacteristic(ble_tx);
                // Counts bytes handed to the stack per chunk, not per WriteBytes call.
                tx_size_cnt += ble_tx_data.length;
            }
        }catch (Exception e){
            Log.e(TAG, "ble_send() exception:" + e.getMessage());
        }
    }

    /**
     * Polls the unread count under the lock every 10 ms, then takes one byte from the head array
     * and drops that array once its last byte is read. Unlike the classic read, a timeout here
     * throws without clearing connected.
     */
    private byte ble_read()throws Exception{
        try {
            long tmo_time = System.currentTimeMillis() + read_timeout;
            int avaliable = 0;
            while (System.currentTimeMillis() < tmo_time && connected) {
                synchronized (ble_rx_mutex) {
                    avaliable = ble_rx_avaliable;
                }
                if (avaliable > 0)
                    break;
                Thread.sleep(10);
            }
            if (avaliable > 0) {
                try {
                    synchronized (ble_rx_mutex) {
                        ble_rx_avaliable--;
                        byte dat = ble_rx_pkt_list.get(0)[ble_rx_ptr.get(0)];
                        if (ble_rx_ptr.get(0) + 1 == ble_rx_pkt_list.get(0).length) {
                            ble_rx_pkt_list.remove(0);
                            ble_rx_ptr.remove(0);
                        } else
                            ble_rx_ptr.set(0, ble_rx_ptr.get(0) + 1);
                        return dat;
                    }
                }catch (Exception e){
                    Log.e(TAG, "read() exception:" + e.getMessage());
                    throw new Exception("");
                }
            }
            else{
                Log.e(TAG, "read() timeout");
                throw new Exception("");
            }
        }catch (Exception e){
            Log.e(TAG, "read() exception:" + e.getMessage());
            throw new Exception("");
        }
    }
    /**
     * All-or-nothing like the classic version: it copies only once len bytes are queued, spanning
     * several received arrays if needed. For example, with len 5 and arrays of 3 and 4 bytes, it
     * takes all 3 bytes of the first and 2 of the second, leaving that array's offset at 2.
     */
    private void ble_read(byte[] data, int off, int len)throws Exception{
        try {
            long tmo_time = System.currentTimeMillis() + read_timeout;
            int avaliable = 0;
            while (System.currentTimeMillis() < tmo_time && connected) {
                synchronized (ble_rx_mutex){
                    avaliable = ble_rx_avaliable;
                }
                if (avaliable >= len)
                    break;
                Thread.sleep(10);
            }
            if (avaliable >= len) {
                synchronized (ble_rx_mutex) {
                    ble_rx_avaliable = ble_rx_avaliable - len;
                    while (len > 0) {
                        int left_len = ble_rx_pkt_list.get(0).length - ble_rx_ptr.get(0);
                        if (len >= left_len) {
                            System.arraycopy(ble_rx_pkt_list.get(0), ble_rx_ptr.get(0), data, off, left_len);
                            off += left_len;
                            len = len - left_len;
                            ble_rx_pkt_list.remove(0);
                            ble_rx_ptr.remove(0);
                        } else {
                            System.arraycopy(ble_rx_pkt_list.get(0), ble_rx_ptr.get(0), data, off, len);
                            ble_rx_ptr.set(0, ble_rx_ptr.get(0) + len);
                            len = 0;
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "read(byte b[], int off, int len) timeout");
                throw new Exception("");
            }
        }catch (Exception e){
            Log.e(TAG, "read(byte b[], int off, int len) exception:" + e.getMessage());
            throw new Exception("");
        }
    }
    /**
     * Called from onCharacteristicChanged with the notification value, which it keeps by
     * reference; a null value is ignored.
     */
    private void ble_recv(byte[] data){
        if (data == null)
            return;
        synchronized (ble_rx_mutex) {
            ble_rx_pkt_list.add(data);
            ble_rx_ptr.add(0);
            ble_rx_avaliable += data.length;
        }
        rx_size_cnt += data.length;
    }
    /**
     * Accepts a MAC address string or a BluetoothDevice; any other type, an existing or ongoing
     * connection, or an unavailable adapter returns false. It blocks for the whole setup, up to
     * about 10 s per wait. The BLE path only finishes via runnables posted to the main looper, so
     * calling it on the main thread leaves ble_connecting set until the wait times out.
     */
    public boolean Connect(Object address){
        try{
            synchronized (connect_lock) {
                if (connected || connecting)
                    return false;
                if (!CheckAdapter())
                    return false;
                if (address instanceof String)
                    mDevice = mAdapter.getRemoteDevice((String) address);
                else if (address instanceof BluetoothDevice)
                    mDevice = (BluetoothDevice) address;
                else
                    return false;
                connecting = true;
            }
            connect_error = false;
            // Only DEVICE_TYPE_CLASSIC uses RFCOMM; LE, dual-mode and unknown devices all take the
            // BLE path.
            if (mDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC){/*经典蓝牙*/
                is_classical_bt = true;
                try {
                    // An insecure RFCOMM socket with the Serial Port Profile UUID; connect()
                    // blocks until it succeeds or throws.
                    socket  = mDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(RFCOMM_UUID));
                    socket.connect();
                    out_stream = socket.getOutputStream();
                    in_stream = socket.getInputStream();
                }catch(Exception e){
                    connect_error = true;
                    Log.e(TAG,"Connect Exception " + e.getMessage());
                }

                // On failure, Disconnect closes whatever socket was created, so the next Connect
                // starts clean.
                if (connect_error) {
                    Disconnect();
                    synchronized (connect_lock) {
                        connecting = false;
                    }
                }
                else{
                    synchronized (connect_lock) {
                        connecting = false; connected = true;
                    }
                }
                return connected;
            }
            else{/*低功耗蓝牙*/
                is_classical_bt = false;
                try {
                    // ble_connecting stays true until a GATT callback either finishes setup or
                    // reports an error; abort_connect lets Disconnect break the waits below.
                    abort_connect = false;
                    ble_connecting = true;

                    btScanner = BluetoothLeScannerCompat.getScanner();
                    // Only string addresses are first scanned for by name and address; a device
                    // found within 10 s lets the connect proceed. BluetoothDevice arguments skip
                    // the scan.
                    if (address instanceof String) {
                        bleScanSuccess = false;
                        ScanFilter scanFilter =
                                new ScanFilter.Builder()
                                        .setDeviceName(mDevice.getName())
                                        .setDeviceAddress(mDevice.getAddress())
                                        .build();

                        List<ScanFilter> filterList = new ArrayList<>();
                        filterList.add(scanFilter);

                        btScanner.startScan(filterList, null, bleConnectCallback);
                        Log.e(TAG,"蓝牙扫描 开始");
                        long tmo_time = System.currentTimeMillis() + 10000;
                        // Spins until bleConnectCallback sets bleScanSuccess, 10 s pass, or
                        // Disconnect sets abort_connect.
                        while (!bleScanSuccess && System.currentTimeMillis() < tmo_time && !abort_connect) {
                        }
                        //没有扫描到
                        if (!bleScanSuccess || abort_connect) {
                            btScanner.stopScan(bleScanCallback);
                            btScanner.stopScan(bleConnectCallback);
                            Disconnect();
                            synchronized (connect_lock) {
                                connecting = false;
                            }
                            return false;
                        }
                    }

                    // On API 26 and later, the overload with a PHY mask is used to request the 1M
                    // PHY.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.e(TAG, "gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE, PHY_LE_1M_MASK)");
                        ble_gatt = mDevice.connectGatt(context, false, ble_gatt_callback, BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK);
                    } else {
                        Log.e(TAG, "gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE)");
                        ble_gatt = mDevice.connectGatt(context, false, ble_gatt_callback, BluetoothDevice.TRANSPORT_LE);
                    }
                }catch(Exception e){
                    connect_error = true;
                    Log.e(TAG,"Connect Exception " + e.getMessage());
                }

                // Waits up to 10 s for the callback chain (discovery, descriptor write, MTU,
                // priority delay) to clear ble_connecting.
                if (!connect_error && ble_gatt != null) {
                    long tmo_time = System.currentTimeMillis() + 10000;
                    while (ble_connecting && System.currentTimeMillis() < tmo_time && !abort_connect)
                        try { Thread.sleep(10); }catch (Exception e){}
                }

                if (address instanceof String){
                    btScanner.stopScan(bleScanCallback);
                    btScanner.stopScan(bleConnectCallback);
                    Log.e(TAG,"蓝牙扫描-停止");
                }


                // ble_connecting still true here means the setup timed out; any failure path tears
                // the GATT down via Disconnect.
                if (connect_error || ble_connecting || ble_gatt == null){
                    Disconnect();
                    synchronized (connect_lock) {
                        connecting = false;
                    }
                }
                else {
                    // Both queues are emptied so that no bytes left from an earlier link are
                    // delivered or sent on this one.
                    ble_tx_pkt_list.clear();
                    ble_tx_ptr.clear();
                    ble_tx_avaliable = 0;
                    ble_tx_running = false;
                    ble_rx_pkt_list.clear();
                    ble_rx_ptr.clear();
                    ble_rx_avaliable = 0;

                    synchronized (connect_lock) {
                        connecting = false; connected = true;
                    }
                }

                return connected;
            }
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Chooses the transport from is_classical_bt, which the last Connect set and which starts as
     * true. For BLE it sets abort_connect to break Connect's waits, then requests a disconnect. It
     * waits up to 10 s for onConnectionStateChange to clear connected before closing and releasing
     * the GATT.
     */
    void Disconnect(){
        try {
            if (is_classical_bt){
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
            else{
                abort_connect = true;
                if (ble_gatt != null) {
                    ble_gatt.disconnect();
                    try{
                        long tmo_time = System.currentTimeMillis() + 10000;
                        while (System.currentTimeMillis() < tmo_time && connected)
                            Thread.sleep(10);
                    }catch (Exception e){}
                    connected = false;
                    if (ble_gatt != null)
                        ble_gatt.close();
                    ble_gatt = null;
                    ble_rx = null;
                    ble_tx = null;
                }
            }
        } catch (IOException e) { }
        // Clears connected in every case, including when closing the socket threw.
        synchronized (connect_lock){
            connected = false;
        }
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Bytes that can be read without blocking; returns 0 when disconnected.
     */
    public int ReadAvaliable(){
        if (!connected)
            return 0;
        if (is_classical_bt){
            try { return in_stream.available(); }catch (Exception e){ return 0; }
        }
        else
            return ble_rx_avaliable;
    }
    /**
     * Bytes queued for BLE that are not yet handed to a write; classic writes go straight to the
     * stream, so 0 is returned for them.
     */
    public int WritePending(){
        if (!connected)
            return 0;
        if (is_classical_bt)
            return 0;
        else
            return ble_tx_avaliable;
    }

    /**
     * Reads until '\r'. '\n' and any byte <= 0 are dropped, which includes 0x80-0xFF because Java
     * bytes are signed, but the '\r' itself is appended. If read_nc is set, one more byte is
     * consumed and discarded. For example, "OK\r\n" with read_nc true returns "OK\r" and also
     * consumes the '\n'. Read timeouts propagate, and a lost link makes it throw.
     */
    public String ReadLine(boolean read_nc)throws Exception {
        byte c;
        StringBuffer temp = new StringBuffer();
        do {
            if (is_classical_bt)
                c = classical_bt_read();
            else
                c = ble_read();
            if (c > 0 && c != ('\n'))
                temp = temp.append((char) c);
            if (c == '\r') {
                if (read_nc) {
                    if (is_classical_bt)
                        classical_bt_read();
                    else
                        ble_read();
                }
                return temp.toString();
            }
        } while (connected);
        throw new Exception("");
    }
    /**
     * Discards lines until one contains resp; it ends only by returning or by an exception from
     * ReadLine. For example, with resp "OK" and lines "BUSY\r" and "OK\r", it returns "OK\r".
     */
    public String WaitResponse(String resp) throws Exception {
        do{
            String str = ReadLine(true);
            if (str.contains(resp))
                return str;
        }while (true);
    }
    /**
     * Throws when the link is down after the read, even if the requested bytes were copied.
     */
    byte[] ReadBytes(int len) throws Exception {
        byte[] dat = new byte[len];
        if (is_classical_bt)
            classical_bt_read(dat,0, len);
        else
            ble_read(dat,0, len);
        if (!connected)
            throw new Exception("");
        return dat;
    }
    public void WriteStr(String str)throws Exception{
        // Encoded with the platform default charset.
        byte[] data = str.getBytes();
        if (is_classical_bt)
            classical_bt_write(data);
        else
            ble_write(data);
    }
    public void WriteBytes(byte[] data)throws Exception{
        if (is_classical_bt)
            classical_bt_write(data);
        else
            ble_write(data);
    }

    /**
     * Cumulative since construction and never reset here. BLE tx counts bytes per sent chunk, BLE
     * rx counts per notification received, and classic rx counts bytes actually consumed.
     */
    public int tx_size_cnt = 0, rx_size_cnt = 0;
    public Object searching_mutex = new Object();
    public int searching = 0;
    private SearchCallback search_callback = null;
    /**
     * Set by both scan callbacks and reset by Connect before its scan; Connect's wait loop reads
     * it.
     */
    private boolean bleScanSuccess = false;

    /**
     * Reports every result to search_callback and also sets bleScanSuccess.
     */
    private ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();

            if (search_callback != null)
                search_callback.on_search_find(device);
            bleScanSuccess = true;
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (search_callback != null)
                search_callback.on_search_finished();
        }
    };

    /**
     * Reads mDevice set by Connect; only a result with the same address counts, and then both
     * scans are stopped.
     */
    private ScanCallback bleConnectCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result.getDevice().getAddress().equals(mDevice.getAddress())){
                Log.e(TAG,"蓝牙扫描-找到目标设备");
                btScanner.stopScan(bleScanCallback);
                btScanner.stopScan(bleConnectCallback);
                bleScanSuccess = true;
            }
            else {
                Log.e(TAG,"蓝牙扫描-其他设备:"+result.getDevice().getAddress() + " 目标:"+mDevice.getAddress());
            }
        }
    };

    /**
     * ble_connected records whether GATT reached the connected state, so a later disconnect can be
     * told apart from a failed connect attempt.
     */
    private boolean ble_connecting = false, abort_connect = false, ble_connected = false;
    /**
     * Drives BLE setup as a chain: connected, then discoverServices, then onServicesDiscovered
     * writes the descriptor. onDescriptorWrite then requests the MTU, and onMtuChanged clears
     * ble_connecting after a delay. Any failure sets connect_error and clears ble_connecting so
     * that Connect stops waiting.
     */
    private final class bluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "onConnectionStateChange connected");
                ble_connected = true;
                int bondState = gatt.getDevice().getBondState();
                int delayWhenBonding = 0;
                if (bondState == BluetoothDevice.BOND_BONDED)
                    delayWhenBonding = 1600;
                handler.postDelayed(() -> {
                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                        gatt.discoverServices();
                    }
                }, delayWhenBonding);
            } else {
                connected = false;
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e(TAG, "onConnectionStateChange disconnectd");
                    boolean isConnected = ble_connected;
                    ble_connected = false;
                    if (ble_connecting) {
                        connect_error = true;
                        ble_connecting = false;
                        Log.e(TAG, "connect failed");
                    } else
                        Log.e(TAG, "disconnected");
                    if (isConnected || status == BluetoothGatt.GATT_SUCCESS)
                        return;
                }
                connect_error = true;
                ble_connecting = false;
                Log.e(TAG, "connect error");
            }
        }
        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Setup fails unless the data service has both characteristics, ble_rx notifies and
            // its descriptor write was issued, and ble_tx supports both write kinds. Success
            // leaves ble_connecting set, and the chain continues in onDescriptorWrite.
            boolean writeNoResponse = true, notifications = true;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                connect_error = true;
                ble_connecting = false;
                Log.e(TAG, "service discover failed");
            } else {
                Log.e(TAG, "onServicesDiscovered success");
                BluetoothGattService dataService = gatt.getService(UUID.fromString(DATA_SERVICE_UUID));
                if (dataService != null) {
                    ble_tx = dataService.getCharacteristic(UUID.fromString(RX_CHARACT_UUID));
                    ble_rx = dataService.getCharacteristic(UUID.fromString(TX_CHARACT_UUID));
                } else {
                    ble_tx = null; ble_rx = null;
                }
                if (ble_tx ==null || ble_rx ==null) {
                    connect_error = true;
                    ble_connecting = false;
                    Log.e(TAG, "tx or rx Characteristics not exist");
                } else {
                    if ((ble_rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        notifications = false;
                        Log.e(TAG, "no NOTIFY property");
                    } else {
                        ble_gatt.setCharacteristicNotification(ble_rx, true);
                        BluetoothGattDescriptor cccd = ble_rx.getDescriptor(UUID.fromString(
                                CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID));
                        if (cccd != null) {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BluetoothGattCharacteristic rx = cccd.getCharacteristic();
                            // writeDescriptor on older platform versions takes its write type from
                            // the parent characteristic, so it is forced to default (with
                            // response) for this write and then restored.
                            int writeType = rx.getWriteType();
                            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            boolean success = gatt.writeDescriptor(cccd);
                            rx.setWriteType(writeType);
                            if (!success) {
                                notifications = false;
                                Log.e(TAG, "writeDescriptor failed");
                            }
                        } else {
                            notifications = false;
                            Log.e(TAG, "getDescriptor failed");
                        }
                    }
                    // Both property bits are required. For example, a characteristic with only
                    // PROPERTY_WRITE masks to WRITE alone, which does not equal the pair, so setup
                    // fails.
                    if ((ble_tx.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) !=
                            (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                        writeNoResponse = false;
                        Log.e(TAG, "no WRITE_NO_RESPONSE or WRITE property");
                    } else
                        ble_tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if (!notifications || !writeNoResponse) {
                        connect_error = true;
                        ble_connecting = false;
                    }
                }
            }
        }
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onDescriptorWrite success");
                gatt.requestMtu(mtu_size_max);
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                connect_error = true;
                ble_connecting = false;
                Log.e(TAG, "onDescriptorWrite auth error while bonding");
            } else {
                connect_error = true;
                ble_connecting = false;
                Log.e(TAG, "onDescriptorWrite error");
            }
        }
        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ble_support_pkt_length = mtu - 3;
                Log.e(TAG, "onMtuChanged " + ble_support_pkt_length);
                if (ble_support_pkt_length == mtu_size_max-16) {
                    if (gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH))
                        handler.postDelayed(() -> ble_connecting = false, 1000);
                    else
                        handler.postDelayed(() -> ble_connecting = false, 1000);
                } else {
                    connect_error = true;
                    ble_connecting = false;
                    Log.e(TAG, "mtu size error");
                }
            } else {
                connect_error = true;
                ble_connecting = false;
                Log.e(TAG, "onMtuChanged failed");
            }
        }
        // Hidden in the public SDK, so it cannot be marked as an override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // Only logs the new connection parameters; no connection state changes here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onConnectionUpdated success , interval: " + interval + ", latency: " + latency + ", timeout: " + timeout);
            } else if (status ==  59) {
                Log.e(TAG, "onConnectionUpdated received status: Unacceptable connection interval, interval: " + interval + ", latency: " + latency + ", timeout: " + timeout);
            } else {
                Log.e(TAG, "onConnectionUpdated received status: " + status + ", interval: " + interval + ", latency: " + latency + ", timeout: " + timeout);
            }
        }
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each finished write sends the next chunk, which keeps the send chain going. After
            // an authentication failure the chain stops and ble_tx_running stays set.
            if (characteristic == ble_tx && connected && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                ble_send();
        }
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic == ble_rx)
                ble_recv(characteristic.getValue());
        }
    }


}
