/*
 * Checks sendAnswer on a message the server received: the answer frame goes back over the sender's
 * own connection, repeats the request's session, priority, queue name and either its CID or its
 * user name and password, and ends with the new body and end marker; a message with no socket
 * cannot answer.
 */
package zdg.zmq.structure.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;
import zdg.zmq.example.ZMQ_Example;

public class ZMQ_MessageTest {

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    @Test
    public void answerGoesBackOnTheSendersConnection() throws Exception {
        int Port = ZMQ_TestSupport.freePort();
        ZMQ_TestSupport.startServer(new ZMQ_Example(), Port);
        ZMQ_Message_Provider Provider = new ZMQ_Message_Provider();
        try (Socket Client = new Socket("localhost", Port)) {
            Client.getOutputStream().write(Provider.createMessage("q", "s-4", "c-4", 3, "hi".getBytes()));
            String Answer = ZMQ_TestSupport.readFrame(Client);
            assertTrue(Answer, Answer.contains("<Z_MQ_SESSION:s-4>>\n<Z_MQ_PRIORITY:3>>\n<Z_MQ_QUEUENAME:q>>\n<Z_MQ_CID:c-4>>"));
            assertTrue(Answer, Answer.endsWith(">>HI<Z_MQ_E1960>"));

            // A second request on the same connection shows it stays open after the first answer.
            Client.getOutputStream().write(Provider.createMessage("q", "s-5", "u-5", "p-5", 3, "ho".getBytes()));
            Answer = ZMQ_TestSupport.readFrame(Client);
            assertTrue(Answer, Answer.contains("<Z_MQ_QUEUENAME:q>>\n<Z_MQ_USERNAME:u-5>>\n<Z_MQ_PASSWORD:p-5>>"));
            assertFalse(Answer, Answer.contains("<Z_MQ_CID:"));
            assertTrue(Answer, Answer.endsWith(">>HO<Z_MQ_E1960>"));
        }
    }

    @Test
    public void answerWithoutASocketFails() {
        // A new ZMQ_Message has no ClientSocket, so there is nowhere to send.
        assertFalse(new ZMQ_Message().sendAnswer("x".getBytes()));
    }
}
