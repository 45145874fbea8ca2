/*
 * Shared keys and protocol codes: the preferences key for the equipment list, and for each command
 * a byte code sent to the device, paired with an int code of the same value used to recognise its
 * reply.
 */
package com.bellemex.entrancelibrary;

public class Constant {
    public static final String DEVICE_LIST = "Equipment";

    public static final int PKT_RFID_BLACKLIST_S = 0x04;//黑名单返回码 同步NFC黑名单
    public static final byte PKT_RFID_BLACKLIST = 0x04;//【004】黑名单命令

    public static final int PKT_DOOR_UNLOCK_S = 0x20;//开锁时间校准返回码 第一次数据
    public static final byte PKT_DOOR_UNLOCK = 0x20;//【032】开锁时间校准 第一次数据

    public static final int PKT_PASSWORD_TIME_S = 0x0B;//开锁时间校准返回码 查看密码有效时间
    public static final byte PKT_PASSWORD_TIME = 0x0B;//【011】开锁时间校准 查看密码有效时间

    public static final int PKT_BLT_TIME_S = 0x0C;//开锁时间校准返回码 查看蓝牙有效时间
    public static final byte PKT_BLT_TIME = 0x0C;//【012】开锁时间校准 查看蓝牙有效时间

    public static final int PKT_NFC_TIME_S = 0x0D;//开锁时间校准返回码 查看NFC有效时间
    public static final byte PKT_NFC_TIME = 0x0D;//【013】开锁时间校准 查看NFC有效时间

    public static final byte OPEN_TIME_LOCATION = 0;//开锁时间校准 信息来源:本地
    public static final byte OPEN_TIME_NETWORK = 1;//开锁时间校准 信息来源:网络
}
