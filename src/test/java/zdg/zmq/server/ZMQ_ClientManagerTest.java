/*
 * Feeds raw bytes to a live server socket and checks how they become queued messages: a whole
 * frame is parsed into the static server queue with its socket kept and the manager notified, a
 * frame split over many writes after stray bytes still arrives whole, and frames with a bad
 * priority or a missing queue name or send-time tag are dropped without blocking a valid frame
 * that follows.
 */
package zdg.zmq.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_Message_Provider;
import zdg.zmq.structure.message.ZMQ_Queue;

public class ZMQ_ClientManagerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Recorder and its own
     * server.
     */
    private ZMQ_TestSupport.Recorder Manager = new ZMQ_TestSupport.Recorder();
    private int Port;

    @Before
    public void start() throws Exception {
        Port = ZMQ_TestSupport.freePort();
        ZMQ_TestSupport.startServer(Manager, Port);
    }

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    private static String frame(String SessionID) {
        return new String(new ZMQ_Message_Provider().createMessage("q>1", SessionID, "c>1", 2, "body".getBytes()));
    }

    @Test
    public void frameIsParsedQueuedAndNotified() throws Exception {
        try (Socket Client = new Socket("localhost", Port)) {
            Client.getOutputStream().write(frame("s>1").getBytes());
            assertEquals("2|q>1|s>1", Manager.next(5000));
        }
        ZMQ_Message Message = ZMQ_Queue.getMessage("q>1", 2, "s>1");
        assertNotNull(Message);
        assertEquals("c>1", Message.CSID);
        assertArrayEquals("body".getBytes(), Message.Raw_PrimeMessageData);
        // The socket is kept on the message so sendAnswer can reply on the sender's connection.
        assertNotNull(Message.ClientSocket);
    }

    @Test
    public void frameSplitOverWritesAfterStrayBytesArrivesWhole() throws Exception {
        String Frame = frame("split");
        try (Socket Client = new Socket("localhost", Port)) {
            Client.setTcpNoDelay(true);
            OutputStream Out = Client.getOutputStream();
            // Stray bytes, ending in an incomplete start marker, come before the real frame.
            Out.write("stray<Z_MQ_S19".getBytes());
            // Twenty-character chunks 30 ms apart, with Nagle's algorithm off, make the frame tend
            // to reach the server over several reads.
            for (int i = 0; i < Frame.length(); i += 20) {
                Thread.sleep(30);
                Out.write(Frame.substring(i, Math.min(i + 20, Frame.length())).getBytes());
            }
            assertEquals("2|q>1|split", Manager.next(5000));
        }
    }

    @Test
    public void malformedFramesAreSkippedAndTheNextArrives() throws Exception {
        // Breaks four frames in turn: a non-numeric priority, priority 6, the queue-name field
        // removed, and the opening of the send-time tag removed.
        String Frames = frame("bad-1").replace("<Z_MQ_PRIORITY:2>>", "<Z_MQ_PRIORITY:x>>")
                + frame("bad-2").replace("<Z_MQ_PRIORITY:2>>", "<Z_MQ_PRIORITY:6>>")
                + frame("bad-3").replace("<Z_MQ_QUEUENAME:q/>1>>", "")
                + frame("bad-4").replace("<Z_MQ_SENDTIME:", "")
                + frame("good");
        try (Socket Client = new Socket("localhost", Port)) {
            Client.getOutputStream().write(Frames.getBytes());
            assertEquals("2|q>1|good", Manager.next(5000));
        }
        // Nothing more is notified, and priority 2 holds only the good message, so none of the
        // broken frames was queued.
        assertNull(Manager.next(200));
        assertEquals(1, ZMQ_Queue.getBufferSize(2));
    }
}
