/*
 * Parses a raw client message whose fields sit between tag markers closed by ">>". It fills the
 * message's session, priority, queue name, optional credentials and send time, then pushes the
 * message onto one of five shared priority stacks. AddMessageToQueue walks the byte array once,
 * and each search starts after the previous field's closing tag. The fields must therefore come in
 * a fixed order: session, priority, queue name, then either a client session ID or a user name
 * with optional password, then send time, then the content and a footer. A message that fails a
 * step is cleared instead of queued. After queuing, the registered queue managers are told the
 * priority, queue name and session ID while the instance lock is held.
 */
package zdg.zmq.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import zdg.zmq.aspect.ZPrint;
import zdg.zmq.server.ZMQ_QueueManager_Interface;
import zdg.zmq.structure.message.ByteManipulation;
import zdg.zmq.structure.message.ByteManipulation.PositionStatus;
import zdg.zmq.structure.message.ZMQ_Message;
import zdg.zmq.structure.message.ZMQ_MessageTags;

public class ZMQ_Queue_Client {

    //Values for Queue List
    //One Queue(Stack) by Priority
    public static Stack<ZMQ_Message> StackListP1 = new Stack<ZMQ_Message>();      // Queue List of Priority 1
    /**
     * These stacks are static, so every client instance fills the same five lists, and the switch
     * in AddMessageToQueue picks one by the parsed priority 1 to 5.
     */
    public static Stack<ZMQ_Message> StackListP2 = new Stack<ZMQ_Message>();      // Queue List of Priority 2
    public static Stack<ZMQ_Message> StackListP3 = new Stack<ZMQ_Message>();      // Queue List of Priority 3
    public static Stack<ZMQ_Message> StackListP4 = new Stack<ZMQ_Message>();      // Queue List of Priority 4
    public static Stack<ZMQ_Message> StackListP5 = new Stack<ZMQ_Message>();      // Queue List of Priority 5

    public static boolean AlowAddToList = true;

    /**
     * Closing marker for each tagged field, matched byte for byte against the raw data. getBytes()
     * here uses the platform default charset.
     */
    private static byte[] EndTag = ">>".getBytes();
    /**
     * A single static helper serves every byte search in all instances.
     */
    private static ByteManipulation CByte = new ByteManipulation();

    /**
     * Listeners called after a message is queued. The list is static, so registrations are shared
     * by all instances.
     */
    public static ArrayList<ZMQ_QueueManager_Interface> QueueManagerList = new ArrayList<ZMQ_QueueManager_Interface>();

