/*
 * SAX handler and reader factory that parse one ConsoleMessage document into the shared static
 * QOSPipeWatcher.currentMsg. makeXMLReader registers one handler for both content and errors. Each
 * parse resets currentMsg at startDocument and then fills it from attributes only. OpMsg and
 * OperationType supply "type", each Object supplies a type and optional value for one of two
 * slots, and DateTime supplies "value". Any unexpected tag, missing required attribute, third
 * Object, warning or parse error throws SAXException. Each parse overwrites the previous result,
 * so currentMsg must be read before the next parse.
 */
package lotus.domino.console;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/*
 * SAX handler that fills QOSPipeWatcher.currentMsg from a ConsoleMessage
 * document made of OpMsg, OperationType, Object and DateTime elements.
 */

class QOSXMLReader extends DefaultHandler {
    private static final String CS = "QOSXMLReader";

    // Tag definitions
    // Note:"type" and "value" are special tags.  They are really attributes.
    public static final String Tag_ConsoleMessage = "ConsoleMessage";
    public static final String Tag_OpMsg    =   "OpMsg";
    public static final String Tag_OperationType =  "OperationType";
    public static final String Tag_Object    =   "Object";
    public static final String Tag_DateTime  =   "DateTime";
    public static final String Tag_value    =   "value";
    public static final String Tag_type    =   "type";

    public static int DebugOn=0;

    public static XMLReader makeXMLReader() throws Exception{

        XMLReader reader;
        // The debug level is copied once here; later changes to QOSPipeWatcher.DebugOn take effect
        // only when a new reader is made.
        DebugOn=QOSPipeWatcher.DebugOn;

        reader=XMLReaderFactory.createXMLReader();
        // do not resolve external entities in pipe data
        try {
            // SAXNotRecognizedException and SAXNotSupportedException extend SAXException, so a
            // parser without these features is still returned.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
	    QOSXMLReader qosxmlhandler=new QOSXMLReader();

		reader.setContentHandler(qosxmlhandler);
	    reader.setErrorHandler(qosxmlhandler);

        return(reader);
	}

    // ===========================================================
    // SAX DocumentHandler methods
    // ===========================================================

    public void startDocument ()
	throws SAXException
    {
	DebugMsg(CS, "Start document");

	// Clearing the previous document's fields lets the Object slot checks below start with both
	// slots empty.
	QOSPipeWatcher.currentMsg.Reset();
	return;
    }

    public void endDocument ()
	throws SAXException
    {
	DebugMsg(CS, "End document");
	// no-op
	return;
    }

    public void startElement (String namespaceURI, String localName,
			      String qName, Attributes atts)
	throws SAXException
    {
 	String type=null;
	String value=null;

	DebugMsg(CS, "Start element: " + qName);
	int len=atts.getLength();
	DebugMsg(CS, "Attributes number ="+len);
	// With no attributes, type and value stay null, so every tag except ConsoleMessage throws
	// below.
	if(len>0){
		type=atts.getValue(Tag_type);
		value=atts.getValue(Tag_value);
	    DebugMsg(CS, "Attribute Type ="+type);
	    DebugMsg(CS, "Attribute Value ="+value);
	}

	// What to do with the Tag and its associated values
	if(qName.compareTo(Tag_OpMsg) == 0){
		if(type==null){
			ErrorMsg(CS, "Error Type null for OpMsg");
			String errmsg = "Error: type not set for "+qName;
			throw new SAXException(errmsg);
		}
		QOSPipeWatcher.currentMsg.OpMsg(type);
	}
	else if(qName.compareTo(Tag_OperationType) == 0){
		if(type==null){
			ErrorMsg(CS, "Error ");
			String errmsg = "Error: type not set for "+qName;
			throw new SAXException(errmsg);
		}
		QOSPipeWatcher.currentMsg.Type(type);
	}
	else if(qName.compareTo(Tag_Object)== 0){
		if(type==null){
			ErrorMsg(CS, "Error Type null for OperationType");
			String errmsg = "Error: type not set for "+qName;
			throw new SAXException(errmsg);
		}
		// Slots fill in order: the first Object type="A" value="1" sets ObjectType and
		// ObjectValue, a second fills ObjectType2 and ObjectValue2, and a third throws. A missing
		// value leaves that slot's value null.
		if(QOSPipeWatcher.currentMsg.ObjectType() == null ){
			QOSPipeWatcher.currentMsg.ObjectType(type);
			if(value!=null)
				QOSPipeWatcher.currentMsg.ObjectValue(value);
		}
		else if(QOSPipeWatcher.currentMsg.ObjectType2() == null ){
			QOSPipeWatcher.currentMsg.ObjectType2(type);
			if(value!=null)
				QOSPipeWatcher.currentMsg.ObjectValue2(value);
		}
		else{
			ErrorMsg(CS, "Error Object and Object2 full, data lost");
			String errmsg = "Error: Too many Object tags.";
			throw new SAXException(errmsg);
		}
	}
	else if(qName.compareTo(Tag_DateTime) == 0){
		// DateTime is the only tag that needs "value" rather than "type".
		if(value==null){
			DebugMsg(CS, "Error Value null for DateTime");
			String errmsg = "Error: value not set for "+qName;
			throw new SAXException(errmsg);
		}
		QOSPipeWatcher.currentMsg.TimeDate(value);
	}
	else if(qName.compareTo(Tag_ConsoleMessage) != 0){ // the wrapper of the elements above
	    ErrorMsg(CS, "Error startElement Unexpected tag::"+qName);
	    String errmsg = "Error: Unexpected tag "+qName;
	    throw new SAXException(errmsg);
	}

	return;
    }

    public void endElement (String namespaceURI, String localName,
			    String qName)
	throws SAXException
    {
	DebugMsg(CS, "End element: " + qName);
	// We are ignoring elementName, for now
	return;
    }

    public void characters (char[] ch, int start, int length)
		throws SAXException
	{
		// Text content is ignored; all data comes from attributes.
		return;
	}

    // ===========================================================
    // SAX ErrorHandler methods
    // ===========================================================

    // treat warnings as fatal
    public void warning (SAXParseException e)
	throws SAXException
	{
		ErrorMsg(CS, "warning " + e);
		// Rethrowing stops the parse, so even a warning leaves currentMsg partly filled.
		throw e;
    }

    // treat validation errors as fatal
    public void error (SAXParseException err)
	throws SAXException
	{
		ErrorMsg(CS, "error " + err);
		throw err;
    }

    // treat non-well-formed errors as fatal
    public void fatalError (SAXParseException err)
	throws SAXException
	{
		ErrorMsg(CS, "fatalerror " + err);

		throw err;
    }

	/*****************************************************************
	*
	*
	*
	******************************************************************/
		private void DebugMsg(String clname, String msg)
		{
			// Debug lines print only when DebugOn is above zero; ErrorMsg always prints.
			if (DebugOn > 0) PrintMsg(clname, msg, true);
		}

		private void ErrorMsg(String clname, String msg)
		{	PrintMsg(clname, msg, true);	}

		private void PrintMsg(String clname, String msg, boolean stackTrace)
		{
			System.out.println(clname + ": " + msg);
		}

}
