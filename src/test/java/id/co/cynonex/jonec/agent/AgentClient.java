package id.co.cynonex.jonec.agent;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.service.engine.JAServer;

import com.google.protobuf.TextFormat;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A gateway client: each JAMessage behind its varint32 length, as the gateway's pipeline frames it.
 */
public class AgentClient implements Closeable {
	private final Socket socket = new Socket();
	private final InputStream in;
	private final OutputStream out;
	public String sessionId;

	public AgentClient() throws IOException {
		this(null, JAServer.JONEC_AGENT_PORT);
	}

	/**
	 * localIp: the loopback address to connect from, so that the agent sees another client IP.
	 */
	public AgentClient(String localIp, int port) throws IOException {
		if (localIp != null) {
			socket.bind(new InetSocketAddress(localIp, 0));
		}
		socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
		socket.setSoTimeout(30000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public void send(JAMessage.Builder msg) throws IOException {
		if (sessionId != null && !msg.hasSessionId()) {
			msg.setSessionId(sessionId);
		}
		msg.build().writeDelimitedTo(out);
		out.flush();
	}

	public JAMessage read() throws IOException {
		JAMessage msg = JAMessage.parseDelimitedFrom(in);
		if (msg == null) {
			throw new EOFException("closed by the agent");
		}
		return msg;
	}

	/**
	 * Reads on past other messages (greeting, process output) to the first one of the type.
	 */
	public JAMessage readUntil(JAMessage.Type type) throws IOException {
		JAMessage msg;
		while ((msg = read()).getJaMessageType() != type) {
		}
		return msg;
	}

	public JAMessage request(JAMessage.Builder msg, JAMessage.Type replyType) throws IOException {
		send(msg);
		return readUntil(replyType);
	}

	/**
	 * The request in protobuf's text format, e.g. "jaMessageType: IP_LIST_REQUEST ipListRequest { keyword: \"\" }".
	 */
	public JAMessage request(String text, JAMessage.Type replyType) throws IOException {
		JAMessage.Builder msg = JAMessage.newBuilder();
		TextFormat.merge(text, msg);
		return request(msg, replyType);
	}

	public JAMessage.Logon logon(String user, String password) throws IOException {
		JAMessage.Logon logon = request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.LOGON)
				.setLogon(JAMessage.Logon.newBuilder().setUserId(user).setPassword(password)), JAMessage.Type.LOGON).getLogon();
		if (logon.hasSessionId()) {
			sessionId = logon.getSessionId();
		}
		return logon;
	}

	public JAMessage.Logout changePassword(String user, String oldPassword, String newPassword) throws IOException {
		return request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.CHANGE_PASSWORD)
				.setChangePassword(JAMessage.ChangePassword.newBuilder().setUserId(user).setOldPassword(oldPassword)
						.setNewPassword(newPassword)), JAMessage.Type.LOGOUT).getLogout();
	}

	public JAMessage systemCommand(String appName, String procName, int cmdType) throws IOException {
		JAMessage.Builder msg = JAMessage.newBuilder().setJaMessageType(JAMessage.Type.SYSTEM_COMMAND)
				.setSystemCommand(JAMessage.SystemCommand.newBuilder().setAppName(appName).setProcName(procName).setCmdType(cmdType));
		send(msg);
		return msg.build();
	}

	/**
	 * Reads on to the end of the stream: true when the agent closes the connection, false when it
	 * stays open past the read timeout.
	 */
	public boolean isClosedByAgent() throws IOException {
		socket.setSoTimeout(10000);
		try {
			while (true) {
				read();
			}
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
