/*
 * These tests cover the agent's RSA relay port. Bytes a client sends go to a gateway listed in
 * RSA_GATEWAY_IPS, and the gateway's answer comes back. When the first gateway refuses the
 * connection, the relay tries the second. A client whose gateways are all down is closed without
 * stalling other clients.
 */
package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import io.netty.util.NettyRuntime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSARelayTest {

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
	}

	@Test
	void relaysTheClientsBytesToTheGatewayAndItsAnswerBack() throws Exception {
		assertEchoedThrough(0);
	}

	@Test
	void goesOnToTheSecondGatewayWhenTheFirstIsDown() throws Exception {
		assertEchoedThrough(1);
	}

	@Test
	void aClientWhoseGatewaysAreDownHoldsUpNoOtherClient() throws Exception {
		// with every gateway down a client is closed after its retries, a second apart; one client more
		// than the relay has event loops puts two of them on one loop
		List<Socket> clients = new ArrayList<>();
		long begin = System.currentTimeMillis();
		try {
			// Opens twice the processor count plus one clients.
			for (int i = 0; i <= NettyRuntime.availableProcessors() * 2; i++) {
				clients.add(new Socket("127.0.0.1", JAServer.RSA_AGENT_PORT));
				clients.get(i).setSoTimeout(30000);
			}
			for (Socket client : clients) {
				// A read of -1 means the relay closed the connection after its retries failed.
				assertEquals(-1, client.getInputStream().read());
			}
			// All clients must be closed within fifteen seconds. If the clients on one event loop
			// were handled one after another, the retries would add up past that.
			assertTrue(System.currentTimeMillis() - begin < 15000);
		} finally {
			for (Socket client : clients) {
				client.close();
			}
		}
	}

	/**
	 * Starts an echoing gateway on the given entry of rsa_gateway alone, and sends bytes through the relay.
	 */
	private static void assertEchoedThrough(int gatewayIndex) throws Exception {
		// Entries are comma-separated host:port pairs. Only the port is used, and the gateway
		// listens on loopback.
		String gateway = JAServer.RSA_GATEWAY_IPS.split(",")[gatewayIndex];
		int port = Integer.parseInt(gateway.split(":")[1]);
		// Only the chosen gateway listens. For index 1 the first one is down, so the relay has to
		// move on to the second.
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept()) {
					// Echoes every byte until the relay closes its side.
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (IOException e) {
				}
			});
			echo.start();
			try (Socket client = new Socket("127.0.0.1", JAServer.RSA_AGENT_PORT)) {
				client.setSoTimeout(30000);
				byte[] sent = ("through gateway " + gateway).getBytes(StandardCharsets.US_ASCII);
				client.getOutputStream().write(sent);
				// readNBytes waits for the whole message, or fails after the 30-second socket
				// timeout.
				assertArrayEquals(sent, client.getInputStream().readNBytes(sent.length));
			}
			// The join is time-bounded, so a gateway thread that never finishes cannot hang the
			// test.
			echo.join(10000);
		}
	}
}
