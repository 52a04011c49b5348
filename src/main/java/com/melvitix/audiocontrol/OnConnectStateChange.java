/*
 * Callback receiving each connection-state change as a raw byte message.
 */
package com.melvitix.audiocontrol;

/**
 * 连接状态变化事件
 */
public interface OnConnectStateChange {
    void onConnectStateChanged(byte[] message);
}
