/*
 * Checks the exact layout of frames built by ZMQ_Message_Provider for both identity forms, and
 * that the client-side parser reads every field back.
 */
package zdg.zmq.structure.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import zdg.zmq.ZMQ_TestSupport;
import zdg.zmq.client.ZMQ_Queue_Client;

public class ZMQ_Message_ProviderTest {

    /**
     * Matches the send time by shape only, since its value changes with each call.
     */
    private static final String SendTime = "<Z_MQ_SENDTIME:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}>>";

    @After
    public void cleanUp() {
        ZMQ_TestSupport.cleanUp();
    }

    /**
     * Runs the frame through the client queue's parser; only priority-2 frames land on
     * StackListP2, so both tests use priority 2.
     */
    private static ZMQ_Message parsedByTheClient(byte[] Frame) {
        ZMQ_Message Message = new ZMQ_Message();
        Message.Raw_ReceiveMessageData = Frame;
        new ZMQ_Queue_Client().AddMessageToQueue(Message);
        return ZMQ_Queue_Client.StackListP2.pop();
    }

    @Test
    public void csidFrameHoldsEachFieldInOrderEscaped() {
        byte[] Frame = new ZMQ_Message_Provider().createMessage("q>1", "s>1", "c>1", 2, "a>b".getBytes());
        String Text = new String(Frame);
        // Header values have each '>' written as "/>", while the body "a>b" is copied unchanged
        // between the send time and the end marker.
        assertTrue(Text, Text.matches("<Z_MQ_S1960>\n<Z_MQ_SESSION:s/>1>>\n<Z_MQ_PRIORITY:2>>\n"
                + "<Z_MQ_QUEUENAME:q/>1>>\n<Z_MQ_CID:c/>1>>\n" + SendTime + "a>b<Z_MQ_E1960>"));

        ZMQ_Message Message = parsedByTheClient(Frame);
        assertEquals("s>1", Message.SessionID);
        assertEquals("q>1", Message.QueueName);
        assertEquals("c>1", Message.CSID);
        assertEquals("a>b", new String(Message.Raw_PrimeMessageData));
    }

    @Test
    public void userNameFrameHoldsEachFieldInOrderEscaped() {
        byte[] Frame = new ZMQ_Message_Provider().createMessage("q", "s", "u>1", "p>1", 2, "body".getBytes());
        String Text = new String(Frame);
        assertTrue(Text, Text.matches("<Z_MQ_S1960>\n<Z_MQ_SESSION:s>>\n<Z_MQ_PRIORITY:2>>\n<Z_MQ_QUEUENAME:q>>\n"
                + "<Z_MQ_USERNAME:u/>1>>\n<Z_MQ_PASSWORD:p/>1>>\n" + SendTime + "body<Z_MQ_E1960>"));

        ZMQ_Message Message = parsedByTheClient(Frame);
        assertEquals("u>1", Message.UserName);
        assertEquals("p>1", Message.Password);
        // A user-name frame has no CSID field, and the parsed CSID is an empty string.
        assertEquals("", Message.CSID);
        assertEquals("body", new String(Message.Raw_PrimeMessageData));
    }
}
