package org.welratia.launch;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welratia.TestServer;

public class SecureProxyTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        TestServer.addUser("proxy_gis", "GIS_EXPERT");
    }

    /** Sends PostgreSQL's SSLRequest through the relay under the given session id. */
    static Object relaySslRequest(String sessionID) throws Exception {
        try (Socket s = new Socket("localhost", 3011)) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            SecureProxy.Payload p = new SecureProxy.Payload();
            p.sessionID = sessionID;
            p.data = ByteBuffer.allocate(8).putInt(8).putInt(80877103).array();
            out.writeObject(p);
            out.flush();
            return in.readObject();
        }
    }

    @Test
    public void relaysALoggedInSessionToPostgres() throws Exception {
        TestServer.Client c = new TestServer.Client();
        c.login("proxy_gis", "pw");
        SecureProxy.Return r = (SecureProxy.Return) relaySslRequest(c.sessionId());
        assertNull(r.error);
        assertEquals(1, r.data.length);
        assertTrue(r.data[0] == 'N' || r.data[0] == 'S');
    }

    @Test(expected = EOFException.class)
    public void unknownSessionEndsTheConnection() throws Exception {
        relaySslRequest("no-such-session");
    }
}
