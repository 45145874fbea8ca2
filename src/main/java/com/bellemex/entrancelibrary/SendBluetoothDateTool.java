/*
 * Builds command packets for a Bluetooth door device: each public builder fills a data zone of at
 * most 64 bytes and passes it to BluetoothDataPackage. That method prepends an XOR checksum and
 * the command byte, masks the result with Bt_Data_Key from a random offset, and appends the
 * offset. The open-door command carries the local time plus a CRC32 over the time and device id.
 * The NFC delete command is split into several packets of up to 14 entries each.
 */
package com.bellemex.entrancelibrary;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

public class SendBluetoothDateTool {
    /**
     * 开关门命令
     */
    public byte[] tqOpenDoor(Long nowTime, String device) {
        byte[] dataZone = new byte[64];
        //CRC32输入缓存
        byte[] Crc32InputBuf = new byte[10];
        byte[] SysTime = new byte[8];
        CRC32 Crc32 = new CRC32();
        // The device string is parsed as a decimal int, so a non-numeric value throws
        // NumberFormatException before any packet is built.
        int DeviceId = Integer.parseInt(device);
        int iCount = 0;
        int openTime = Constant.OPEN_TIME_LOCATION;
        Time time = new Time();
        // A null or zero timestamp falls back to the current time.
        if (null != nowTime && 0 != nowTime) {
            time.set(nowTime);
        } else {
            time.setToNow();
        }
        // The year is sent as century then two-digit year, and the month is shifted from the
        // zero-based Time.month to 1 to 12.
        SysTime[0] = (byte) ((time.year / 100) & 0xFF);
        SysTime[1] = (byte) ((time.year % 100) & 0xFF);
        SysTime[2] = (byte) ((time.month + 1) & 0xFF);
        SysTime[3] = (byte) ((time.monthDay) & 0xFF);
        SysTime[4] = (byte) ((time.hour) & 0xFF);
        SysTime[5] = (byte) ((time.minute) & 0xFF);
        SysTime[6] = (byte) ((time.second) & 0xFF);
        SysTime[7] = (byte) ((time.weekDay) & 0xFF);
        // Only the first six time bytes feed the CRC (century through minute), so the seconds and
        // weekday bytes are sent but not checked.
        for (int i = 0; i < 6; i++) {
            Crc32InputBuf[i] = SysTime[i];
        }

        for (int i = 0; i < SysTime.length; i++) {
            dataZone[iCount++] = SysTime[i];
        }

        // The device id is appended big-endian after the six time bytes, giving the 10-byte CRC
        // input.
        Crc32InputBuf[6] = (byte) ((DeviceId >> 24) & 0xFF);
        Crc32InputBuf[7] = (byte) ((DeviceId >> 16) & 0xFF);
        Crc32InputBuf[8] = (byte) ((DeviceId >> 8) & 0xFF);
        Crc32InputBuf[9] = (byte) ((DeviceId >> 0) & 0xFF);
        Crc32.update(Crc32InputBuf);

        // The data zone is 8 time bytes, then the 4-byte CRC big-endian, then 1 open-time byte, 13
        // bytes in all.
        dataZone[iCount++] = (byte) ((Crc32.getValue() >> 24) & 0xFF);
        dataZone[iCount++] = (byte) ((Crc32.getValue() >> 16) & 0xFF);
        dataZone[iCount++] = (byte) ((Crc32.getValue() >> 8) & 0xFF);
        dataZone[iCount++] = (byte) ((Crc32.getValue() >> 0) & 0xFF);

        dataZone[iCount++] = (byte) ((openTime >> 0) & 0xFF);
        //上送指令
        return BluetoothDataPackage(Constant.PKT_DOOR_UNLOCK, dataZone, iCount);
    }

    /**
     * 删除NFC命令
     */
    public List<byte[]> writeDeleteNFC(List<String[]> NFCList) {
        List<byte[]> bytes = new ArrayList<>();
        List<List<String[]>> lists = new ArrayList<>();
        // Every entry takes 4 bytes, so this is the total byte count of all entries, sent in each
        // packet's header.
        int allNFCListSize = NFCList.size() * 4;
        //数组数组每14个分割
        int listsEnd = NFCList.size() % 14;
        // For example, 30 entries give listsEnd 2, two slices of 14, and a last slice of 2, so 3
        // packets. An empty list yields one packet that holds only the header.
        if (NFCList.size() >= 14) {
            for (int i = 0; i < NFCList.size() - listsEnd; i += 14) {
                lists.add(NFCList.subList(i, i + 14));
            }
            if (0 != listsEnd) {
                lists.add(NFCList.subList(NFCList.size() - listsEnd, NFCList.size()));
            }
        } else {
            lists.add(NFCList);
        }
        for (int i = 0; i < lists.size(); i++) {
            byte[] dataZone = new byte[64];
            int iCount = 0;
            // The header is the 2-byte total followed by the packet index, so 30 entries send 0x00
            // 0x78 and then 0, 1 or 2.
            dataZone[iCount++] = (byte) ((allNFCListSize >> 8) & 0xFF);
            dataZone[iCount++] = (byte) ((allNFCListSize >> 0) & 0xFF);
            dataZone[iCount++] = (byte) ((i >> 0) & 0xFF);

            // Each entry is four hex strings, one byte each, so 14 entries plus the 3 header bytes
            // use 59 of the 64 bytes.
            for (String[] ints : lists.get(i)) {
                dataZone[iCount++] = (byte) ((Integer.parseInt(ints[0], 16) >> 0) & 0xFF);
                dataZone[iCount++] = (byte) ((Integer.parseInt(ints[1], 16) >> 0) & 0xFF);
                dataZone[iCount++] = (byte) ((Integer.parseInt(ints[2], 16) >> 0) & 0xFF);
                dataZone[iCount++] = (byte) ((Integer.parseInt(ints[3], 16) >> 0) & 0xFF);
            }
            bytes.add(BluetoothDataPackage(Constant.PKT_RFID_BLACKLIST, dataZone, iCount));
        }
        return bytes;
    }

