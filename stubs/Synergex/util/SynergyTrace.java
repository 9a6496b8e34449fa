// Stand-in for the Synergex client library, which no registry serves: its trace file.
package Synergex.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class SynergyTrace
{
	private PrintStream m_out = null;

	// =================================================================================================================
	// Description - Traces to the end of the file when on; an empty or null name, or a file that cannot
	//		be opened, traces to standard output.
	// =================================================================================================================
	public SynergyTrace(String file, boolean on)
	{
		if (!on)
			return;

		m_out = System.out;
		if (file != null && !file.isEmpty())
			try {
				m_out = new PrintStream(new FileOutputStream(file, true), true);
			} catch (FileNotFoundException e) {
				m_out.println("SynergyTrace : " + e.getMessage() + "; tracing to standard output");
			}
	}

	public void trace(String line)
	{
		if (m_out != null)
			m_out.println(line);
	}

	// =================================================================================================================
	// Description - Releases the file; later lines are dropped.
	// =================================================================================================================
	public void close()
	{
		if (m_out != null && m_out != System.out)
			m_out.close();
		m_out = null;
	}
}
