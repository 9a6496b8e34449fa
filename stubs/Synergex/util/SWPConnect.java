// Stand-in for the Synergex client library, which no registry serves: one connection to the routine server.
package Synergex.util;

import Synergex.synProxy.SynergyWebProxy;
import Synergex.synTypes.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class SWPConnect
{
	private SynergyWebProxy m_swp = null;
	private int m_connectCount = 1;

	// set when the connection belongs to a pool
	SWPManager m_pool = null;
	String m_poolName = null;

	// =================================================================================================================
	// Description - Connects to host:port, from a local port in minPort..maxPort when both are set. With logging
	//		on, each request and answer is written to logFile.
	// =================================================================================================================
	public SWPConnect(String host, int port, int minPort, int maxPort, boolean logging, String logFile)
		throws IOException
	{
		m_swp = new SynergyWebProxy(open(host, port, minPort, maxPort), new SynergyTrace(logFile, logging));
	}

	// =================================================================================================================
	// Description - Connects with the settings in the ini file: xf_RemoteHostName, xf_RemotePort,
	//		xf_LocalMinPort, xf_LocalMaxPort, xf_DebugOutput and xf_LogFile.
	// =================================================================================================================
	public SWPConnect(File ini) throws IOException
	{
		this(load(ini));
	}

	private SWPConnect(Properties props) throws IOException
	{
		this(props.getProperty("xf_RemoteHostName"), number(props, "xf_RemotePort"),
			number(props, "xf_LocalMinPort"), number(props, "xf_LocalMaxPort"),
			"true".equals(props.getProperty("xf_DebugOutput")), props.getProperty("xf_LogFile"));
	}

	public SynergyWebProxy getM_swp()
	{
		return m_swp;
	}

	// =================================================================================================================
	// Description - Counts one more holder of the connection.
	// =================================================================================================================
	public synchronized void incConnectCount()
	{
		m_connectCount++;
	}

	// =================================================================================================================
	// Description - Counts one holder fewer. When none is left, a pooled connection goes back to its pool, open;
	//		any other is closed.
	// =================================================================================================================
	public synchronized void disconnect() throws IOException
	{
		if (--m_connectCount > 0)
			return;

		if (m_pool != null)
			m_pool.release(this);
		else
			m_swp.close();
	}

	synchronized void reuse()
	{
		m_connectCount = 1;
	}

	private static Socket open(String host, int port, int minPort, int maxPort) throws IOException
	{
		if (minPort <= 0 || maxPort <= 0)
			return new Socket(host, port);

		for (int local = minPort; ; local++)
		{
			Socket socket = new Socket();
			try {
				socket.bind(new InetSocketAddress(local));
			} catch (BindException e) {
				socket.close();
				if (local >= maxPort)
					throw e;
				continue;
			}
			socket.connect(new InetSocketAddress(host, port));
			return socket;
		}
	}

	private static Properties load(File ini) throws IOException
	{
		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(ini))
		{
			props.load(fis);
		}
		return props;
	}

	/**
	 * A missing or non-numeric value gives 0.
	 */
	private static int number(Properties props, String key)
	{
		try { return Utils.atoi(props.getProperty(key)); }
		catch (RuntimeException e) { return 0; }
	}
}
