/*
 * Pairs the phone with one Bluetooth device and reports the result once through MatchListener. The
 * constructor at once registers a bond-state receiver and starts a worker task. That task requests
 * bonding, then polls a volatile flag that the receiver sets when the target reports BOND_BONDED.
 * endMatch has to be called afterwards to unregister the receiver and cancel the task.
 */
package com.bellemex.entrancelibrary;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * @Description: 配对类
 * @ClassName MatchManage
 */

public class MatchManage {
    /**
     * Written by the receiver on the main thread and read by the poll loop on the worker thread,
     * so it is volatile; it is cleared right after createBond so that the loop waits for a BONDED
     * event.
     */
    private volatile boolean mbBonded = true;
    private IntentFilter intentFilter;

    private Context mContext;
    private BluetoothDevice btDevice;
    private MatchListener matchListener;

    private PairTask pairTask;

    public MatchManage(Context context, BluetoothDevice bluetoothDevice, MatchListener listener) {
        mContext = context;
        btDevice = bluetoothDevice;
        matchListener = listener;
        startMatch();

    }

    private void startMatch() {
        receiverRegistered = false;
        registerReceiver();
        pairTask = new PairTask();
        pairTask.execute();
    }

    /**
     * 结束配对
     */
    public void endMatch() {
        // receiverRegistered skips a second unregister, which Context would reject. A cancelled
        // AsyncTask calls onCancelled instead of onPostExecute, so the listener hears nothing
        // after this.
        unregisterReceiver();
        pairTask.cancel(true);
    }


    /**
     * 配对蓝牙
     */

    private class PairTask extends AsyncTask<String, String, Integer> {
        private static final int RET_BOND_OK = 0;
        private static final int RET_BOND_FAIL = 1;
        private static final int iTIMEOUT = 15000;//15秒超时

        public void onPreExecute() {
            Utils.loge("开始配对");
        }

        @Override
        protected Integer doInBackground(String... args) {

            int iStepTime = 100;
            int iWait = iTIMEOUT;

            //创建配对
            try {
                Utils.createBond(btDevice);
                mbBonded = false;
            } catch (Exception e) {
                e.printStackTrace();
                Utils.loge(String.valueOf(e));
                return RET_BOND_FAIL;
            }

            //等待配对成功，或者超时失败
            while ((!mbBonded) && (iWait > 0)) {
                // Sleeps 100 ms per pass for at most 150 passes, which is 15 seconds. A BONDED
                // broadcast after about 3 s leaves iWait near 12000, but with no broadcast iWait
                // reaches exactly 0.
                SystemClock.sleep(iStepTime);
                iWait -= iStepTime;
            }

            if (isCancelled()) {
                return RET_BOND_FAIL;
            }

            return (iWait > 0) ? RET_BOND_OK : RET_BOND_FAIL;

        }

        @Override
        public void onPostExecute(Integer result) {
            if (RET_BOND_OK == result) {
                Utils.loge("配对成功");
                matchListener.matchSuccess();
            } else {
                Utils.loge("配对失败");
                matchListener.matchFail();
            }
        }
    }

    //配对广播接收
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (!btDevice.equals(device)) {
                        break;
                    }
                    // Every state except BOND_BONDED, BOND_BONDING included, clears the flag so
                    // the loop keeps waiting.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        mbBonded = true;
                    } else {
                        mbBonded = false;
                    }
                    break;
                }

            }
        }
    };

    private boolean receiverRegistered;//是否已注册广播接收

    /**
     * 在intentFilter中加入配对状态变化
     */
    private void getIntentFilter() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    private void registerReceiver() {
        getIntentFilter();
        receiverRegistered = true;
        mContext.registerReceiver(bondStateReceiver, intentFilter);//注册配对广播接收
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            mContext.unregisterReceiver(bondStateReceiver);
        }

    }
}
