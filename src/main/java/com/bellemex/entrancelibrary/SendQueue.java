package com.bellemex.entrancelibrary;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * @Description: 连接的发送队列
 * @ClassName SendQueue
 */

public class SendQueue extends LinkedBlockingQueue<byte[]> {
}
