/*
 * Carries one decoded reply from a door. The tests read type as the command number (32 for an
 * open, 11 to 13 for the records, 4 for the blacklist), state as success, and date as the reply
 * text.
 */
package com.bellemex.entrancelibrary;

/**
 * @Description: 门禁回发结果
 * @ClassName ResultBean
 */

public class ResultBean {
    private int type;// 命令类型
    private boolean state;// 是否成功
    private String date;// 回发信息

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
