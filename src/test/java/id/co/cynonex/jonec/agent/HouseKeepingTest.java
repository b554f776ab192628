/*
 * These tests cover the agent's housekeeping run. The run zips the data and logs folders of an app
 * instance into the backup folder and then empties them. The agent is started once, and a
 * super-admin session is kept in the static client. Data and logs are emptied before each test, so
 * an archive holds only what that test wrote. Two tests start the run over the protocol after
 * pointing JONEC_01 at the test folder. The third calls the server directly to check how one day's
 * archives are numbered. The backup folder is never cleared here, so archive numbers and the
 * history grow from test to test.
 */
package id.co.cynonex.jonec.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.service.engine.JAServer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HouseKeepingTest {
	private static final String USER = "hk-user";
	/**
	 * Computed once, when the class loads. Archive names carry the day as eight digits, so the
	 * tests build the expected names from this value.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private static final File DATA = new File(AgentTestSupport.JONEC, "data");
	private static final File LOGS = new File(AgentTestSupport.JONEC, "logs");
	private static final File BACKUP = new File(AgentTestSupport.JONEC, "backup");
	private static AgentClient client;

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
		client = AgentTestSupport.newUserSession(USER, JAServer.USER_TYPE_SUPER_ADMIN);
	}

	@BeforeEach
	void emptyFolders() throws IOException {
		// Runs before every test, so files left by one test cannot end up in the next test's
		// archives or spoil its empty-folder check.
		FileUtils.cleanDirectory(DATA);
		FileUtils.cleanDirectory(LOGS);
	}

	/**
	 * JONEC_01 on the test JONEC folder, as the only active instance.
	 */
	private static JAMessage.HouseKeepingInfoList houseKeepingOfTestFolder() throws IOException {
		// Reuses the stored id of JONEC_01, so the edit changes that instance. It points the path
		// at the test folder and marks the instance active.
		JAMessage.AppInstance.Builder app = JAMessage.AppInstance.newBuilder().setId(new JAAppInstanceDaoImpl().getAppInstance("JONEC_01").getId())
				.setAppName("JONEC_01").setAppDesc("test").setAppPath(AgentTestSupport.JONEC.getPath()).setAppType(1).setActive(true);
		assertEquals(0, client.request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.EDIT_APP_INSTANCE_REQUEST)
				.setEditAppInstanceRequest(JAMessage.EditAppInstanceRequest.newBuilder().setAppInstance(app).setGroupCode(AgentTestSupport.GROUP)),
				JAMessage.Type.EDIT_APP_INSTANCE_RESPONSE).getEditAppInstanceResponse().getStatus());
		// The session switches to JONEC_01 before the system command, which names the same app.
		assertEquals(0, client.request(JAMessage.newBuilder().setJaMessageType(JAMessage.Type.SWITCH_APP)
				.setSwitchApp(JAMessage.SwitchApp.newBuilder().setToAppName("JONEC_01")), JAMessage.Type.SWITCH_APP_RESPONSE)
				.getSwitchAppResponse().getStatus());
		// System command 2 with no process name starts the housekeeping run, and the answer comes
		// back as HK_INFO_LIST.
		client.systemCommand("JONEC_01", "", 2);
		return client.readUntil(JAMessage.Type.HK_INFO_LIST).getHouseKeepingInfoList();
	}

	private static List<String> entries(String backupFile) throws IOException {
		try (ZipFile zip = new ZipFile(new File(BACKUP, backupFile))) {
			// The names are sorted so that comparisons do not depend on zip order. Names are
			// relative to the zipped folder, so a file at data/sub/orders.dat is listed as
			// "sub/orders.dat".
			return zip.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void zipsAndEmptiesTheActiveInstanceAndTheNextLogonCarriesTheRun() throws Exception {
		FileUtils.writeStringToFile(new File(DATA, "sub/orders.dat"), "orders", UTF_8);
		FileUtils.writeStringToFile(new File(LOGS, "jonec.log"), "log", UTF_8);

		JAMessage.HouseKeepingInfoList hk = houseKeepingOfTestFolder();
		assertEquals(0, hk.getStatus(), hk.getRemarks());
		JAMessage.HouseKeepingInfo latest = hk.getLatestHouseKeepingInfo();
		assertEquals(USER, latest.getActionBy());
		// The latest run is also the last entry of the history list.
		assertEquals(latest, hk.getHistHouseKeepingInfo(hk.getHistHouseKeepingInfoCount() - 1));
		// The name is data_, the day, and a three-digit counter, for example "_001".
		assertTrue(latest.getFileData().matches("data_" + TODAY + "_\\d{3}\\.zip"), latest.getFileData());
		assertEquals(List.of("sub/orders.dat"), entries(latest.getFileData()));
		assertEquals(List.of("jonec.log"), entries(latest.getFileLog()));
		// Both folders are empty after a successful run.
		assertEquals(0, DATA.list().length + LOGS.list().length);

		client.close();
		client = new AgentClient();
		JAMessage.Logon logon = client.logon(USER, "pass-" + USER);
		assertEquals(0, logon.getReplyStatus());
		// A fresh logon by the same user returns the same housekeeping history in its reply.
		assertEquals(hk.getHistHouseKeepingInfoList(), logon.getHouseKeepingInfoList().getHistHouseKeepingInfoList());
	}

	@Test
	void emptyFoldersGiveStatus2AndNoArchive() throws Exception {
		// a folder holding only an empty folder counts as empty
		new File(DATA, "sub").mkdir();
		// Backup names are captured before the run, so the last assertion can show that no archive
		// was added.
		Set<String> backups = Set.of(BACKUP.list());

		JAMessage.HouseKeepingInfoList hk = houseKeepingOfTestFolder();
		// Status 2 means the run found no files. The expected remark keeps its trailing space
		// because the comparison is exact.
		assertEquals(2, hk.getStatus());
		assertEquals("Error: The Directory Log/Data has empty files! ", hk.getRemarks());
		assertEquals(backups, Set.of(BACKUP.list()));
	}

	@Test
	void aDaysArchivesAreNumberedOnFromTheHighestDataAndLogsApart() throws Exception {
		// Existing archives numbered 041 and 007 for today mean the next data archive must be 042
		// and the next logs archive 008. Each kind is numbered from its own highest number.
		FileUtils.touch(new File(BACKUP, "data_" + TODAY + "_041.zip"));
		FileUtils.touch(new File(BACKUP, "logs_" + TODAY + "_007.zip"));
		String jonec = AgentTestSupport.JONEC.getPath();

		FileUtils.writeStringToFile(new File(DATA, "a.dat"), "a", UTF_8);
		// Called directly on the running server instead of through the client, with the instance
		// path given as a string.
		JAMessage.HouseKeepingInfo first = JAServer.getInstance().houseKeeping(jonec, "rule").getLatestHouseKeepingInfo();
		assertEquals("data_" + TODAY + "_042.zip", first.getFileData());
		// With logs empty but data not, a data archive is still made and no log file is recorded.
		assertFalse(first.hasFileLog());

		FileUtils.writeStringToFile(new File(DATA, "b.dat"), "b", UTF_8);
		FileUtils.writeStringToFile(new File(LOGS, "b.log"), "b", UTF_8);
		JAMessage.HouseKeepingInfo second = JAServer.getInstance().houseKeeping(jonec, "rule").getLatestHouseKeepingInfo();
		assertEquals("data_" + TODAY + "_043.zip", second.getFileData());
		// Logs go from 007 to 008 while data goes from 042 to 043, so the two counters are kept
		// apart.
		assertEquals("logs_" + TODAY + "_008.zip", second.getFileLog());
	}
}
