/*
 * Drives the agent through one gateway client, logged on as a new user of type 1. It manages app
 * instances and scripts, switches the active instance, runs the daily start job and stores the app
 * config that schedules the daily Quartz jobs. The start method creates FROM_APP with a data file,
 * TO_APP with an empty data folder and two scripts on TO_APP. All tests use that client and this
 * state. Requests are mostly written in protobuf text format with single-quoted strings, and
 * replies are awaited by type.
 */
package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.dao.impl.JAAppConfigDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.Type;
import id.co.cynonex.jonec.agent.service.engine.JAServer;
import id.co.cynonex.jonec.agent.service.engine.scheduler.BackupLogAndData;
import id.co.cynonex.jonec.agent.service.engine.scheduler.StartJonecProcess;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * App instances, app scripts, switching, app config and the daily scheduler over the gateway.
 */
class AppJobsTest {
	static final File ROOT = new File(AgentTestSupport.JONEC, "apps");
	static AgentClient client;

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
		// The returned client already holds a session id, which send adds to every request that
		// lacks one.
		client = AgentTestSupport.newUserSession("app1", 1);
		// A switch with copyDirData must later bring this file, with content "book", into TO_APP's
		// data folder.
		FileUtils.writeStringToFile(new File(ROOT, "from/data/book.dat"), "book", "UTF-8");
		new File(ROOT, "to/data").mkdirs();
		addInstance("FROM_APP", "from");
		addInstance("TO_APP", "to");
		// jaswitch1 is an ELTService script and jaswitch2 a JONECStartup script, both on TO_APP;
		// the switch and daily-job tests rely on this split.
		addScript("jaswitch1", "ELTService", "TO_APP");
		addScript("jaswitch2", "JONECStartup", "TO_APP");
	}

	/**
	 * The appPath is ROOT plus dir, so for a dir missing on disk, as with BAD_PATH, the test
	 * expects status 1.
	 */
	static JAMessage.AddAppInstanceResponse addInstance(String name, String dir) throws Exception {
		return client.request("jaMessageType: ADD_APP_INSTANCE_REQUEST addAppInstanceRequest { groupCode: 'DEFAULT' appInstance { appName: '" + name
				+ "' appDesc: '" + name + "' appPath: '" + new File(ROOT, dir).getPath() + "' appType: 1 active: false } }",
				Type.ADD_APP_INSTANCE_RESPONSE).getAddAppInstanceResponse();
	}

	static JAMessage.AddAppScriptResponse addScript(String name, String type, String app) throws Exception {
		// The script file comes from ProcessJobsTest.writeScript, and its path is placed into the
		// request.
		File script = ProcessJobsTest.writeScript(name);
		return client.request("jaMessageType: ADD_APP_SCRIPT_REQUEST addAppScriptRequest { groupCode: 'DEFAULT' appScript { scriptName: '" + name
				+ "' scriptDesc: '" + name + "' scriptType: '" + type + "' scriptPath: '" + script.getPath() + "' appName: '" + app + "' } }",
				Type.ADD_APP_SCRIPT_RESPONSE).getAddAppScriptResponse();
	}

	static JAMessage.SwitchAppResponse switchApp(AgentClient client, String from, boolean copyDirData) throws Exception {
		return client.request("jaMessageType: SWITCH_APP switchApp { fromAppName: '" + from + "' toAppName: 'TO_APP' copyDirData: " + copyDirData + " }",
				Type.SWITCH_APP_RESPONSE).getSwitchAppResponse();
	}

	@Test
	void appInstancesAreAddedEditedListedAndDeleted() throws Exception {
		assertEquals(1, addInstance("BAD_PATH", "nowhere").getStatus());
		assertEquals("Error: GroupCode: NOPE isn't found!", client.request("jaMessageType: ADD_APP_INSTANCE_REQUEST addAppInstanceRequest "
				+ "{ groupCode: 'NOPE' appInstance { appName: 'X' appPath: '/' } }", Type.ADD_APP_INSTANCE_RESPONSE).getAddAppInstanceResponse().getRemarks());
		// The add reply carries the instance list, from which EDIT_APP's id is taken for the edit
		// and delete requests. EDIT_APP points at the same folder as FROM_APP.
		JAMessage.AppInstance added = addInstance("EDIT_APP", "from").getAppInstanceList().stream()
				.filter(a -> a.getAppName().equals("EDIT_APP")).findFirst().get();

		// The %s placeholder takes the appPath: /nowhere is expected to fail with status 1, and
		// ROOT to succeed with 0.
		String edit = "{ groupCode: 'DEFAULT' appInstance { id: " + added.getId() + " appName: 'EDIT_APP' appDesc: 'edited' appPath: '%s' appType: 1 } }";
		assertEquals(1, client.request("jaMessageType: EDIT_APP_INSTANCE_REQUEST editAppInstanceRequest " + String.format(edit, "/nowhere"),
				Type.EDIT_APP_INSTANCE_RESPONSE).getEditAppInstanceResponse().getStatus());
		assertEquals(0, client.request("jaMessageType: EDIT_APP_INSTANCE_REQUEST editAppInstanceRequest " + String.format(edit, ROOT.getPath()),
				Type.EDIT_APP_INSTANCE_RESPONSE).getEditAppInstanceResponse().getStatus());
		// The keyword 'EDIT_' is expected to match only EDIT_APP, so exactly one entry with the
		// edited description and path must come back.
		List<JAMessage.AppInstance> listed = client.request("jaMessageType: APP_INSTANCE_LIST_REQUEST appInstanceListRequest { keyword: 'EDIT_' }",
				Type.APP_INSTANCE_LIST_RESPONSE).getAppInstanceListResponse().getAppInstanceList();
		assertEquals(List.of("edited " + ROOT.getPath()), listed.stream().map(a -> a.getAppDesc() + " " + a.getAppPath()).collect(Collectors.toList()));

		assertEquals(0, client.request("jaMessageType: DELETE_APP_INSTANCE_REQUEST deleteAppInstanceRequest { id: " + added.getId()
				+ " appName: 'EDIT_APP' }", Type.DELETE_APP_INSTANCE_RESPONSE).getDeleteAppInstanceResponse().getStatus());
		assertEquals(0, client.request("jaMessageType: APP_INSTANCE_LIST_REQUEST appInstanceListRequest { keyword: 'EDIT_' }",
				Type.APP_INSTANCE_LIST_RESPONSE).getAppInstanceListResponse().getAppInstanceCount());
	}

	@Test
	void appScriptsAreAddedEditedListedAndDeleted() throws Exception {
		assertEquals("Error: App Instance Name: NO_APP isn't found!", addScript("jascript1", "ELTService", "NO_APP").getRemarks());
		JAMessage.AddAppScriptResponse added = addScript("jascript1", "ELTService", "FROM_APP");
		JAMessage.AppScript script = added.getAppScriptList().stream().filter(s -> s.getScriptName().equals("jascript1")).findFirst().get();

		// One edit template renames jascript1 to jascript2 and makes it a JONECStartup script;
		// only scriptPath varies between the two requests.
		String edit = "jaMessageType: EDIT_APP_SCRIPT_REQUEST editAppScriptRequest { groupCode: 'DEFAULT' appScript { id: " + script.getId()
				+ " scriptName: 'jascript2' scriptType: 'JONECStartup' scriptPath: '%s' appName: 'FROM_APP' } }";
		// A missing script file gives status 1; the original path then succeeds, and the reply
		// holds the new name.
		assertEquals(1, client.request(String.format(edit, "/nowhere.sh"), Type.EDIT_APP_SCRIPT_RESPONSE).getEditAppScriptResponse().getStatus());
		JAMessage.EditAppScriptResponse edited = client.request(String.format(edit, script.getScriptPath()), Type.EDIT_APP_SCRIPT_RESPONSE)
				.getEditAppScriptResponse();
		assertEquals("jascript2", edited.getScriptName());
		// The list request needs the instance id, which the test reads directly from the DAO.
		long instanceId = new JAAppInstanceDaoImpl().getAppInstance("FROM_APP").getId();
		List<JAMessage.AppScript> listed = client.request("jaMessageType: APP_SCRIPT_LIST_REQUEST appScriptListRequest { appInstanceId: " + instanceId
				+ " keyword: 'jascript' }", Type.APP_SCRIPT_LIST_RESPONSE).getAppScriptListResponse().getAppScriptList();
		assertEquals(List.of("jascript2 JONECStartup FROM_APP"), listed.stream()
				.map(s -> s.getScriptName() + " " + s.getScriptType() + " " + s.getAppName()).collect(Collectors.toList()));

		// The test expects the script list in the delete reply to be empty.
		assertEquals(0, client.request("jaMessageType: DELETE_APP_SCRIPT_REQUEST deleteAppScriptRequest { id: " + script.getId()
				+ " scriptName: 'jascript2' }", Type.DELETE_APP_SCRIPT_RESPONSE).getDeleteAppScriptResponse().getAppScriptCount());
	}

	@Test
	void switchingStopsTheScriptsCopiesDataAndActivatesTheTarget() throws Exception {
		// cmdType 0 starts the script, and the next PROC_SYSTEM_INFO must report procStatus 1.
		client.systemCommand("TO_APP", "jaswitch1", 0);
		assertEquals(1, client.readUntil(Type.PROC_SYSTEM_INFO).getProcSystemInfo().getProcStatus());

		// copyDirData true copies FROM_APP's data into TO_APP, which is checked through book.dat
		// below.
		JAMessage.SwitchAppResponse switched = switchApp(client, "FROM_APP", true);
		assertEquals(0, switched.getStatus());
		// The process map is keyed as app name, dot, script name; switching must leave jaswitch1
		// stopped.
		assertFalse(JAServer.getJonecProcesses().get("TO_APP.jaswitch1").isStart());
		assertEquals("book", FileUtils.readFileToString(new File(ROOT, "to/data/book.dat"), "UTF-8"));
		// Exactly one instance stays active, TO_APP, with jaswitch1 as its ELT service script and
		// jaswitch2 as its startup script.
		List<JAMessage.AppInstance> active = switched.getAppInstanceList().stream().filter(JAMessage.AppInstance::getActive).collect(Collectors.toList());
		assertEquals(1, active.size());
		assertEquals("TO_APP", active.get(0).getAppName());
		assertEquals("jaswitch1", active.get(0).getEltServiceAppScript(0).getScriptName());
		assertEquals("jaswitch2", active.get(0).getJonecStartupAppScript(0).getScriptName());
	}

	@Test
	void theDailyStartJobStartsTheActiveInstancesScriptsForTrayClients() throws Exception {
		// Switches onto TO_APP without copying data, so TO_APP is the active instance when the job
		// runs.
		switchApp(client, "TO_APP", false);
		AgentTestSupport.newUserSession("tray1", 1).close();
		try (AgentClient tray = new AgentClient()) {
			// The logon is built by hand because it needs appType 1, which AgentClient.logon does
			// not set.
			tray.send(JAMessage.newBuilder().setJaMessageType(Type.LOGON).setLogon(JAMessage.Logon.newBuilder().setUserId("tray1")
					.setPassword("pass-tray1").setAppType(1)));
			tray.readUntil(Type.LOGON);
			long begin = System.currentTimeMillis();
			// The job runs on its own thread so the test can read the process reports while it
			// works; join waits for the thread afterwards.
			Thread job = new Thread(() -> JAServer.getInstance().startProcessByScheduler("system/scheduler"));
			job.start();
			JAMessage.ProcSystemInfo first = tray.readUntil(Type.PROC_SYSTEM_INFO).getProcSystemInfo();
			assertEquals("jaswitch1 1", first.getProcName() + " " + first.getProcStatus());
			JAMessage.ProcSystemInfo second = tray.readUntil(Type.PROC_SYSTEM_INFO).getProcSystemInfo();
			assertEquals("jaswitch2 1", second.getProcName() + " " + second.getProcStatus());
			// At least 10 seconds must pass between starting the job and the second report.
			assertTrue(System.currentTimeMillis() - begin >= 10000);
			job.join();
		} finally {
			// Stops both scripts even when an assertion fails, so they do not keep running during
			// other tests.
			JAServer.getInstance().stopProcess("TO_APP", "jaswitch1");
			JAServer.getInstance().stopProcess("TO_APP", "jaswitch2");
		}
	}

	@Test
	void theAppConfigIsStoredCarriedByLogonAndSchedulesTheDailyJobs() throws Exception {
		// StdSchedulerFactory.getDefaultScheduler returns one scheduler per JVM, and the
		// assertions below look for the agent's jobs there.
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		// half a day ahead, so that no job runs during the tests
		long time = System.currentTimeMillis() + 12 * 3600 * 1000L;
		// The %1$s placeholder fills both enable flags with one value, and both daily times are
		// the same epoch milliseconds.
		String config = "jaMessageType: EDIT_APP_CONFIG_REQUEST editAppConfigRequest { groupCode: 'DEFAULT' appConfig { maxUser: 100 maxIP: 100 "
				+ "enableDailyStartProcess: %1$s dailyStartProcess: " + time + " enableDailyHousekeepingDataLog: %1$s dailyHousekeepingDataLog: " + time + " } }";
		client.request(String.format(config, false), Type.EDIT_APP_CONFIG_RESPONSE);
		assertNull(scheduler.getJobDetail(new JobKey("job2", "group1")));
		try {
			JAMessage.EditAppConfigResponse stored = client.request(String.format(config, true), Type.EDIT_APP_CONFIG_RESPONSE).getEditAppConfigResponse();
			assertEquals(0, stored.getStatus());
			assertEquals(100, stored.getAppConfig().getMaxUser());
			assertEquals(time, stored.getAppConfig().getDailyStartProcess());
			assertEquals(StartJonecProcess.class, scheduler.getJobDetail(new JobKey("job2", "group1")).getJobClass());
			assertEquals(BackupLogAndData.class, scheduler.getJobDetail(new JobKey("job1", "group1")).getJobClass());
			// The times are compared to the minute: dividing by 60000 drops seconds and
			// milliseconds, so 12:00:30.500 and 12:00:00.000 give the same quotient.
			assertEquals(time / 60000, scheduler.getTrigger(new TriggerKey("trigger2", "group1")).getNextFireTime().getTime() / 60000);

			AgentTestSupport.newUserSession("app2", 1).close();
			try (AgentClient next = new AgentClient()) {
				// A later logon carries the group's stored config in its reply, equal field for
				// field to what the edit returned.
				assertEquals(stored.getAppConfig(), next.logon("app2", "pass-app2").getAppConfig());
			}
		} finally {
			// Runs even when an assertion fails and disables both jobs; the two asserts after it
			// check that neither job remains scheduled.
			client.request(String.format(config, false), Type.EDIT_APP_CONFIG_RESPONSE);
		}
		assertNull(scheduler.getJobDetail(new JobKey("job1", "group1")));
		assertNull(scheduler.getJobDetail(new JobKey("job2", "group1")));

		JAAppConfigDaoImpl configDao = new JAAppConfigDaoImpl();
		// Deletes the stored config of group id 1 so it does not outlive this test, then checks
		// that it is gone.
		assertTrue(configDao.deleteAppConfig(configDao.getAppConfigByGroupId(1).getId()));
		assertNull(configDao.getAppConfigByGroupId(1));
	}
}
