/*
 * Tests the blocking ZMQ_Client_Sync: each SendMessage form, by CSID, by user name and password,
 * or with a ready frame, sends one frame and returns the parsed answer, or null when none comes
 * within the timeout or nothing listens; a timed-out call still closes its connection; and the
 * SendMessageOnly forms queue the frame on the server without waiting for an answer. Field values
 * containing '>' check that escaping survives the round trip.
 */
package zdg.zmq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;
import zdg.zmq.example.ZMQ_Example;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_Message_Provider;
import zdg.zmq.structure.message.ZMQ_Queue;

public class ZMQ_Client_SyncTest {

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    /**
     * Starts a server whose manager upper-cases each body and gives a client that waits up to 5000
     * for an answer.
     */
    private static ZMQ_Client_Sync answeredClient() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        ZMQ_TestSupport.startServer(new ZMQ_Example(), Port);
        ZMQ_Client_Sync Client = new ZMQ_Client_Sync("localhost", Port);
        Client.setTimeOut(5000);
        return Client;
    }

    @Test
    public void sendMessageWithCsidReturnsTheParsedAnswer() throws Exception {
        ZMQ_Message Answer = answeredClient().SendMessage("q>1", "s>1", "c>1", 3, "ping".getBytes());
        assertNotNull(Answer);
        assertEquals("PING", new String(Answer.Raw_PrimeMessageData));
        assertEquals("s>1", Answer.SessionID);
        assertEquals("q>1", Answer.QueueName);
        assertEquals("c>1", Answer.CSID);
        assertEquals(3, Answer.Priority);
    }

    @Test
    public void sendMessageWithUserNameReturnsTheParsedAnswer() throws Exception {
        ZMQ_Message Answer = answeredClient().SendMessage("q", "s-2", "user>1", "pass>1", 2, "pong".getBytes());
        assertNotNull(Answer);
        assertEquals("PONG", new String(Answer.Raw_PrimeMessageData));
        assertEquals("user>1", Answer.UserName);
        assertEquals("pass>1", Answer.Password);
        // The user-name form carries no CSID, and the parsed answer holds an empty string there,
        // not null.
        assertEquals("", Answer.CSID);
    }

    @Test
    public void sendMessageWithAPreBuiltFrameReturnsTheAnswer() throws Exception {
        byte[] Frame = new ZMQ_Message_Provider().createMessage("q", "s-3", "c-3", 1, "raw".getBytes());
        ZMQ_Message Answer = answeredClient().SendMessage(Frame);
        assertNotNull(Answer);
        assertEquals("RAW", new String(Answer.Raw_PrimeMessageData));
        assertEquals("s-3", Answer.SessionID);
    }

    @Test
    public void sendMessageGivesNullWhenNothingAnswers() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        // The Recorder never answers, so only the 300 timeout ends the wait.
        ZMQ_TestSupport.startServer(new ZMQ_TestSupport.Recorder(), Port);
        ZMQ_Client_Sync Client = new ZMQ_Client_Sync("localhost", Port);
        Client.setTimeOut(300);
        assertNull(Client.SendMessage("q", "s-4", "c-4", 1, "ping".getBytes()));

        // Nothing listens on this port, so the call fails at connect and also yields null.
        ZMQ_Client_Sync Nobody = new ZMQ_Client_Sync("localhost", ZMQ_TestSupport.freePort());
        assertNull(Nobody.SendMessage("q", "s-5", "c-5", 1, "ping".getBytes()));
    }

    @Test
    public void timedOutSendMessageClosesItsConnection() throws Exception {
        // A bare ServerSocket queues connections but never reads or answers, so each send can only
        // time out.
        try (ServerSocket Silent = new ServerSocket(0)) {
            ZMQ_Client_Sync Client = new ZMQ_Client_Sync("localhost", Silent.getLocalPort());
            Client.setTimeOut(200);
            byte[] Frame = new ZMQ_Message_Provider().createMessage("q", "s-6", "c-6", 1, "ping".getBytes());
            assertNull(Client.SendMessage("q", "s-6", "c-6", 1, "ping".getBytes()));
            assertNull(Client.SendMessage("q", "s-6", "u-6", "p-6", 1, "ping".getBytes()));
            assertNull(Client.SendMessage(Frame));
            // The three connections wait in the backlog; each is accepted in turn, its whole frame
            // read, and -1 then shows the client closed its end after timing out.
            for (int i = 0; i < 3; i++) {
                try (Socket Accepted = Silent.accept()) {
                    ZMQ_TestSupport.readFrame(Accepted);
                    assertEquals(-1, Accepted.getInputStream().read());
                }
            }
        }
    }

    @Test
    public void sendMessageOnlyReachesTheServerQueue() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        ZMQ_TestSupport.Recorder Manager = new ZMQ_TestSupport.Recorder();
        ZMQ_TestSupport.startServer(Manager, Port);
        // No timeout is set; these calls do not wait for an answer.
        ZMQ_Client_Sync Client = new ZMQ_Client_Sync("localhost", Port);

        assertTrue(Client.SendMessageOnly("q", "only-1", "c-1", 4, "one".getBytes()));
        assertEquals("4|q|only-1", Manager.next(5000));
        // SendMessageonly, with a lower-case o, is the user-name and password form.
        assertTrue(Client.SendMessageonly("q", "only-2", "u-2", "p-2", 4, "two".getBytes()));
        assertEquals("4|q|only-2", Manager.next(5000));
        assertTrue(Client.SendMessageOnly(new ZMQ_Message_Provider().createMessage("q", "only-3", "c-3", 4, "three".getBytes())));
        assertEquals("4|q|only-3", Manager.next(5000));

        // The Recorder takes nothing, so each message is still in the static server queue under
        // its queue, priority and session.
        assertEquals("u-2", ZMQ_Queue.getMessage("q", 4, "only-2").UserName);
        assertEquals("three", new String(ZMQ_Queue.getMessage("q", 4, "only-3").Raw_PrimeMessageData));
    }

    @Test
    public void sendMessageOnlyWithoutAServerFails() throws Exception {
        ZMQ_Client_Sync Nobody = new ZMQ_Client_Sync("localhost", ZMQ_TestSupport.freePort());
        assertFalse(Nobody.SendMessageOnly("q", "s", "c", 1, "x".getBytes()));
        assertFalse(Nobody.SendMessageOnly("x".getBytes()));
        // Unlike the other two forms, which give false, this one is expected to throw when no
        // server listens.
        try {
            Nobody.SendMessageonly("q", "s", "u", "p", 1, "x".getBytes());
            fail("no exception without a server");
        } catch (Exception expected) {
        }
    }
}
