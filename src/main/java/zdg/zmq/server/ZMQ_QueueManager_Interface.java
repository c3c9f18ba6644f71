package zdg.zmq.server;

/**
 * 
 * this interface created for notification of new message reed by module
 * 
 */
public interface ZMQ_QueueManager_Interface {
    void onReceivedMessage(int Priority ,String QueueName , String SessionID);
    
}