    /**
     * 读密码时间命令
     */
    public byte[] readPasswordTime() {

        // These read commands send the command byte with an empty data zone.
        byte[] dataZone = new byte[64];
        int iCount = 0;
        return (BluetoothDataPackage(Constant.PKT_PASSWORD_TIME, dataZone, iCount));
    }

    /**
     * 读蓝牙时间命令
     */
    public byte[] readBltTime() {

        byte[] dataZone = new byte[64];
        int iCount = 0;
        return (BluetoothDataPackage(Constant.PKT_BLT_TIME, dataZone, iCount));
    }

    /**
     * 读NFC时间命令
     */
    public byte[] readNFCTime() {

        byte[] dataZone = new byte[64];
        int iCount = 0;
        return (BluetoothDataPackage(Constant.PKT_NFC_TIME, dataZone, iCount));
    }

    private class FileInfo {
        private byte[] fileBuf = new byte[0x80000];
        private int fileLength = 0;

        public byte[] getFileBuf() {
            return fileBuf;
        }

        public void setFileBuf(byte[] fileBuf) {
            this.fileBuf = fileBuf;
        }

        public int getFileLength() {
            return fileLength;
        }

        public void setFileLength(int fileLength) {
            this.fileLength = fileLength;
        }
    }

    //无加密命令
    public static byte[] BluetoothDataPackage1(byte iCmd, byte[] DataZone, int DataZoneLength) {
        // The packet is a checksum byte, the command, and then the data, without masking.
        byte[] PktData = new byte[2 + DataZoneLength];
        int PktDataCnt = 0;
        int i;

        PktData[PktDataCnt++] = 0x00;
        PktData[PktDataCnt++] = iCmd;
        for (i = 0; i < DataZoneLength; i++) {
            PktData[PktDataCnt++] = DataZone[i];
        }

        // Byte 0 starts at zero, so XORing it into itself leaves the checksum over the command and
        // data only.
        for (i = 0; i < 2 + DataZoneLength; i++) {
            PktData[0] = (byte) (PktData[0] ^ PktData[i]);
        }

        return PktData;
    }

    //有加密命令
    public static byte[] BluetoothDataPackage(byte iCmd, byte[] DataZone, int DataZoneLength) {
        // placeholder: the 192-entry XOR key shared with the device goes here
        short[] Bt_Data_Key = new short[192];

        byte[] PktData = new byte[2 + DataZoneLength];
        byte[] PktData_AddKey = new byte[3 + DataZoneLength];
        int PktDataCnt = 0;
        int i;
        int rand_index;
        Random rand = new Random();
        // The offset is in 0 to 131 and is sent as the last byte, so the receiver can unmask the
        // packet with the same key.
        rand_index = rand.nextInt(132);

        PktData[PktDataCnt++] = 0x00;
        PktData[PktDataCnt++] = iCmd;
        for (i = 0; i < DataZoneLength; i++) {
            PktData[PktDataCnt++] = DataZone[i];
        }

        // first byte holds the XOR checksum of command and data
        for (i = 1; i < 2 + DataZoneLength; i++) {
            PktData[0] = (byte) (PktData[0] ^ PktData[i]);
        }
        // mask the packet with the key from a random offset, then append that offset
        for (i = 0; i < 2 + DataZoneLength; i++)
            PktData_AddKey[i] = (byte) (PktData[i] ^ (byte) Bt_Data_Key[i + rand_index]);

        // After the loop, i equals 2 + DataZoneLength, which is the extra last slot of
        // PktData_AddKey.
        PktData_AddKey[i] = (byte) rand_index;

        return PktData_AddKey;
    }

    /**
     * 单个文件分割
     */
    private List<byte[]> readFile(byte[] bytes, int length) {
        List<byte[]> lists = new ArrayList<>();
        // For example, 130 bytes give two 57-byte chunks and one chunk of 16. Below 57, the input
        // array itself is returned whole, not cut to length.
        if (length >= 57) {
            int listsEnd = length % 57;
            int listsSize = length / 57;
            for (int i = 1; i < listsSize + 1; i++) {
                byte[] infoBytes = new byte[57];
                for (int infoSize = 0; infoSize < infoBytes.length; infoSize++) {
                    infoBytes[infoSize] = bytes[(57 * (i - 1)) + infoSize];
                }
                lists.add(infoBytes);
            }
            if (0 != listsEnd) {
                byte[] infoBytes = new byte[listsEnd];
                for (int i = 0; i < listsEnd; i++) {
                    infoBytes[i] = bytes[(length - listsEnd) + i];
                }
                lists.add(infoBytes);
            }
        } else {
            lists.add(bytes);
        }
        return lists;
    }

}
