package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.service.EngineLauncher;
import id.co.cynonex.jonec.agent.service.engine.JAServer;

import java.io.File;
import java.net.Socket;

import org.apache.commons.io.FileUtils;

/**
 * Starts the agent once per test JVM, as the daemon start does, on a new database and JONEC
 * folder in the tests' working directory (target/test-work).
 */
public final class AgentTestSupport {
	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "admin";
	public static final String GROUP = "DEFAULT";
	public static final File JONEC = new File("jonec").getAbsoluteFile();

	private static boolean started = false;

	public static synchronized void startAgent() throws Exception {
		if (started) {
			return;
		}
		FileUtils.deleteDirectory(new File("db"));
		FileUtils.deleteDirectory(JONEC);
		for (String dir : new String[] { "data", "logs", "backup" }) {
			new File(JONEC, dir).mkdirs();
		}
		new EngineLauncher().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", JAServer.FT_AGENT_PORT)) {
				if (new JAAppInstanceDaoImpl().getAllAppInstance().size() > 0) {
					break;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			Thread.sleep(200);
		}
		started = true;
	}

	/**
	 * A client logged on with replyStatus 0 as a new user of the default group, made by the admin
	 * and past its first change of password.
	 */
	public static AgentClient newUserSession(String user, int userType) throws Exception {
		try (AgentClient admin = new AgentClient()) {
			assertEquals(5, admin.logon(ADMIN, ADMIN_PASSWORD).getReplyStatus());
			JAMessage reply = admin.request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.ADD_USER_REQUEST)
					.setAddUserRequest(JAMessage.AddUserRequest.newBuilder().setUserId(user).setUserType(userType)
							.setTempPass("temp-" + user).setGroupCode(GROUP)), JAMessage.Type.ADD_USER_RESPONSE);
			assertEquals(0, reply.getAddUserResponse().getStatus(), reply.getAddUserResponse().getRemarks());
		}
		AgentClient client = new AgentClient();
		assertEquals(5, client.logon(user, "temp-" + user).getReplyStatus());
		assertEquals(5, client.changePassword(user, "temp-" + user, "pass-" + user).getReplyStatus());
		assertEquals(0, client.logon(user, "pass-" + user).getReplyStatus());
		return client;
	}
}
