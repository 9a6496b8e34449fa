// Stand-in for the Synergex client library, which no registry serves: named pools of connections.
package Synergex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class SWPManager
{
	private File m_iniFile = null;
	private Map<String, ArrayDeque<SWPConnect>> m_idle = new HashMap<>();

	// =================================================================================================================
	// Description - New connections of every pool are opened with the settings in the ini file.
	// =================================================================================================================
	public SWPManager(File iniFile)
	{
		m_iniFile = iniFile;
	}

	// =================================================================================================================
	// Description - Hands out an idle connection of the pool, or opens a new one. Its disconnect gives it back.
	// =================================================================================================================
	public synchronized SWPConnect getConnection(String poolName) throws IOException
	{
		SWPConnect connection = m_idle.computeIfAbsent(poolName, name -> new ArrayDeque<>()).poll();
		if (connection == null)
		{
			connection = new SWPConnect(m_iniFile);
			connection.m_pool = this;
			connection.m_poolName = poolName;
		}
		connection.reuse();
		return connection;
	}

	synchronized void release(SWPConnect connection)
	{
		m_idle.get(connection.m_poolName).push(connection);
	}
}
