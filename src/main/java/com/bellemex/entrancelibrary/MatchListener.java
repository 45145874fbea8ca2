/*
 * Callbacks MatchManage invokes on the main thread when pairing ends.
 */
package com.bellemex.entrancelibrary;

/**
 * @Description: 配对监听接口
 * @ClassName MatchListener
 */

public interface MatchListener {
    void matchSuccess();
    void matchFail();
}