    /**
     * Per-instance lock: it orders the stack pushes and listener calls only among callers using
     * the same ZMQ_Queue_Client object, while the stacks it guards are static.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Each accepted value is stored on Message as soon as it is found, so a message rejected
     * partway already carries some fields when clear() is called on it. Nothing is returned;
     * whether the message was queued shows only through the stacks and the listener calls.
     */
    public void AddMessageToQueue(ZMQ_Message Message) {

        PositionStatus IndexOfSession = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_SessionTag, 0);
        // Only a session tag starting after byte 0 counts as found, and its closing ">>" must lie
        // strictly after the tag. Otherwise control falls through to the clear() at the end of the
        // method.
        if (IndexOfSession.StartPosition > 0) {
            PositionStatus EndSessionTag = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfSession.EndPosition);
            if (EndSessionTag.StartPosition > IndexOfSession.EndPosition) {
                byte[] SessionData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfSession.EndPosition, EndSessionTag.StartPosition);
                // Any "/>" inside the value reads back as ">", so a session ID sent as "a/>b" is
                // stored as "a>b". The same replacement is applied to the queue name, CSID, user
                // name and password, but not to the priority or send time.
                Message.SessionID = new String(SessionData).replace("/>", ">");
                PositionStatus IndexofMessagePriorityTag = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_PriorityTag, EndSessionTag.EndPosition);
                if (IndexofMessagePriorityTag.StartPosition > EndSessionTag.EndPosition) {
                    PositionStatus EndIndexofMessagePriorityTag = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofMessagePriorityTag.EndPosition);
                    if (EndIndexofMessagePriorityTag.StartPosition > IndexofMessagePriorityTag.EndPosition) {
                        byte[] MessagePriorityData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofMessagePriorityTag.EndPosition, EndIndexofMessagePriorityTag.StartPosition);
                        String PriorityValue = new String(MessagePriorityData);
                        try {
                            // Integer.valueOf does not trim: "3" gives 3, but " 3" or "x" throws
                            // NumberFormatException, which the catch below turns into a cleared
                            // message.
                            Message.Priority = Integer.valueOf(PriorityValue);

                            // Accepted values are 0 to 5, and "7" is rejected here. A 0 passes
                            // this check but matches no case of the switch below, so such a
                            // message joins no stack, though the managers are still notified.
                            if (Message.Priority >= 6 || Message.Priority <= -1) {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Message Priority Not Valid  ", 4);
                                Message.clear();
                                return;
                            }

                            PositionStatus IndexofQueueName = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_QueueName, EndIndexofMessagePriorityTag.EndPosition);
                            if (IndexofQueueName.StartPosition > EndIndexofMessagePriorityTag.EndPosition) {
                                PositionStatus EndIndexofQueueName = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofQueueName.EndPosition);
                                if (EndIndexofQueueName.StartPosition > IndexofQueueName.EndPosition) {
                                    byte[] QueueNameByteData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofQueueName.EndPosition, EndIndexofQueueName.StartPosition);
                                    Message.QueueName = new String(QueueNameByteData).replace("/>", ">");
                                    // A name made only of whitespace counts as missing and is
                                    // rejected like an absent tag.
                                    if (Message.QueueName.trim().length() > 0) {
                                        // Credentials start empty, so a message without them
                                        // carries empty strings rather than any earlier values.
                                        Message.CSID = "";
                                        Message.UserName = "";
                                        Message.Password = "";
                                        int StartIndexOfContent = EndIndexofQueueName.EndPosition;
                                        //user, password or CSID all are optional
                                        //in this stage first check if Message Contain Use CSID or UserName and password
                                        //it just check without validated because this is time for receive data from client
                                        //start searching for Client Session ID
                                        PositionStatus IndexOfUserSession = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_CSID, EndIndexofQueueName.EndPosition, ZMQ_MessageTags.L_CSID + 4);
                                        // A CSID tag takes precedence: when it is found, the user
                                        // name and password are never searched. The searches for
                                        // optional fields and their closing tags pass an extra
                                        // limit argument (the tag length plus 4, or 50) that the
                                        // searches for mandatory fields do not.
                                        if (IndexOfUserSession.StartPosition > EndIndexofQueueName.EndPosition) {
                                            PositionStatus EndIndexOfUserSession = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfUserSession.EndPosition, 50);
                                            // If the CSID tag is found but its closing tag is not,
                                            // CSID stays empty. Content is then searched from the
                                            // queue name's end, and no user name is tried.
                                            if (EndIndexOfUserSession.StartPosition > IndexOfUserSession.EndPosition) {
                                                byte[] UserSessionIDData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfUserSession.EndPosition, EndIndexOfUserSession.StartPosition);
                                                Message.CSID = new String(UserSessionIDData).replace("/>", ">");
                                                StartIndexOfContent = EndIndexOfUserSession.EndPosition;
                                            }
                                        } else {
                                            //no CSID, so check if endpoint uses UserName and password instead
                                            //start searching for UserName
                                            PositionStatus IndexofUserName = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_UserName, EndIndexofQueueName.EndPosition, ZMQ_MessageTags.L_UserName + 4);

                                            // StartIndexOfContent still equals the queue name's
                                            // end here, so the user name must follow the queue
                                            // name.
                                            if (IndexofUserName.StartPosition > StartIndexOfContent) {
                                                PositionStatus EndIndexofUserName = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofUserName.EndPosition, 50);
                                                if (EndIndexofUserName.StartPosition > IndexofUserName.EndPosition) {
                                                    byte[] UserNameByteData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofUserName.EndPosition, EndIndexofUserName.StartPosition);
                                                    Message.UserName = new String(UserNameByteData).replace("/>", ">");
                                                    StartIndexOfContent = EndIndexofUserName.EndPosition;

                                                    //now search for password
                                                    PositionStatus IndexofPassword = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_Password, EndIndexofUserName.EndPosition, ZMQ_MessageTags.L_PassWord + 4);
                                                    // The password is looked for only after a complete
                                                    // user name. A user name without a password leaves
                                                    // Password empty, and content starts after the user
                                                    // name.
                                                    if (IndexofPassword.StartPosition > EndIndexofUserName.EndPosition) {
                                                        PositionStatus EndIndexofPassword = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexofPassword.EndPosition, 50);
                                                        if (EndIndexofPassword.StartPosition > IndexofPassword.EndPosition) {
                                                            byte[] PasswordByteData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexofPassword.EndPosition, EndIndexofPassword.StartPosition);
                                                            Message.Password = new String(PasswordByteData).replace("/>", ">");
                                                            StartIndexOfContent = EndIndexofPassword.EndPosition;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        //Searching for client Send data flag
                                        PositionStatus IndexOfSendTimeFromClinet = CByte.indexOf(Message.Raw_ReceiveMessageData, ZMQ_MessageTags.B_SendTime, StartIndexOfContent);
                                        // The send time is mandatory and is searched from wherever
                                        // the optional fields ended. If its tag is found but its
                                        // closing tag is not, no else branch matches and the
                                        // message is cleared at the end of the method.
                                        if (IndexOfSendTimeFromClinet.StartPosition > StartIndexOfContent) {
                                            PositionStatus EndIndexofSend = CByte.indexOf(Message.Raw_ReceiveMessageData, EndTag, IndexOfSendTimeFromClinet.EndPosition, 50);
                                            if (EndIndexofSend.StartPosition > IndexOfSendTimeFromClinet.EndPosition) {
                                                byte[] ClientSendTimeEnd = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, IndexOfSendTimeFromClinet.EndPosition, EndIndexofSend.StartPosition);
                                                Message.SendTimeFormSender = new String(ClientSendTimeEnd);
                                                // read Prime data from receive Data just include Raw Byte data for message and remove Header and Footer
                                                Message.Raw_PrimeMessageData = Arrays.copyOfRange(Message.Raw_ReceiveMessageData, EndIndexofSend.EndPosition, Message.Raw_ReceiveMessageData.length - ZMQ_MessageTags.L_FooterLen);
                                                Message.ParseTime = getCurrentTimeStamp();
                                                Message.Commit = false;
                                                Message.SendToClient = false;
                                                // All parsing runs before the lock is taken. Only
                                                // the buffer release, the push and the notifications
                                                // run under the lock.
                                                lock.lock();
                                                // The raw buffer is dropped once parsed, so the
                                                // queued message keeps only Raw_PrimeMessageData and
                                                // the extracted fields, and the tag searches above
                                                // cannot be run on it again.
                                                Message.Raw_ReceiveMessageData = null;
                                                // Example: priority "3" parses to 3 and lands on
                                                // StackListP3 through add, which appends at the top
                                                // of the stack just as push does.
                                                switch (Message.Priority) {
                                                    case 1:
                                                        StackListP1.add(Message);// Queue List of Priority 1
                                                        break;
                                                    case 2:
                                                        StackListP2.add(Message);// Queue List of Priority 2
                                                        break;
                                                    case 3:
                                                        StackListP3.add(Message);// Queue List of Priority 3
                                                        break;
                                                    case 4:
                                                        StackListP4.add(Message);// Queue List of Priority 4
                                                        break;
                                                    case 5:
                                                        StackListP5.add(Message);// Queue List of Priority 5
                                                        break;
                                                }
                                                //notify the queue managers about the received message
                                                // A manager that throws must neither keep the lock
                                                // nor have the queued message cleared below.
                                                try {
                                                    // Each manager gets only the priority, queue name
                                                    // and session ID, not the message itself, and the
                                                    // message is already on its stack when the manager
                                                    // is called. Managers run in list order, and one
                                                    // that throws skips the ones after it.
                                                    for (ZMQ_QueueManager_Interface Listener : QueueManagerList) {
                                                        Listener.onReceivedMessage(Message.Priority, Message.QueueName, Message.SessionID);
                                                    }
                                                } catch (Exception ex) {
                                                    ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Error In Notifying Queue Manager : " + ex.getMessage(), 4);
                                                }

                                                lock.unlock();
                                                return;

                                            }
                                        } else {
                                            // A missing send-time tag rejects the message even
                                            // when every earlier field parsed.
                                            ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Can Not Find Send Data Flasg From Client  ", 4);
                                            Message.clear();
                                            return;
                                        }
                                    } else {
                                        ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Name Not Found  ", 4);
                                        Message.clear();
                                        return;
                                    }
                                } else {
                                    ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Name Not Found  ", 4);
                                    Message.clear();
                                    return;
                                }
                            } else {
                                ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Queue Name Not Found  ", 4);
                                Message.clear();
                                return;
                            }

                        } catch (Exception ex) {
                            // Besides a non-numeric priority, this catch also handles exceptions
                            // from the later parsing steps inside the try, such as a failing
                            // copyOfRange.
                            ZPrint.zPrintD(ZPrint.ViewMode.Error, "Z_MQ  LOG Error In Parsing Message : " + ex.getMessage(), 4);
                            Message.clear();
                            return;
                        }
                    }
                }
            }
        }

        // Reached only by paths that rejected the message; a queued message returns above.
        Message.clear();
        //Clear All data
    }


    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe and this
     * public static method can be reached from any thread. The result uses the default time zone
     * with millisecond precision, laid out as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String getCurrentTimeStamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }

    /**
     * Formats the current time in GMT with Locale.US, so day and month names are English whatever
     * the host locale. The result holds the weekday abbreviation, day, month abbreviation,
     * four-digit year, time and the zone name "GMT".
     */
    private String getServerTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(calendar.getTime());
    }


}
