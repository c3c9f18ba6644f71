/*
 * Runs one accepted TCP client connection: the constructor registers the handler in the server's
 * shared handler list and sets socket options, then run() reads the socket in chunks until end of
 * stream or an error. Each chunk goes through receivedData into an accumulation buffer that
 * processMessage scans for header/footer frames. Each frame is handed to __Parse_Full_Message_,
 * which pulls out session, priority, queue name, optional credentials, send time and body. Parsed
 * messages are added to the static ZMQ_Queue and every registered queue manager is told about
 * them. When reading stops, disconnect removes the handler from the list and closes its streams
 * and socket.
 */
package zdg.zmq.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zdg.zmq.aspect.ZPrint;
import zdg.zmq.structure.message.ByteManipulation;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_MessageTags;
import zdg.zmq.structure.message.ZMQ_Queue;

/**
 * each Client connection handle by this class ,
 *
 */
public class ZMQ_ClientManager implements Runnable {

    private  Socket clientSocket;
    /**
     * Read timeout in milliseconds, passed to setSoTimeout; 0 means reads block with no limit. The
     * default of 5 is always replaced by the constructor.
     */
    private int M_TimeOut = 5;
    /**
     * The same list object the server owns; every add and remove on it is made while holding the
     * list's own monitor.
     */
    private  ArrayList<ZMQ_ClientManager> ParentSocketListener;
    private ZMQ_Server Parent;
    /**
     * Terminator that ends each tagged field value inside a frame.
     */
    private static byte[] EndTag = ">>".getBytes();
    private  ByteManipulation CByte = new ByteManipulation();
    private  OutputStream m_out = null;
    /**
     * Size of each socket read and of the read array allocated in run().
     */
    private int BufferSize = 1024 * 16;
    /**
     * Holds received bytes across reads so a frame split over several reads can still be found
     * once its footer arrives.
     */
    private  ByteArrayOutputStream BufferoutputStream = new ByteArrayOutputStream();
    private String ClientAddress = "";
    private String ClientPort = "";
  private boolean KeepAlive = false;
    private int PortNumber = 0;
    private BufferedInputStream I_BufferData;
    private ZMQ_Queue CQUEUE = new ZMQ_Queue();
    /**
     * Number of handlers currently inside run(), shared by all instances and changed only under
     * the class lock.
     */
    public static int CurrentConnection = 0;

    /**
     * Runs on the listener thread at accept time, before the executor runs this handler. A
     * connection still waiting for a free pool thread is therefore already in the shared list and
     * already has its timeout set.
     */
    ZMQ_ClientManager(Socket clientSocket, int TimeOut, ArrayList<ZMQ_ClientManager> SocketListPointer, ZMQ_Server ParentClass, int BufferSizevalue, boolean KeepAlivemode, int PortNumberValue) {
 
        PortNumber = PortNumberValue;
        this.M_TimeOut = TimeOut;
        KeepAlive=KeepAlivemode;
        this.clientSocket = clientSocket;
        this.ParentSocketListener = SocketListPointer;
        // The list is shared by the server thread that adds and the client threads that remove.
        synchronized (this.ParentSocketListener) {
            this.ParentSocketListener.add(this);
        }
        this.Parent = ParentClass;
        BufferSize = BufferSizevalue;
        //Time Out 0 is infinity;
        if (this.M_TimeOut != 0) {
            // A failure to set the timeout is ignored, so the connection carries on with no read
            // timeout.
            try {
                clientSocket.setSoTimeout(M_TimeOut);
            } catch (SocketException ex) {
            }
        }
        ClientAddress = clientSocket.getRemoteSocketAddress().toString();
        ClientPort = String.valueOf(clientSocket.getPort());
          try
            {
                  
            // A failure here is only logged; the connection is still served.
            clientSocket.setKeepAlive(KeepAlivemode);
             }
          catch(SocketException ex)
             {
             ZPrint.zPrintD(ZPrint.ViewMode.Error,ex.getMessage()+"Z_MQ  LOG Error In Set KeepAlive For "  + ClientAddress +": "+ String.valueOf(KeepAlivemode),4);
             }
     
    }

