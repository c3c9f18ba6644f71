/*
 * Sets up and runs the TCP listener that feeds the message queue. The constructor adds the
 * caller's queue manager to the static ZMQ_Queue.QueueManagerList, where every client handler
 * finds it and notifies it of each parsed message. Setters store options. startServer checks the
 * port, creates a fixed thread pool and starts a listener thread that hands each accepted socket
 * to a new ZMQ_ClientManager. Timeout, buffer size and keep-alive are read at each accept, so
 * later changes affect only new connections. Pool size is fixed when startServer is called.
 */
package zdg.zmq.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import zdg.zmq.aspect.ZPrint;
import zdg.zmq.structure.message.ZMQ_Queue;

/**
 * Main class to handle connection between source and destination of message at
 * the end user must pass an object of ZMQ_QueueManager
 *
 */
public class ZMQ_Server {

    private ServerSocket CSocket = null;
    private int PortNmber = 0;
    private String IpAddress = "";
    private boolean ListenStatus = false;
    /**
     * Number of pool threads, so at most this many clients are read at once; further accepted
     * clients wait in the executor's queue.
     */
    private int ClientPoolCount = 50;
    /**
     * Default read chunk per client, 1024 * 1000 bytes.
     */
    private int BufferSize = 1024 * 1000;
    /**
     * Shared with every handler, which adds itself when created and removes itself on disconnect.
     */
    private ArrayList<ZMQ_ClientManager> SocketListenerList = new ArrayList<>();
    /**
     * Milliseconds, passed to each client socket; 0 means no read timeout.
     */
    private int TimeOut = 0;
    private ZMQ_Server thisClassPointer;
    private boolean KeepAlive = false;
    private ZMQ_QueueManager_Interface BaseQueueManager = null;
    private static ArrayList<Thread> Threadpool = new ArrayList<Thread>();
    private static boolean AddToQueue = true;

    /**
     * the construct of ZMQ Server
     *
     * @param QueueManager
     */
    public ZMQ_Server(ZMQ_QueueManager_Interface QueueManager) {

        BaseQueueManager = QueueManager;
        thisClassPointer = this;
        // Registration is static, so managers from every server instance get every message.
        ZMQ_Queue.QueueManagerList.add(QueueManager);

    }

    /**
     * SET Client &Server Keep Alive Mode
     *
     * @param value
     */
    public void setKeepAlive(boolean value) {
        KeepAlive = value;
    }

    public boolean getKeepAlive() {
        return KeepAlive;
    }

    /**
     * set Client &Server Time Out By Default Time Out is Zero
     *
     * @param value
     */
    public void setTimeOut(int value) {
        TimeOut = value;
    }

    public int getTimeOut() {
        return TimeOut;
    }

    /**
     * int Buffer Sie Of Receving Data from Client Default is 1M
     *
     * @return
     */
    public int getBufferSize() {
        return BufferSize;
    }

    public void setBufferSize(int value) {
        BufferSize = value;

    }

    public int getPoolCount() {
        return ClientPoolCount;
    }

    public void setPoolCount(int value) {
        ClientPoolCount = value;
    }

    public void setPort(int value) {
        this.PortNmber = value;
    }

    public int getPort() {
        return this.PortNmber;
    }

    public void setIPAddress(String value) {
        this.IpAddress = value;
    }

    public String getIPAddress() {
        return this.IpAddress;
    }

    public boolean getListenStatus() {
        return this.ListenStatus;
    }

    public void startServer() throws Exception {
        // The pool is created on each call, before the port check.
        ExecutorService exec = Executors.newFixedThreadPool(ClientPoolCount);
        // Only ports 1 to 65533 pass; for example, 0 or 65534 gives an exception thrown to the
        // caller right away.
        if (PortNmber > 0 && PortNmber < 65534) {
            Runnable serverTask = new Runnable() {
                ReentrantLock connectionlock = new ReentrantLock();

                @Override
                public void run() {
                    // The listening socket is closed when accept fails, so the port is freed.
                    try (ServerSocket serverSocket = new ServerSocket(PortNmber)) {
                        // Set only after the port is bound.
                        ListenStatus = true;
                        ZPrint.zPrintD(ZPrint.ViewMode.View, "Z_MQ  LOG START SERVER LISTENER ON PORT [" + String.valueOf(PortNmber) + "]  ", 2);
                        while (true) {
                            Socket clientSocket = null;
                            try {
                                clientSocket = serverSocket.accept();
                                // A handler is built for each connection even when every pool
                                // thread is busy; the executor queues the task.
                                exec.execute(new ZMQ_ClientManager(clientSocket, TimeOut, SocketListenerList, thisClassPointer, BufferSize, KeepAlive, PortNmber));
                            } catch (RejectedExecutionException rej) {
                                try {
                                    // When the executor refuses the task, the accepted socket is
                                    // closed so the connection does not stay open unserved.
                                    clientSocket.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Reached when the port cannot be bound or accept fails; the listener
                        // thread then ends.
                        ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG UNABLE TO PROCESS CLIENT REQUEST => Can't Open Port Then Exit From System  ", 2);
                        return;
                    }

                }
            };

            // The accept loop runs on its own thread, so startServer returns as soon as it is
            // started.
            Thread serverThread = new Thread(serverTask);

            serverThread.start();

        } else {
            ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG CAN'T SETUP SERVER ON THIS PORT NUMBER (" + String.valueOf(PortNmber) + ")", 2);
            throw new Exception(" Z_MQ  LOG CAN'T SETUP SERVER ON THIS PORT NUMBER (" + String.valueOf(PortNmber) + ")");
        }

    }

    public boolean clearQueue() {
        // Always reports true; any failure inside the queue is not reflected in the result.
        ZMQ_Queue.clearQueue();
        return true;
    }

    @Override
    public void finalize() {
        try {
            // Removes only this server's manager from the static list; errors are ignored.
            ZMQ_Queue.QueueManagerList.remove(BaseQueueManager);
        } catch (Exception ex) {
        }

    }

}
