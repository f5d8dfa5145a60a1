/*
 * Adds nothing to Message; both constructors pass straight to the Smack superclass, giving
 * app-built messages a type of their own.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.Message;

/**
 * A message that an app builds itself and sends through SEIMSdk.sendPacket.
 */
public class CustomMessage extends Message {

    public CustomMessage() {
        super();
    }

    public CustomMessage(String to, Type type) {
        super(to, type);
    }
}
