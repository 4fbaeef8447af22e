/*
 * Wraps the default Bluetooth adapter behind a lazily created shared instance. Adapter calls come
 * back as boolean, string or JSON results, and system Bluetooth broadcasts are forwarded to every
 * registered PluginCallback.BluetoothCallback. Callers get the instance, then call
 * registerBluetoothReceiver with a callback before they rely on events; unregisterReceiver drops
 * the receiver and all callbacks. The broadcast receiver adds and removes devices in a shared
 * connected-device list, the profile service listener seeds that list from the A2DP and profile 4
 * proxies, and getConnectedDeviceNameList reads it. getConnectionState, isConnected,
 * cancelBondProcess and removeBond are reached through reflection.
 */
package com.welrato.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welrato.DeviceManager.PluginCallback;
import com.welrato.Utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙相关功能，为外部提供操作的接口
 */
public class DpvrBluetoothManager{

    /**
     * Created by the first getInstance call using that call's context; contexts passed on later
     * calls are ignored.
     */
    private static DpvrBluetoothManager bluetoothManager;
    /**
     * Looper handler passed to registerReceiver, so onReceive and every callback run on its
     * thread.
     */
    private Handler mHandler;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Overwritten by each profile proxy that connects, so with two profiles requested it holds
     * whichever connected last.
     */
    private BluetoothProfile mProxy;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Listeners notified of each broadcast event; add does not check for duplicates, so a callback
     * registered twice is notified twice.
     */
    private List<PluginCallback.BluetoothCallback> callbackList = new ArrayList<>();
    /*蓝牙广播是否已经注册*/
    private boolean isRegistered = false;
    /**
     * Devices treated as connected, matched by address; broadcast connections go to the front,
     * proxy-seeded devices to the end.
     */
    private List<BluetoothDevice> connectedDeviceList = new ArrayList<>();
    private BluetoothProfile.ServiceListener listener = new remoteDeviceServiceListener();
    private static final String TAG = "DpvrManager_Bluetooth:";

    /**
     * Passed as the bond state to OnBtDeviceBondCallback when connectBluetoothDevice refuses a
     * device class; 13 lies outside the bond states BOND_NONE..BOND_BONDED (10-12).
     */
    private int BLUETOOTH_NOT_SUPPORT = 13;   // 自定义蓝牙不支持的状态码

    /**
     * Returns the shared manager and builds it only when none exists yet.
     */
    public static DpvrBluetoothManager getInstance(Context context){
        if (bluetoothManager == null){
            bluetoothManager = new DpvrBluetoothManager(context);
        }
        return bluetoothManager;
    }

