/*
 * A stand-in for the outside RSA gateway that the agent's RSA relay (rsa_port) forwards to: a TCP
 * server that echoes back to each client the bytes it receives, a thread per connection.
 * Start it with `java stubs/RSAGatewayStub.java [port]` (port 7010 by default, the default rsa_gateway).
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RSAGatewayStub {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7010;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("RSA gateway stub echoing on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> echo(socket)).start();
			}
		}
	}

	private static void echo(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (Exception e) {
			System.err.println("connection ended: " + e.getMessage());
		}
	}
}
