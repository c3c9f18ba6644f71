/*
 * Sends queue requests to one host and port over short-lived TCP connections, opening a new socket
 * on every call. The send-only methods write and close without reading. The SendMessage methods
 * write, then feed each read into ReceivedData, where processMessage cuts frames bounded by the
 * header and footer tags out of BufferoutputStream. ProcessMessageContent then parses each frame's
 * session, priority, queue, credential and send-time fields into a ZMQ_Message. Calls on one
 * instance share Clientsocket, ResultMessage and the byte buffer, and SendMessage returns whatever
 * processMessage last stored in ResultMessage.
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
import zdg.zmq.structure.message.ByteManipulation;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_MessageTags;
import zdg.zmq.structure.message.ZMQ_Message_Provider;

/**
 * Every public send builds its connection from the current IpAddress and PortNmber, so the setters
 * take effect on the next call.
 */
public class ZMQ_Client_Sync {

    private int PortNmber = 0;
    private String IpAddress = "";
    /**
     * Size in bytes of the read array allocated on each SendMessage call; one read hands at most
     * this many bytes to ReceivedData.
     */
    private int BufferSize = 1024000;
    private Socket Clientsocket;
    /**
     * Read timeout in milliseconds passed to setSoTimeout; 0 leaves reads blocking until data
     * arrives or the stream ends.
     */
    private int TimeOut = 0;
    private ByteManipulation CByte = new ByteManipulation();
    /**
     * Set by processMessage from the last parsed frame and checked by the SendMessage loops to
     * stop reading; null means no frame has parsed yet or the last one failed.
     */
    private ZMQ_Message ResultMessage = null;
    /**
     * Accumulates received bytes across reads; processMessage keeps only the unparsed tail here,
     * so a frame split over two reads is joined before parsing.
     */
    private ByteArrayOutputStream BufferoutputStream = new ByteArrayOutputStream();
    private ZMQ_Message_Provider CmessageDp = new ZMQ_Message_Provider();
    private boolean CanConnect = false;
    private static boolean closed = false;
    private ObjectOutputStream m_out = null;
     /**
      * A value above 0 makes a blocked read throw SocketTimeoutException, which the SendMessage
      * methods turn into a null result.
      */
     public int getTimeOut() {     return TimeOut;     }    public void setTimeOut(int value) {     TimeOut = value;        }
    /**
     * If set to 0 the read loop ends at once, because read into an empty array returns 0, and
     * SendMessage returns null.
     */
    public int getBufferSize() {     return BufferSize;     }   public void setBufferSize(int value) {        BufferSize = value;    }
    
    public void setPort(int value) {     PortNmber = value; }  public int getPort() {     return PortNmber; }
    public void setIPAddress(String value) {       IpAddress = value;     }   public String getIPAddress() {       return IpAddress;     }
    
    

             

 
     /**
      * Only stores the endpoint; no connection is made until a send method runs.
      */
     public ZMQ_Client_Sync(String ipAddress, int portNumber) {
        this.IpAddress = ipAddress;
        this.PortNmber = portNumber;
    }
 
