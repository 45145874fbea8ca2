/*
 * Rebuilds 36-byte response packets from Bluetooth reads and decodes them into a ResultBean. A
 * single read of 36 bytes counts as a full packet. Shorter reads are appended to a static buffer
 * until exactly 36 bytes have arrived. A finished packet must start with two 0x75 bytes, and its
 * command must be in a fixed table with a matching data-zone length. It is then decoded into an
 * unlock status, a sequence number sent to UpdateListener, or a timestamp with six counts. Errors
 * come back with state false and a hex dump as text.
 */
package com.bellemex.entrancelibrary;

import java.util.Locale;

/**
 * @Description: 蓝牙数据处理工具类
 * @ClassName ReceiveBluetoothDateTool
 */

public class ReceiveBluetoothDateTool {

    /**
     * Static, so reads fed through different instances add to one packet.
     */
    private static int recvAccum = 0;
    /**
     * 64 bytes hold one 36-byte packet plus an overrunning read; the bounds check below keeps
     * writes inside it.
     */
    private static byte[] inputBuf = new byte[64];
    /**
     * Only the sequence-number command uses it, and only the one-argument constructor sets it.
     */
    private UpdateListener updateListener;

    public ReceiveBluetoothDateTool(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public ReceiveBluetoothDateTool() {
    }

    /**
     * Scratch values overwritten by every time-record decode.
     */
    int year, month, day, hour, minute;

    /**
     * While a packet is still incomplete, the returned bean has state false and no text set here,
     * so callers can tell that case from an error by the missing text.
     */
    public ResultBean bluetoothReceive(byte[] btButTmp, int iReadCnt) {
        // Byte 4 follows header bytes 0 and 1, the command at 2 and the data-zone length at 3.
        final int Data_Zone_Start_Index = 4; //数据区的起始指针
        ResultBean resultBean = new ResultBean();
        resultBean.setState(false);
        String disMessge = null;
        byte[] TempData = new byte[36];
        int readFinish = 0, i;
        final int Head1Idx = 0;
        final int Head2Idx = 1;
        final int CmdIdx = 2;
        final int DataZoneLenIdx = 3;

        // A read longer than one packet is rejected, and recvAccum is left alone, so earlier
        // partial bytes stay queued.
        if (iReadCnt > 36) {
            disMessge = "数据包长度超范围A:" + Utils.bytesToHexString(btButTmp, iReadCnt);
            resultBean.setDate(disMessge);

            return resultBean;
        } else if (iReadCnt == 36) { // 一次收到1个完整包
            // A whole packet in one read throws away any partial bytes gathered before it.
            recvAccum = 0;
            for (i = 0; i < 36; i++) {
                TempData[i] = btButTmp[i];
            }
            readFinish = 1;

        } else { //非一次收到1个完整包
            // A negative count, or a read that would overrun 64 bytes, drops everything gathered
            // so far; for example, 30 held plus a 40-byte read makes 70.
            if (iReadCnt < 0 || recvAccum + iReadCnt > inputBuf.length) {
                disMessge = "数据包长度超范围B:" + Utils.bytesToHexString(inputBuf, recvAccum);
                resultBean.setDate(disMessge);
                recvAccum = 0;

                return resultBean;
            }
            for (i = 0; i < iReadCnt; i++) {
                inputBuf[i + recvAccum] = btButTmp[i];
            }
            recvAccum += iReadCnt;

            // Reads of 20 and 16 bytes reach 36 and complete a packet; the buffer is zeroed during
            // the copy so the next packet starts clean.
            if (recvAccum == 36) { // 1个完整包
                for (i = 0; i < 36; i++) {
                    TempData[i] = inputBuf[i];
                    inputBuf[i] = 0;
                }
                recvAccum = 0;
                readFinish = 2;

            } else if (recvAccum > 36) {
                // An overshoot such as 20 then 20, making 40, is not split into a packet and a
                // remainder; all 40 bytes are discarded.
                disMessge = "数据包长度超范围B:" + Utils.bytesToHexString(inputBuf, recvAccum);
                resultBean.setDate(disMessge);
                recvAccum = 0;

                return resultBean;

            }
        }

        // The time records need 30 data bytes: 6 for the timestamp plus six 4-byte counts.
        final int[][] dataLength = {
                {Constant.PKT_RFID_BLACKLIST_S, 1},
                {Constant.PKT_DOOR_UNLOCK_S, 1},
                {Constant.PKT_PASSWORD_TIME_S, 30},
                {Constant.PKT_BLT_TIME_S, 30},
                {Constant.PKT_NFC_TIME_S, 30},
        };

        /** Cmd+Data_zone_Length ：该命令二次校验 */
        if (readFinish > 0) {
            // A wrong header returns the bean with state false and no type or text.
            if (TempData[Head1Idx] == (byte) 0x75 && TempData[Head2Idx] == (byte) 0x75) {
                // Stops at the first matching command; if none matches, i ends equal to the table
                // length, which the next check tests.
                for (i = 0; i < dataLength.length; i++) {
                    if (TempData[CmdIdx] == dataLength[i][0]) {
                        if (TempData[DataZoneLenIdx] != dataLength[i][1]) {
                            disMessge = "数据包长度和包头0K，但是数据区长度错误:" + Utils.bytesToHexString(TempData, 36);
                            resultBean.setDate(disMessge);

                            return resultBean;
                        }
                        break;
                    }
                }
                if (i == dataLength.length) {// 不属于任何命令
                    disMessge = "数据包长度和包头0K，但是没有找到命令:" + Utils.bytesToHexString(TempData, 36);
                    resultBean.setDate(disMessge);

                    return resultBean;
                }

                switch (TempData[CmdIdx]) {
                    case Constant.PKT_DOOR_UNLOCK_S:// 门禁开门
                        resultBean.setType(Constant.PKT_DOOR_UNLOCK_S);
                        // The first data byte is a status code: 0 is success, 1 to 3 are specific
                        // failures, and anything else is answered with a hex dump.
                        if (TempData[Data_Zone_Start_Index] == 0) {
                            resultBean.setState(true);
                            resultBean.setDate("成功");

                        } else if (TempData[Data_Zone_Start_Index] == 1) {
                            resultBean.setState(false);
                            resultBean.setDate("失败，发送至门禁机的数据封包长度错误");

                        } else if (TempData[Data_Zone_Start_Index] == 2) {
                            resultBean.setState(false);
                            resultBean.setDate("失败，无设备编号");

                        } else if (TempData[Data_Zone_Start_Index] == 3) {
                            resultBean.setState(false);
                            resultBean.setDate("失败，开门密文错误");
                        } else {
                            resultBean.setState(false);
                            resultBean.setDate("回发信息错误:" + Utils.bytesToHexString(TempData, 36));
                        }
                        break;

                    case Constant.PKT_RFID_BLACKLIST_S:// 返回指令包的序号
                        resultBean.setType(Constant.PKT_RFID_BLACKLIST_S);
                        // Masking reads the byte as unsigned, so 0xFF gives 255 rather than -1;
                        // state stays false for this command.
                        int num = TempData[Data_Zone_Start_Index] & 0x0ff;
                        updateListener.updateNext(num);
                        break;

                    case Constant.PKT_PASSWORD_TIME_S:// 读取门禁密码列表
                        resultBean.setType(Constant.PKT_PASSWORD_TIME_S);

                        resultBean.setState(true);
                        // Starting at byte 4 come two year bytes, then month, day, hour and
                        // minute, then six big-endian 4-byte counts, ending at index 33.
                        int index = Data_Zone_Start_Index;

                        // The year is the first byte times 100 plus the second byte, so bytes 12
                        // and 34 give 1234.
                        year = (TempData[index++] & 0x00ff) * 100 + ((TempData[index++] & 0x00ff) << 0);
                        month = (TempData[index++] & 0x00ff) << 0;
                        day = (TempData[index++] & 0x00ff) << 0;
                        hour = (TempData[index++] & 0x00ff) << 0;
                        minute = (TempData[index++] & 0x00ff) << 0;
                        // Zero-padded to twelve digits, so the text reads
                        // T[timestamp]C[n1,...,n6].
                        String startTimePassword = String.format(Locale.US, "%04d%02d%02d%02d%02d", year, month, day, hour, minute);
                        String passwordTemp = "T[" + startTimePassword + "]C[";
                        for (int cbTemp = 0; cbTemp < 6; cbTemp++) {
                            // Big-endian: bytes 00 00 01 2C give 256 + 44 = 300; a leading byte of
                            // 0x80 or more makes the int negative.
                            int openCntPassword = ((TempData[index++] & 0x00ff) << 24) + ((TempData[index++] & 0x00ff) << 16) + ((TempData[index++] & 0x00ff) << 8) + ((TempData[index++] & 0x00ff) << 0);
                            passwordTemp += String.valueOf(openCntPassword);
                            // A comma goes after every count except the sixth.
                            if (5 != cbTemp) {
                                passwordTemp += ",";
                            }
                        }
                        passwordTemp += "]";
                        resultBean.setDate(passwordTemp);
                        break;
                    case Constant.PKT_BLT_TIME_S:// 读取门禁手机蓝牙列表
                        resultBean.setType(Constant.PKT_BLT_TIME_S);

                        resultBean.setState(true);
                        // Same layout and text format as the password record.
                        int bleIndex = Data_Zone_Start_Index;

                        year = (TempData[bleIndex++] & 0x00ff) * 100 + ((TempData[bleIndex++] & 0x00ff) << 0);
                        month = (TempData[bleIndex++] & 0x00ff) << 0;
                        day = (TempData[bleIndex++] & 0x00ff) << 0;
                        hour = (TempData[bleIndex++] & 0x00ff) << 0;
                        minute = (TempData[bleIndex++] & 0x00ff) << 0;
                        String startTimeBle = String.format(Locale.US, "%04d%02d%02d%02d%02d", year, month, day, hour, minute);
                        String bleTemp = "T[" + startTimeBle + "]C[";
                        for (int cbTemp = 0; cbTemp < 6; cbTemp++) {
                            int openCntBle = ((TempData[bleIndex++] & 0x00ff) << 24) + ((TempData[bleIndex++] & 0x00ff) << 16) + ((TempData[bleIndex++] & 0x00ff) << 8) + ((TempData[bleIndex++] & 0x00ff) << 0);
                            bleTemp += String.valueOf(openCntBle);
                            if (5 != cbTemp) {
                                bleTemp += ",";
                            }
                        }
                        bleTemp += "]";
                        resultBean.setDate(bleTemp);
                        break;
                    case Constant.PKT_NFC_TIME_S:// 读取门禁卡NFC列表
                        resultBean.setType(Constant.PKT_NFC_TIME_S);

                        resultBean.setState(true);
                        // Same layout and text format as the password record.
                        int nfcIndex = Data_Zone_Start_Index;

                        year = (TempData[nfcIndex++] & 0x00ff) * 100 + ((TempData[nfcIndex++] & 0x00ff) << 0);
                        month = (TempData[nfcIndex++] & 0x00ff) << 0;
                        day = (TempData[nfcIndex++] & 0x00ff) << 0;
                        hour = (TempData[nfcIndex++] & 0x00ff) << 0;
                        minute = (TempData[nfcIndex++] & 0x00ff) << 0;
                        String startTimeNfc = String.format(Locale.US, "%04d%02d%02d%02d%02d", year, month, day, hour, minute);
                        String nfcTemp = "T[" + startTimeNfc + "]C[";
                        for (int cbTemp = 0; cbTemp < 6; cbTemp++) {// 开始索引值
                            int openCntNfc = ((TempData[nfcIndex++] & 0x00ff) << 24) + ((TempData[nfcIndex++] & 0x00ff) << 16) + ((TempData[nfcIndex++] & 0x00ff) << 8) + ((TempData[nfcIndex++] & 0x00ff) << 0);
                            nfcTemp += String.valueOf(openCntNfc);
                            if (5 != cbTemp) {
                                nfcTemp += ",";
                            }
                        }
                        nfcTemp += "]";
                        resultBean.setDate(nfcTemp);
                        break;

                    default:
                        Utils.loge("未知命令回发:" + Utils.bytesToHexString(TempData, 36));
                        break;
                }


            }
        }

        // Reached for incomplete packets and bad headers as well as for decoded ones; only unlock
        // status 0 and the three time records set state true.
        return resultBean;
    }


}
