package Melronex;

import Synergex.synProxy.SynergyWebProxy;
import Synergex.synTypes.Utils;
import Synergex.synTypes.synAlpha;
import Synergex.util.SWPConnect;
import Synergex.util.SWPManager;
import Synergex.util.SynergyTrace;
import Synergex.util.xfJCWException;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Wraps a remote proxy connection. The connection is either held across calls (connect,
 * shareConnect) or opened and closed per call by say_hello.
 */
public class MelronexUtils
{
	private SWPConnect m_swpCnt = null;
	private SynergyWebProxy m_swp = null;
	private InetAddress m_localIP = null;
	private File m_iniFile = null;
	private String m_userString = null;

	private String m_xfhost = "" ;
	private int m_xfport = 0 ;
	private int m_xfminport = 0 ;
	private int m_xfmaxport = 0 ;
	private boolean m_xflogging = false ;
	private String m_xflogfile = "" ;
	private boolean m_override = false ;

	private SynergyTrace m_tracer = null ;

	// pooling connections
	private boolean m_usepool = false;
	private String m_poolname = null;
	private SWPManager m_pool = null;

	// =================================================================================================================
	// Description: Constructor
	//
	// Exit statuses: none
	//
	// Constructor - Looks up the local host address and reads the
	// properties from the config file "xfNetLnk.ini" in the current
	// working directory.
	// =================================================================================================================
	public MelronexUtils()
	{
		try {

			m_localIP = InetAddress.getLocalHost();
			m_iniFile = new File ("xfNetLnk.ini");

			m_userString = new String();

			loadProperties();

		// setup tracing
			int ipos;
			String traceFile = new String("");

			if (m_xflogfile != null)
				ipos = m_xflogfile.lastIndexOf('.');
			else
				ipos = 0;
			
			// ipos > 0 needs a dot after the first character. For example "a.b.log" gives
			// "a.bJCW.log", since the last dot is used. A name with no dot, or only a leading dot,
			// leaves traceFile as "".
			if (ipos > 0)
			{
				traceFile = m_xflogfile.substring(0,ipos) + "JCW" + m_xflogfile.substring(ipos);
			}

			if (m_xflogging)
			{
				m_tracer = new SynergyTrace(traceFile, m_xflogging);
			}

		} catch (UnknownHostException e) {
			// A failed local host lookup skips loadProperties and tracing, so the object keeps all
			// its defaults.
			System.out.println ("MelronexUtils : " + e.getMessage() );
		}
	}
	// =================================================================================================================
	// Description: Constructor
	//
	// Exit statuses: none
	//
	// Constructor - Looks up the local host address and reads the
	// properties from the config file passed in.
	// =================================================================================================================
	public MelronexUtils(String iniFile)
	{
		try {
			m_localIP = InetAddress.getLocalHost();
			m_iniFile = new File (iniFile);
			m_userString = new String();
			loadProperties();

		// setup tracing
			int ipos;
			String traceFile = new String("");

			if (m_xflogfile != null)
				ipos = m_xflogfile.lastIndexOf('.');
			else
				ipos = 0;
			
			if (ipos > 0)
			{
				traceFile = m_xflogfile.substring(0,ipos) + "JCW" + m_xflogfile.substring(ipos);
			}

			if (m_xflogging)
			{
				m_tracer = new SynergyTrace(traceFile, m_xflogging);
			}
		} catch ( UnknownHostException e ) {
			System.out.println ("MelronexUtils : " + e.getMessage() );
		}
	}
	// =================================================================================================================
	// Description-This method is called from the constructors to read and
	// interpret the configuration file.
	//
	// Exit statuses: none.
	//
	// Loads all of the properties listed in the config file into a
	// Properties object of its own. Translates xf_DebugOutput "true" to
	// logging on. Values missing from the config file keep their defaults.
	// =================================================================================================================
	private void loadProperties()
	{
		try{
			String s = new String("");

			Properties props = new Properties();
			// If the file cannot be opened, the outer catch leaves every field at its default.
			FileInputStream fis = new FileInputStream( m_iniFile );
			props.load(fis);
			fis.close();

			// getProperty returns null for a missing key, so these two fields become null rather
			// than keeping their "" defaults. That is why the log file name is null-checked later.
			m_xfhost = props.getProperty( "xf_RemoteHostName" );
			m_xflogfile = props.getProperty( "xf_LogFile" );

			// Any exception from the parse, including a missing key, leaves the port at its
			// previous value, 0 by default.
			try { m_xfport = Utils.atoi( props.getProperty( "xf_RemotePort" ) ); }
			catch( Exception e1 ) { }

			try { m_xfminport = Utils.atoi( props.getProperty( "xf_LocalMinPort" ) ); }
			catch( Exception e1 ) { }

			try { m_xfmaxport = Utils.atoi( props.getProperty( "xf_LocalMaxPort" ) ); }

			catch( Exception e1 ) { }
			try {
				s = props.getProperty( "xf_DebugOutput" );
				m_xflogging = false;
				// A missing key makes s null and throws, which is caught with logging already
				// false. Only the exact lowercase "true" turns logging on.
				if( s.equals("true") ) m_xflogging = true;
			} catch( Exception e1 ) { }

		}
		catch( Exception e )
		{
			//we don't care if this does not work, defaults ok...
		}
	}

