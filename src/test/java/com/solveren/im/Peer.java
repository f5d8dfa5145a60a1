/*
 * Gives a test a second XMPP user on a plain Smack TCP connection to the local server, and records
 * every packet that user receives. Tests send messages as this user and later poll for the
 * replies. The constructor adds the listener before it connects, so packets that arrive during
 * login are recorded too. await scans that record again and again through waitFor until a packet
 * matches. xml builds extensions from raw strings, both for send and for presences that callers
 * build themselves.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

/** The other user: a plain Smack connection to the stand-in, keeping every packet it receives. */
public class Peer implements AutoCloseable {

    public final XMPPTCPConnection connection;
    /**
     * Smack's listener thread appends to this list while await iterates over it on the test
     * thread. A copy-on-write list lets each pass walk a snapshot without a
     * ConcurrentModificationException.
     */
    public final List<Packet> received = new CopyOnWriteArrayList<>();

    public Peer(String user) throws Exception {
        this(user, "secret");
    }

    public Peer(String user, String password) throws Exception {
        connection = new XMPPTCPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
        // A null filter passes every packet to the listener.
        connection.addPacketListener(received::add, null);
        connection.connect();
        connection.login(user, password, "peer");
        // A round trip on the same stream, so the server has taken the initial presence that
        // login sent before a test asks for it.
        PingManager.getInstanceFor(connection).pingMyServer();
    }

    /** An extension written as it goes on the wire. */
    public static PacketExtension xml(String element, String namespace, String children) {
        return new PacketExtension() {
            public String getElementName() {
                return element;
            }

            public String getNamespace() {
                return namespace;
            }

            public CharSequence toXML() {
                // The children go in verbatim, so they must already be well-formed XML. For
                // example, xml("extra", "ns", "<reason>x</reason>") gives <extra
                // xmlns='ns'><reason>x</reason></extra>.
                return "<" + element + " xmlns='" + namespace + "'>" + children + "</" + element + ">";
            }
        };
    }

    public Message send(String to, Message.Type type, String body, PacketExtension... extensions) throws Exception {
        Message message = new Message(to, type);
        message.setBody(body);
        for (PacketExtension extension : extensions) {
            message.addExtension(extension);
        }
        connection.sendPacket(message);
        return message;
    }

    /** Waits, running the main looper, for a received packet of the given class that passes the test. */
    @SuppressWarnings("unchecked")
    public <T extends Packet> T await(Class<T> type, Predicate<T> test) throws Exception {
        // A one-element array lets the lambda hand the match out, because a local variable
        // captured by a lambda must be effectively final.
        Object[] found = new Object[1];
        waitFor(() -> {
            // Each pass starts from the first recorded packet. The earliest matching packet wins,
            // even one that arrived before await was called.
            for (Packet packet : received) {
                if (type.isInstance(packet) && test.test((T) packet)) {
                    found[0] = packet;
                    return true;
                }
            }
            return false;
        }, 20000);
        return (T) found[0];
    }

    @Override
    public void close() throws Exception {
        connection.disconnect();
    }
}
