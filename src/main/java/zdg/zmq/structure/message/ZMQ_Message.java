/*
 * Holds one client message with its socket, connection details and timestamps, and sends a framed
 * answer back over that socket. sendAnswer picks one of the two ZMQ_Message_Provider.createMessage
 * variants by whether CSID is set, then writes the bytes to the socket's output stream. clear()
 * nulls the reference fields, and after that sendAnswer returns false.
 */
package zdg.zmq.structure.message;

import java.io.IOException;
import java.net.Socket;

/**
 * 消息封装
 * 
 */
public class ZMQ_Message
{
    public Socket ClientSocket;// 客户端socket
    public String ReceivedTime = "";
    public String ParseTime = "";
    public String AnswerTime = "";
    public String SendTime = "";
    public boolean Commit = false;
    public boolean SendToClient = false;// 已经发送给客户端
    public byte[] Raw_ReceiveMessageData;// 原始接收数据
    public byte[] Raw_PrimeMessageData;// 原始匹配请求数据
    public String SessionID = ""; // 会话标识唯一
    /**
     * ZMQ_Queue.addMessageToQueue files the message by this value and keeps it only for 1 to 5.
     */
    public int Priority = 0;// 优先级
    public String ClientAddress = "";// 客户端地址
    public String LocalAddress = "";// 本地地址
    public int LocalPort = 0;// 本地端口
    public int RemotePort = 0;// 远程端口
    public String UserName = "";// 用户名
    public String Password = "";// 用户密码
    public String SendTimeFormSender = "";// 发送数据时间
    public String CSID = "";
    public String QueueName = "";

    private ZMQ_Message_Provider MessageDp = new ZMQ_Message_Provider();

    /***************************************************************************************
     * 
     * 函数名称: sendAnswer 功能说明: 发送应答消息给客户端 参数: answer 返回: boolean
     * 
     */
    public boolean sendAnswer(byte[] answer)
    {
        // Every failure ends in false rather than an exception: no socket, a null frame, a write
        // IOException, or a null field reached while building the frame, as after clear().
        try
        {
            if (ClientSocket == null)
            {
                return false;
            }

            byte[] DataForSend = null;
            // A non-blank CSID selects the frame with a CID field; otherwise the frame carries
            // UserName and Password.
            if (CSID.trim().length() != 0)
            {
                DataForSend = MessageDp.createMessage(QueueName, SessionID,
                        CSID, Priority, answer);
            }
            else
            {
                DataForSend = MessageDp.createMessage(QueueName, SessionID,
                        UserName, Password, Priority, answer);
            }

            if (DataForSend == null)
            {
                return false;
            }

            try
            {
                ClientSocket.getOutputStream().write(DataForSend);

                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
        catch (Exception err)
        {
            return false;
        }
    }

    /***************************************************************************************
     * 
     * 函数名称: clear 功能说明: 清理该类的对象 参数: null 返回: null/void
     * 
     */
    public void clear()
    {
        // ClientSocket and the primitive fields are left as they are.
        AnswerTime = null;
        CSID = null;
        ClientAddress = null;
        LocalAddress = null;
        MessageDp = null;
        ParseTime = null;
        Password = null;
        UserName = null;
        QueueName = null;
        Raw_PrimeMessageData = null;
        Raw_ReceiveMessageData = null;
        ReceivedTime = null;
        SendTime = null;
        SendTimeFormSender = null;
        SessionID = null;
        UserName = null;
    }

    @Override
    public void finalize()
    {
        clear();
    }
}
