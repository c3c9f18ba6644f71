/*
 * Checks that a started server listens and accepts connections, that a second server on a taken
 * port fails quietly and reports not listening, that ports 0 and 65534 make startServer throw, and
 * that clearQueue empties the static server queue for every priority.
 */
package zdg.zmq.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_Queue;

public class ZMQ_ServerTest {

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    @Test
    public void startedServerListensAndAcceptsConnections() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        ZMQ_Server Server = ZMQ_TestSupport.startServer(new ZMQ_TestSupport.Recorder(), Port);
        assertTrue(Server.getListenStatus());
        try (Socket Client = new Socket("localhost", Port)) {
            assertTrue(Client.isConnected());
        }
    }

    @Test
    public void serverOnATakenPortDoesNotListen() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        ZMQ_TestSupport.startServer(new ZMQ_TestSupport.Recorder(), Port);
        ZMQ_Server Second = new ZMQ_Server(new ZMQ_TestSupport.Recorder());
        Second.setPort(Port);
        // startServer is expected not to throw here; the failure shows only as a false listen
        // status after the 300 ms wait.
        Second.startServer();
        Thread.sleep(300);
        assertFalse(Second.getListenStatus());
    }

    @Test
    public void portOutsideTheRangeIsRefused() {
        // Both values are expected to be refused with an exception before the server listens.
        for (int Port : new int[] { 0, 65534 }) {
            ZMQ_Server Server = new ZMQ_Server(new ZMQ_TestSupport.Recorder());
            Server.setPort(Port);
            try {
                Server.startServer();
                fail("port " + Port + " accepted");
            } catch (Exception expected) {
                assertFalse(Server.getListenStatus());
            }
        }
    }

    @Test
    public void clearQueueEmptiesEveryPriority() {
        for (int Priority : new int[] { 1, 5 }) {
            ZMQ_Message Message = new ZMQ_Message();
            Message.Priority = Priority;
            Message.QueueName = "clear";
            Message.SessionID = "clear-" + Priority;
            // Added straight to the static queue, with no server or socket needed.
            ZMQ_Queue.addMessageToQueue(Message);
        }
        // A fresh server clears messages it never received, because the queue is static and
        // shared.
        assertTrue(new ZMQ_Server(new ZMQ_TestSupport.Recorder()).clearQueue());
        assertEquals(0, ZMQ_Queue.getBufferSize(1));
        assertEquals(0, ZMQ_Queue.getBufferSize(5));
        assertNull(ZMQ_Queue.getMessage("clear", 1, "clear-1"));
    }
}
