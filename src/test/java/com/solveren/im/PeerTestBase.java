/*
 * Logs alice in through the SDK and connects bob as a plain peer before each test, and closes
 * bob's connection after it. Setup stops at the assertion if alice's login fails.
 */
package com.solveren.im;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/** Alice logs in through the SDK; bob, the other user, is a plain Smack connection. */
public abstract class PeerTestBase extends SdkTestBase {

    protected Peer bob;

    @Before
    public void connect() throws Exception {
        assertEquals(SEIMSdk.SEIMLoginStatusListener.ErrorCode.SUCCESS, login("alice@localhost", "secret"));
        bob = new Peer("bob");
    }

    @After
    public void disconnect() throws Exception {
        bob.close();
    }
}