    ReentrantLock threadClientlock = new ReentrantLock();

    @Override
    public void run() {
        // Each instance has its own lock, held for the whole of run().
        threadClientlock.lock();
        synchronized (ZMQ_ClientManager.class) {
            CurrentConnection++;
        }
        
        try {
            // If a stream cannot be obtained, the error is logged and the field stays null. With a
            // null input stream the read below throws, and control goes straight to disconnect.
            I_BufferData = new BufferedInputStream(this.clientSocket.getInputStream());
        } catch (IOException ex) {
            ZPrint.zPrintD(ZPrint.ViewMode.Error,ex.getMessage()+" "+ClientAddress,2);
        }
        try {
            m_out = clientSocket.getOutputStream();
        } catch (IOException ex) {
         ZPrint.zPrintD(ZPrint.ViewMode.Error,ex.getMessage()+" "+ClientAddress,2);
        }
        int readcount = 0;
        byte[] bytes = new byte[BufferSize];
        try {
            // read returns -1 at end of stream, which ends the loop. With a nonzero timeout, a
            // client that sends nothing for that long makes read throw; for example, TimeOut 5000
            // drops a client after 5 seconds of silence.
            while ((readcount = I_BufferData.read(bytes, 0, BufferSize)) > 0) {
                receivedData(bytes, readcount);
            }
        } catch (Exception ex) {
            // Any read or processing error ends the connection the same way as a normal close.
            ZPrint.zPrintD(ZPrint.ViewMode.Error,ex.getMessage()+" Z_MQ Close Connection  "+ClientAddress,2);
        }
        // Cleanup runs before the counter is lowered, so CurrentConnection still counts this
        // client until its socket is closed.
        disconnect();
        synchronized (ZMQ_ClientManager.class) {
            CurrentConnection--;
        }
        threadClientlock.unlock();
    }

    /**
     * Public, so it can also be called from outside run(). The list removal has its own catch, so
     * a failure there does not stop the streams and socket from being closed.
     */
    public void disconnect() {
        try {
            try{
            synchronized (this.ParentSocketListener) {
                this.ParentSocketListener.remove(this);
            }
            }catch(Exception ex){}
            this.BufferoutputStream.close();
            // Either stream stays null when run() could not get it.
            if (this.I_BufferData != null) {
                this.I_BufferData.close();
            }
            if (this.m_out != null) {
                this.m_out.close();
            }
            this.clientSocket.close();
        } catch (IOException ex) {
            ZPrint.zPrintD(ZPrint.ViewMode.Error,ex.getMessage()+"  Close Connection Error "+ClientAddress,2);
        }
    }

    public void receivedData(byte[] ReciveByte, int Count) {
        // Bytes are appended first, so processMessage always sees everything received so far.
        BufferoutputStream.write(ReciveByte, 0, Count);
        processMessage();
    }
    /**
     * Offset in the accumulated bytes where the next header search starts. It is moved past each
     * consumed frame, valid or not.
     */
    int IndexStart = 0;