	// =================================================================================================================
	// Description - This test method calls the remote "say_hello" routine
	//		and returns its result, connecting and disconnecting
	//		automatically if no connection is established.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public String say_hello() throws xfJCWException
	{
		synAlpha result = new synAlpha();
		try
		{
			if (m_xflogging)
			{
				m_tracer.trace(" ** In method: say_hello");
				m_tracer.trace("  * Input parameters");
			}
			SynergyWebProxy swp;
			if (null != m_swp)
				swp = m_swp;
			else
				swp = doConnect();
			// A result that is not a synAlpha throws ClassCastException, which is wrapped below.
			result = (synAlpha)swp.xcall("say_hello");

			// doConnect never sets m_swp, so m_swp is still null here exactly when this call
			// opened the connection itself. A connection from connect or shareConnect is left
			// open.
			if (null == m_swp)
				disconnect(); // we only want to disconnect if connect was called automatically

			if (m_xflogging)
			{
				m_tracer.trace("  * Output parameters");
			}
		} catch (Exception e){
			// A connection that this call opened itself is closed on failure too.
			if (null == m_swp)
				try { disconnect(); } catch( Exception e1 ) { }

			// Every failure, including one from the automatic disconnect, surfaces as
			// xfJCWException prefixed with the method name.
			throw new xfJCWException( "MelronexUtils.say_hello:"+e.getMessage() );
		}
		return result.value();
	}

	// =================================================================================================================
	// Description - This get method returns the remoteHost name specified
	//		in config file, or overriden via setxfHost.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public String getxfHost()
	{
	
		return( m_xfhost );
	
	};
	
	// =================================================================================================================
	// Description - This set method sets the remote host name.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public void setxfHost(String remoteHost)
	{
	
		m_xfhost = remoteHost ;
		// Any setter makes doConnect use the fields instead of re-reading the ini file. Fields not
		// set keep the values loaded at construction.
		m_override = true;
	
	};
	
	// =================================================================================================================
	// Description - This get method returns the remote port specified
	//		in config file, or overriden via setxfPort.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public int getxfPort()
	{
	
		return( m_xfport );
	
	};
	
	// =================================================================================================================
	// Description - This set method sets the port on the remote host to connect to.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public void setxfPort(int port)
	{
	
		m_xfport = port ;
		m_override = true;
	
	};
	
	// =================================================================================================================
	// Description - This method returns the minimum number of the port range.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public int getxfMinport()
	{

		return( m_xfminport );

	};

	// =================================================================================================================
	// Description - This set method sets the minimum number of the local port range.
	//
	// Exit statuses: throws xfJCWException if the port is not > 1024.
	// =================================================================================================================
	public void setxfMinport(int minPort) throws xfJCWException
	{

		// Only this lower bound is checked. Values read from the config file do not pass through
		// here.
		if (minPort <= 1024)
			throw new xfJCWException("Minimum port must be > 1024");

		m_xfminport = minPort ;
		m_override = true;

	};

	// =================================================================================================================
	// Description - This get method returns the maximum number of the port range.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public int getxfMaxport()
	{

		return( m_xfmaxport );

	};