    /**
     * Returns true once the request is written and flushed, without waiting for a reply. Any
     * failure returns false, including a refused connection or an unknown host.
     */
    public boolean SendMessageOnly(String QueueName,String MessageSessionID,  String UserSessionID,int Priority, byte[] Message ) {
        ResultMessage = null;  
        try {
                        // The connection is made here; an unreachable host or refused port throws
                        // into the outer catch, which logs at SEVERE and returns false.
                        Clientsocket = new Socket(IpAddress, PortNmber);
                        try {
                            // createMessage turns the queue name, ids, priority and payload into
                            // the bytes written below.
                            byte[] MessageData = CmessageDp.createMessage(QueueName, MessageSessionID, UserSessionID, Priority, Message);
                            Clientsocket.getOutputStream().write(MessageData);
                             Clientsocket.getOutputStream().flush();
                             // The socket is closed on both paths, and a failure while closing is
                             // ignored so it cannot change the result.
                             try {  Clientsocket.close(); } catch (Exception e) {  }
                            return true;
                        } catch (Exception ex) {
                             try {  Clientsocket.close(); } catch (Exception e) {  }
                             ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
                            return false;
                        }
        } catch (Exception ex) { Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);return false; } 
    }
      /**
       * Follows the same write-and-close flow with a user name and password in the request.
       * Failures are rethrown to the caller instead of returning false, so a normal return is
       * always true.
       */
      public boolean SendMessageonly(String QueueName,String MessageSessionID,  String UserName,   String  Password,int Priority, byte[] Message ) throws Exception {
        ResultMessage = null;  
        try {
                        Clientsocket = new Socket(IpAddress, PortNmber);
                        try {
                            byte[] MessageData = CmessageDp.createMessage(QueueName, MessageSessionID, UserName, Password, Priority, Message);
                            Clientsocket.getOutputStream().write(MessageData);
                             Clientsocket.getOutputStream().flush();
                             try {  Clientsocket.close(); } catch (Exception e) {  }
                            return true;
                        } catch (Exception ex) {
                             try {  Clientsocket.close(); } catch (Exception e) {  }
                             ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
                            // The rethrown exception is caught again by the outer catch, which
                            // logs it at SEVERE before throwing it on.
                            throw ex; 
                        }
        } catch (Exception ex) { Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);throw ex; } 
    }
     
       /**
        * Writes Data unchanged, with no framing from createMessage, then closes; the return
        * follows the same true and false rules as the framed overload.
        */
       public boolean SendMessageOnly(  byte[] Data  ) {
        ResultMessage = null;  
        try {
                        Clientsocket = new Socket(IpAddress, PortNmber);
                        try { 
                            Clientsocket.getOutputStream().write(Data);
                             Clientsocket.getOutputStream().flush();
                             try {  Clientsocket.close(); } catch (Exception e) {  }
                            return true;
                        } catch (Exception ex) {
                             try {  Clientsocket.close(); } catch (Exception e) {  }
                             ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
                            return false;
                        }
        } catch (Exception ex) { Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);return false; } 
    }
    
    /**
     * Writes the request, then reads until one reply frame parses or the stream ends, and returns
     * that ZMQ_Message. A null result means a timeout, a write failure or no parsable reply before
     * the peer closed.
     */
    public ZMQ_Message SendMessage(String QueueName, String MessageSessionID, String UserSessionID,int Priority, byte[] Message) {
        ResultMessage = null;
        try {
            // The outermost handler catches only IOException, so an unchecked error from the
            // constructor, such as a port outside 0 to 65535, reaches the caller.
            Clientsocket = new Socket(IpAddress, PortNmber);
            try {
                byte[] MessageData = CmessageDp.createMessage(QueueName, MessageSessionID, UserSessionID, Priority, Message);
                Clientsocket.getOutputStream().write(MessageData);
                // A new array of BufferSize bytes is allocated per call; with the default that is
                // 1024000 bytes.
                byte[] bytes = new byte[BufferSize];
                try {   
                     
                    // In this overload a TimeOut of 0 skips setSoTimeout, leaving the socket
                    // without a read timeout.
                    if (TimeOut != 0) {
                        Clientsocket.setSoTimeout(TimeOut);
                    }

                    int count;
                    // read returns -1 when the peer closes, which ends the loop. Each positive
                    // count is appended and parsed by ReceivedData before the next read.
                    while ((count = Clientsocket.getInputStream().read(bytes)) > 0) {
                            ReceivedData(bytes, count); 
                        // Stops at the first read that yields a parsed reply, so later bytes on
                        // the socket are never read. If the peer closes first, the method returns
                        // whatever ResultMessage holds, possibly null.
                        if (ResultMessage != null) {
                            break;
                        }
                    }

                      try{  Clientsocket.close(); } catch(Exception e)   { }
                    return ResultMessage;
                } catch (Exception ex) {
                    try{  Clientsocket.close(); } catch(Exception e)   { }
                     ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
                    // A SocketTimeoutException from a slow peer ends here, so a timeout gives null
                    // rather than a partial message.
                    return null;
                }
            } catch (Exception ex) {
                try{  Clientsocket.close(); } catch(Exception e)   { }
                Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        } catch (IOException ex) { 
            ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
            return null;
        }

    } 
     
   
    /**
     * Uses the same request-reply flow as the session overload, but the request carries a user
     * name and password instead of a user session id.
     */
    public ZMQ_Message SendMessage(String QueueName, String MessageSessionID, String UserName, String Password, int Priority, byte[] Message) {
        ResultMessage = null;
        try {
            Clientsocket = new Socket(IpAddress, PortNmber);
              // Here setSoTimeout runs even when TimeOut is 0, which for a socket means reads wait
              // without limit; the guarded call below repeats it for non-zero values.
              Clientsocket.setSoTimeout(TimeOut);
            try {
                byte[] MessageData = CmessageDp.createMessage(QueueName, MessageSessionID,  UserName,  Password,  Priority, Message);
                Clientsocket.getOutputStream().write(MessageData);
                byte[] bytes = new byte[BufferSize];
                try {
                    
                    if (TimeOut != 0) {
                        Clientsocket.setSoTimeout(TimeOut);
                    }

                    int count;
                    while ((count = Clientsocket.getInputStream().read(bytes)) > 0) {
                            ReceivedData(bytes, count);
                         
                     
                        if (ResultMessage != null) {
                            break;
                        }
                    }

                    try{  Clientsocket.close(); } catch(Exception e)   { }
                    return ResultMessage;
                } catch (Exception ex) {
                    try{  Clientsocket.close(); } catch(Exception e)   { }
                     ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
                    return null;
                }
            } catch (Exception ex) {
                try{  Clientsocket.close(); } catch(Exception e)   { }
                Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        } catch (IOException ex) { 
            ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
            return null;
        }

    } 
    
     
       /**
        * Writes caller-supplied bytes unchanged, then waits for a reply frame exactly like the
        * other SendMessage overloads.
        */
       public ZMQ_Message SendMessage(  byte[] Data  ) {
        ResultMessage = null;
        try {
            Clientsocket = new Socket(IpAddress, PortNmber);
             // As in the credentials overload, a TimeOut of 0 is applied here and means reads have
             // no time limit.
             Clientsocket.setSoTimeout(TimeOut);
            try {
                 
                Clientsocket.getOutputStream().write(Data);
                byte[] bytes = new byte[BufferSize];
                try {
                 
                    if (TimeOut != 0) {
                        Clientsocket.setSoTimeout(TimeOut);
                    }

                    int count;
                    while ((count = Clientsocket.getInputStream().read(bytes)) > 0) {
                             ReceivedData(bytes, count);
                         
                     
                        if (ResultMessage != null) {
                            break;
                        }
                    }

                   
                    try{  Clientsocket.close(); } catch(Exception e)   { }
                    return ResultMessage;
                } catch (Exception ex) {
                    try{  Clientsocket.close(); } catch(Exception e)   { }
                   ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
                    return null;
                }
            } catch (Exception ex) {
                try{  Clientsocket.close(); } catch(Exception e)   { }
                Logger.getLogger(ZMQ_Client.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        } catch (IOException ex) { 
            ZPrint.zPrintD(ZPrint.ViewMode.Error, ex.getMessage() + " " + IpAddress, 2);
            return null;
        }

    } 
    /**
     * Appends the first Count bytes of ReciveByte to the buffer and runs the frame parser. Any
     * exception is swallowed after a generic log line, so callers see only an unchanged or updated
     * ResultMessage.
     */
    public void ReceivedData(byte[] ReciveByte, int Count) {
        try {     
            BufferoutputStream.write(ReciveByte, 0, Count);
             processMessage(); 
        } catch (Exception ex) {
         
            ZPrint.zPrintD(ZPrint.ViewMode.Error,  "Z_MQ_Client Exprion Process Message ",2);
            
        }
    }
    /**
     * Guards processMessage so two threads cannot scan and rewrite the buffer at once; the send
     * methods themselves take no lock.
     */
    ReentrantLock lock = new ReentrantLock();
    /**
     * Cuts every complete frame out of the buffer, parses each one, and keeps only the bytes after
     * the last complete frame for the next read. For example, 100 buffered bytes with the header
     * at 0 and the footer ending at 90 give one frame of bytes 0 to 89. IndexStart becomes 90, the
     * next search finds no header, and the 10 bytes from 90 to 99 are kept.
     */
    void processMessage() {
    try { 
               // Taking the lock inside the try means the finally releases it on every exit,
               // including one caused by a parse exception.
               lock.lock();
          int IndexStart = 0;
        byte[] FullByteData ;
        while (true) {
            
            // The buffer does not change inside the loop, so each pass sees the same bytes; only
            // IndexStart moves forward.
            FullByteData = BufferoutputStream.toByteArray();
            // StartPosition is -1 or lower when no header occurs at or after IndexStart. With no
            // header left, the loop stops and every byte from IndexStart on is kept.
            ByteManipulation.PositionStatus CPO1 = CByte.indexOf(FullByteData, ZMQ_MessageTags.B_MessageHeader, IndexStart);
            if (CPO1.StartPosition <= -1 ) {
                break;
            }
            // The footer is searched from IndexStart, not from the header, so a footer lying
            // before the header also fails the check below and halts parsing.
            ByteManipulation.PositionStatus CPO2 = CByte.indexOf(FullByteData, ZMQ_MessageTags.B_MessageFootrer, IndexStart);
            if (!(CPO2.StartPosition > CPO1.StartPosition)) {
                // incomplete message: keep the unparsed tail until more data arrives
                break;
            }
             
            ZMQ_Message CNMessage = new ZMQ_Message();
            CNMessage.ReceivedTime = getCurrentTimeStamp();
            CNMessage.ClientSocket = Clientsocket;
            // EndPosition serves as the exclusive end, so the frame runs from the first header
            // byte through the last footer byte. Bytes between IndexStart and the header are
            // skipped and later dropped.
            CNMessage.Raw_ReceiveMessageData = Arrays.copyOfRange(FullByteData, CPO1.StartPosition, CPO2.EndPosition);
            CNMessage.LocalPort = Clientsocket.getLocalPort();
            CNMessage.ClientAddress = Clientsocket.getRemoteSocketAddress().toString();
            CNMessage.LocalAddress = Clientsocket.getLocalAddress().toString();
            CNMessage.RemotePort = Clientsocket.getPort();
            
              // This is overwritten for every frame, so when one buffer holds several frames the
              // last one decides the result, and a failed parse of it leaves null.
              ResultMessage = ProcessMessageContent(CNMessage);
            IndexStart = CPO2.EndPosition;
        }

        // After the loop, IndexStart is 0 if no frame was found, otherwise just past the last
        // footer; it marks where the kept tail begins.
        int Len = FullByteData.length;
        if (IndexStart < Len) {
            // The tail is written back after the reset so the buffer holds only unparsed bytes,
            // and a partial frame waits there for the next ReceivedData.
            byte[] MessageForAppend = Arrays.copyOfRange(FullByteData, IndexStart, Len);
            ClearCash();
             BufferoutputStream.write(MessageForAppend, 0, MessageForAppend.length);
           
        } else {
            // Every byte was consumed by a frame, so the buffer is emptied.
            ClearCash();
          
        }
          
           }finally{ lock.unlock(); }
  
    }

    /**
     * Empties the receive buffer; any partial frame held there is lost.
     */
    public void ClearCash() {
        BufferoutputStream.reset();
    }
    
    /**
     * Closing marker for every tagged field; a field's value is the text between its opening tag
     * and the next ">>" after it.
     */
    private static byte[] EndTag = ">>".getBytes();  
    /**
     * Parses one frame field by field in a fixed order: session, priority, queue name, then a user
     * session id or a user name and password, then send time. The payload is taken from after the
     * send-time field up to the footer. Each field is searched only after the previous one ends,
     * and a missing required field or a bad value returns null. On success the raw frame is
     * dropped, and only the parsed fields and payload remain.
     */
    private ZMQ_Message ProcessMessageContent(ZMQ_Message Message) {
        ByteManipulation.PositionStatus IndexOfSession = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_SessionTag, 0);

        // The session tag must start after index 0, where the frame's header sits, so a match at 0
        // is rejected.
        if (IndexOfSession.StartPosition > 0) {
            ByteManipulation.PositionStatus EndSessionTag = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfSession.EndPosition);

            if (EndSessionTag.StartPosition > IndexOfSession.EndPosition) {
                byte[] SessionData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfSession.EndPosition, EndSessionTag.StartPosition);
                // Every "/>" in the value becomes ">"; the queue name and the credential fields
                // get the same replacement, but priority and send time do not.
                Message.SessionID = new String(SessionData).replace("/>", ">");

                ByteManipulation.PositionStatus IndexofMessagePriorityTag = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_PriorityTag, EndSessionTag.EndPosition);

                if (IndexofMessagePriorityTag.StartPosition > EndSessionTag.EndPosition) {
                    ByteManipulation.PositionStatus EndIndexofMessagePriorityTag = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofMessagePriorityTag.EndPosition);
                    if (EndIndexofMessagePriorityTag.StartPosition > IndexofMessagePriorityTag.EndPosition) {
                        byte[] MessagePriorityData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofMessagePriorityTag.EndPosition, EndIndexofMessagePriorityTag.StartPosition);
                        String PriorityValue = new String(MessagePriorityData);
                        try {
                            Message.Priority = Integer.valueOf(PriorityValue);
                            // Only priorities 0 to 5 pass. For example, "7" parses but returns
                            // null, while "x" throws NumberFormatException, which the catch below
                            // turns into null with a log line.
                            if (!(Message.Priority < 6 && Message.Priority > -1)) {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Message Priority Not Valid  ", 4);
                                return null;
                            }
 
                            // The queue name must appear after the priority field; a missing tag
                            // or missing closing ">>" returns null with the same log text as a
                            // blank name.
                            ByteManipulation.PositionStatus IndexofQueueName = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_QueueName, EndIndexofMessagePriorityTag.EndPosition);
                            if (IndexofQueueName.StartPosition > EndIndexofMessagePriorityTag.EndPosition) {
                                ByteManipulation.PositionStatus EndIndexofQueueName = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofQueueName.EndPosition);
                                if (EndIndexofQueueName.StartPosition > IndexofQueueName.EndPosition) {
                                    byte[] QueueNameByteData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofQueueName.EndPosition, EndIndexofQueueName.StartPosition);
                                    Message.QueueName = new String(QueueNameByteData).replace("/>", ">");
                                    // A name of only spaces counts as missing, but a name that is
                                    // not blank is stored untrimmed.
                                    if (!(Message.QueueName.trim().length() > 0)) {
                                        ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Name Not Found  ", 4);
                                        return null;
                                    }

                                    // These empty defaults let a frame with neither a user session
                                    // id nor credentials still parse.
                                    Message.CSID = "";

                                    Message.UserName = "";
                                    Message.Password = "";

                                    int StartIndexOfContent = EndIndexofQueueName.EndPosition;

                                    // either a user session id or a user name / password pair follows the queue name
                                    ByteManipulation.PositionStatus IndexOfUserSession = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_CSID, StartIndexOfContent, ZMQ_MessageTags.L_CSID + 4);
                                    // The user session id is optional: if the tag is found but no
                                    // closing ">>" follows, StartIndexOfContent stays where it was
                                    // and parsing moves on to the send time.
                                    if (IndexOfUserSession.StartPosition > StartIndexOfContent) {
                                        ByteManipulation.PositionStatus EndIndexOfUserSession = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfUserSession.EndPosition, 50);
                                        if (EndIndexOfUserSession.StartPosition > IndexOfUserSession.EndPosition) {

                                            byte[] UserSessionIDData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfUserSession.EndPosition, EndIndexOfUserSession.StartPosition);
                                            Message.CSID = new String(UserSessionIDData).replace("/>", ">");
                                            StartIndexOfContent = EndIndexOfUserSession.EndPosition;
                                        }
                                    } else {
                                        // This branch runs only when no user session id tag was
                                        // found. A password is looked for only after a user name
                                        // has been read, so a password on its own is not taken.
                                        ByteManipulation.PositionStatus IndexofUserName = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_UserName, StartIndexOfContent, ZMQ_MessageTags.L_UserName + 4);
                                        if (IndexofUserName.StartPosition > StartIndexOfContent) {
                                            ByteManipulation.PositionStatus EndIndexofUserName = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofUserName.EndPosition, 50);
                                            if (EndIndexofUserName.StartPosition > IndexofUserName.EndPosition) {
                                                byte[] UserNameByteData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofUserName.EndPosition, EndIndexofUserName.StartPosition);
                                                Message.UserName = new String(UserNameByteData).replace("/>", ">");
                                                StartIndexOfContent = EndIndexofUserName.EndPosition;

                                                // Searches for the password tag from just past the
                                                // user name, with a length argument built the same
                                                // way as in the user name search.
                                                ByteManipulation.PositionStatus IndexofPassword = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_Password, StartIndexOfContent, ZMQ_MessageTags.L_PassWord + 4);
                                                if (IndexofPassword.StartPosition > StartIndexOfContent) {
                                                    ByteManipulation.PositionStatus EndIndexofPassword = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofPassword.EndPosition, 50);
                                                    if (EndIndexofPassword.StartPosition > IndexofPassword.EndPosition) {

                                                        byte[] PasswordByteData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofPassword.EndPosition, EndIndexofPassword.StartPosition);
                                                        Message.Password = new String(PasswordByteData).replace("/>", ">");
                                                        StartIndexOfContent = EndIndexofPassword.EndPosition;

                                                    }
                                                }
                                            }

                                        }
                                    }

                                    // The send-time field is required; without it the frame is
                                    // rejected even if every earlier field parsed.
                                    ByteManipulation.PositionStatus IndexOfSendTimeFromClinet = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_SendTime, StartIndexOfContent);
                                    if (IndexOfSendTimeFromClinet.StartPosition > StartIndexOfContent) {
                                        ByteManipulation.PositionStatus EndIndexofSend = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfSendTimeFromClinet.EndPosition, 50);
                                        if (EndIndexofSend.StartPosition > IndexOfSendTimeFromClinet.EndPosition) {
                                            byte[] ClientSendTimeEnd = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfSendTimeFromClinet.EndPosition, EndIndexofSend.StartPosition);
                                                Message.SendTimeFormSender = new String (ClientSendTimeEnd);
                                            // The payload is everything after the send-time
                                            // field's closing ">>", up to the last L_FooterLen
                                            // bytes of the frame, which the footer occupies.
                                            Message.Raw_PrimeMessageData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, EndIndexofSend.EndPosition, Message.Raw_ReceiveMessageData.length - ZMQ_MessageTags.L_FooterLen);
                                            Message.ParseTime = getCurrentTimeStamp();
                                            Message.Commit = false;
                                            Message.SendToClient = false;
                                            // Once the raw frame is dropped, Raw_PrimeMessageData
                                            // is the only copy of the message body this message
                                            // keeps.
                                            Message.Raw_ReceiveMessageData = null;
                                            return Message;
                                        } else {
                                            return null;
                                        }
                                    } else {
                                        ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Can Not Find Send Data Flasg From Client  ", 4);
                                        return null;
                                    }
                                } else {
                                    ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Name Not Found  ", 4);
                                    return null;
                                }
                            } else {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Name Not Found  ", 4);
                                return null;
                            }
                        } catch (Exception ex) {
                            ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Error In Parsing Message : " + ex.getMessage(), 4);
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

    }
  
     
     
    /**
     * Formats the current local time as year-month-day hour:minute:second.millisecond, with a new
     * formatter on each call; these strings fill the received and parse timestamps.
     */
    public static String getCurrentTimeStamp() {
       SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
       Date now = new Date();
       String strDate = sdfDate.format(now);
       return strDate;
   }
    
    
}
