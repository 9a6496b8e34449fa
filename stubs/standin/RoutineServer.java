// Stand-in for the Synergy routine server, which no registry serves. It knows one routine, say_hello.
//   RoutineServer PORT         listens on PORT and serves each connection
//   RoutineServer IPHEX PORT   connects to the debug listener at that address and serves that one session
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class RoutineServer
{
	public static void main(String[] args) throws IOException
	{
		if (args.length > 1)
			serve(connect(args[0], Integer.parseInt(args[1])));
		else
			accept(new ServerSocket(Integer.parseInt(args[0])));
	}

	// =================================================================================================================
	// Description - Serves in the background on a free port of this machine, and returns the port.
	// =================================================================================================================
	public static int start() throws IOException
	{
		ServerSocket listener = new ServerSocket(0);
		background(() -> accept(listener));
		return listener.getLocalPort();
	}

	// =================================================================================================================
	// Description - Connects to the debug listener at ipHex:port and serves that session in the background.
	// =================================================================================================================
	public static void startDebug(String ipHex, int port) throws IOException
	{
		Socket socket = connect(ipHex, port);
		background(() -> serve(socket));
	}

	private static Socket connect(String ipHex, int port) throws IOException
	{
		byte[] ip = ByteBuffer.allocate(4).putInt((int)Long.parseLong(ipHex, 16)).array();
		return new Socket(InetAddress.getByAddress(ip), port);
	}

	private static void accept(ServerSocket listener)
	{
		System.out.println("RoutineServer listening on port " + listener.getLocalPort());
		try {
			while (true)
			{
				Socket socket = listener.accept();
				background(() -> serve(socket));
			}
		} catch (IOException e) {
			System.out.println("RoutineServer : " + e.getMessage());
		}
	}

	private static void background(Runnable work)
	{
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Answers each request line, "CALL routine" or "USER text", with "OK text" or "ERR message".
	 */
	private static void serve(Socket socket)
	{
		System.out.println("connection from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
		String userString = null;
		try (socket;
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				String arg = line.substring(line.indexOf(' ') + 1);
				if (line.startsWith("USER "))
				{
					userString = arg;
					System.out.println("user string " + userString);
					out.println("OK ");
					continue;
				}
				System.out.println("call " + arg);
				if (!line.equals("CALL say_hello"))
					out.println("ERR Unknown routine " + arg);
				else
					out.println("OK Hello from " + InetAddress.getLocalHost().getHostName() + ":" + socket.getLocalPort()
						+ (userString == null ? "" : " (" + userString + ")"));
			}
		} catch (IOException e) {
			System.out.println("RoutineServer : " + e.getMessage());
		}
	}
}