	// =================================================================================================================
	// Description - This set method sets the maximum number of the local port range.
	//
	// Exit statuses: throws xfJCWException if the port is not > 1024.
	// =================================================================================================================
	public void setxfMaxport(int maxPort) throws xfJCWException
	{

		if (maxPort <= 1024)
			throw new xfJCWException("Maximum port must be > 1024");

		m_xfmaxport = maxPort ;
		m_override = true;

	};

	// =================================================================================================================
	// Description - This set method sets the state of the debug output.
	//      You cannot call this method after connect; the call then
	//      has no effect.
	//
	// Exit statuses: 1 if already connected, 0 on success.
	// =================================================================================================================
	public int setxfLogging(boolean Logging)
	{
		int rc = 0;

		// m_swp is non-null after connect, shareConnect or debugInit. The automatic connection
		// inside say_hello leaves it null, so it does not block this.
		if (m_swp == null)
		{
			m_xflogging = Logging;
			m_override = true;

			// Turning logging on makes the tracer, as the constructors do, if there is none.
			if (m_xflogging && m_tracer == null)
				setxfLogfile(m_xflogfile);
		} else {
			rc = 1;
		}

		return (rc);
	};

	// =================================================================================================================
	// Description - This get method returns the external filename of the log file.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public String getxfLogfile()
	{

		return( m_xflogfile );

	};

	// =================================================================================================================
	// Description - This method sets the external filename for the log file.
	//		The local trace file gets "JCW" inserted before the
	//		extension, e.g. "xf.log" becomes "xfJCW.log".
	//		You cannot call this method after connect; the call then
	//		has no effect.
	//
	// Exit statuses: 1 if already connected, 0 on success.
	// =================================================================================================================
	public int setxfLogfile(String xfFile)
	{
		int rc = 0;
		int ipos;

		if (m_swp == null)
		{
			m_xflogfile = xfFile;

			// A null or empty name gives ipos 0, so the tracer gets "" as its file name.
			if (m_xflogfile != null && m_xflogfile.compareTo("") != 0)
				ipos = m_xflogfile.lastIndexOf('.');
			else
				ipos = 0;
			
			String traceFile = new String("");
			
			if (ipos > 0)
			{
				traceFile = m_xflogfile.substring(0,ipos) + "JCW" + m_xflogfile.substring(ipos);
			}

			// The previous tracer is closed before it is replaced, so its file is released.
			if (m_tracer != null)
			{
				m_tracer.close();
				m_tracer = null;
			}

			if (m_xflogging)
				m_tracer = new SynergyTrace(traceFile, m_xflogging);
		} else {
			rc = 1;
		}

		return (rc);
	};

	// =================================================================================================================
	// Description - This method establishes the connection, from the pool, the
	//		overridden settings or the configuration file.
	//
	// Exit statuses: none.
	//
	// =================================================================================================================
	public void connect() throws xfJCWException
	{
		try
		{
			m_swp = doConnect();
		}
		catch( Exception e )
		{
			throw new xfJCWException("MelronexUtils.connect: "+e.getMessage());
		}
	}

	// =================================================================================================================
	// Description - This method closes the connection.
	//
	// Exit statuses: none.
	// =================================================================================================================
	public void disconnect() throws xfJCWException
	{
		try
		{
			// Both references are cleared even when there was no SWPConnect, as after debugInit.
			if (null != m_swpCnt)
				m_swpCnt.disconnect();

			m_swpCnt = null;
			m_swp = null; // make sure its really null
		}
		catch( Exception e )
		{
			throw new xfJCWException(e.getMessage());
		}
	}

	// =================================================================================================================
	// Description - This method allows users to grab their own connection for making
	// a connection external to this class
	//
	// Exit statuses: none.
	// =================================================================================================================
	public Object getConnect() throws xfJCWException
	{
		checkConnect("getConnect");

		// Returned as Object so another instance can take it through shareConnect.
		return m_swpCnt;
	}

	// =================================================================================================================
	// Description - This method shares an existing connection with this object.
	// Exit statuses: none.
	// =================================================================================================================
	public void shareConnect(Object thisObj) throws xfJCWException
	{
        if (thisObj instanceof SWPConnect)
        {
			m_swpCnt = (SWPConnect)thisObj;
			// Takes the proxy from the shared connection and raises its connect count. Any
			// previous m_swpCnt on this object is replaced.
			m_swp = m_swpCnt.getM_swp();
			m_swpCnt.incConnectCount();
		}
		else
			throw new xfJCWException( "MelronexUtils.shareConnect: Invalid connection passed into shareConnect");
	}

