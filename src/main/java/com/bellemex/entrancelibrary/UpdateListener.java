/*
 * Callbacks report an update's start, progress number, success or failure result.
 */
package com.bellemex.entrancelibrary;

public interface UpdateListener {
    void updateBegin();

    void updateSuccess();

    void updateNext(int number);

    void updateErr(ResultBean bean);
}
