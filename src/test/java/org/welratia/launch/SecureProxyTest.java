/*
 * Exercises the relay on local port 3011 that forwards raw PostgreSQL wire-protocol bytes on
 * behalf of a logged-in web session. A client writes serialized Payload objects carrying a session
 * id and message bytes, and reads back Return objects holding the reply bytes or an error. The
 * session id must come from a TestServer login; an unknown id makes the relay close the
 * connection. The memory test drives a full startup and a large query through one open connection,
 * reading replies until the server is idle, and compares heap use before and after.
 */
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
            // The header must be flushed before the input stream is built, because the
            // ObjectInputStream constructor blocks until it reads the peer's header; without the
            // flush both sides could wait on each other.
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            SecureProxy.Payload p = new SecureProxy.Payload();
            p.sessionID = sessionID;
            // Eight bytes in all: a length that counts itself, then the request code.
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
        // The database answers this request with a single byte, N or S, so one such byte shows the
        // bytes reached the server and came back.
        assertTrue(r.data[0] == 'N' || r.data[0] == 'S');
    }

    static void send(ObjectOutputStream out, String sessionID, ByteBuffer message) throws Exception {
        SecureProxy.Payload p = new SecureProxy.Payload();
        p.sessionID = sessionID;
        p.data = message.array();
        out.writeObject(p);
        out.flush();
    }

    /** Reads the relayed replies up to PostgreSQL's ReadyForQuery (Z, length 5, idle). */
    static void readUntilReady(ObjectInputStream in) throws Exception {
        // Holds the last six bytes seen across all reply objects, since one message can be split
        // between two Return chunks.
        byte[] tail = new byte[6];
        // Stops once the window reads Z, a length whose low byte is 5, and I; the three higher
        // length bytes are not compared.
        while (tail[0] != 'Z' || tail[4] != 5 || tail[5] != 'I') {
            for (byte b : ((SecureProxy.Return) in.readObject()).data) {
                System.arraycopy(tail, 1, tail, 0, 5);
                tail[5] = b;
            }
        }
    }

    static long usedHeap() {
        // Calls gc twice for a steadier reading; the figure stays approximate, so the test allows
        // a wide margin.
        System.gc();
        System.gc();
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Test
    public void aLongAnswerIsNotKeptByTheOpenConnection() throws Exception {
        TestServer.Client c = new TestServer.Client();
        c.login("proxy_gis", "pw");
        try (Socket s = new Socket("localhost", 3011)) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            // Parameters are name and value strings each ending in a zero byte, with one more zero
            // closing the list.
            byte[] params = ("user\0" + Main.getSettingString("user") + "\0\0").getBytes("UTF-8");
            // The length field is 8 plus the parameters: the field itself and the four-byte code
            // that follows.
            send(out, c.sessionId(), ByteBuffer.allocate(8 + params.length).putInt(8 + params.length).putInt(196608).put(params));
            readUntilReady(in);
            long before = usedHeap();
            // 64 rows of one million characters each, roughly 64 MB of reply; keeping it on the
            // connection would push heap growth well past the 32 MB bound.
            byte[] query = "select repeat('x', 1000000) from generate_series(1, 64)\0".getBytes("UTF-8");
            // Type byte Q, then a length counting itself (4) and the query text but not the type
            // byte.
            send(out, c.sessionId(), ByteBuffer.allocate(5 + query.length).put((byte) 'Q').putInt(4 + query.length).put(query));
            readUntilReady(in);
            assertTrue(usedHeap() - before < 32_000_000);
        }
    }

    @Test(expected = EOFException.class)
    public void unknownSessionEndsTheConnection() throws Exception {
        relaySslRequest("no-such-session");
    }
}
