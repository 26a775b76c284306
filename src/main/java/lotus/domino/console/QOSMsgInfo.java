/*
 * Holds one QoS message: an operation message, an operation type, up to two object type/value
 * pairs and a date-time string, each read and set through a same-named accessor pair. The
 * constructor sets the first two and clears the rest.
 */
package lotus.domino.console;

public class QOSMsgInfo {

	// transfer Message information
 

	public static final int MAXMSGLEN	= 8192;

	int destination;
	int type;
	String msgType;
	String message;
	byte[] data;
	boolean logMe;
	String OpMsg;
	String Type;
	String ObjectType;
	String ObjectValue;
	String ObjectType2;
	String ObjectValue2;
	String	TimeDate;
	
   
	 public QOSMsgInfo(String OpMsg_, String Type_)
	 {
		 OpMsg = OpMsg_;
		 Type  = Type_ ;
		 ObjectType=null;
		 ObjectValue=null;
		 ObjectType2=null;
		 ObjectValue2=null;
		 TimeDate=null;
	 }


	 // Call this to reuse the object, saves some garbage
	 public void Reset()
	 {
		 OpMsg = null;
		 Type  = null;
		 ObjectType=null;
		 ObjectValue=null;
		 ObjectType2=null;
		 ObjectValue2=null;
		 TimeDate=null;
	 }
	 
	public String OpMsg()
	{
		return OpMsg;
	}
	public void OpMsg(String OpMsg_)
	{
		OpMsg = OpMsg_;
	}
	public String Type()
	{
		return Type;
	}
	public void Type(String Type_)
	{
		Type = Type_;
	}

	public String ObjectType()
	{
		return ObjectType;
	}
	public void ObjectType(String ObjectType_)
	{
		ObjectType = ObjectType_;
	}
	public String ObjectValue()
	{
		return ObjectValue;
	}
	public void ObjectValue(String ObjectValue_)
	{
		ObjectValue = ObjectValue_;
	}
	public String ObjectType2()
	{
		return ObjectType2;
	}
	public void ObjectType2(String ObjectType2_)
	{
		ObjectType2 = ObjectType2_;
	}
	public String ObjectValue2()
	{
		return ObjectValue2;
	}
	public void ObjectValue2(String ObjectValue2_)
	{
		ObjectValue2 = ObjectValue2_;
	}
	public String TimeDate()
	{
		return TimeDate;
	}
	public void TimeDate(String TimeDate_)
	{
		TimeDate = TimeDate_;
	}
	

	 
}
