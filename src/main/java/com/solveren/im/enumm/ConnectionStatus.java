/*
 * Maps connection states to integer codes and display messages, and turns a stored code back into
 * a state; codes zero and above are progress states, negative codes are failure or offline states.
 */
package com.solveren.im.enumm;

/**
 * 连接状态枚举
 */
public enum ConnectionStatus {

    CONNECTED(0, "Connect Success."),
    CONNECTING(1, "Connecting"),
    RECONNECTING_IN(2, "reconnectingIn."),
    AUTHENTICATED(3, "authenticated."),
    RECONNECT_SUCCESS(4,"reconnect successful."),
    DISCONNECTED(-1, "disconnected."),
    CONNECTING_CLOSE_ON_ERROR(-2, "connection close on error."),
    KICKED_OFFLINE_BY_OTHER_CLIENT(-3, "Login on the other device, and be kicked offline."),
    RECONNECTION_FAILED(-4, "disconnected."),
    NETWORK_UNAVAILABLE(-5, "Network is unavailable."),
    UNKNOWN(-6, "Unknown error.");


    private int code;
    private String msg;

    ConnectionStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * @return 返回枚举值，用于本地存取。
     */
    public int getValue() {
        return code;
    }

    /**
     * @return 返回枚举对应的String值，用于显示。
     */
    public String getMessage() {
        return msg;
    }

    /**
     * 根据枚举的值返回对应的枚举。
     *
     * @param code 枚举的值。
     * @return 返回相应的枚举。
     */
    public static ConnectionStatus setValue(int code) {
        // Scans all constants in declaration order and returns the first one whose code matches;
        // because the codes are distinct, each code maps to exactly one constant. Example: -4
        // gives RECONNECTION_FAILED, while 7 matches nothing and falls through to UNKNOWN.
        for (ConnectionStatus c : ConnectionStatus.values()) {
            if (code == c.getValue()) {
                return c;
            }
        }
        return UNKNOWN;
    }

}