    private void processMessage() {

       
        // Each pass handles at most one frame; the loop ends only when no header is found or a
        // header has no footer yet.
        while (true) {

            // A fresh copy is taken on each pass because the buffer may have been rewritten in the
            // previous pass.
            byte[] FullByteData = BufferoutputStream.toByteArray();
            ByteManipulation.PositionStatus CPO1 = CByte.indexOf(FullByteData, ZMQ_MessageTags.B_MessageHeader, IndexStart);
            if (CPO1.StartPosition <= -1) {
                int Len = FullByteData.length;
                if (IndexStart < Len) {
                    // With no header left, the unsearched tail from IndexStart to the end is
                    // copied out and written back after clearCash.
                    byte[] MessageForAppend = java.util.Arrays.copyOfRange(FullByteData, IndexStart, Len);
                    clearCash();
                    this.BufferoutputStream.write(MessageForAppend, 0, MessageForAppend.length);
                } else {
                    clearCash();
                }
                break;
            }
            // The footer is searched from the header, so stray footer bytes before it are passed over.
            ByteManipulation.PositionStatus CPO2 = CByte.indexOf(FullByteData, ZMQ_MessageTags.B_MessageFootrer, CPO1.StartPosition);
            // This also covers a footer not found at all (negative start). The loop stops with
            // IndexStart unchanged, so the same header is searched again after the next read.
            if (CPO2.StartPosition <= CPO1.StartPosition) {
                FullByteData = null;
                break;
            } else {
                ZMQ_Message CNMessage = new ZMQ_Message();
                CNMessage.ReceivedTime = getCurrentTimeStamp();
                CNMessage.ClientSocket =clientSocket;
                // The frame runs from the header start to the footer end. For example, a header at
                // 10 and a footer ending at 60 give bytes 10 to 59, and IndexStart becomes 60.
                CNMessage.Raw_ReceiveMessageData = java.util.Arrays.copyOfRange(FullByteData, CPO1.StartPosition, CPO2.EndPosition);
                CNMessage.LocalPort=this.PortNumber;
                CNMessage.ClientAddress=this.ClientAddress;
                CNMessage.LocalAddress=clientSocket.getLocalAddress().toString();
                CNMessage.RemotePort=clientSocket.getPort();
                // Returns null for any malformed frame; otherwise the same message object, with
                // its fields filled in.
                CNMessage=__Parse_Full_Message_(CNMessage);
                if(CNMessage!=null)                                    
                {
                FullByteData=null;
                // The message is queued before the managers are notified, so a manager reacting to
                // the callback can already find it.
                ZMQ_Queue.addMessageToQueue(CNMessage);
                for(int i=0;i<ZMQ_Queue.QueueManagerList.size();i++)
                {
                     ZMQ_Queue.QueueManagerList.get(i).onReceivedMessage(CNMessage.Priority, CNMessage.QueueName, CNMessage.SessionID);
                }
                CNMessage=null;
                // Moving past the frame lets the next pass look for the following header.
                IndexStart = CPO2.EndPosition;
                }
                else
                {
                // skip the malformed message
                IndexStart = CPO2.EndPosition;
                }

            }
        }
    }

    private ZMQ_Message __Parse_Full_Message_(ZMQ_Message Message) {

        // Fields are expected in a fixed order: session, priority, queue name, optional CSID or
        // user name and password, send time, then body. Each search starts after the previous
        // field's terminator.
        ByteManipulation.PositionStatus IndexOfSession = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_SessionTag, 0);
        // Requires the session tag after byte 0, so it cannot sit where the frame header starts.
        if (IndexOfSession.StartPosition > 0) {
                          // Start Session ID
            ByteManipulation.PositionStatus EndSessionTag = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfSession.EndPosition);
            if (EndSessionTag.StartPosition > IndexOfSession.EndPosition) {
                byte[] SessionData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfSession.EndPosition, EndSessionTag.StartPosition);
                // Values are cut at the first terminator; "/>" is turned back into ">" in session,
                // queue name, CSID, user name and password, but not in priority or send time.
                Message.SessionID = new String(SessionData).replace("/>", ">");
                

                
            