    /**
     * Both proxy requests complete asynchronously in remoteDeviceServiceListener, which fills
     * connectedDeviceList. Without an adapter no proxy is requested and most methods return false
     * or null.
     */
    public DpvrBluetoothManager(Context context){
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(mContext, listener, BluetoothProfile.A2DP);
            // 4: 输入设备 profile
            mBluetoothAdapter.getProfileProxy(mContext, listener, 4);
        }
        // Handler needs a non-null looper, so a thread without one falls back to the main looper
        // and callbacks then run on the main thread.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
    }

    /**
     * 注册广播
     * 在使用功能之前必须先进行注册广播
     * @param context 上下文
     */
    public void registerBluetoothReceiver(Context context,PluginCallback.BluetoothCallback callback){
        // The callback is added before the registration check, so later callers still join the
        // event stream; a null callback only triggers registration.
        if (callback != null){
            callbackList.add(callback);
        }
        // Only the first call registers the receiver; later calls just add their callback.
        if (isRegistered) {
            return;
        }
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        //进行注册之后需要手动取消注册
        context.registerReceiver(bluetoothReceiver,intentFilter,null,mHandler);
        // Set only after registerReceiver returns, so a registration that throws leaves the flag
        // false and a later call tries again.
        isRegistered = true;
    }

    /**
     * The finally block resets state even when unregistering throws, for example when the receiver
     * was never registered with this context. A later registerBluetoothReceiver then registers
     * afresh, and callbacks must be added again.
     */
    public void unregisterReceiver(Context context){
        try {
            if (bluetoothReceiver != null) {
                context.unregisterReceiver(bluetoothReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isRegistered = false;
            callbackList.clear();
        }
    }

    /*get connected device name list*/
    public String[] getConnectedDeviceNameList() {
        // Returns an empty array rather than null when nothing is connected.
        if (connectedDeviceList.isEmpty())
            return new String[0];

        int nLen = connectedDeviceList.size();
        Log("connectedDeviceList size = " + nLen);

        String[] names = new String[nLen];
        // Order follows connectedDeviceList: if A connects and then B, the result is [B, A]. An
        // entry is null when getName has no name.
        for (int i = 0; i < nLen; ++i) {
            BluetoothDevice dev = connectedDeviceList.get(i);
            names[i] = dev.getName();
        }

        return names;
    }

    /**
     * Matches by address rather than object identity and removes the first match only; a device
     * that is not listed is ignored.
     */
    private void RemoveConnectedDevice(final BluetoothDevice device) {
        for (int i = 0; i < connectedDeviceList.size(); ++i) {
            if (connectedDeviceList.get(i).getAddress().equals(device.getAddress())) {
                connectedDeviceList.remove(i);
                break;
            }
        }
    }

    /**
     * Moves the device to the front without duplicating it: A reconnecting in [B, A] gives [A, B].
     */
    private void AddConnectedDevice(final BluetoothDevice device) {
        RemoveConnectedDevice(device);
        connectedDeviceList.add(0, device);
    }

    private void Log(String msg){
        LogUtil.i(TAG,msg);
    }

    /**
     * 设置蓝牙是否可用
     * @param enable 是否开启蓝牙功能 true开启，false关闭
     */
    public boolean setBluetoothEnabled(boolean enable) {
        Log("setBluetoothEnabled : " + enable);
        // Returns false when there is no adapter.
        if (mBluetoothAdapter == null){
            return false;
        }
        // 请求状态
        if (enable) {
            // 未启用-> 启用
            if (!mBluetoothAdapter.isEnabled()) {
                // Returns whether the change was accepted, not completed; the final state arrives
                // as ACTION_STATE_CHANGED through OnBtLocalStateCallback.
                return mBluetoothAdapter.enable();
            }

        } else {
            //已启用->关闭
            if (mBluetoothAdapter.isEnabled()) {
                return mBluetoothAdapter.disable();
            }
        }
        // Reached when the adapter already matches the request, for example enable true while on;
        // nothing is changed.
        return true;
    }

    /**
     * 返回本机蓝牙是否可用
     */
    public boolean isBluetoothEnabled() {
        if (this.mBluetoothAdapter != null) {
            return this.mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Get bluetooth state
     * @return BluetoothAdapter.STATE_OFF:10;BluetoothAdapter.STATE_TURNING_ON:11;BluetoothAdapter.STATE_ON:12;BluetoothAdapter.STATE_TURNING_OFF:13
     */
    public int getBluetoothState(){
        if (mBluetoothAdapter == null){
            // With no adapter the radio is reported as STATE_OFF (10) rather than as an error.
            return BluetoothAdapter.STATE_OFF;
        }
        return  mBluetoothAdapter.getState();
    }

    /**
     * 获取本机蓝牙名称
     */
    public String getLocalName() {
        if (mBluetoothAdapter == null) {
            return null;
        }
        String name = mBluetoothAdapter.getName();
        return name;
    }

    /**
     * 修改本机蓝牙名称
     * @param name 要更改的名称
     */
    public boolean setLocalName(String name) {
        // Rejects null and empty names; the null test comes after equals, and that works because
        // "".equals(null) is false.
        if (mBluetoothAdapter == null || "".equals(name) || name == null) {
            return false;
        }
        return mBluetoothAdapter.setName(name);
    }

    /**
     * 获取蓝牙是否正在扫描
     */
    public boolean isDiscovering() {
        if (mBluetoothAdapter == null) {
            return false;
        }

        return mBluetoothAdapter.isDiscovering();// 正在扫描...
    }

    /**
     * 开始扫描附近的蓝牙，若正在扫描则先取消再重新开始
     */
    public boolean startDiscovery() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        // Restarts a running scan so that a new full discovery begins; callbacks may see a
        // finished event before the new started one.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        return mBluetoothAdapter.startDiscovery();
    }

    /**
     * 取消扫描附近蓝牙
     * */
    public boolean cancelDiscovery() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        // An idle adapter counts as success.
        if (mBluetoothAdapter.isDiscovering()) {
            return mBluetoothAdapter.cancelDiscovery();
        } else {
            return true;
        }
    }

    /**
     * 获取已配对的蓝牙设备，以json格式返回
     */
    public String getBluetoothBondedDevices() {
        // Returns null when there is no adapter or getBondedDevices yields null, and "[]" when
        // there are no bonds.
        if (mBluetoothAdapter == null) {
            return null;
        }
        List<DpvrBluetoothBondDevice> device_list = new ArrayList<>();
        Set<BluetoothDevice> device_set = mBluetoothAdapter.getBondedDevices();
        if (device_set != null) {
            for (BluetoothDevice device : device_set) {
                DpvrBluetoothBondDevice mDevice = new DpvrBluetoothBondDevice();
                mDevice.name = device.getName();
                mDevice.address = device.getAddress();
                // The raw device type from getType, unlike getConnectedDevices, which fixes it to
                // classic.
                mDevice.type = device.getType();
                device_list.add(mDevice);
            }
            Log("getBluetoothBondedDevices:" + JSON.toJSONString(device_list));
            return JSON.toJSONString(device_list);
        }
        return null;
    }

	 /*返回已连接的蓝牙设备，以json格式返回
     */
    public String getConnectedDevices() {
        // The result stays "" rather than "[]" when the adapter is not STATE_CONNECTED or
        // reflection fails. With no adapter, invoke throws and the catch returns "".
        String json = "";
        List<DpvrBluetoothBondDevice> mDeviceList = new ArrayList<>();

        try {
            // Reflective lookup; any failure here goes to the catch and leaves the empty string.
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            method.setAccessible(true);
            int state = (int) method.invoke(mBluetoothAdapter);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log("BLUETOOTH Manager BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                // Connected devices are drawn only from bonded ones, and connectedDeviceList is
                // neither read nor changed.
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    isConnectedMethod.setAccessible(true);
                    boolean isConnected = (boolean)isConnectedMethod.invoke(device);
                    if (isConnected) {
                        Log("BLUETOOTHManager connected device:" + device.getName());
                        DpvrBluetoothBondDevice mDevice = new DpvrBluetoothBondDevice();
                        mDevice.name = device.getName();
                        mDevice.address = device.getAddress();
                        // Always reported as DEVICE_TYPE_CLASSIC, whatever the device's real type.
                        mDevice.type = BluetoothDevice.DEVICE_TYPE_CLASSIC;
                        mDeviceList.add(mDevice);
                    }
                }
                json = JSON.toJSONString(mDeviceList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 与设备进行配对
     */
    public boolean connectBluetoothDevice(String address) {

        // Pairs rather than connects. It returns whether bonding started, and the outcome arrives
        // later as ACTION_BOND_STATE_CHANGED through OnBtDeviceBondCallback.
        if (mBluetoothAdapter == null ||address == null || "".equals(address)){
            return false;
        }

        // A running scan is stopped first so that bonding does not run alongside discovery.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // A malformed address makes getRemoteDevice throw IllegalArgumentException, and nothing
        // here catches it.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            BluetoothClass temp = device.getBluetoothClass();
            // 0x0400 and 0x0500 equal BluetoothClass.Device.Major.AUDIO_VIDEO and PERIPHERAL.
            // A device whose class is not known yet (not discovered or cached) is not supported.
            boolean support = temp != null && (temp.getMajorDeviceClass() == 0x0400 || temp.getMajorDeviceClass() == 0x0500);//仅支持音视频设备和外设
            if (support) {
                // BOND_NONE and unknown states bond directly. BOND_BONDING cancels the running
                // process and falls through. BOND_BONDED removes the bond, then bonds again.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                    default:
                        return device.createBond();
                    // There is no break, so after the cancel, control falls into the BOND_BONDED
                    // case and removeBond also runs before createBond.
                    case BluetoothDevice.BOND_BONDING://正在配对时先取消配对过程
                        try {
                            Class<?> cls = Class.forName("android.bluetooth.BluetoothDevice");
                            Method cancelBondProcessMethod = cls.getDeclaredMethod("cancelBondProcess");
                            cancelBondProcessMethod.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    case BluetoothDevice.BOND_BONDED:
                        try {
                            // 先移除配对再重新配对
                            Class<?> cls = Class.forName("android.bluetooth.BluetoothDevice");
                            Method removeBondMethod = cls.getDeclaredMethod("removeBond");
                            removeBondMethod.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reflection failures above are only printed, so createBond still runs
                        // even if removeBond was never invoked.
                        return device.createBond();
                }
            } else {
                // An unsupported class makes no bond attempt; each callback receives
                // BLUETOOTH_NOT_SUPPORT as the bond state, and the method returns false.
                for (int i=0;i<callbackList.size();i++){
                    callbackList.get(i).OnBtDeviceBondCallback(device.getName(), device.getAddress(), BLUETOOTH_NOT_SUPPORT);
                }
            }
        }
        return false;
    }

    /**
     * 删除配对设备
     */
    public boolean removeBluetoothDevice(String address) {

        if (mBluetoothAdapter == null){
            return false;
        }

        // Stays false if the lookup or the call fails; otherwise it holds what removeBond
        // returned.
        boolean value = false;
        BluetoothDevice devie = mBluetoothAdapter.getRemoteDevice(address);
        if (devie != null) {
            try {
                // getMethod finds public methods only, including inherited ones, whereas
                // connectBluetoothDevice uses getDeclaredMethod.
                Method m = Class.forName("android.bluetooth.BluetoothDevice").getMethod("removeBond");
                m.setAccessible(true);
                value = (Boolean) m.invoke(devie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Inner class, so it can update connectedDeviceList and reach callbackList of the enclosing
     * manager.
     */
    class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and intents without an action, since the switch needs a
            // non-null string.
            if (intent == null || TextUtils.isEmpty(intent.getAction())){
                return;
            }
            Log("action:" + intent.getAction());
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED://连接状态改变广播
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                    int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
                    Log("name:" + device.getName() + "preState:" + preState + "currentState:" + currentState);
                    // Only CONNECTED and DISCONNECTED change the list; CONNECTING and
                    // DISCONNECTING are only forwarded.
                    if (currentState == BluetoothAdapter.STATE_CONNECTED) {
                        Log("Bluetooth manager from android add bt:" + device.getName());
                        AddConnectedDevice(device);
                    } else if (currentState == BluetoothAdapter.STATE_DISCONNECTED) {
                        Log("Bluetooth manager from android remove bt:" + device.getName());
                        RemoveConnectedDevice(device);
                    }
                    // Callbacks receive the raw previous and current states, with -1 where an
                    // extra is missing.
                    for (int i=0;i<callbackList.size();i++){
                        callbackList.get(i).OnBtDeviceConnectionStateCallback(
                                device.getName(),device.getAddress(),preState,currentState);
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:// 本地蓝牙状态改变
                    // A missing extra gives 0, which matches none of the adapter states 10-13.
                    int localState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    for (int i=0;i<callbackList.size();i++){
                        callbackList.get(i).OnBtLocalStateCallback(localState);
                    }
                    Log("bluetooth state is " + localState);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:// 查找开始
                    Log("start discovery devices");
                    for (int i=0;i<callbackList.size();i++){
                        // Scan events share one callback: (true, null) means started, (false,
                        // null) means finished, and (true, json) is one found device.
                        callbackList.get(i).OnBtLocalScanCallback(true,null);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:// 搜索完毕
                    Log("finish discovery devices");
                    for (int i=0;i<callbackList.size();i++){
                        callbackList.get(i).OnBtLocalScanCallback(false,null);
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED://设备绑定状态更改
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // -1 when the extra is missing; otherwise 10-12, arriving on the same callback
                    // as code 13 from connectBluetoothDevice.
                    int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    Log(bluetoothDevice.getName() + ";bond state:" + bondstate);
                    for (int i=0;i<callbackList.size();i++){
                        callbackList.get(i).OnBtDeviceBondCallback(bluetoothDevice.getName(),bluetoothDevice.getAddress()
                                ,bondstate);
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:// 发现设备
                    Log("discovery ing devices");
                    BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // RSSI is 0 when the extra is absent.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    DpvrBluetoothScanResult dpvrDevice = new DpvrBluetoothScanResult();
                    dpvrDevice.name = mDevice.getName();
                    dpvrDevice.address = mDevice.getAddress();
                    // Keeps only the major class, for example 0x0400 for audio/video, the same
                    // value connectBluetoothDevice checks.
                    dpvrDevice.DeviceClass = mDevice.getBluetoothClass().getMajorDeviceClass();
                    dpvrDevice.rssi = rssi;
                    Log("Scan Result:" + JSON.toJSONString(dpvrDevice));

                    // Serialized once more for each callback, on top of the logging copy.
                    for (int i=0;i<callbackList.size();i++){
                        callbackList.get(i).OnBtLocalScanCallback(true,JSON.toJSONString(dpvrDevice));
                    }
                    break;
            }
        }
    }

    /*bluetooth service listener*/
    private final class remoteDeviceServiceListener implements BluetoothProfile.ServiceListener {

        /**
         * Runs for each requested profile proxy that connects, A2DP or profile 4, and seeds the
         * list from that proxy.
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mProxy = proxy;
            Log("onServiceConnected");
            List<BluetoothDevice> connectedDevice = proxy.getConnectedDevices();

            // A device connected on both profiles is listed once, yet callbacks hear about it once
            // per profile.
            if (!connectedDevice.isEmpty()) {
                for (BluetoothDevice device : connectedDevice) {
                    Log("connectedDevice getName:" + device.getName() + ";connectedDevice getAddress:" + device.getAddress());
                    // Appended at the end unless already listed (by address). Each device is
                    // reported with both previous and current state STATE_CONNECTED.
                    if (!connectedDeviceList.contains(device)) {
                        connectedDeviceList.add( device);
                    }
                    for (int i=0;i<callbackList.size();i++){
                        callbackList.get(i).OnBtDeviceConnectionStateCallback(device.getName(), device.getAddress(),
                                BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTED);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Losing either profile clears the whole list, including devices added by broadcasts
            // or held by the other profile.
            connectedDeviceList.clear();
        }
    }


}