	// =================================================================================================================
	// Description - This method sets up a debugging session on the given host and
	// returns the listen ip and port.
	// Exit statuses: none.
	// =================================================================================================================
	public void debugInit( String hostname, StringBuffer ip, StringBuffer port )
	throws xfJCWException
	{
		try
		{
			InetAddress rh = InetAddress.getByName(hostname);
 			// Sets m_swp directly without an SWPConnect. checkConnect then passes, while
 			// getConnect returns whatever m_swpCnt held before.
 			m_swp = new SynergyWebProxy( rh, true, "COM_Debug");

			// insert(0, 0) adds the int as the character "0": "1234567" becomes "01234567", but a
			// 6-character value only reaches 7.
			StringBuffer listen_ip = new StringBuffer(m_swp.getlisten_ip() );

	        //
	        // prefix a single zero if shorter than 8 chars
	        //
        	if (listen_ip.length() < 8)
	        	listen_ip.insert(0, 0);

			// The caller's buffers are overwritten in place and serve as output parameters.
			ip.replace(0,ip.length(),listen_ip.toString());
			port.replace(0,port.length(),m_swp.getlisten_port());
		}
		catch( Exception e )
		{
			throw new xfJCWException (e.getMessage());
		}
	}

	// =================================================================================================================
	// Description - This method starts a debugging session.
	// Exit statuses: none.
	// =================================================================================================================
	public void debugStart(String name) throws xfJCWException
	{
		try
		{
			// The name is resolved first, so an unknown host is reported before a missing
			// connection.
			InetAddress server = InetAddress.getByName(name);

			checkConnect( "debugStart" );
			m_swp.DebugStart(server);
      	}
		catch( Exception e )
		{
			throw new xfJCWException (e.getMessage());
		}
	}

	// =================================================================================================================
	// Description - This method resets the timeout period on the lifetime of the xcall request.
	// Exit statuses: none.
	// =================================================================================================================
	public void setxfCallTimeout(int iNewTimeout) throws xfJCWException
	{
		checkConnect("setxfCallTimeout");
		m_swp.resetRemoteCallTimeout(iNewTimeout);
	}

	// =================================================================================================================
	// Description - This method passes the given UserString to the remote proxy.
	// Exit statuses: none.
	// =================================================================================================================
	public void setUserString(String userString) throws xfJCWException
	{
		checkConnect("setUserString");
		m_swp.passUserString(userString);
		// Stored only after passUserString returns, so a failed pass keeps the old value.
		m_userString = userString;
	}

	// =================================================================================================================
	// Description - This method returns the last UserString in use on this object
	// Exit statuses: none.
	// =================================================================================================================
	public String getUserString()
	{
		return m_userString;
	}

	// =================================================================================================================
	// Description - This method indicates that connections should be taken out of
	// the given pool instead of created directly.
	// Exit statuses: none.
	// =================================================================================================================
	public void usePool(String poolName, SWPManager pool)
	{
		m_poolname = poolName;
		m_pool = pool;
		// A null poolName turns pooling off even when a pool is given. The pool itself is not
		// null-checked.
		m_usepool = false;
		if (m_poolname != null)
			m_usepool = true;
	}

	/**
	 * Tests m_swp only, not m_swpCnt.
	 */
	private void checkConnect(String method) throws xfJCWException
	{
		if(null == m_swp)
			throw new xfJCWException("MelronexUtils."+method+": No connection established");
	}

	/**
	 * Picks the source in a fixed order: the pool when usePool got a name, else the field values
	 * once any setter has run, else a fresh read of the ini file. It sets only m_swpCnt; m_swp is
	 * left for the caller to assign.
	 */
	private SynergyWebProxy doConnect() throws Exception
	{
		if (m_usepool)
			m_swpCnt = m_pool.getConnection(m_poolname);
		else if (m_override)
			m_swpCnt = new SWPConnect(m_xfhost,m_xfport,m_xfminport,m_xfmaxport,m_xflogging,m_xflogfile);
		else
			m_swpCnt = new SWPConnect(m_iniFile);

		return m_swpCnt.getM_swp();
	}
}
