/*
 * Manages one RFCOMM serial connection to a stored device and the commands sent over it.
 * openClient starts a thread that pairs through MatchManage. On success, initLink opens the socket
 * and then starts ReadThread, which passes each received chunk to ReceiveBluetoothDateTool.
 * Outgoing packets are built by SendBluetoothDateTool and written by sendMessage. A blacklist sync
 * is a send-and-acknowledge sequence run by blackListUpdateListener; while it runs, installing it
 * as updateListener diverts incoming data away from onActionNotify. shutdownClient tears
 * everything down on a separate thread.
 */
package com.bellemex.entrancelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClientConnectManage {

    private Context mContext;
    private BluetoothSocket socket;//定义蓝牙socket连接
    private BluetoothDevice device;//定义一个蓝牙设备
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";//SPP串口服务UUID
    private ClientThread clientThread;
    private ReadThread mreadThread;
    private BleConnectListener bleConnectListener;
    private MatchManage matchManage;
    private UpdateListener updateListener;
    private SendQueue sendQueue;
    private CustomHttpURL customHttpURL;
    /**
     * Taken from the stored equipment whose MAC address matches this device, ignoring case. It
     * stays null if none matches, and openDoor passes it to SendBluetoothDateTool.
     */
    private String deviceId;
    /**
     * Packets of the current blacklist sync, in the order they are sent.
     */
    private List<byte[]> sendBytes;
    /**
     * Byte 4 of the last packet sent, read as an unsigned value from 0 to 255, which updateNext
     * compares with the reply value. It is -1 when no sync is running.
     */
    private int sendIndex;
    /**
     * Index in sendBytes of the next packet to send.
     */
    private int sendBytesIndex;

    public ClientConnectManage(Context context, BluetoothDevice device) {
        this.device = device;
        mContext = context;
        customHttpURL = new CustomHttpURL(mContext);
        ArrayList<Equipment> equipmentArrayList = Account.getDevices(context);
        if (null != equipmentArrayList) {
            for (Equipment equipment : equipmentArrayList) {
                if (this.device.getAddress().equalsIgnoreCase(equipment.getMAC_Addr())) {
                    deviceId = equipment.getDeviceId();
                }
            }
        }
    }

    public void setBleConnectListener(BleConnectListener bleConnectListener) {
        this.bleConnectListener = bleConnectListener;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void openClient() {
        clientThread = new ClientThread();
        clientThread.start();
    }

    public void shutdownClient() {
        new Thread() {
            public void run() {
                if (null != matchManage) {
                    matchManage.endMatch();
                }
                if (null != sendQueue) {
                    sendQueue.clear();
                    sendQueue = null;
                }
                if (clientThread != null) {
                    clientThread.interrupt();
                    clientThread = null;
                }
                // mreadThread is cleared before the socket is closed, so the read thread's
                // resulting failure sees mreadThread != this and does not report code 2 on top of
                // the code 1 sent below.
                if (mreadThread != null) {
                    mreadThread.interrupt();
                    mreadThread = null;
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                }
                // Any failure from removeBond is logged and ignored, so the disconnect callback
                // still fires.
                try {
                    Utils.removeBond(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bleConnectListener.onActionDisConnected(1);
            }
        }.start();
    }

    private class ClientThread extends Thread {
        @Override
        public void run() {
            // Reports matchFail(1) when Bluetooth is off and matchFail(2) when pairing fails; on
            // success, the connection is opened from the match callback.
            if (Utils.isBluetoothEnabled()) {
                matchManage = new MatchManage(mContext, device, new MatchListener() {
                    @Override
                    public void matchSuccess() {
                        //初始化蓝牙连接
                        initLink();
                    }

                    @Override
                    public void matchFail() {
                        bleConnectListener.matchFail(2);
                    }

                });
            } else {
                bleConnectListener.matchFail(1);
            }
        }
    }

    private void initLink() {
        try {
            // If creating the socket throws, the outer catch shuts the client down and reports
            // code 2.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));//创建一个Socket连接：只需要服务器在注册时的UUID号
            new Thread() {
                public void run() {
                    super.run();
                    // connect() blocks until it succeeds or fails, so it runs on its own thread
                    // rather than inside the match callback.
                    if (null == ClientConnectManage.this.socket) {
                        return;
                    }
                    try {
                        //连接服务器
                        ClientConnectManage.this.socket.connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            // 标准方式失败时，通过反射在通道1上建立连接
                            socket.close();
                            // If this second attempt also fails, shutdownClient runs, code 2 is
                            // reported and the thread returns before any reader is started.
                            socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(device, 1);
                            socket.connect(); //建立连接
                        } catch (Exception e2) {
                            Utils.loge("e2连接服务端异常：" + e2);
                            shutdownClient();
                            bleConnectListener.onActionDisConnected(2);
                            return;
                        }
                    }
                    // The queue and reader are created only after a connect succeeds, and
                    // onActionConnected fires only after the reader has started.
                    sendQueue = new SendQueue();//创建发送队列
                    mreadThread = new ReadThread();//创建接收消息的线程
                    mreadThread.start();//启动接收线程
                    bleConnectListener.onActionConnected();
                }
            }.start();
        } catch (IOException e) {
            Utils.loge("e连接服务端异常：" + e);
            shutdownClient();
            bleConnectListener.onActionDisConnected(2);
        }
    }

    /**
     * Writes synchronously on the caller's thread. A null socket, meaning never connected or
     * already shut down, reports disconnect code 2 instead of a write result.
     */
    public void sendMessage(byte[] messageBA) {

        if (socket == null) {
            Utils.loge("没有连接");
            bleConnectListener.onActionDisConnected(2);
            return;
        }
        try {
            OutputStream os = socket.getOutputStream();
            os.write(messageBA);
            bleConnectListener.onActionWrite(true);
        } catch (IOException e) {
            e.printStackTrace();
            bleConnectListener.onActionWrite(false);
        }
    }


    /***
     * 接收服务端消息，通过连接到的流对象
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            InputStream is = null;
            if (null != socket) {
                try {
                    is = socket.getInputStream();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    while (true) {
                        if (null != is && ((bytes = is.read(buffer)) > 0)) {
                            // Copies only the bytes actually read, so a 20-byte read gives a
                            // 20-element array, and stale data left in the 1024-byte buffer from
                            // earlier reads is not passed on.
                            byte[] buf_data = new byte[bytes];
                            for (int i = 0; i < bytes; i++) {
                                buf_data[i] = buffer[i];
                            }
                            // While a blacklist sync is active, replies go to updateListener,
                            // which sends the next packet, instead of to onActionNotify.
                            if (null != updateListener) {
                                new ReceiveBluetoothDateTool(updateListener).bluetoothReceive(buf_data, bytes);
                            } else {
                                bleConnectListener.onActionNotify(new ReceiveBluetoothDateTool().bluetoothReceive(buf_data, bytes));
                            }
                        }
                    }
                } catch (IOException e) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Skipped when shutdownClient has already cleared or replaced this thread, or
                    // when the read was interrupted, so a single disconnect is not reported twice.
                    if (mreadThread == this && !(e instanceof InterruptedIOException)) {
                        bleConnectListener.onActionDisConnected(2);//对端断开连接（shutdownClient 自己回调 1）
                    }
                }
            }
        }
    }

    public void openDoor(Long timestamp) {
        // The timestamp and the stored deviceId are handed to SendBluetoothDateTool to build the
        // packet.
        byte[] bytes = new SendBluetoothDateTool().tqOpenDoor(timestamp, deviceId);
        if (null != bytes) {
            sendMessage(bytes);
        } else {
            openDoor(timestamp);
        }
    }

    public void writeDeleteNFC(List<String> nfcList) {
        // Resets the sync state, then installs blackListUpdateListener so the device's replies
        // drive the sequence. Each entry is split on '-' into the fields SendBluetoothDateTool
        // packs into packets.
        sendBytes = new ArrayList<>();
        sendIndex = -1;
        sendBytesIndex = 0;
        setUpdateListener(blackListUpdateListener);
        List<String[]> nfcListStrings = new ArrayList<>();
        for (String s : nfcList) {
            String[] strings = s.split("-");
            nfcListStrings.add(strings);
        }
        sendBytes = new SendBluetoothDateTool().writeDeleteNFC(nfcListStrings);
        // Sends only the first packet; each later packet is sent from updateNext as replies
        // arrive.
        blackListUpdateListener.updateBegin();
    }

    public void readPasswordTime() {
        sendMessage(new SendBluetoothDateTool().readPasswordTime());
    }

    public void readBltTime() {
        sendMessage(new SendBluetoothDateTool().readBltTime());
    }

    public void readNFCTime() {
        sendMessage(new SendBluetoothDateTool().readNFCTime());
    }

    private UpdateListener blackListUpdateListener = new UpdateListener() {
        @Override
        public void updateBegin() {
            // An empty packet list ends the sync at once with a failed PKT_RFID_BLACKLIST_S
            // result.
            if (null == sendBytes || 0 == sendBytes.size()) {
                ResultBean resultBean = new ResultBean();
                resultBean.setType(Constant.PKT_RFID_BLACKLIST_S);
                resultBean.setState(false);
                resultBean.setDate("回发信息错误:黑名单为空");
                blackListUpdateListener.updateErr(resultBean);
                return;
            }
            // Byte 4 is stored unsigned, so 0xFE becomes 254, for comparison with the reply.
            sendIndex = sendBytes.get(sendBytesIndex)[4] & 0xff;
            sendMessage(sendBytes.get(sendBytesIndex));
            sendBytesIndex++;
        }

        @Override
        public void updateNext(int getBytes) {
            Utils.loge("sendIndex" + sendIndex + "getBytes" + getBytes);
            // A reply equal to the last packet's byte 4 sends the next packet or, after the last
            // one, finishes; any other value aborts with an error result. With three packets, the
            // third matching reply calls updateSuccess.
            if (sendIndex == getBytes) {
                if (sendBytesIndex < sendBytes.size()) {
                    sendIndex = sendBytes.get(sendBytesIndex)[4] & 0xff;
                    sendMessage(sendBytes.get(sendBytesIndex));
                    sendBytesIndex++;
                } else {
                    updateSuccess();
                }
            } else {
                ResultBean resultBean = new ResultBean();
                resultBean.setType(Constant.PKT_RFID_BLACKLIST_S);
                resultBean.setState(false);
                resultBean.setDate("回发信息错误:数据队列出错");
                blackListUpdateListener.updateErr(resultBean);
            }
        }

        @Override
        public void updateSuccess() {
            ResultBean resultBean = new ResultBean();
            resultBean.setType(Constant.PKT_RFID_BLACKLIST_S);
            resultBean.setState(true);
            resultBean.setDate("同步黑名单成功");
            bleConnectListener.onActionNotify(resultBean);
            // Resetting the counters and clearing updateListener sends later incoming data back to
            // onActionNotify, just as updateErr does.
            sendIndex = -1;
            sendBytesIndex = 0;
            setUpdateListener(null);
        }

        @Override
        public void updateErr(ResultBean resultBean) {
            bleConnectListener.onActionNotify(resultBean);
            sendIndex = -1;
            sendBytesIndex = 0;
            setUpdateListener(null);
        }
    };

}
