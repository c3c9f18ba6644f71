/*
 * Builds the byte frame sent to a client: a header marker, one line per header field, the raw
 * payload, and a footer marker. The two createMessage variants differ only in how they identify
 * the sender, either by a CID field or by username and password fields. Both stamp the current
 * time. Text parts are encoded with the platform default charset.
 */
package zdg.zmq.structure.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 消息体生成
 * 
 */
public class ZMQ_Message_Provider
{

	/***************************************************************************************
	 * 
	 * 函数名称: createMessage 功能说明: 生成待发送的字节数据 参数: Message 返回: null/* byte[]
	 * 
	 */
	public byte[] createMessage(String QueueName, String MessageSessionID,
			String UserSessionID, int Priority, byte[] Message)
	{
		// For session s1, priority 3, queue q, CID c and payload hi, this produces: the header,
		// then the lines <Z_MQ_SESSION:s1>>, <Z_MQ_PRIORITY:3>>, <Z_MQ_QUEUENAME:q>> and
		// <Z_MQ_CID:c>>, each ending in a newline, then <Z_MQ_SENDTIME:time>>hi, then the footer.
		ByteArrayOutputStream msgbuffer = new ByteArrayOutputStream();

		try
		{

			msgbuffer.write(ZMQ_MessageTags.B_MessageHeader);
			msgbuffer.write("\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_SessionTag);
			// 对会话标识符中的 '>' 进行转义处理
			msgbuffer.write(MessageSessionID.replace(">", "/>").getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_PriorityTag);
			msgbuffer.write((String.valueOf(Priority)).getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_QueueName);
			// Each text value gets the same escape, so a>b is written as a/>b.
			msgbuffer.write(QueueName.replace(">", "/>").getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_CSID);
			msgbuffer.write(UserSessionID.replace(">", "/>").getBytes());

			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_SendTime);
			msgbuffer.write(getCurrentTimeStamp().getBytes());
			msgbuffer.write(">>".getBytes());
			// The payload follows the time field's >> with no separator and is not escaped.
			msgbuffer.write(Message);
			msgbuffer.write(ZMQ_MessageTags.B_MessageFootrer);

			return msgbuffer.toByteArray();

		}
		catch (IOException e)
		{

			// ByteArrayOutputStream declares IOException only through OutputStream; a null string
			// argument throws NullPointerException, which this catch does not handle.
			return null;
		}
	}

	/***************************************************************************************
	 * 
	 * 函数名称: createMessage 功能说明: 生成待发送的字节数据 参数: Message 返回: null/* byte[]
	 * 
	 */
	public byte[] createMessage(String QueueName, String MessageSessionID,
			String UserName, String Password, int Priority, byte[] Message)
	{
		ByteArrayOutputStream msgbuffer = new ByteArrayOutputStream();

		try
		{

			msgbuffer.write(ZMQ_MessageTags.B_MessageHeader);
			msgbuffer.write("\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_SessionTag);
			msgbuffer.write(MessageSessionID.replace(">", "/>").getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_PriorityTag);
			msgbuffer.write((String.valueOf(Priority)).getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_QueueName);
			msgbuffer.write(QueueName.replace(">", "/>").getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_UserName);
			msgbuffer.write(UserName.replace(">", "/>").getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_Password);
			msgbuffer.write(Password.replace(">", "/>").getBytes());
			msgbuffer.write(">>\n".getBytes());
			msgbuffer.write(ZMQ_MessageTags.B_SendTime);
			msgbuffer.write(getCurrentTimeStamp().getBytes());
			msgbuffer.write(">>".getBytes());
			msgbuffer.write(Message);
			msgbuffer.write(ZMQ_MessageTags.B_MessageFootrer);

			return msgbuffer.toByteArray();

		}
		catch (IOException e)
		{

			return null;
		}
	}

	/***************************************************************************************
	 * 
	 * 函数名称: getCurrentTimeStamp 功能说明: 获取当前的系统时间字符串，其格式为"yyyy-MM-dd HH:mm:ss.SSS"
	 * 参数: null 返回: null/* String
	 * 
	 */
	public static String getCurrentTimeStamp()
	{
		// A new formatter is made on each call, so no formatter state is shared between calls; the
		// time is in the default time zone.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");// 设置日期格式
		Date now = new Date();
		String strDate = sdfDate.format(now);// 获得当前时间戳
		return strDate;
	}
}
