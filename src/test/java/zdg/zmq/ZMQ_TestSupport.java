/*
 * Gives each test its own server on a free port, a manager that only records notifications in a
 * blocking queue so the test thread can wait for calls made on library threads, a reader for one
 * raw answer frame, and a reset of the static queues and manager lists, which outlive any single
 * test and so are cleared after each one.
 */
package zdg.zmq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zdg.zmq.client.ZMQ_Queue_Client;
import zdg.zmq.server.ZMQ_QueueManager_Interface;
import zdg.zmq.server.ZMQ_Server;
import zdg.zmq.structure.message.ZMQ_Queue;

/**
 * Shared by the tests: a manager that records its notifications, servers on free ports, and the
 * clean-up of the static queues and manager lists.
 */
public class ZMQ_TestSupport {

    /** Records each notification as "priority|queue|session" and takes no message. */
    public static class Recorder implements ZMQ_QueueManager_Interface {

        /**
         * Thread-safe because notifications arrive on library threads while the test thread polls.
         */
        public final LinkedBlockingQueue<String> Received = new LinkedBlockingQueue<>();

        @Override
        public void onReceivedMessage(int Priority, String QueueName, String SessionID) {
            Received.add(Priority + "|" + QueueName + "|" + SessionID);
        }

        /**
         * Gives null once Millis milliseconds pass with nothing recorded, so a missing
         * notification fails an assertion rather than hanging.
         */
        public String next(long Millis) throws InterruptedException {
            return Received.poll(Millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Port 0 lets the system pick an unused port; the socket closes on return, so the port is only
     * known to be free at that instant.
     */
    public static int freePort() throws IOException {
        try (ServerSocket Socket = new ServerSocket(0)) {
            return Socket.getLocalPort();
        }
    }

    public static ZMQ_Server startServer(ZMQ_QueueManager_Interface Manager, int Port) throws Exception {
        ZMQ_Server Server = new ZMQ_Server(Manager);
        Server.setPort(Port);
        Server.setTimeOut(0);
        Server.setBufferSize(1024);
        Server.setKeepAlive(true);
        Server.setPoolCount(8);
        Server.startServer();
        // Polls up to 100 times 50 ms, about five seconds, and returns the server even if it never
        // listens.
        for (int i = 0; i < 100 && !Server.getListenStatus(); i++) {
            Thread.sleep(50);
        }
        return Server;
    }

    /** Reads from the socket until a whole frame has arrived. */
    public static String readFrame(Socket Socket) throws IOException {
        Socket.setSoTimeout(5000);
        InputStream In = Socket.getInputStream();
        ByteArrayOutputStream Data = new ByteArrayOutputStream();
        while (!Data.toString().endsWith("<Z_MQ_E1960>")) {
            int Value = In.read();
            if (Value < 0) {
                break;
            }
            Data.write(Value);
        }
        return Data.toString();
    }

    public static void cleanUp() {
        ZMQ_Queue.QueueManagerList.clear();
        ZMQ_Queue.clearQueue();
        ZMQ_Queue_Client.QueueManagerList.clear();
    }
}
