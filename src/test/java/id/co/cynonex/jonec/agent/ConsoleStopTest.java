/*
 * Runs the agent's console start in a separate JVM inside a fresh console folder, with its own
 * properties and shell script. It drives that agent over the gateway to add an app instance and
 * the script, then starts and stops the script. Finally it writes stop to the agent's standard
 * input and expects the process to end within 20 seconds.
 */
package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.service.EngineLauncher;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The console start in its own JVM: typing stop ends it, also after a script ran.
 */
class ConsoleStopTest {

	@Test
	void typingStopEndsTheProcessAfterAScriptRan() throws Exception {
		File dir = new File("console").getAbsoluteFile();
		FileUtils.deleteDirectory(dir);
		// The gateway listens on 17101, which the client below connects to, and daily backup is
		// switched off.
		FileUtils.writeStringToFile(new File(dir, "ja_server.properties"), "jonec_path=jonec\njonec_type=1\njonec_port=17101\n"
				+ "rsa_port=17102\nrsa_gateway=127.0.0.1:17110\nft_port=17103\nenable_backup_daily=false\ncron_backup_daily=x\n", "UTF-8");
		File script = new File(dir, "jonec/bin/jaconsole1.sh");
		// The script prints ready, then keeps reading lines until one is exit, so it stays alive
		// until it is stopped or fed exit.
		FileUtils.writeStringToFile(script, "#!/bin/sh\necho ready\nwhile read line; do [ \"$line\" = exit ] && exit 0; done\n", "UTF-8");
		script.setExecutable(true);

		// Uses the same Java home and classpath as the test JVM, with the console folder as
		// working directory; all output goes to agent.log.
		Process agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				EngineLauncher.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "agent.log")).start();
		try {
			AgentClient client = null;
			// Retries every 200 ms. The assertion fails only when the try at i equal to 100 fails,
			// which is the 101st failure after 100 waits, about 20 seconds.
			for (int i = 0; client == null; i++) {
				try {
					client = new AgentClient(null, 17101);
				} catch (Exception e) {
					assertTrue(i < 100, "the agent did not listen");
					Thread.sleep(200);
				}
			}
			try (AgentClient admin = client) {
				admin.logon(AgentTestSupport.ADMIN, AgentTestSupport.ADMIN_PASSWORD);
				admin.request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.ADD_APP_INSTANCE_REQUEST)
						.setAddAppInstanceRequest(JAMessage.AddAppInstanceRequest.newBuilder().setGroupCode(AgentTestSupport.GROUP)
								.setAppInstance(JAMessage.AppInstance.newBuilder().setAppName("CONSOLE").setAppDesc("")
										.setAppPath(dir.getPath()).setAppType(1).setActive(false))), JAMessage.Type.ADD_APP_INSTANCE_RESPONSE);
				admin.request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.ADD_APP_SCRIPT_REQUEST)
						.setAddAppScriptRequest(JAMessage.AddAppScriptRequest.newBuilder().setGroupCode(AgentTestSupport.GROUP)
								.setAppScript(JAMessage.AppScript.newBuilder().setScriptName("jaconsole1").setScriptDesc("")
										.setScriptType("ELTService").setScriptPath(script.getPath()).setAppName("CONSOLE"))),
						JAMessage.Type.ADD_APP_SCRIPT_RESPONSE);
				// cmdType 0 starts the script, reported as procStatus 1; cmdType 1 stops it,
				// reported as 0.
				admin.systemCommand("CONSOLE", "jaconsole1", 0);
				assertEquals(1, admin.readUntil(JAMessage.Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());
				admin.systemCommand("CONSOLE", "jaconsole1", 1);
				assertEquals(0, admin.readUntil(JAMessage.Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());
			}

			OutputStream stdin = agent.getOutputStream();
			stdin.write("stop\n".getBytes());
			stdin.flush();
			assertTrue(agent.waitFor(20, TimeUnit.SECONDS), "the agent still runs after stop");
		} finally {
			// Kills the agent if it is still running, including when an assertion has failed.
			agent.destroyForcibly();
		}
	}
}
