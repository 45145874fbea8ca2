/*
 * Callbacks through which ClientConnectManage reports connection, write, notification and pairing
 * outcomes.
 */
package com.bellemex.entrancelibrary;

public interface BleConnectListener {
    void onActionConnected();

    void onActionDisConnected(int what);

    void onActionWrite(boolean isSuccess);

    void onActionNotify(ResultBean resultBean);

    void matchFail(int what);
}
