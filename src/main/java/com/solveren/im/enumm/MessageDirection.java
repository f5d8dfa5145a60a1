/*
 * Two message directions stored as 1 and 2; setValue maps a stored code back, and any other code,
 * such as 0, comes back as SEND.
 */
package com.solveren.im.enumm;

public enum MessageDirection {

    SEND(1), RECEIVE(2);

    private int value = 1;

    MessageDirection(int value) {
        this.value = value;
    }

    /**
     * @return 返回枚举对应的值，用于本地存取。
     */
    public int getValue() {
        return value;
    }

    public static MessageDirection setValue(int code) {
        for (MessageDirection c : MessageDirection.values()) {
            if (code == c.getValue()) {
                return c;
            }
        }
        return SEND;
    }

}