                //Start Priority Index B_PriorityTag
                ByteManipulation.PositionStatus IndexofMessagePriorityTag = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_PriorityTag, EndSessionTag.EndPosition);

                // A missing session terminator or priority tag skips every inner block, and the
                // method ends in the clear-and-return-null at the bottom.
                if (IndexofMessagePriorityTag.StartPosition > EndSessionTag.EndPosition) {
                    ByteManipulation.PositionStatus EndIndexofMessagePriorityTag = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofMessagePriorityTag.EndPosition);
                    if (EndIndexofMessagePriorityTag.StartPosition > IndexofMessagePriorityTag.EndPosition) {
                        //End Priority Index
                        byte[] MessagePriorityData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofMessagePriorityTag.EndPosition, EndIndexofMessagePriorityTag.StartPosition);
                        String PriorityValue = new String(MessagePriorityData);
                        try
                        {
                            // A non-numeric priority throws NumberFormatException, which the catch
                            // below turns into a null result. Only 0 to 5 pass; for example, "6"
                            // or "-1" is rejected.
                            Message.Priority = Integer.valueOf(PriorityValue);
                            if (Message.Priority >= 6 || Message.Priority <= -1) {
                            ZPrint.zPrintD(ZPrint.ViewMode.Error,"Z_MQ  LOG Message Priority Not Valid  ",4);    
                            Message.clear();
                            return null;
                            }
                            // Set Queue Name
                            //Start QueueName Index
                            ByteManipulation.PositionStatus IndexofQueueName = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_QueueName, EndIndexofMessagePriorityTag.EndPosition);

                            // The queue name is mandatory; a missing tag or terminator rejects the
                            // whole frame.
                            if (IndexofQueueName.StartPosition <= EndIndexofMessagePriorityTag.EndPosition) {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error,"Z_MQ  LOG Queue Name Not Found  ",4);
                                Message.clear();
                                return null;
                            }
                            //End QueueName Index
                            ByteManipulation.PositionStatus EndIndexofQueueName = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofQueueName.EndPosition);
                            if (EndIndexofQueueName.StartPosition <= IndexofQueueName.EndPosition) {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error,"Z_MQ  LOG Queue Name Not Found  ",4);
                                Message.clear();
                                return null;
                            }
                            byte[] QueueNameByteData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofQueueName.EndPosition, EndIndexofQueueName.StartPosition);
                            Message.QueueName = new String(QueueNameByteData).replace("/>", ">");
                           
                           
                            // A name made only of whitespace counts as missing.
                            if (Message.QueueName.trim().length() <= 0) {
                                 ZPrint.zPrintD(ZPrint.ViewMode.Error,"Z_MQ  LOG Queue Name Not Found  ",4);  
                                Message.clear();
                                return null;
                            }
                            //User Session ID
                            Message.CSID="";
                             // The optional fields default to empty strings, so consumers never
                             // see values from an earlier use.
                             Message.UserName="";
                            Message.Password="";
                           
                            // Where the send-time search begins; it moves past each optional field
                            // that is actually found.
                            int StartIndexOfContent=EndIndexofQueueName.EndPosition;
                             
                            
                        
                            // When a CSID tag is found, user name and password are not looked for.
                            // A CSID tag without its terminator leaves CSID empty and
                            // StartIndexOfContent unchanged.
                            ByteManipulation.PositionStatus  IndexOfUserSession = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_CSID,EndIndexofQueueName.EndPosition,ZMQ_MessageTags.L_CSID+4);                                            
                                if(IndexOfUserSession.StartPosition > EndIndexofQueueName.EndPosition)
                                 {
                                     ByteManipulation.PositionStatus  EndIndexOfUserSession = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag,IndexOfUserSession.EndPosition,50);  
                                     if(EndIndexOfUserSession.StartPosition > IndexOfUserSession.EndPosition)                                             
                                     {
                                          byte[] UserSessionIDData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfUserSession.EndPosition, EndIndexOfUserSession.StartPosition);
                                          Message.CSID=new String(UserSessionIDData).replace("/>", ">");
                                          StartIndexOfContent=EndIndexOfUserSession.EndPosition;
                                     }
                                 }
                                else
                                {
                                     //User Name
                                     
                                     ByteManipulation.PositionStatus  IndexofUserName = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_UserName,EndIndexofQueueName.EndPosition,ZMQ_MessageTags.L_UserName+4);                                            
                                     // The password is looked for only after a complete user name,
                                     // so a password alone is not read.
                                     if(IndexofUserName.StartPosition > StartIndexOfContent)
                                     {
                                         ByteManipulation.PositionStatus EndIndexofUserName= CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag,IndexofUserName.EndPosition,50);
                                         if(EndIndexofUserName.StartPosition > IndexofUserName.EndPosition)                                             
                                        {
                                               byte[] UserNameByteData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofUserName.EndPosition, EndIndexofUserName.StartPosition);
                                               Message.UserName=new String(UserNameByteData).replace("/>", ">");
                                               StartIndexOfContent=EndIndexofUserName.EndPosition;
                                                //Password
                                        
                                            ByteManipulation.PositionStatus  IndexofPassword = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_Password,EndIndexofUserName.EndPosition,ZMQ_MessageTags.L_PassWord+4);                                            
                                            if(IndexofPassword.StartPosition > EndIndexofUserName.EndPosition)
                                            {
                                               ByteManipulation.PositionStatus  EndIndexofPassword = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag,IndexofPassword.EndPosition,50);                                             
                                             if(EndIndexofPassword.StartPosition > IndexofPassword.EndPosition)
                                                    {
                                                       byte[] PasswordByteData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofPassword.EndPosition, EndIndexofPassword.StartPosition);
                                                       Message.Password=new String(PasswordByteData).replace("/>", ">");
                                                       StartIndexOfContent=EndIndexofPassword.EndPosition;
                                                     }
                                            }                                                  
                                            }
                                     }                                           
                                  
                                }
                               //Start sendtime IndexOfSendTime
                               ByteManipulation.PositionStatus IndexOfSendTimeFromClinet = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_SendTime,StartIndexOfContent);
                                // The send time is mandatory; it must appear after the last
                                // optional field that was parsed.
                                if(IndexOfSendTimeFromClinet.StartPosition<=StartIndexOfContent)
                                {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error,"Z_MQ  LOG Queue Can Not Find Send Data Flasg From Client  ",4);    
                                Message.clear();
                                return null;
                                }
                                //End Send Time Index
                                
                                ByteManipulation.PositionStatus EndIndexofSend  = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag,IndexOfSendTimeFromClinet.EndPosition,50);
                                // If the send-time terminator is not found, this block is skipped
                                // and the method falls through to the final null return.
                                if(EndIndexofSend.StartPosition > IndexOfSendTimeFromClinet.EndPosition)                                             
                                {
                                      byte[] ClientSendTimeEnd = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfSendTimeFromClinet.EndPosition, EndIndexofSend.StartPosition);
                                      Message.SendTimeFormSender=new String(ClientSendTimeEnd);
                                      //Message Body
                                      Message.Raw_PrimeMessageData = java.util.Arrays.copyOfRange(Message.Raw_ReceiveMessageData, EndIndexofSend.EndPosition, Message.Raw_ReceiveMessageData.length - ZMQ_MessageTags.L_FooterLen);
                                      Message.ParseTime = getCurrentTimeStamp();                                                  
                                      Message.Commit = false;
                                      Message.SendToClient = false;
                                      // The raw frame is dropped once parsed, since every field
                                      // has been copied out.
                                      Message.Raw_ReceiveMessageData=null;
                                      return Message;
                                }
                            }
                            catch(Exception ex)
                            {
                             // Covers any error from the priority parse onward, including a slice
                             // whose end is before its start.
                             ZPrint.zPrintD(ZPrint.ViewMode.Error,"Z_MQ  LOG Error In Parsing Message : "+ex.getMessage(),4);
                             Message.clear();
                             return null;
                            }
                    }
                }
            }
        }
        // Reached when the session or priority markers are incomplete, or the send-time terminator
        // is missing.
        Message.clear();
        return null;
    }

    public void clearCash() {
        try {
            this.BufferoutputStream.close();
        } catch (IOException ex) {
            Logger.getLogger(ZMQ_ClientManager.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static String getCurrentTimeStamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // many client threads call this. The pattern gives millisecond precision.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }

}
