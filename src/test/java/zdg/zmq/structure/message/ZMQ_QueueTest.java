/*
 * Checks the static server queue: a message is found only under its own queue name, priority and
 * session, is removed when taken, and getBufferSize counts each priority, with -1 for priority 6.
 */
package zdg.zmq.structure.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;

public class ZMQ_QueueTest {

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    @Test
    public void messageIsTakenOnceAndOnlyUnderItsQueueName() {
        ZMQ_Message Message = new ZMQ_Message();
        Message.Priority = 3;
        Message.QueueName = "orders";
        Message.SessionID = "s-3";
        ZMQ_Queue.addMessageToQueue(Message);

        assertNull(ZMQ_Queue.getMessage("other", 3, "s-3"));
        assertNull(ZMQ_Queue.getMessage("orders", 4, "s-3"));
        assertEquals(1, ZMQ_Queue.getBufferSize(3));

        assertSame(Message, ZMQ_Queue.getMessage("orders", 3, "s-3"));
        // Taking removes the message, so a second call finds nothing.
        assertNull(ZMQ_Queue.getMessage("orders", 3, "s-3"));
        assertEquals(0, ZMQ_Queue.getBufferSize(3));
        assertEquals(-1, ZMQ_Queue.getBufferSize(6));
    }
}
