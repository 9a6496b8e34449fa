// Stand-in for the Synergex client library, which no registry serves: a session with the routine server.
// Each request is one line, "CALL routine" or "USER text"; each answer is one line, "OK text" or "ERR message".
package Synergex.synProxy;

import Synergex.synTypes.synAlpha;
import Synergex.util.SynergyTrace;
import Synergex.util.xfJCWException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SynergyWebProxy
{
	private Socket m_socket = null;
	private BufferedReader m_in = null;
	private PrintWriter m_out = null;
	private SynergyTrace m_trace = null;
	private ServerSocket m_listener = null;
	private int m_timeout = 0;

	// =================================================================================================================
	// Description - A session over a connected socket; requests and answers go to the trace.
	// =================================================================================================================
	public SynergyWebProxy(Socket socket, SynergyTrace trace) throws IOException
	{
		m_trace = trace;
		open(socket);
	}

	// =================================================================================================================
	// Description - A debug session: listens on a free port at the local address that faces serverHost, for the
	//		server to connect in.
	// =================================================================================================================
	public SynergyWebProxy(InetAddress serverHost, boolean debug, String name) throws IOException
	{
		m_trace = new SynergyTrace(null, false);
		try (DatagramSocket probe = new DatagramSocket())
		{
			probe.connect(serverHost, 1);
			m_listener = new ServerSocket(0, 1, probe.getLocalAddress());
		}
	}

	// =================================================================================================================
	// Description - The IPv4 listen address as hex digits, without leading zeros.
	// =================================================================================================================
	public String getlisten_ip()
	{
		return Integer.toHexString(ByteBuffer.wrap(m_listener.getInetAddress().getAddress()).getInt());
	}

	public String getlisten_port()
	{
		return String.valueOf(m_listener.getLocalPort());
	}

	// =================================================================================================================
	// Description - Waits for the server at serverHost to connect in; the session's calls then go over it.
	// =================================================================================================================
	public void DebugStart(InetAddress serverHost) throws IOException
	{
		Socket socket = m_listener.accept();
		while (!socket.getInetAddress().equals(serverHost))
		{
			socket.close();
			socket = m_listener.accept();
		}
		m_listener.close();
		open(socket);
	}

	public Object xcall(String routine) throws xfJCWException
	{
		return new synAlpha(request("CALL " + routine));
	}

	public void passUserString(String userString) throws xfJCWException
	{
		request("USER " + userString);
	}

	// =================================================================================================================
	// Description - Sets how many seconds later calls wait for an answer; 0 waits for ever.
	// =================================================================================================================
	public void resetRemoteCallTimeout(int seconds)
	{
		m_timeout = seconds * 1000;
	}

	public void close() throws IOException
	{
		m_trace.close();
		m_socket.close();
	}

	private void open(Socket socket) throws IOException
	{
		m_socket = socket;
		m_in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		m_out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
	}

	/**
	 * Sends one request and returns the text of its answer; an error answer throws with the server's message.
	 */
	private String request(String line) throws xfJCWException
	{
		try
		{
			m_trace.trace("> " + line);
			m_socket.setSoTimeout(m_timeout);
			m_out.println(line);
			String answer = m_in.readLine();
			m_trace.trace("< " + answer);
			if (answer == null)
				throw new xfJCWException("Connection closed by the server");
			if (answer.startsWith("ERR "))
				throw new xfJCWException(answer.substring(4));
			return answer.substring(3);
		}
		catch (IOException e)
		{
			throw new xfJCWException(e.getMessage());
		}
	}
}
