/*
 * Message send states stored as codes spaced by ten, from 10 to 60 in rising order; setValue maps
 * a stored code back and returns SENDING for any code with no match, such as 15.
 */
package com.solveren.im.enumm;

/**
 * 消息状态枚举
 */
public enum SentStatus {
    SENDING(10), FAILED(20), SENT(30), RECEIVED(40), READ(50), DESTROYED(60);

    private int value = 1;

    SentStatus(int value) {
        this.value = value;
    }

    /**
     * @return 返回枚举对应的值，用于本地存取。
     */
    public int getValue() {
        return value;
    }

    public static SentStatus setValue(int code) {
        for (SentStatus c : SentStatus.values()) {
            if (code == c.getValue()) {
                return c;
            }
        }
        return SENDING;
    }

}
