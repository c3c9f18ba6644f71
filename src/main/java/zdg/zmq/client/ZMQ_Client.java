/*
 * Connects a TCP socket to a server in the constructor, then runs a background thread that reads
 * raw bytes into an accumulation buffer. Each span in that buffer from a header tag to a footer
 * tag becomes a ZMQ_Message, stamped with receive time and socket addresses, and is added to a
 * client queue. Bytes after the last complete message stay buffered for the next read. sendMessage
 * writes raw bytes straight to the socket. Reading stops and the socket is closed when the stream
 * ends or a read throws, including a timeout when one was set.
 */
package zdg.zmq.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zdg.zmq.aspect.ZPrint;
import zdg.zmq.server.ZMQ_QueueManager_Interface;
import zdg.zmq.structure.message.ByteManipulation;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_MessageTags;

public class ZMQ_Client implements Runnable {

    @Override
    public void run() {

        try {
            ZPrint.zPrintD(ZPrint.ViewMode.Information, "Start Processing  " + IpAddress, 2);
            // Creating an ObjectOutputStream writes its stream header to the server at once;
            // sendMessage does not use m_out and writes through the raw stream.
            m_out = new ObjectOutputStream(Clientsocket.getOutputStream());

            ZPrint.zPrintD(ZPrint.ViewMode.Information, "Z_MQ_Client Connect To Server ", 2);

            byte[] bytes = new byte[BufferSize];
            int count;
            try {
                // read returns -1 at end of stream, ending the loop; each chunk is copied into the
                // buffer before the next read reuses the array, so a message split across reads is
                // joined later.
                while ((count = Clientsocket.getInputStream().read(bytes)) > 0) {
                    ReceivedData(bytes, count);
                }

                disconnect();

            } catch (Exception ex) {
                ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);

                disconnect();
                //problem communicating with the server
            }

        } catch (Exception ex) {
            Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private int PortNmber = 0;
    private String IpAddress = "";

    public int getBufferSize() {
        return BufferSize;
    }

    public void setBufferSize(int value) {
        this.BufferSize = value;
    }

    public void setPort(int value) {
        this.PortNmber = value;
    }

    public int getPort() {
        return PortNmber;
    }

    public void setIPAddress(String value) {
        this.IpAddress = value;
    }

    public String getIPAddress() {
        return IpAddress;
    }

    private int BufferSize = 16384;
    private Socket Clientsocket;
    private ObjectOutputStream m_out = null;

    private int TimeOut = 0;

    public int getTimeOut() {
        return TimeOut;
    }

    public void setTimeOut(int value) {
        this.TimeOut = value;
    }
    
    
    /**
     * Opens the socket, sets CanConnect, applies a read timeout in milliseconds only when it is
     * not 0 (0 leaves reads blocking), registers QueueManager in the static list and starts the
     * reader thread on this object. If creating the socket throws, none of the later steps run.
     */
    public ZMQ_Client(ZMQ_QueueManager_Interface QueueManager, int Port, String Address, int timeout) {

        try {

            this.IpAddress = Address;
            this.PortNmber = Port;

            Clientsocket = new Socket(IpAddress, PortNmber);

            CanConnect = true;

            this.TimeOut = timeout;
            
            if(this.TimeOut != 0)
               Clientsocket.setSoTimeout(timeout);

            ZMQ_Queue_Client.QueueManagerList.add(QueueManager);

            ZPrint.zPrintD(ZPrint.ViewMode.Information, "  Create  Connection  To Z_MQ_Server " + IpAddress + ":" + PortNmber, 2);
            new Thread(this).start();

        } catch (IOException e) {
            ZPrint.zPrintD(ZPrint.ViewMode.Error, " Error in Connecting To Z_MQ_Server " + IpAddress + ":" + PortNmber + e.getMessage(), 2);
        }

    }

    public void disconnect() {

        try {
            Clientsocket.close();
            ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ_Client Disconnect Form MQ_SERVER  " + IpAddress, 2);

        } catch (Exception ex) {

        }
    }

    private ByteArrayOutputStream BufferoutputStream = new ByteArrayOutputStream();
    private ByteManipulation CByte = new ByteManipulation();

    public void ReceivedData(byte[] ReciveByte, int Count) {

        try {

            BufferoutputStream.write(ReciveByte, 0, Count);
            processMessage();

        } catch (Exception ex) {
            ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ_Client Exprion Process Message ", 2);

        }

    }

    private ZMQ_Queue_Client ClientQueue = new ZMQ_Queue_Client();

    /**
     * Serializes processMessage so the buffer is never read and rewritten by two calls at once.
     */
    ReentrantLock lock = new ReentrantLock();

    // Queues every complete header..footer message in the buffer and keeps the unfinished tail.
    void processMessage() {

        try {

            lock.lock();
            byte[] FullByteData;
            int IndexStart = 0;

            while (true) {

                FullByteData = BufferoutputStream.toByteArray();

                // The header search starts at IndexStart, the end of the last message taken.
                ByteManipulation.PositionStatus CPO1 = CByte.indexOf(FullByteData, ZMQ_MessageTags.B_MessageHeader, IndexStart);

                if (CPO1.StartPosition <= -1) {

                    break;
                }

                // The footer search also starts at IndexStart; when no footer lies after the
                // header, the loop stops and the bytes from IndexStart on are kept.
                ByteManipulation.PositionStatus CPO2 = CByte.indexOf(FullByteData, ZMQ_MessageTags.B_MessageFootrer, IndexStart);

                if (CPO2.StartPosition <= CPO1.StartPosition) {

                    break;
                }

                ZMQ_Message CNMessage = new ZMQ_Message();

                CNMessage.ReceivedTime = getCurrentTimeStamp();
                CNMessage.ClientSocket = this.Clientsocket;

                // The copy includes both tags: with the header starting at 0 and footer
                // EndPosition 20, bytes 0 to 19 are copied and the next search starts at 20.
                CNMessage.Raw_ReceiveMessageData = Arrays.copyOfRange(FullByteData, CPO1.StartPosition, CPO2.EndPosition);

                CNMessage.LocalPort = this.Clientsocket.getLocalPort();
                CNMessage.ClientAddress = this.Clientsocket.getRemoteSocketAddress().toString();
                CNMessage.LocalAddress = this.Clientsocket.getLocalAddress().toString();
                CNMessage.RemotePort = this.Clientsocket.getPort();

                ClientQueue.AddMessageToQueue(CNMessage);

                IndexStart = CPO2.EndPosition;

            }

            // Rebuilds the buffer from IndexStart on: with 30 bytes and IndexStart 20, the 10-byte
            // tail becomes the new buffer; when no message was found IndexStart is 0 and
            // everything is kept.
            int Len = FullByteData.length;

            if (IndexStart < Len) {

                byte[] MessageForAppend = Arrays.copyOfRange(FullByteData, IndexStart, Len);

                clearCash();

                BufferoutputStream.write(MessageForAppend, 0, MessageForAppend.length);

            } else {
                clearCash();
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * Sends the bytes as given, adding no tags, and reports an I/O failure by returning false
     * rather than throwing.
     */
    public boolean sendMessage(byte[] Message) {

        // The constructor leaves no socket when it could not connect.
        if (!CanConnect) {
            return false;
        }

        try {

            Clientsocket.getOutputStream().write(Message);
            return true;

        } catch (IOException ex) {
            ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage(), 2);
            return false;
        }

    }

    /**
     * Empties the buffer's content so processMessage can write back only the unconsumed tail.
     */
    public void clearCash() {
        this.BufferoutputStream.reset();
    }
  private boolean CanConnect = false;
    private static boolean closed = false;
    
     /**
      * Gives the same date, time and millisecond pattern as the ZPrint timestamps.
      */
     public static String getCurrentTimeStamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }
}
