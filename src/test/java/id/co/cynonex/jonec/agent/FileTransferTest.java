/*
 * Tests the agent's file-transfer port. A request is fields joined by JAServer.MESSAGE_SEPARATOR
 * and ended by a newline. The answer is either an 8-byte length followed by that many bytes, or an
 * ERR line after which the connection closes. The tests fetch the latest data zip, a day's log
 * backups zipped together and a single backup file. They also check that names reaching outside
 * the backup folder are refused, and run the telnet client against a TelnetServerHandler in this
 * JVM.
 */
package id.co.cynonex.jonec.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.service.engine.JAServer;
import id.co.cynonex.jonec.agent.service.engine.telnet.TelnetClientInitializer;
import id.co.cynonex.jonec.agent.service.engine.telnet.TelnetServerHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file-transfer port, and the telnet fetch pair: a zip behind its 8-byte length, one request a line.
 */
class FileTransferTest {
	private static final File JONEC = AgentTestSupport.JONEC;

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
	}

	private static Socket open() throws IOException {
		Socket socket = new Socket("127.0.0.1", JAServer.FT_AGENT_PORT);
		// A 30-second read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(30000);
		return socket;
	}

	private static void send(Socket socket, String... fields) throws IOException {
		socket.getOutputStream().write((String.join(JAServer.MESSAGE_SEPARATOR, fields) + "\n").getBytes(UTF_8));
	}

	private static byte[] fetch(Socket socket, DataInputStream in, String... fields) throws IOException {
		send(socket, fields);
		// DataInputStream.readLong reads the 8-byte big-endian length; readFully then blocks until
		// that many bytes have arrived.
		byte[] file = new byte[(int) in.readLong()];
		in.readFully(file);
		return file;
	}

	private static List<String> entries(byte[] zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		// Sorted so the result can be compared against a fixed list.
		Collections.sort(names);
		return names;
	}

	@Test
	void sendsLatestDataADaysLogsAndABackupFileUntilBye() throws Exception {
		FileUtils.writeStringToFile(new File(JONEC, "data/now.dat"), "now", UTF_8);
		// Two backups share the date 19990102, so the logs request below must return both in one
		// zip.
		FileUtils.writeStringToFile(new File(JONEC, "backup/logs_19990102_001.zip"), "one", UTF_8);
		FileUtils.writeStringToFile(new File(JONEC, "backup/logs_19990102_002.zip"), "two", UTF_8);
		try (Socket socket = open()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// an unknown app falls back to jonec_path
			assertTrue(entries(fetch(socket, in, "NO_APP", "data", "latest")).contains("now.dat"));
			assertEquals(List.of("logs_19990102_001.zip", "logs_19990102_002.zip"), entries(fetch(socket, in, "NO_APP", "logs", "19990102")));
			// A bare file name returns that backup's own bytes, not a zip.
			assertEquals("two", new String(fetch(socket, in, "NO_APP", "logs_19990102_002.zip"), UTF_8));
			send(socket, "bye");
			// After bye the agent closes the connection, so the next read sees the end of the
			// stream.
			assertEquals(-1, in.read());
		}
		// The zip built for the date request must not be left behind in the backup folder.
		assertFalse(new File(JONEC, "backup/logs_19990102.zip").exists());
	}

	@Test
	void aDateOrFileNameLeadingOutOfBackupGetsErrAndTheConnectionCloses() throws Exception {
		FileUtils.writeStringToFile(new File(JONEC, "data/secret.zip"), "secret", UTF_8);
		// Each request climbs out of the backup folder with ../, once as a date and once as a file
		// name.
		String[][] requests = { { "NO_APP", "logs", "../../../data/secret" }, { "NO_APP", "../data/secret.zip" } };
		String[] replies = { "ERR: Invalid date: ../../../data/secret", "ERR: Invalid file name: ../data/secret.zip" };
		for (int i = 0; i < requests.length; i++) {
			// A new socket is opened per request, since each ERR reply ends its connection.
			try (Socket socket = open()) {
				send(socket, requests[i]);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
				assertEquals(replies[i], in.readLine());
				assertNull(in.readLine());
			}
		}
	}

	@Test
	void theTelnetClientFetchesLatestDataFromATelnetServerHandler() throws Exception {
		FileUtils.writeStringToFile(new File(JONEC, "data/telnet.dat"), "telnet", UTF_8);
		// The telnet client stores its result as data_latest.zip in the working directory;
		// deleting it first keeps an old file from passing the test.
		File out = new File("data_latest.zip");
		out.delete();
		EventLoopGroup group = new NioEventLoopGroup(1);
		try {
			Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel ch) {
							// Lines of up to 8192 bytes are framed and read as strings, and
							// strings are encoded on the way out.
							ch.pipeline().addLast(new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()),
									new StringDecoder(), new StringEncoder(), new TelnetServerHandler());
						}
					}).bind("127.0.0.1", 0).sync().channel();
			Channel client = new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new TelnetClientInitializer(null, "data", "latest")).connect(server.localAddress()).sync().channel();
			// The client channel closing marks the end of the transfer; await returns false if 30
			// seconds pass first.
			assertTrue(client.closeFuture().await(30, TimeUnit.SECONDS));
			server.close().sync();
		} finally {
			// Shuts down the one event loop group that the server and client share.
			group.shutdownGracefully();
		}
		assertTrue(entries(FileUtils.readFileToByteArray(out)).contains("telnet.dat"));
	}
}
