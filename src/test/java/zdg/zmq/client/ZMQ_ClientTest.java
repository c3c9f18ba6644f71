/*
 * Tests the asynchronous ZMQ_Client against a server whose manager upper-cases each body: answers
 * arrive on the static client stack matching their priority with header fields intact, a client
 * that never connected or has disconnected refuses to send, and a throwing client manager neither
 * loses the message nor leaves the queue lock held.
 */
package zdg.zmq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;
import zdg.zmq.example.ZMQ_Example;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_Message_Provider;

public class ZMQ_ClientTest {

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    @Test
    public void answersArriveIntactOnTheirStacks() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        ZMQ_TestSupport.startServer(new ZMQ_Example(), Port);
        ZMQ_TestSupport.Recorder Manager = new ZMQ_TestSupport.Recorder();
        // The Recorder only logs the notification and takes nothing, so the answer stays on its
        // stack for the test to pop.
        ZMQ_Client Client = new ZMQ_Client(Manager, Port, "localhost", 0);
        ZMQ_Message_Provider Provider = new ZMQ_Message_Provider();

        assertTrue(Client.sendMessage(Provider.createMessage("async", "as1", "cid-a", 4, "ping-one".getBytes())));
        // Waiting for the notification first ensures the answer is already on StackListP4 before
        // the pop.
        assertEquals("4|async|as1", Manager.next(5000));
        ZMQ_Message Answer = ZMQ_Queue_Client.StackListP4.pop();
        assertEquals("PING-ONE", new String(Answer.Raw_PrimeMessageData));
        assertEquals("as1", Answer.SessionID);
        assertEquals("async", Answer.QueueName);
        assertEquals("cid-a", Answer.CSID);

        // The user-name form of createMessage; the answer must carry UserName and Password back.
        assertTrue(Client.sendMessage(Provider.createMessage("async", "as2", "user-b", "pass-b", 5, "ping-two".getBytes())));
        assertEquals("5|async|as2", Manager.next(5000));
        Answer = ZMQ_Queue_Client.StackListP5.pop();
        assertEquals("PING-TWO", new String(Answer.Raw_PrimeMessageData));
        assertEquals("as2", Answer.SessionID);
        assertEquals("user-b", Answer.UserName);
        assertEquals("pass-b", Answer.Password);

        Client.disconnect();
        assertFalse(Client.sendMessage(Provider.createMessage("async", "as3", "cid-c", 4, "late".getBytes())));
    }

    @Test
    public void clientThatCouldNotConnectRefusesToSend() throws Exception {
        // The port was freed by freePort and nothing listens on it, so the constructor's
        // connection is expected to fail.
        ZMQ_Client Client = new ZMQ_Client(new ZMQ_TestSupport.Recorder(), ZMQ_TestSupport.freePort(), "localhost", 0);
        assertFalse(Client.sendMessage("x".getBytes()));
    }

    @Test
    public void throwingManagerLeavesTheAnswerQueuedAndTheLockFree() {
        ZMQ_Queue_Client.QueueManagerList.add((Priority, QueueName, SessionID) -> {
            throw new IllegalStateException("manager fails");
        });
        ZMQ_Queue_Client Queue = new ZMQ_Queue_Client();
        ZMQ_Message Message = new ZMQ_Message();
        Message.Raw_ReceiveMessageData = new ZMQ_Message_Provider().createMessage("q", "s", "c", 1, "body".getBytes());
        // The test expects AddMessageToQueue to return normally although the manager throws, with
        // the lock released and the priority-1 message still on StackListP1.
        Queue.AddMessageToQueue(Message);
        assertFalse(Queue.lock.isLocked());
        assertEquals("body", new String(ZMQ_Queue_Client.StackListP1.pop().Raw_PrimeMessageData));
    }
}
