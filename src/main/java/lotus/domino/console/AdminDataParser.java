/*
 * Reads admindata.xml from the working directory line by line, with no XML parser, by matching
 * each trimmed line against fixed start and end tag strings. The private scan ReadAdminInfo
 * records the line index of each section tag in static fields and passes the local server's values
 * to the controller dc and the command lists to UserInfo. It also stores the file's modification
 * time so that unchanged files are not scanned again. The public readers call that scan first,
 * skip to the recorded line and then either build UserInfo records or return a section as text
 * chunks. A separate streaming path takes one line per call through parseServersAndGroups and
 * builds ServerMap and GroupMap objects, keeping its progress in instance fields between calls.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Vector;

public class AdminDataParser
{
	/**
	 * Line indices (0-based) of the section tag lines, shared by every instance; they are written
	 * only when one scan finds all six tags, and readers skip exactly this many lines to land on
	 * the tag.
	 */
	private static long startAdminsPos = 0, endAdminsPos = 0;
	private static long startServersPos = 0, endServersPos = 0;
	private static long startGroupsPos = 0, endGroupsPos = 0;
	/**
	 * Both are file timestamps, and 0 means not yet set; lastModified moves only on a scan that
	 * finds all six tags, and adminsModified copies it each time readAdmins passes its
	 * early-return check.
	 */
	private static long lastModified = 0, adminsModified = 0;   // the file read last, its admins read last
	/**
	 * Return codes of ReadAdminInfo, compared by value in the readers.
	 */
	private static int DataChanged = 0;
	private static int DataNotChanged = 1;
	private static int OtherStatus = 2;
	/**
	 * Set only by the one-argument constructor; the local-server branch of ReadAdminInfo and
	 * getLocalServerInfo call methods on it.
	 */
	private DominoController dc = null;

	private static String sAdminsBeg = "<admins>";
	private static String sAdminsEnd = "</admins>";
	/**
	 * No closing '>' so the match still succeeds when the tag carries a domain attribute.
	 */
	private static String sServersBeg = "<servers";
	private static String sServersEnd = "</servers>";
	private static String sDomain = "domain=\"";		
	private static String sGroupsBeg = "<groups>";
	private static String sGroupsEnd = "</groups>";
	private static String sResCommandsBeg = "<rescommands>";
	private static String sResCommandsEnd = "</rescommands>";
	private static String sViewOnlyCmdsBeg = "<viewonlycommands>";
    private static String sViewOnlyCmdsEnd = "</viewonlycommands>";
    private static String sLogExpirationBeg = "<logexpiration>";
    private static String sLogExpirationEnd = "</logexpiration>";
    
	private static String sNameBeg = "<name>";
	private static String sNameEnd = "</name>";
	private static String sOsBeg = "<os>";
	private static String sOsEnd = "</os>";
	
	private static String sAdminInfoBeg = "<admininfo>";
	private static String sAdminInfoEnd = "</admininfo>";
	private static String sShortnameBeg = "<shortname>";
	private static String sShortnameEnd = "</shortname>";
	private static String sPasswordBeg = "<password>";
	private static String sPasswordEnd = "</password>";
	private static String sRightsBeg = "<rights>";
	private static String sRightsEnd = "</rights>";
	
	/**
	 * Left open for the same reason as sServersBeg; sLocal, sAdmin and sDB2 are then found by
	 * substring search in that same opening line.
	 */
	private static String sServerInfoBeg = "<serverinfo";
	private static String sLocal = "local=\"1\"";
	private static String sAdmin = "admin=\"1\"";
	private static String sDB2 = "db2=\"1\"";
	
	private static String sServerInfoEnd = "</serverinfo>";
	private static String sClusterBeg = "<cluster>";
	private static String sClusterEnd = "</cluster>";
	private static String sHostnameBeg = "<hostname>";
	private static String sHostnameEnd = "</hostname>";
	private static String sPortBeg = "<port>";
	private static String sPortEnd = "</port>";
	private static String sTitleBeg = "<title>";
	private static String sTitleEnd = "</title>";
	private static String sVersionBeg = "<version>";
	private static String sVersionEnd = "</version>";
	private static String sGroupInfoBeg = "<groupinfo>";
	private static String sGroupInfoEnd = "</groupinfo>";

	private static String sMembersBeg = "<members>";
	private static String sMembersEnd = "</members>";

	/**
	 * The trailing space means a bare "<memberdata>" does not match; only a tag followed by a
	 * space and attributes or padding does.
	 */
	private static String sMemberDataBeg = "<memberdata ";
	private static String sMemberDataEnd = "</memberdata>";
	private static String sGroupAttr = "group=\"1\"";

	/**
	 * Appended to every trimmed line in the section chunks, so joining the chunks gives back the
	 * section with one line per tag.
	 */
	private static String sLF = "\n";

	private static String sAdminDataFilename = "admindata.xml";
	/**
	 * A relative path, so the file is resolved against the JVM's current working directory, not
	 * the class location.
	 */
	private static File adminDataFile = new File(sAdminDataFilename);
	
	/**
	 * Entity and literal pairs used only by parseXmlPreDeclaredEntities; "&amp;" is tested first
	 * there, but each entity is matched at a fixed position, so the order does not change results.
	 */
	private static String xmlAmp = "&amp;";
	private static String ansiAmp = "&";
	private static String xmlApos = "&apos;";
	private static String ansiApos = "'";
	private static String xmlQuot = "&quot;";
	private static String ansiQuot = "\"";
	private static String xmlLt = "&lt;";
	private static String ansiLt = "<";
	private static String xmlGt = "&gt;";
	private static String ansiGt = ">";



	// srvrDomain is used to store Domain from the <servers> XML record
	// and is used to set new member of GroupMap object
	private String srvrDomain = null;

	/**
	 * Leaves dc null, so only code paths that do not reach the controller can be used through this
	 * instance.
	 */
	public AdminDataParser()
	{}


	public AdminDataParser(DominoController dc)
	{
		this.dc = dc;
	}

	/**
	 * Checks only presence and read permission, not the content or the section tags.
	 */
	public static boolean AdminDataXmlExists()
	{
		return (adminDataFile.exists() && adminDataFile.canRead());
	}
	
	/**
	 * Compares against the timestamp readAdmins last used, so before any readAdmins call
	 * (adminsModified 0) an existing file with a nonzero timestamp counts as changed.
	 */
	public static boolean AdminDataXmlChanged()
	{
		return (adminDataFile.exists() && adminsModified != adminDataFile.lastModified());
	}
	
	/**
	 * lastModified is static, so a successful scan by any instance makes this true for all
	 * instances.
	 */
	public boolean AdminDataRead()
	{
		return (lastModified != 0);
	}


	/*
	 * Parse admindata.xml file:
	 * section offsets and the data of the local server
	 */
	private int ReadAdminInfo()
	{
		long startAdmins = -1;
		long endAdmins = -1;
		long startServers = -1;
		long endServers = -1;
		long startGroups = -1;
		long endGroups = -1;



		//Check if XML data file already exists
		/*************************************************/
		if (!adminDataFile.exists())
		{
			// OtherStatus makes every public reader return without touching the caller's vector.
			return OtherStatus;
		}

		if (!adminDataFile.canRead())
		{ return OtherStatus; }

		//Update if needed
		if (lastModified == adminDataFile.lastModified())
		{
			// Equal timestamps mean the last complete scan is still current; nothing is read and
			// the controller and UserInfo keep the values from that scan.
			return DataNotChanged;
		}


		int bPos = 0, ePos = 0, offs = 0;
		// Counts lines already read, so the value stored for a tag line equals the number of
		// readLine calls that skip to it.
		long seekPos = 0;
		String trimmedStr = null;
		boolean local = false;

		// Non-null only while a rescommands or viewonlycommands block that spans several lines is
		// still open.
		StringBuffer sb = null;

		try
		{
			FileInputStream fis = new FileInputStream(adminDataFile);
			// Decoded as UTF-8 whatever the platform default charset is.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF8"));

			String str;
			while ((str = br.readLine()) != null)
			{
				trimmedStr = str.trim();

				// Tags must start their trimmed line; the section tags are tested before the
				// command-block checks, so they are recognised even while a block is open.
				if (trimmedStr.startsWith(sAdminsBeg))
				{
					startAdmins = seekPos;
				} else if (trimmedStr.startsWith(sAdminsEnd))
				{
					endAdmins = seekPos;
				} else if (trimmedStr.startsWith(sServersBeg))
				{
					startServers = seekPos;
					
					//Extract server DOMAIN
					bPos = trimmedStr.indexOf(sDomain);
					// Takes the text between 'domain="' and the next double quote, e.g. '<servers
					// domain="D1">' gives "D1"; with no attribute the domain is cleared, and with
					// no closing quote the previous value stays.
					if (bPos != -1)
					{
						ePos = trimmedStr.indexOf(ansiQuot, bPos + sDomain.length());
						if (ePos > 0)
						{
							srvrDomain = trimmedStr.substring(bPos + sDomain.length(), ePos).trim();
						}
					} else
					{
						srvrDomain = null;
					}
					//Extract server DOMAIN	
				} else if (trimmedStr.startsWith(sServersEnd))
				{
					endServers = seekPos;
				} else if (trimmedStr.startsWith(sGroupsBeg))
				{
					startGroups = seekPos;
				} else if (trimmedStr.startsWith(sGroupsEnd))
				{
					endGroups = seekPos;
				} else if (sb != null && !trimmedStr.endsWith(sResCommandsEnd) && !trimmedStr.endsWith(sViewOnlyCmdsEnd))
				{
					// Lines are joined with no separator after trimming, so "<rescommands>", "a,",
					// "b" and "</rescommands>" become "<rescommands>a,b</rescommands>".
					sb.append(trimmedStr);	// a middle line of a commands block
				} else if (trimmedStr.startsWith(sResCommandsBeg) || trimmedStr.endsWith(sResCommandsEnd))
				{
                    // An opening line without its closing tag starts accumulating; a one-line
                    // block skips the buffer and is parsed straight from trimmedStr.
                    if (! trimmedStr.endsWith(sResCommandsEnd))
                    {
                        if (sb == null)
                        { sb = new StringBuffer(); }
                        sb.append(trimmedStr);
                    }
                    else
                    {
                        // Only a block that was built up in sb is merged here; sb is reset to null
                        // so the next block starts clean.
                        if (sb != null && sb.length() > 0) //then its not a single line string
                        {
                            sb.append(trimmedStr);  //append the end tag
                            trimmedStr = sb.toString();     //set trimmedStr to entire contents of string buffer
                            sb = null;
                        }
                        
                        // Cuts exactly the two tag lengths from the ends and trims, e.g.
                        // "<rescommands> a,b </rescommands>" gives "a,b"; the text is expected to
                        // begin with the start tag.
                        String userResCommands = trimmedStr.substring(sResCommandsBeg.length(), trimmedStr.length() - sResCommandsEnd.length()).trim();
    					if (userResCommands != null)
    					{ 
    					    // Called on the class, so the command list is set once for UserInfo as
    					    // a whole, not for a single user record.
    					    UserInfo.resCommands(userResCommands);
                        }
                    }
				} else if (trimmedStr.startsWith(sViewOnlyCmdsBeg) || trimmedStr.endsWith(sViewOnlyCmdsEnd))
                {
                    if (! trimmedStr.endsWith(sViewOnlyCmdsEnd))
                    {
                        if (sb == null)
                        { sb = new StringBuffer(); }
                        sb.append(trimmedStr);
                    }
                    else
                    {
                        if (sb != null && sb.length() > 0) //then its not a single line string
                        {
                            sb.append(trimmedStr);  //append the end tag
                            trimmedStr = sb.toString();     //set trimmedStr to entire contents of string buffer
                            sb = null;
                        }
                    
                        // Same handling as the rescommands block, passed to
                        // UserInfo.viewOnlyCommands.
                        String userViewOnlyCommands = trimmedStr.substring(sViewOnlyCmdsBeg.length(), trimmedStr.length() - sViewOnlyCmdsEnd.length()).trim();
                        if (userViewOnlyCommands != null)
                            UserInfo.viewOnlyCommands(userViewOnlyCommands);
                    }
                } else if ( trimmedStr.startsWith(sLogExpirationBeg) && trimmedStr.endsWith(sLogExpirationEnd) )
                {
                    String value = trimmedStr.substring(sLogExpirationBeg.length(), trimmedStr.length() - sLogExpirationEnd.length()).trim();
                    if (value != null)
                    {
                        // the value is not used
                    }
                } else if (trimmedStr.startsWith(sServerInfoBeg))
				{
					// Only the serverinfo line carrying local="1" turns on local capture; the
					// sAdmin and sDB2 flags in that same line go to the controller as booleans.
					if (trimmedStr.indexOf(sLocal) > 0)
					{
						local = true;
						dc.adminServer(trimmedStr.indexOf(sAdmin) > 0);
						dc.db2Server(trimmedStr.indexOf(sDB2) > 0);
					}
				}

				// Runs for every line from the local serverinfo tag itself up to its closing tag,
				// so each of these lines also repeats the domain update below.
				if (local) //Only if it is for local server
				{
					String properName = null;
					if (srvrDomain != null)
					{
						// Entities are decoded before the domain reaches the controller, e.g.
						// "A&amp;B" becomes "A&B".
						dc.setSrvrDomain(parseXmlPreDeclaredEntities(srvrDomain));
					}
					// The assignment in the condition only sets offs for the substring; a tag
					// length is never zero, so it does not filter anything.
					if (trimmedStr.startsWith(sNameBeg) && trimmedStr.endsWith(sNameEnd) && ((offs = sNameBeg.length()) != 0))
					{
						String servName = trimmedStr.substring(sNameBeg.length(), trimmedStr.length() - sNameEnd.length()).trim();
						if (servName != null && dc != null)
						{
							// Reduces the name to its values, e.g. "CN=Srv1/OU=Dev/O=Org" becomes
							// "Srv1/Dev/Org".
							properName = parseCanonicalName(servName);
							if (properName != null)
								dc.setSrvrName(properName);
						}
					}  //sNameBeg

					else if (trimmedStr.startsWith(sHostnameBeg) && trimmedStr.endsWith(sHostnameEnd) && ((offs = sHostnameBeg.length()) != 0))
					{
						String hostName = trimmedStr.substring(offs, trimmedStr.length() - sHostnameEnd.length()).trim();
						if (hostName != null && hostName.length() > 0)
						{
							// Drops a port suffix, e.g. "host1:57001" becomes "host1"; the port
							// itself comes from the separate port tag.
							int endIndex = hostName.indexOf(':');
							if (endIndex != -1)
							{
								hostName = hostName.substring(0, endIndex);
							}
							dc.setHostName(hostName);
						}
					}  //sHostnameBeg
					else if (trimmedStr.startsWith(sPortBeg) && trimmedStr.endsWith(sPortEnd) && ((offs = sPortBeg.length()) != 0))
					{
						// Passed on as text, neither trimmed nor checked to be numeric.
						String sPort = trimmedStr.substring(offs, trimmedStr.length() - sPortEnd.length());
						if (sPort != null && sPort.length() > 0)
						{
							dc.setSrvrPort(sPort);
						}
					} else if (trimmedStr.startsWith(sOsBeg) && trimmedStr.endsWith(sOsEnd))
					{
						String sOS = parseOSType(trimmedStr);
						if (sOS != null && dc != null)
							dc.setSrvrOSName(sOS);
					} else if (trimmedStr.startsWith(sTitleBeg) && trimmedStr.endsWith(sTitleEnd))
					{
						String sTitle = trimmedStr.substring(sTitleBeg.length(), trimmedStr.length() - sTitleEnd.length()).trim();
						if (sTitle != null && dc != null)
						{
							dc.setSrvrTitle(parseXmlPreDeclaredEntities(sTitle));
						}
					} else if (trimmedStr.startsWith(sVersionBeg) && trimmedStr.endsWith(sVersionEnd))
					{
						String sVers = trimmedStr.substring(sVersionBeg.length(), trimmedStr.length() - sVersionEnd.length()).trim();
						if (sVers != null && dc != null)
						{
							dc.setSrvrVersion(parseXmlPreDeclaredEntities(sVers));
						}
					} else if (trimmedStr.startsWith(sClusterBeg) && trimmedStr.endsWith(sClusterEnd))
					{
						String sClstr = trimmedStr.substring(sClusterBeg.length(), trimmedStr.length() - sClusterEnd.length()).trim();
						if (sClstr != null && dc != null)
						{
							dc.setSrvrCluster(parseXmlPreDeclaredEntities(sClstr));
						}
					} else if (trimmedStr.startsWith(sServerInfoEnd))
					{
						// Ends local capture so that later remote serverinfo records cannot
						// overwrite the controller's values.
						local = false;
					}
				}  // local result
				seekPos++;	// positions count lines, whatever ends them

			}  // while

			br.close();

		}  // try
		catch (IOException ioe)
		{
			// Logged to standard output; the offsets and lastModified are left as they were.
			System.out.println("ReadAdminInfo: " + ioe.getMessage());
			ioe.printStackTrace();
			return OtherStatus;
		}

		// Offsets and timestamp are committed together and only when all six tags were seen;
		// otherwise the old offsets stay and the next call scans again, since lastModified did not
		// move.
		if (startAdmins == -1 || endAdmins == -1 || startServers == -1
		    || endServers == -1 || startGroups == -1 || endGroups == -1)
		{
			; //not all section tags were found
		} else  // all section tags found
		{
			startAdminsPos = startAdmins;
			endAdminsPos = endAdmins;
			startServersPos = startServers;
			endServersPos = endServers;
			startGroupsPos = startGroups;
			endGroupsPos = endGroups;
			lastModified = adminDataFile.lastModified();
		}


		// Returned after any complete read, whether or not the offsets were committed.
		return DataChanged;

	}  //end ReadAdminInfo






	//readAdmins
	/*********************************/
	public void readAdmins(Vector adminInfoVect)
	{
		/*
		         *    <admins>
		         *      <admininfo>
		         *           .
		         *           .
		         *        <name>John</name>
		         *        <name>Eric</name>
		         *           .
		         *           .
		         *           .
		         *        <shortname>john</shortname>
		         *        <shortname>eric</shortname>
		         *           .
		         *           .
		         *        <rights>Administrator</rights>  //use userAccess() to access this
		         *        <password>...</password>
		         *      </admininfo>
		         *    </admins>
		         **********************************************/

		int status = ReadAdminInfo();   // readServers or readGroups may have read the change first
		// && binds tighter than ||, so an unchanged file still gets rebuilt if this list was built
		// from an older scan: readServers scans a new file and sets lastModified from T1 to T2,
		// then here the status is DataNotChanged but adminsModified is T1, so the list is rebuilt.
		if (status == OtherStatus || status == DataNotChanged && adminsModified == lastModified)
			return;
		// Stamped before reading, so a later IOException does not cause a retry on the next call
		// with the same timestamp.
		adminsModified = lastModified;


		String str = null;
		UserInfo AdminInfo = null;
		// Reused for every record and emptied with setSize(0) after each closing admininfo tag.
		Vector names = new Vector();
		Vector ids = new Vector();

		try
		{
			FileInputStream fis = new FileInputStream(adminDataFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			// Skips to the <admins> line recorded by the last complete scan.
			for (long n = 0; n < startAdminsPos; n++)
				br.readLine();

			while ((str = br.readLine()) != null)
			{
				str = str.trim();
				if (str.startsWith(sAdminsBeg))
				{
					continue;
				}
				else if (str.startsWith(sAdminsEnd))
				{
					// Stops at the section end, so admininfo records outside the admins section
					// are never read.
					break;
				}
				
				else if (str.startsWith(sAdminInfoBeg))
				{
					AdminInfo = new UserInfo();
					continue;
				} else if (str.startsWith(sAdminInfoEnd))
				{
					// A record is dropped when it has neither a name nor a short name, or has no
					// password; the buffers are still cleared so the next record starts empty.
					if ((names.size() == 0 && ids.size() == 0) || AdminInfo.userPWD() == null)
					{
						AdminInfo = null;
						names.setSize(0);
						ids.setSize(0);
						continue;
					}
					AdminInfo.userNames(names);
					AdminInfo.userIDs(ids);
					// Appends to the caller's vector; entries from earlier calls are not removed
					// here.
					adminInfoVect.addElement(AdminInfo);

					names.setSize(0);
					ids.setSize(0);

				} else if (str.startsWith(sNameBeg) && str.endsWith(sNameEnd))
				{
					String name = str.substring(sNameBeg.length(), str.length() - sNameEnd.length()).trim();
					if (name != null && name.length() > 0)
					{
						// Names are stored already reduced by parseCanonicalName.
						names.addElement(parseCanonicalName(name));
					}
				} else if (str.startsWith(sShortnameBeg) && str.endsWith(sShortnameEnd))
				{
					String id = str.substring(sShortnameBeg.length(), str.length() - sShortnameEnd.length()).trim();
					if (id != null && id.length() > 0)
					{
						ids.addElement(id);
					}
				} else if (str.startsWith(sPasswordBeg) && str.endsWith(sPasswordEnd))
				{
					String pwd = str.substring(sPasswordBeg.length(), str.length() - sPasswordEnd.length()).trim();
					if (pwd != null && pwd.length() > 0)
					{
						// Name, short name, password and rights lines rely on AdminInfo having
						// been created by a preceding admininfo tag.
						AdminInfo.userPWD(pwd);
					}
				} else if (str.startsWith(sRightsBeg) && str.endsWith(sRightsEnd))
				{
					String rights = str.substring(sRightsBeg.length(), str.length() - sRightsEnd.length()).trim();
					if (rights != null && rights.length() > 0)
					{
						AdminInfo.userAccess(rights);
					}
				}


			}  //end while
			br.close();

		}  // try
		catch (IOException ioe)
		{
			System.out.println("readAdmins: " + ioe.getMessage());
			ioe.printStackTrace();
			return;
		}


	} //readAdmins







	//readServers
	/*********************************/
	public void readServers(Vector serversInfoVect)
	{
		/*
		         *  <servers>
		         *     <serverinfo local="1" admin="1" db2="1">    //local servers record
		         *        <name>CN=Local Server1/OU=Certification/OU=Dev/O=domino85</name>
		         *        <hostname>server1:57001</hostname>
		         *        <os>Windows</os>
		         *        <ostype>960</ostype>
		         *        <title>IIOP_Test</title>
		         *        <version>Release 8.5x</version>
		         *     </serverinfo>
		         *     <serverinfo>            //Remote server1 record
		         *     </serverinfo>
		         *
		         *       .
		         *       .
		         *
		         *     <serverinfo>             //Remote serverN record
		         *     </serverinfo>
		         *  </servers>
		         *******************************************/
		if (ReadAdminInfo() == OtherStatus)
			return;


		// Unlike readAdmins, this section is read again even when the file is unchanged, so every
		// call appends a fresh copy to the caller's vector.
		String str = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			FileInputStream fis = new FileInputStream(adminDataFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			// Lands on the line holding the servers opening tag, which becomes the first line of
			// the first chunk.
			for (long n = 0; n < startServersPos; n++)
				br.readLine();

			while ((str = br.readLine()) != null)
			{
				str = str.trim();
				// Flushes before a line would push the chunk past 1024 characters: with 1000
				// buffered and a 30-character line, 1000 + 30 + 1 = 1031, so the 1000-character
				// chunk is emitted and the line starts a new one.
				if ((sb.length() + str.length() + 1) > 1024)
				{
					serversInfoVect.addElement(sb.toString());
					sb.setLength(0);
				}

				sb.append(str + sLF);
				// The closing tag line goes into the last chunk before the loop stops.
				if (str.startsWith(sServersEnd))
				{
					serversInfoVect.addElement(sb.toString());
					sb.setLength(0);
					break;
				}
			}  // while
			br.close();

		}  // try
		catch (IOException ioe)
		{
			System.out.println("readServers: " + ioe.getMessage());
			ioe.printStackTrace();
			return;
		}


	}  //readServers



	//readGroups
	/************************************************/
	public void readGroups(Vector groupsInfoVect)
	{
		/*
		         *  <groups>
		         *     <groupinfo>
		         *         .
		         *         .
		         *       <name>AdminServersDS2</name>
		         *         .
		         *       <members>
		         *         .
		         *         .
		         *         <memberdata       >
		         *           <name>First Test-CA/Certification/OU=Dev/O=domino85</name>
		         *         </memberdata>
		         *         .
		         *         .
		         *       </members>
		         *     </groupinfo>
		         *     <groupinfo>
		         *         .
		         *
		         *     </groupinfo>
		         *      .
		         *      .
		         *  </groups>
		         *
		         *******************************************/
		if (ReadAdminInfo() == OtherStatus)
			return;


		// Re-reads the groups section on every call and emits it in the same 1024-character chunks
		// as readServers.
		String str = null;

		StringBuffer sb = new StringBuffer();


		try
		{
			FileInputStream fis = new FileInputStream(adminDataFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			for (long n = 0; n < startGroupsPos; n++)
				br.readLine();

			while ((str = br.readLine()) != null)
			{
				str = str.trim();
				// Same flush rule as readServers: a chunk is emitted before it would exceed 1024
				// characters including the added newline.
				if ((sb.length() + str.length() + 1) > 1024)
				{
					groupsInfoVect.addElement(sb.toString());
					sb.setLength(0);
				}

				sb.append(str + sLF);
				if (str.startsWith(sGroupsEnd))
				{
					groupsInfoVect.addElement(sb.toString());
					sb.setLength(0);
					break;
				}
			}  // while
			br.close();

		}  // try
		catch (IOException ioe)
		{
			System.out.println("readGroups: " + ioe.getMessage());
			ioe.printStackTrace();
			return;
		}

	}  //readGroups




	//Returns a single XML formated <serverinfo> record for local server
	public String getLocalServerInfo()
	{
		// Builds a servers section holding one serverinfo for the local server from the
		// controller's getters, followed by an empty groups section; the text ends with the groups
		// end tag and no newline.
		String eol = "\n";
		StringBuffer sb = new StringBuffer();



		// The domain is whatever the last scan or parseServer call left in srvrDomain; when it is
		// null the attribute is left out, otherwise e.g. '<servers domain="D1">'.
		sb.append(sServersBeg + (srvrDomain != null ? " " + sDomain + srvrDomain + "\"" : "") + ansiGt + eol);

		// Only the sAdmin and sDB2 flags are written, never local="1".
		sb.append(sServerInfoBeg + (dc.adminServer() ? " " + sAdmin : "") + (dc.db2Server() ? " " + sDB2 : "") + ansiGt + eol);

		sb.append(sNameBeg + dc.getSrvrName() + sNameEnd + eol);

		sb.append(sHostnameBeg + dc.getHostName() + sHostnameEnd + eol);

		sb.append(sPortBeg + dc.getSrvrPort() + sPortEnd + eol);

		sb.append(sVersionBeg + dc.getSrvrVersion() + sVersionEnd + eol);

		sb.append(sClusterBeg + dc.getSrvrCluster() + sClusterEnd + eol);

		sb.append(sOsBeg + dc.getSrvrOSName() + sOsEnd + eol);

		sb.append(sTitleBeg + dc.getSrvrTitle() + sTitleEnd + eol);

		sb.append(sServerInfoEnd + eol);

		sb.append(sServersEnd + eol);

		sb.append(sGroupsBeg + eol);

		sb.append(sGroupsEnd);

		return sb.toString();
	}  //getLocalServerInfo






	//parseCanonicalName
	/************************************/
	public String parseCanonicalName(String cname)
	{

		// A null name gives null; otherwise every key is removed and the key-less parts and the
		// values are kept, joined by '/'.
		if (cname == null)
		{
			return null;
		} else
		{

			StringBuffer sb = new StringBuffer();
			int bPos = 0, ePos = 0;

			/*********************************************************************************************************
			     *      CN=Local Server1/OU=Certification/OU=Dev/O=domino85 -> return:  Local Server1/Certification/Dev/domino85
			***********************************************************************************************************/

			while ((bPos = cname.indexOf('=', ePos)) != -1)
			{
				// lead is the last '/' before this '=' and start is just after the previous value;
				// a gap between them is a key-less part. For "Service Provider/OU=SP/O=Org" the
				// first pass copies "Service Provider/" and then "SP/", and the result is "Service
				// Provider/SP/Org".
				int lead = cname.lastIndexOf('/', bPos), start = (ePos == 0) ? 0 : ePos + 1;
				if (lead >= start)	// components without a key, e.g. "Service Provider/OU=..."
					sb.append(cname.substring(start, lead + 1).trim());
				// The value runs up to the next '/' (kept) or to the end of the string, which ends
				// the loop; for "CN=A/OU=B/O=C" this gives "A/", "B/" and finally "C".
				ePos = cname.indexOf('/', bPos);
				if (ePos != -1)
				{
					sb.append(cname.substring(bPos + 1, ePos + 1).trim());
				} else
				{
					sb.append(cname.substring(bPos + 1).trim());
					break;
				}
			}

			// no '=' found at all
			if (ePos == 0)
			{
				// ePos stays 0 only when the loop never ran, so a name with no '=' is returned
				// unchanged.
				sb.append(cname);
			}


			return sb.toString();
		}


	}  // end parseCanonicalName




	//parseOSType
	/***************************************/
	public String parseOSType(String str)
	{
		// Requires str to start with the os start tag and end with its end tag, as both callers
		// check first.
		return str.substring(sOsBeg.length(), str.length() - sOsEnd.length()).trim();
	}





	/**
	 * Progress of the streaming parse, kept between calls; only parseServersAndGroups sets these
	 * flags, so one instance follows one stream.
	 */
	boolean parseSrvrsDone = false;
	boolean parseGrpsDone = false;
	/*
	 *	An easy parser return's true if nothing else is expected
	 *  **************************************************************************
	 *     <servers>                                      
	 *  	<serverinfo admin="1" db2="1">
	 *          <name>CN=Local Srv1/OU=ServiceProvider/O=domino85</name>
	 *          <hostname>srv1</hostname>
	 *          <os>Windows</os>
	 *          <ostype>960</ostype>
	 *          <title>ServiceProvider_Server</title>
	 *          <version>Release 8.5x</version>
	 *      </serverinfo>
	 *      <serverinfo      >
	 *          <name>CN=Local Server1/OU=Certification/OU=Dev/O=domino85</name>
	 *          <hostname>localhost:57001</hostname>
	 *          <os>Windows</os>
	 *          <ostype>960</ostype>
	 *          <title>IIOP_Test</title>
	 *          <version>Release 8.5x</version>
	 *      </serverinfo>
	 *     </servers>
	 *    <groups>                                                                                                                                                                   
	 *      <groupinfo>
	 *          <name>AdminServers</name>
	 *       </groupinfo>
	 *       <groupinfo>
	 *          <name>AdminServersDS2</name>
	 *            <members>
	 *                 <memberdata       >
	 *                    <name>Service Provider/OU=ServiceProvider/O=domino85</name>
	 *                 </memberdata>
	 *                 <memberdata       >
	 *                    <name>First Test-CA/OU=Certification/OU=Dev/O=domino85</name>
	 *                 </memberdata>
	 *            </members>
	 *       </groupinfo>
	 *   </groups>
	 *   	
	 */

	public boolean parseServersAndGroups(Vector serversInfoVect, Vector groupsInfoVect, String str)
	{


		// Lines go to parseServer until it reports the servers end tag; from the next line on,
		// each line goes to parseGroup.
		if (!parseSrvrsDone)
		{ parseSrvrsDone = parseServer(serversInfoVect, str); } else
		{ parseGrpsDone = parseGroup(groupsInfoVect, str); }

		// True only once the groups end tag has been seen after the servers end tag.
		if (parseSrvrsDone && parseGrpsDone)
		{ return true; }
		else
		{ return false; }
	}




	/**
	 * The server record being filled; created at each serverinfo opening tag and stored at its
	 * closing tag.
	 */
	ServerMap sm = null;
	public boolean parseServer(Vector serversInfoVect, String str)
	{
		boolean done = false;
		String trimmedStr = str.trim();

		if (trimmedStr.startsWith(sServersBeg))
		{
			serversInfoVect = new Vector(100, 10);
			
			int bPos = trimmedStr.indexOf(sDomain);
			if (bPos != -1)
			{
				// Here a missing closing quote clears the domain, and a servers tag without the
				// attribute leaves the previous domain in place.
				int ePos = trimmedStr.indexOf(ansiQuot, bPos + sDomain.length());
				if (ePos > 0)
				{ srvrDomain = trimmedStr.substring(bPos + sDomain.length(), ePos).trim(); }
				else
				{ srvrDomain = null; }
			}
		}
		else if (trimmedStr.startsWith(sServersEnd))
		{ done = true; }
		else if (trimmedStr.startsWith(sServerInfoBeg))
		{
			sm = new ServerMap();
			sm.domain(srvrDomain);
			// Flags come from the opening serverinfo line; local="1" is not recorded on the map.
			sm.adminserver(trimmedStr.indexOf(sAdmin) > 0);
			sm.db2server(trimmedStr.indexOf(sDB2) > 0);
		}
		else if (trimmedStr.startsWith(sServerInfoEnd))
		{
			// Matching goes through ServerMap.equals: a record equal to one already in the vector
			// replaces it at the same index, otherwise it is appended.
			if (serversInfoVect.contains(sm))
			{
				//update existing serverMap
				int index = serversInfoVect.indexOf(sm);
				Object existing = serversInfoVect.elementAt(index);
				existing = sm;
				serversInfoVect.setElementAt(existing, index);
				existing = null;
			}
			else
			{
				//add new serverMap
				serversInfoVect.addElement(sm);
			}
			
		}
		else if (trimmedStr.startsWith(sNameBeg) && trimmedStr.endsWith(sNameEnd))
		{
			String sname = trimmedStr.substring(sNameBeg.length(), trimmedStr.length() - sNameEnd.length()).trim();
			// Field lines are only valid inside a serverinfo record, since they write to sm.
			sm.sname(parseCanonicalName(sname));
		}
		else if (trimmedStr.startsWith(sHostnameBeg) && trimmedStr.endsWith(sHostnameEnd))
		{
			String hostname = trimmedStr.substring(sHostnameBeg.length(), trimmedStr.length() - sHostnameEnd.length()).trim();
			if (hostname != null && hostname.length() > 0)
			{
				int endIndex = hostname.indexOf(':');
				if (endIndex != -1)
				{ 
					hostname = hostname.substring(0, endIndex).trim(); 
				}
				sm.hostname(hostname, true);
			}
		}
		else if (trimmedStr.startsWith(sPortBeg) && trimmedStr.endsWith(sPortEnd))
		{
			String port = trimmedStr.substring(sPortBeg.length(), trimmedStr.length() - sPortEnd.length()).trim();
			if (port != null && port.length() > 0)
			{
				// Integer.parseInt throws NumberFormatException for non-numeric text, which is not
				// caught here; zero or negative ports are ignored, while "57001" is stored as
				// 57001.
				int iPort = Integer.parseInt(port);
				if (iPort > 0)
				{ sm.sport(iPort); }
			}
		}
		else if (trimmedStr.startsWith(sClusterBeg) && trimmedStr.endsWith(sClusterEnd))
		{
			String cluster = trimmedStr.substring(sClusterBeg.length(), trimmedStr.length() - sClusterEnd.length()).trim();
			if (cluster != null && cluster.length() > 0)
			{
				sm.cluster(parseXmlPreDeclaredEntities(cluster));
			}
		}
		else if (trimmedStr.startsWith(sTitleBeg) && trimmedStr.endsWith(sTitleEnd))
		{
			String title = trimmedStr.substring(sTitleBeg.length(), trimmedStr.length() - sTitleEnd.length()).trim();
			if (title != null && title.length() > 0)
			{
				sm.title(parseXmlPreDeclaredEntities(title));
			}
		}
		else if (trimmedStr.startsWith(sVersionBeg) && trimmedStr.endsWith(sVersionEnd))
		{
			String version = trimmedStr.substring(sVersionBeg.length(), trimmedStr.length() - sVersionEnd.length()).trim();
			if (version != null)
			{
				sm.version(parseXmlPreDeclaredEntities(version));
			}
		}
		else if (trimmedStr.startsWith(sOsBeg) && trimmedStr.endsWith(sOsEnd))
		{
			String osType = parseOSType(trimmedStr);
			if (osType != null)
			{
				sm.stype(osType);
			}
		}
		
		return done;
	}


	/**
	 * True between a memberdata opening tag and its closing tag, so a name line is read as a
	 * member there and as the group's own name elsewhere.
	 */
	boolean memberdata = false;
	/**
	 * The group being filled; created when the group's own name line is seen, not at the groupinfo
	 * tag.
	 */
	GroupMap gm = null;
	public boolean parseGroup(Vector groupsInfoVect, String str)
	{
	
		boolean done = false;
		String trimmedStr = str.trim();
		
		if (trimmedStr.startsWith(sGroupsBeg))
		{
			if (groupsInfoVect == null)
			{ groupsInfoVect = new Vector(20, 10); }
			
		}
	   else if (trimmedStr.startsWith(sGroupsEnd))
		{ done = true; }
	   else if (trimmedStr.startsWith(sGroupInfoBeg))
	   {
		   /*************************************************
		    * <groupinfo  >
		    * <name>LocalDomainServers</name>
		    * <members>
		    * <memberdata  >
		    *    <name>CN=Local Server1/OU=Certification/OU=Dev/O=domino85</name>
		    * </memberdata>
		    * 
		    * </groupinfo>
		    *************************************************/		   
	   }	
		else if (trimmedStr.startsWith(sGroupInfoEnd))
		{
			// Members are trimmed and put into natural order before storing, so the member type
			// must be Comparable; the group must have had a name line to create gm.
			gm.getMembers().trimToSize();
			Collections.sort(gm.getMembers());
			// As with servers, GroupMap.equals decides whether an existing group is replaced in
			// place or a new one is appended.
			if (groupsInfoVect.contains(gm))
			{
				//update existing groupMap
				int index = groupsInfoVect.indexOf(gm);
				Object existing = groupsInfoVect.elementAt(index);
				existing = gm;
				groupsInfoVect.setElementAt(existing, index);
				existing = null;
			}
			else
			{
				//add new groupMap
				groupsInfoVect.addElement(gm);
			}
			
		}
		else if (trimmedStr.startsWith(sMembersBeg) || trimmedStr.startsWith(sMembersEnd))
		{ }
		else if (trimmedStr.startsWith(sMemberDataBeg))
		{
			memberdata = true;
		}
		else if (trimmedStr.startsWith(sMemberDataEnd))
		{
			memberdata = false;
		}
		else if (trimmedStr.startsWith(sNameBeg) && trimmedStr.endsWith(sNameEnd))
		{
			String name = trimmedStr.substring(sNameBeg.length(), trimmedStr.length() - sNameEnd.length()).trim();
			// A group name is entity-decoded and starts a new server-type GroupMap that takes the
			// current srvrDomain.
			if (!memberdata)
			{
				//<groupinfo>
				name = parseXmlPreDeclaredEntities(name);
				gm = new GroupMap(name, GroupMap.SERVER_GROUP);
				gm.domain(srvrDomain);
			}
			else
			{
				//<memberdata>
				if (memberdata)
				{
					// Keys are removed first and entities decoded afterwards, e.g.
					// "CN=A&amp;B/O=Org" becomes "A&B/Org".
					name = parseCanonicalName(name);
					gm.addMember(parseXmlPreDeclaredEntities(name));
				}
			}
		}
		return done;
	}
	
	

	public static String parseXmlPreDeclaredEntities(String str)
	{
		// Decodes the five predefined entities in one left-to-right pass, so "&amp;lt;" becomes
		// "&lt;", not "<"; numeric references are left as they are, and str must not be null.
		StringBuffer sb = new StringBuffer(str.length()+1);
		int sPos = 0, ePos = 0;
		int amp = '&';

		while ((sPos = str.indexOf(amp, sPos)) != -1)
		{
			sb.append(str.substring(ePos, sPos));

			// ePos marks the start of text not yet copied; after each step both positions point
			// just past what was consumed.
			sPos = ePos = sPos;
			if (str.startsWith(xmlAmp, sPos))
			{
				sb.append(ansiAmp);
				sPos = ePos += xmlAmp.length();
			}
			else if (str.startsWith(xmlApos, sPos))
			{
				sb.append(ansiApos);
				sPos = ePos += xmlApos.length();
			}
			else if (str.startsWith(xmlQuot, sPos))
			{
				sb.append(ansiQuot);
				sPos = ePos += xmlQuot.length();
			}
			else if (str.startsWith(xmlLt, sPos))
			{
				sb.append(ansiLt);
				sPos = ePos += xmlLt.length();
			}
			else if (str.startsWith(xmlGt, sPos))
			{
				sb.append(ansiGt);
				sPos = ePos += xmlGt.length();
			}
			else
			{
				// An '&' that starts no known entity is copied as-is and scanning resumes one
				// character later, so "A &x" stays "A &x".
				sb.append((char)amp);
				sPos = ++ePos;
			}
		}
		
		
		// Copies the text after the last '&' or entity.
		if (ePos < str.length())
		{
			sb.append(str.substring(ePos));
		}

		return sb.toString();
	}

	


	public static String getTokenValue(String str, String token)
	{

		/*
		 * *********************************************************************************************
		 * *      example: <memberdata   group="1" >
		 * *                 token ->             group="1"
		***********************************************************************************************/
		String paramValue = null;
		// Looks for the token directly followed by a double quote, then by a single quote, and
		// returns null if neither appears.
		int bPos = 0, ePos = 0;
		String ansiDbl = "\"";

		bPos = str.indexOf(token + ansiDbl);
		if (bPos == -1)
		{
			ansiDbl = "'";
			bPos = str.indexOf(token + ansiDbl);
			if (bPos == -1)
			{
				return null;    //no param name found
			}
		}

		if (bPos != -1)
		{
			// Skips the token and its opening quote; the value ends at the next quote of the same
			// kind, e.g. token "group=" in '<memberdata group="1">' gives "1".
			bPos += token.length() + 1;
			ePos = str.indexOf(ansiDbl, bPos);
			if (ePos == -1)
			{
				return null;    //param values doesn't have enclosing quote
			}
			paramValue = parseXmlPreDeclaredEntities(str.substring(bPos, ePos));
		}
		return paramValue;

	}




	public static String getParamValue(String str, String param)
	{

		/*
		  * *********************************************************************************************
		  * *      example: <usage>Local DOMINO Server Administrator</usage>
		  * *                 param -> usage
		  ***********************************************************************************************/
		String paramValue = null;
		// Uses the first opening tag and the first closing tag after it, then decodes entities,
		// e.g. param "usage" in "<usage>A &amp; B</usage>" gives "A & B"; a missing opening tag
		// also gives null.
		String sBeg = "<" + param + ">";
		String sEnd = "</" + param + ">";
		int bPos = 0, ePos = 0;

		bPos = str.indexOf(sBeg);
		if (bPos != -1)
		{
			bPos += sBeg.length();
			ePos = str.indexOf(sEnd, bPos);
			if (ePos == -1)
			{
				return null;    //param value doesn't have a closing tag
			}
			paramValue = parseXmlPreDeclaredEntities(str.substring(bPos, ePos));
		}
		return paramValue;
	}





}
