package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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

	/**
	 * Starts an echoing gateway on the given entry of rsa_gateway alone, and sends bytes through the relay.
	 */
	private static void assertEchoedThrough(int gatewayIndex) throws Exception {
		String gateway = JAServer.RSA_GATEWAY_IPS.split(",")[gatewayIndex];
		int port = Integer.parseInt(gateway.split(":")[1]);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (IOException e) {
				}
			});
			echo.start();
			try (Socket client = new Socket("127.0.0.1", JAServer.RSA_AGENT_PORT)) {
				client.setSoTimeout(30000);
				byte[] sent = ("through gateway " + gateway).getBytes(StandardCharsets.US_ASCII);
				client.getOutputStream().write(sent);
				assertArrayEquals(sent, client.getInputStream().readNBytes(sent.length));
			}
			echo.join(10000);
		}
	}
}
