/*
 * Tests MelronexUtils against one in-process RoutineServer, started once for the class on a free
 * port. Each test writes its own ini files into a temporary folder. Many tests point the ini at a
 * dead port or an unresolvable host, so a successful say_hello proves the call went by another
 * route: a setter, a held, shared or pooled connection, or a debug session. Pooled connections are
 * checked with assertSame, since the pool hands back the very object it took in.
 */
package Melronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import Synergex.util.SWPConnect;
import Synergex.util.SWPManager;
import Synergex.util.xfJCWException;
import standin.RoutineServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MelronexUtilsTest
{
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/**
	 * Set once before any test and shared by all of them; the server threads are daemons, so they
	 * need no shutdown.
	 */
	private static int m_port;

	@BeforeClass
	public static void startServer() throws IOException
	{
		m_port = RoutineServer.start();
	}

	/**
	 * Writes each argument as one line of a new file in the folder, which the rule empties after
	 * every test.
	 */
	private String ini(String... lines) throws IOException
	{
		File file = m_dir.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	private MelronexUtils served() throws IOException
	{
		return new MelronexUtils(ini("xf_RemoteHostName=localhost", "xf_RemotePort=" + m_port));
	}

	/**
	 * Binds a free port and closes it again on return, so a later connect there is expected to be
	 * refused.
	 */
	private static int deadPort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void readsSettingsFromIniFiles() throws IOException
	{
		MelronexUtils byDefault = new MelronexUtils();
		assertEquals("localhost", byDefault.getxfHost());
		assertEquals(2356, byDefault.getxfPort());

		// a key missing here must not come from the file read before
		MelronexUtils named = new MelronexUtils(ini("xf_RemoteHostName=remote", "xf_LocalMinPort=3000",
			"xf_LocalMaxPort=high"));
		assertEquals("remote", named.getxfHost());
		// The port is missing and "high" is not a number; the test expects 0 for both, not values
		// from an earlier file.
		assertEquals(0, named.getxfPort());
		assertEquals(3000, named.getxfMinport());
		assertEquals(0, named.getxfMaxport());
	}

	@Test
	public void sayHelloConnectsByItself() throws Exception
	{
		String answer = served().say_hello();
		// The server answers "Hello from host:port" with its own local port, so the suffix shows
		// this server was reached.
		assertTrue(answer, answer.startsWith("Hello from ") && answer.endsWith(":" + m_port));

		// a failed call still gives back the connection it took
		try (ServerSocket closing = new ServerSocket(0))
		{
			SWPManager pool = new SWPManager(new File(ini("xf_RemoteHostName=localhost",
				"xf_RemotePort=" + closing.getLocalPort())));
			SWPConnect idle = pool.getConnection("closing");
			idle.disconnect();
			// Accepts the pooled connection's socket and closes it; the next request on it then
			// reads end of stream and fails.
			closing.accept().close();

			MelronexUtils utils = served();
			utils.usePool("closing", pool);
			assertThrows(xfJCWException.class, utils::say_hello);
			assertSame(idle, pool.getConnection("closing"));
		}
	}

	@Test
	public void settersOverrideIni() throws Exception
	{
		// Neither this host nor this port can serve a call, so the call can succeed only through
		// the setters.
		MelronexUtils utils = new MelronexUtils(ini("xf_RemoteHostName=no-such-host.invalid",
			"xf_RemotePort=" + deadPort()));
		utils.setxfHost("localhost");
		utils.setxfPort(m_port);
		utils.setxfMinport(40000);
		utils.setxfMaxport(40100);
		assertTrue(utils.say_hello().startsWith("Hello from "));

		assertThrows(xfJCWException.class, () -> utils.setxfMinport(1024));
		assertThrows(xfJCWException.class, () -> utils.setxfMaxport(1024));
	}

	@Test
	public void logsTraceAndTraffic() throws Exception
	{
		// Logging is turned on three ways: fully from the ini, fully by setters, and by a setter
		// with the ini's log file. Each run is expected to leave "<name>JCW.log" with the method
		// trace and "<name>.log" with the request lines.
		String base = m_dir.getRoot() + File.separator;
		new MelronexUtils(ini("xf_RemoteHostName=localhost", "xf_RemotePort=" + m_port, "xf_DebugOutput=true",
			"xf_LogFile=" + base + "ini.log")).say_hello();

		MelronexUtils utils = served();
		utils.setxfLogging(true);
		utils.setxfLogfile(base + "set.log");
		utils.say_hello();

		MelronexUtils late = new MelronexUtils(ini("xf_RemoteHostName=localhost", "xf_RemotePort=" + m_port,
			"xf_LogFile=" + base + "late.log"));
		late.setxfLogging(true);
		late.say_hello();

		for (String name : new String[] { "ini", "set", "late" })
		{
			assertTrue(Files.readString(Path.of(base + name + "JCW.log")).contains("In method: say_hello"));
			assertTrue(Files.readString(Path.of(base + name + ".log")).contains("say_hello"));
		}

		utils.connect();
		// While connected, both logging setters are expected to return 1 and leave the log file as
		// it was.
		assertEquals(1, utils.setxfLogging(false));
		assertEquals(1, utils.setxfLogfile(base + "other.log"));
		assertEquals(base + "set.log", utils.getxfLogfile());
	}

	@Test
	public void heldConnectionServesSeveralCalls() throws Exception
	{
		MelronexUtils utils = served();
		utils.connect();
		utils.setxfPort(deadPort());
		// The port now points nowhere, so two equal answers show that both calls used the held
		// connection.
		assertEquals(utils.say_hello(), utils.say_hello());

		utils.disconnect();
		xfJCWException e = assertThrows(xfJCWException.class, () -> utils.setUserString("late"));
		assertTrue(e.getMessage().contains("No connection established"));
	}

	@Test
	public void sharedConnectionOutlivesFirstHolder() throws Exception
	{
		MelronexUtils first = served();
		MelronexUtils second = new MelronexUtils(ini("xf_RemotePort=" + deadPort()));
		first.connect();
		second.shareConnect(first.getConnect());
		// The connection stays open because the second holder still counts on it.
		first.disconnect();
		assertTrue(second.say_hello().startsWith("Hello from "));

		assertThrows(xfJCWException.class, () -> second.shareConnect("not a connection"));
	}

	@Test
	public void userStringReachesServer() throws Exception
	{
		MelronexUtils utils = served();
		utils.connect();
		utils.setUserString("alice");
		// A USER request makes the server append " (text)" to later answers in the same session.
		assertTrue(utils.say_hello().endsWith(" (alice)"));

		utils.disconnect();
		assertThrows(xfJCWException.class, () -> utils.setUserString("bob"));
		assertEquals("alice", utils.getUserString());
	}

	@Test(timeout = 10000)
	public void callTimeoutEndsWaitForSilentServer() throws Exception
	{
		// The listener queues the connection but never reads or answers, so without a call timeout
		// the call would block; the test timeout guards against that.
		try (ServerSocket silent = new ServerSocket(0))
		{
			MelronexUtils utils = new MelronexUtils(ini("xf_RemoteHostName=localhost",
				"xf_RemotePort=" + silent.getLocalPort()));
			assertThrows(xfJCWException.class, () -> utils.setxfCallTimeout(1));

			utils.connect();
			utils.setxfCallTimeout(1);
			assertThrows(xfJCWException.class, utils::say_hello);
		}
	}

	@Test
	public void poolLendsAndTakesBackConnection() throws Exception
	{
		SWPManager pool = new SWPManager(new File(ini("xf_RemoteHostName=localhost", "xf_RemotePort=" + m_port)));
		SWPConnect idle = pool.getConnection("hello");
		idle.disconnect();

		MelronexUtils utils = new MelronexUtils(ini("xf_RemoteHostName=localhost", "xf_RemotePort=" + deadPort()));
		utils.usePool("hello", pool);
		assertTrue(utils.say_hello().startsWith("Hello from "));
		assertSame(idle, pool.getConnection("hello"));
	}

	@Test(timeout = 10000)
	public void debugSessionAnswersOverServerConnection() throws Exception
	{
		MelronexUtils utils = new MelronexUtils(ini("xf_RemotePort=" + deadPort()));
		StringBuffer ip = new StringBuffer();
		StringBuffer port = new StringBuffer();
		utils.debugInit("localhost", ip, port);
		assertEquals(8, ip.length());

		RoutineServer.startDebug(ip.toString(), Integer.parseInt(port.toString()));
		utils.debugStart("localhost");
		assertTrue(utils.say_hello().startsWith("Hello from "));

		assertThrows(xfJCWException.class, () -> utils.debugStart("no-such-host.invalid"));
	}
}
