/*
 * Relays PostgreSQL traffic between a client-side proxy and a database on localhost port 5432,
 * listening on port 3011. Each accepted connection gets its own ClientRunnable, which opens a raw
 * socket to the database and starts two threads. One thread reads serialized Payload objects from
 * the client, checks each one's session ID, and writes its bytes to the database. The other reads
 * raw database bytes and sends them back wrapped in Return objects. The two threads share the
 * sockets, the run flag and the status counter.
 */
package org.welratia.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;

import org.welratia.controller.LoginServlet;

public class SecureProxy {
    
    /**
     * Caps each database read, so a Return carries at most 4096 bytes.
     */
    static final int BUFFER_SIZE = 4096;
    
    /**
     * One client-to-server message; its data is forwarded unchanged once its sessionID passes the
     * check.
     */
    static public class Payload implements Serializable {
        public String sessionID;
        public byte[] data;
    }

    /**
     * One server-to-client chunk; the shown code always sets error to null.
     */
    static public class Return implements Serializable {
        public String error;
        public byte[] data;
    }

    static class ClientRunnable implements Runnable {
        Socket clientSocket, serverSocket;
        String sessionID;
        /**
         * Cleared by the writer thread on an invalid session; the reader thread checks it only
         * between reads.
         */
        boolean run = true;
        String serverHost;
        int port;
        /**
         * Goes up by one when each relay thread starts and down by one when it ends, so it reads 2
         * while both run.
         */
        public int status = 0;

        public ClientRunnable(Socket s, String id, String server, int port) {
            this.sessionID = id;
            this.clientSocket = s;
            this.serverHost = server;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                // Used only by the reader thread.
                byte[] buf = new byte[BUFFER_SIZE];
                // Building this stream reads the serialization header, so the call waits until the
                // client sends it.
                final ObjectInputStream clientInstr = new ObjectInputStream(clientSocket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(Payload.class.getName())
                                && !name.equals(byte[].class.getName())
                                && !name.equals(String.class.getName())) {
                            throw new InvalidClassException(name, "Unexpected class in proxy stream");
                        }
                        return super.resolveClass(desc);
                    }
                };
                final ObjectOutputStream clientOstr = new ObjectOutputStream(clientSocket.getOutputStream());
                // The database is dialled only after the client streams exist; if this fails, the
                // outer catch closes the client socket.
                serverSocket = new Socket(serverHost, port);
                final OutputStream serverOstr = serverSocket.getOutputStream();
                // Writer thread: client to database.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        status++;
                        int nreq = 0;
                        int nbyte = 0;
                        try {

                            while (run) {
                                // Blocks until the next whole Payload arrives; a closed client
                                // stream throws and ends the loop.
                                Payload pl = (Payload) clientInstr.readObject();
                                if (!LoginServlet.isSessionActive(pl.sessionID)) {
                                    System.out.println("Client side proxy sent invalid session ID. Terminating:" + pl.sessionID);
                                    run = false;
                                    break;
                                }
                                nreq++;
                                nbyte += pl.data.length;
                                // Bytes go through with no framing, so the database sees the
                                // client's byte stream as sent.
                                serverOstr.write(pl.data);
                            }
                        } catch (Exception ex) {
                            System.out.println("Write to pgsql loop terminated with error");
                            ex.printStackTrace();
                        }
                        // Closing both sockets also makes the reader thread's blocked read or
                        // write fail, which ends that thread too.
                        try {
                            clientSocket.close();
                            serverSocket.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        status--;
                    }
                }).start();

                // Reader thread: database to client.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        status++;
                        try {
                            InputStream serverInstr = serverSocket.getInputStream();
                            while (run) {

                                // Blocks and returns up to 4096 bytes, or -1 once the database
                                // closes its side.
                                int read = serverInstr.read(buf);
                                if (read == -1) {
                                    System.out.println(sessionID + ": empty read " + read);
                                    serverInstr.close();
                                    // The client waiting for a reply gets its end of stream too.
                                    clientSocket.close();
                                    serverInstr = serverSocket.getInputStream();
                                    continue;
                                }

                                Return ret = new Return();
                                ret.error = null;
                                // Copies only the bytes read, so a 100-byte read yields a 100-byte
                                // array, not the whole 4096-byte buffer.
                                ret.data = new byte[read];
                                System.arraycopy(buf, 0, ret.data, 0, read);

                                clientOstr.writeObject(ret);
                                // Forgets the written objects, so the stream keeps no chunk.
                                clientOstr.reset();
                            }
                        } catch (Exception ex) {
                            System.out.println("Read from pgsql loop terminated with error");
                            ex.printStackTrace();
                        }
                        status--;
                        System.out.println("Read from the pgsql terminate signal recieved. Terminating");
                    };
                }).start();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    clientSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks for good: accept waits for each connection, and every connection gets a new thread.
     * An error opening the port or in accept leaves the loop, and no more connections are taken.
     * The same sessionID goes to every ClientRunnable, where only the empty-read log message uses
     * it.
     */
    public static void start() {
        String sessionID = "";
        String server = "localhost";
        try {
            // Database port the relay dials on the local host.
            int port = 5432;
            ServerSocket listenSocket = new ServerSocket(3011);
            System.out.print("PG proxy running..");
            while (true) {
                Socket incomingSocket = listenSocket.accept();
                System.out.println("Accepted incoming connection from client side proxy");
                (new Thread(new ClientRunnable(incomingSocket, sessionID, server, port))).start();
            }
        } catch (Exception ex) {
            System.out.print("PG proxy couldn't start");
            ex.printStackTrace();
        }
    }
}
