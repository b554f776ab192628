/*
 * These tests run scripts as processes through the agent: starting them, streaming stdout and
 * stderr, feeding commands to stdin, stopping them, attaching other clients, and closing
 * connections. Setup registers the app PROCAPP on the test folder with three scripts. Each script
 * prints "ready" to stdout and "warning line" to stderr, then answers each stdin line with "got:
 * <line>" until it reads "exit". System command codes are used as follows: 0 starts, 1 stops, 3
 * connects, 4 disconnects and 5 exits. Output reaches clients as PROC_OUT_INFO messages, and
 * status changes as PROC_SYSTEM_INFO.
 */
package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.bean.JAAuditEvent;
import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAppScriptDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAuditEventDaoImpl;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Script processes over the gateway, with a script that echoes its stdin and ends on "exit".
 */
class ProcessJobsTest {
	static final String APP = "PROCAPP";

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
		// The instance id is read back right after the add, so that each script can be linked to
		// it.
		new JAAppInstanceDaoImpl().addAppInstance(APP, "processes", AgentTestSupport.JONEC.getPath(), 1, false);
		long id = new JAAppInstanceDaoImpl().getAppInstance(APP).getId();
		for (String name : new String[] { "jatest1", "jatest2", "jatest3" }) {
			// Each script is registered under its own name as both name and description, with type
			// "ELTService", pointing at the shell file written for it.
			new JAAppScriptDaoImpl().add(name, name, "ELTService", writeScript(name).getPath(), id);
		}
	}

	static File writeScript(String name) throws Exception {
		File script = new File(AgentTestSupport.JONEC, "bin/" + name + ".sh");
		// The shebang line lets the file run directly. The loop echoes each line it reads and
		// exits with status 0 on "exit".
		FileUtils.writeStringToFile(script, "#!/bin/sh\necho ready\necho 'warning line' >&2\n"
				+ "while read line; do\n[ \"$line\" = exit ] && exit 0\necho \"got: $line\"\ndone\n", "UTF-8");
		// Without the execute bit, the script could not be run through its shebang.
		script.setExecutable(true);
		return script;
	}

	static JAMessage.ProcOutInfo expectOut(AgentClient client, String msg) throws Exception {
		JAMessage.ProcOutInfo out;
		// Reads output messages and throws them away, such as "ready" or lines from earlier
		// commands, until one has exactly the wanted text.
		while (!(out = client.readUntil(JAMessage.Type.PROC_OUT_INFO).getProcOutInfo()).getMsg().equals(msg)) {
		}
		return out;
	}

	/**
	 * Sent without waiting for a reply. The script's answer arrives later as PROC_OUT_INFO, which
	 * expectOut reads.
	 */
	static void command(AgentClient client, String proc, String cmdLine) throws Exception {
		client.send(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.JONEC_COMMAND)
				.setJonecCommand(JAMessage.JONECCommand.newBuilder().setAppName(APP).setProcName(proc).setCmdLine(cmdLine)));
	}

	static boolean audited(String principal, String type, String remark) {
		// Searches from the epoch to now, so every event stored so far is checked. The remark only
		// has to contain the given text.
		List<JAAuditEvent> events = new JAAuditEventDaoImpl().searchAuditEvents(principal, new Date(0), new Date());
		return events.stream().anyMatch(e -> e.getEventType().equals(type) && e.getEventRemark().contains(remark));
	}

	@Test
	void startStreamsOutputTakesCommandsAndStops() throws Exception {
		try (AgentClient client = AgentTestSupport.newUserSession("proc1", 1)) {
			client.systemCommand(APP, "jatest1", 0);
			// Status 1 means the process is running.
			assertEquals(1, client.readUntil(JAMessage.Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());
			// stdout and stderr are read apart, so their lines come in either order
			Map<String, Integer> types = new HashMap<>();
			// Keyed by text, so the loop ends once both the stdout line and the stderr line have
			// come. msgType 0 is stdout and 1 is stderr.
			while (types.size() < 2) {
				JAMessage.ProcOutInfo out = client.readUntil(JAMessage.Type.PROC_OUT_INFO).getProcOutInfo();
				types.put(out.getMsg(), out.getMsgType());
			}
			assertEquals(Map.of("ready", 0, "warning line", 1), types);

			command(client, "jatest1", "hello");
			assertEquals(0, expectOut(client, "got: hello").getMsgType());

			client.systemCommand(APP, "jatest1", 1);
			// Status 0 after the stop means the process has ended.
			assertEquals(0, client.readUntil(JAMessage.Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());
			// Process starts and stops are audited under the principal "system". A command is
			// audited under the sending user, with the process name and command line in the
			// remark.
			assertTrue(audited("system", "PROCESS " + APP + " - jatest1", "Started"));
			assertTrue(audited("system", "PROCESS " + APP + " - jatest1", "Stopped"));
			assertTrue(audited("proc1", "SEND_JONEC_COMMAND", "jatest1 - hello"));
		}
	}

	@Test
	void otherClientsAttachToARunningProcess() throws Exception {
		try (AgentClient owner = AgentTestSupport.newUserSession("proc2", 1);
				AgentClient viewer = AgentTestSupport.newUserSession("proc3", 1)) {
			owner.systemCommand(APP, "jatest2", 0);
			expectOut(owner, "ready");
			command(owner, "jatest2", "one");
			expectOut(owner, "got: one");

			// connect: the buffered lines, the command as msgType 2, then the live output
			viewer.systemCommand(APP, "jatest2", 3);
			List<JAMessage.ProcOutInfo> buffered = viewer.readUntil(JAMessage.Type.PROC_OUT_INFO_LIST).getProcOutInfoList().getProcOutInfoList();
			assertTrue(buffered.stream().anyMatch(o -> o.getMsgType() == 2 && o.getMsg().equals("one")));
			assertTrue(buffered.stream().allMatch(o -> o.getAppName().equals(APP) && o.getProcName().equals("jatest2")));
			command(owner, "jatest2", "two");
			expectOut(viewer, "got: two");

			// a LOGON while it runs lists it and attaches; starting it again attaches too
			AgentTestSupport.newUserSession("proc6", 1).close();
			try (AgentClient late = new AgentClient()) {
				JAMessage.Logon logon = late.logon("proc6", "pass-proc6");
				assertTrue(logon.getProcSystemInfoList().stream().anyMatch(p -> p.getProcName().equals("jatest2") && p.getProcStatus() == 1));
				// Starting a process that is already running attaches to it instead. The buffered
				// list must be read before live output.
				late.systemCommand(APP, "jatest2", 0);
				late.readUntil(JAMessage.Type.PROC_OUT_INFO_LIST);
				command(owner, "jatest2", "three");
				expectOut(late, "got: three");
			}
			// The viewer attached earlier still gets output after another client attaches.
			expectOut(viewer, "got: three");

			// disconnect: no more output to the viewer
			viewer.systemCommand(APP, "jatest2", 4);
			// The round trip makes sure the agent has handled the disconnect before the next
			// command is sent.
			viewer.request(ipList(), JAMessage.Type.IP_LIST_RESPONSE);
			command(owner, "jatest2", "four");
			expectOut(owner, "got: four");
			owner.systemCommand(APP, "jatest2", 1);
			assertEquals(0, owner.readUntil(JAMessage.Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());
			viewer.send(ipList());
			// The viewer's next message is the IP list answer, so neither "got: four" nor the stop
			// status reached it.
			assertEquals(JAMessage.Type.IP_LIST_RESPONSE, viewer.read().getJaMessageType());
		}
	}

	/**
	 * Used as a cheap request whose answer shows that the connection still works and that earlier
	 * messages have been handled.
	 */
	static JAMessage.Builder ipList() {
		return JAMessage.newBuilder().setJaMessageType(JAMessage.Type.IP_LIST_REQUEST)
				.setIpListRequest(JAMessage.IPListRequest.newBuilder().setKeyword(""));
	}

	@Test
	void connectingToAnUnknownOrStoppedProcessClosesTheConnection() throws Exception {
		try (AgentClient client = AgentTestSupport.newUserSession("proc4", 1)) {
			client.systemCommand(APP, "jatest3", 0);
			client.readUntil(JAMessage.Type.PROC_SYSTEM_INFO);
			client.systemCommand(APP, "jatest3", 1);
			// jatest3 is stopped, so the later connect aims at a process that exists but is not
			// running.
			assertEquals(0, client.readUntil(JAMessage.Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());
			// stopping an unknown process does nothing: the connection still answers
			client.systemCommand(APP, "nosuch", 1);
			client.request(ipList(), JAMessage.Type.IP_LIST_RESPONSE);
			client.systemCommand(APP, "jatest3", 3);
			// Connecting to a stopped process makes the agent close the connection.
			assertTrue(client.isClosedByAgent());
		}
		try (AgentClient client = new AgentClient()) {
			client.logon("proc4", "pass-proc4");
			// A fresh logon is needed because the first connection was closed. Connecting to a
			// process that was never started also closes the connection.
			client.systemCommand(APP, "nosuch", 3);
			assertTrue(client.isClosedByAgent());
		}
	}

	@Test
	void exitClosesTheConnection() throws Exception {
		try (AgentClient client = AgentTestSupport.newUserSession("proc5", 1)) {
			// Code 5 makes the agent close the connection, even for a process that is not running.
			client.systemCommand(APP, "jatest1", 5);
			assertTrue(client.isClosedByAgent());
		}
	}
}
