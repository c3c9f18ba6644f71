/*
 * Keeps pending messages in five static maps, one for each priority 1 to 5, each keyed by session
 * identifier and shared by all callers. addMessageToQueue files a message by its Priority.
 * getMessage removes a message only when priority, session identifier and queue name all match.
 * getBufferSize counts the messages waiting at one priority. Priorities outside 1 to 5 are dropped
 * on add, give null on get and give -1 for the size.
 */
package zdg.zmq.structure.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zdg.zmq.server.ZMQ_QueueManager_Interface;

/**
 * 消息队列管理
 * 
 */
public class ZMQ_Queue
{
	private static Map<String, ZMQ_Message> StackListP1;// 优先级1
	private static Map<String, ZMQ_Message> StackListP2;// 优先级2
	private static Map<String, ZMQ_Message> StackListP3;// 优先级3
	private static Map<String, ZMQ_Message> StackListP4;// 优先级4
	private static Map<String, ZMQ_Message> StackListP5;// 优先级5

	public static ArrayList<ZMQ_QueueManager_Interface> QueueManagerList;// 处理消息队列

	/**
	 * Runs once at class load, so the maps exist before any static method is called.
	 */
	static
	{

		StackListP1 = new HashMap<>();
		StackListP2 = new HashMap<>();
		StackListP3 = new HashMap<>();
		StackListP4 = new HashMap<>();
		StackListP5 = new HashMap<>();
		QueueManagerList = new ArrayList<>();
	}

	/***************************************************************************************
	 * 
	 * 函数名称: addMessageToQueue 功能说明: 添加一个消息到消息队列 参数: CNMessage 返回: null/* void
	 * 
	 */
	public static void addMessageToQueue(ZMQ_Message CNMessage)
	{
		// 判断消息的优先级，放入到合适的对象列表中
		switch (CNMessage.Priority)
		{
		// A second message with the same SessionID at the same priority replaces the first; with
		// no default branch, any other priority is discarded silently.
		case 1:
			StackListP1.put(CNMessage.SessionID, CNMessage);
			break;
		case 2:
			StackListP2.put(CNMessage.SessionID, CNMessage);
			break;
		case 3:
			StackListP3.put(CNMessage.SessionID, CNMessage);
			break;
		case 4:
			StackListP4.put(CNMessage.SessionID, CNMessage);
			break;
		case 5:
			StackListP5.put(CNMessage.SessionID, CNMessage);
			break;

		}
	}

	/***************************************************************************************
	 * 
	 * 函数名称: getMessage 功能说明: 从消息队列中获取一个合适的数据 参数: QueueName, priority, SessionID 返回: null/*
	 * ZMQ_Message
	 * 
	 */
	public static ZMQ_Message getMessage(String QueueName, int priority,
			String SessionID)
	{
		// Looks only in the map for that priority, so a message filed at priority 2 is not found
		// when asked for at priority 3.
		switch (priority)
		{
		case 1:
			return getMessageInWithPriority1(QueueName, SessionID);
		case 2:
			return getMessageInWithPriority2(QueueName, SessionID);
		case 3:
			return getMessageInWithPriority3(QueueName, SessionID);
		case 4:
			return getMessageInWithPriority4(QueueName, SessionID);
		case 5:
			return getMessageInWithPriority5(QueueName, SessionID);
		}

		return null;
	}

	private static ZMQ_Message getMessageInWithPriority1(String QueueName,
			String SessionID)
	{
		// Any exception, such as a stored message whose QueueName is null, is swallowed and
		// reported as null.
		try
		{
			ZMQ_Message msg = StackListP1.get(SessionID);
			if (msg == null)
			{
				return null;
			}
			// A message for this session but another queue stays in place and null is returned, so
			// it can still be taken with the right queue name.
			if (msg.QueueName.equals(QueueName) == false)
			{
				return null;
			}

			// Removing on success makes this a take, not a peek: a second call for the same
			// session gives null unless a new message was added.
			StackListP1.remove(SessionID);

			return msg;
		}
		catch (Exception err)
		{
		}

		return null;
	}

	/**
	 * Same lookup and removal as the priority 1 version, against StackListP2.
	 */
	private static ZMQ_Message getMessageInWithPriority2(String QueueName,
			String SessionID)
	{
		try
		{
			ZMQ_Message msg = StackListP2.get(SessionID);
			if (msg == null)
			{
				return null;
			}
			if (msg.QueueName.equals(QueueName) == false)
			{
				return null;
			}

			StackListP2.remove(SessionID);

			return msg;
		}
		catch (Exception err)
		{
		}

		return null;
	}

	private static ZMQ_Message getMessageInWithPriority3(String QueueName,
			String SessionID)
	{
		try
		{
			ZMQ_Message msg = StackListP3.get(SessionID);
			if (msg == null)
			{
				return null;
			}
			if (msg.QueueName.equals(QueueName) == false)
			{
				return null;
			}

			StackListP3.remove(SessionID);
			return msg;
		}
		catch (Exception err)
		{
		}

		return null;
	}

	private static ZMQ_Message getMessageInWithPriority4(String QueueName,
			String SessionID)
	{
		try
		{
			ZMQ_Message msg = StackListP4.get(SessionID);
			if (msg == null)
			{
				return null;
			}
			if (msg.QueueName.equals(QueueName) == false)
			{
				return null;
			}

			StackListP4.remove(SessionID);

			return msg;
		}
		catch (Exception err)
		{
		}

		return null;
	}

	private static ZMQ_Message getMessageInWithPriority5(String QueueName,
			String SessionID)
	{
		try
		{
			ZMQ_Message msg = StackListP5.get(SessionID);
			if (msg == null)
			{
				return null;
			}
			if (msg.QueueName.equals(QueueName) == false)
			{
				return null;
			}

			StackListP5.remove(SessionID);
			return msg;
		}
		catch (Exception err)
		{
		}

		return null;
	}

	/***************************************************************************************
	 * 
	 * 函数名称: clearQueue 功能说明: 清空所有优先级的消息队列 参数: null 返回: null/* void
	 * 
	 */
	public static void clearQueue()
	{
		// Drops every waiting message at all five priorities and leaves QueueManagerList as it is.
		StackListP1.clear();
		StackListP2.clear();
		StackListP3.clear();
		StackListP4.clear();
		StackListP5.clear();
	}

	/***************************************************************************************
	 * 
	 * 函数名称: getBufferSize 功能说明: 获取指定缓冲区的大小 参数: Priority 返回: null/* int
	 * 
	 */
	public static int getBufferSize(int Priority)
	{
		switch (Priority)
		{
		case 1:
			return StackListP1.size();
		case 2:
			return StackListP2.size();
		case 3:
			return StackListP3.size();
		case 4:
			return StackListP4.size();
		case 5:
			return StackListP5.size();
		}
		return -1;
	}
}
