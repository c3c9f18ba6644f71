package zdg.zmq.example;

import zdg.zmq.client.ZMQ_Client_Sync;
import zdg.zmq.server.ZMQ_QueueManager_Interface;
import zdg.zmq.server.ZMQ_Server;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_Queue;

/**
 * The caller's part: a queue manager that answers each message with its body upper-cased, a
 * server on the port given as first argument, and a synchronous client that sends every further
 * argument to it and prints the answer.
 */
public class ZMQ_Example implements ZMQ_QueueManager_Interface {

    @Override
    public void onReceivedMessage(int Priority, String QueueName, String SessionID) {
        ZMQ_Message Message = ZMQ_Queue.getMessage(QueueName, Priority, SessionID);
        if (Message != null) {
            Message.sendAnswer(new String(Message.Raw_PrimeMessageData).toUpperCase().getBytes());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -cp target/classes zdg.zmq.example.ZMQ_Example <port> [word ...]");
            return;
        }
        int Port = Integer.parseInt(args[0]);
        ZMQ_Server Server = new ZMQ_Server(new ZMQ_Example());
        Server.setPort(Port);
        Server.startServer();
        for (int i = 0; i < 100 && !Server.getListenStatus(); i++) {
            Thread.sleep(50);
        }
        ZMQ_Client_Sync Client = new ZMQ_Client_Sync("localhost", Port);
        Client.setTimeOut(5000);
        for (int i = 1; i < args.length; i++) {
            ZMQ_Message Answer = Client.SendMessage("example", "session-" + i, "example-client", 1, args[i].getBytes());
            System.out.println(args[i] + " -> " + (Answer == null ? "no answer" : new String(Answer.Raw_PrimeMessageData)));
        }
        System.exit(0);
    }
}
