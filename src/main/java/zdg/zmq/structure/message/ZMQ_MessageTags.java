/*
 * Defines the byte markers that open and close a message frame and label each header field, with
 * their byte lengths. ZMQ_Message_Provider writes the header first, then each field tag with its
 * value and >>, and the footer last.
 */
package zdg.zmq.structure.message;

/**
 * 消息标签
 * 
 */
public class ZMQ_MessageTags {
	public static byte[] B_MessageHeader = "<Z_MQ_S1960>".getBytes();
	public static byte[] B_MessageFootrer = "<Z_MQ_E1960>".getBytes();
	public static byte[] B_SessionTag = "<Z_MQ_SESSION:".getBytes();
	public static byte[] B_PriorityTag = "<Z_MQ_PRIORITY:".getBytes();
	public static byte[] B_QueueName = "<Z_MQ_QUEUENAME:".getBytes();
	public static byte[] B_UserName = "<Z_MQ_USERNAME:".getBytes();
	public static byte[] B_Password = "<Z_MQ_PASSWORD:".getBytes();
	public static byte[] B_CSID = "<Z_MQ_CID:".getBytes();
	public static byte[] B_SendTime = "<Z_MQ_SENDTIME:".getBytes();

	/**
	 * These lengths are computed once at class load from the arrays first assigned above, encoded
	 * with the platform default charset that getBytes() uses.
	 */
	public static int L_HeaderLen = ZMQ_MessageTags.B_MessageHeader.length;
	public static int L_SessionTagLen = ZMQ_MessageTags.B_SessionTag.length;
	public static int L_PriorityTagLen = ZMQ_MessageTags.B_PriorityTag.length;
	public static int L_FooterLen = ZMQ_MessageTags.B_MessageFootrer.length;
	public static int L_QueueName = ZMQ_MessageTags.B_QueueName.length;
	public static int L_UserName = ZMQ_MessageTags.B_UserName.length;
	public static int L_PassWord = ZMQ_MessageTags.B_Password.length;
	public static int L_CSID = ZMQ_MessageTags.B_CSID.length;
	public static int L_SendTime = ZMQ_MessageTags.B_SendTime.length;

}
