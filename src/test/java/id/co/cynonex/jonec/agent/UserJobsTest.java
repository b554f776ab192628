/*
 * These tests cover logon, sessions, passwords, users, allowed IPs and audit events through the
 * agent protocol. Most requests are written as protobuf text-format strings and sent with
 * AgentClient.request, which also names the expected reply type. User sessions come from
 * AgentTestSupport.newUserSession with a user type of 0 or 1; those users log on with the password
 * "pass-" plus their id. The agent is shared across tests, so each test uses its own user ids. The
 * group-limit test puts the DEFAULT group's limits back in a finally block.
 */
package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.co.cynonex.jonec.agent.dao.impl.JAGroupDaoImpl;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.Type;
import id.co.cynonex.jonec.agent.service.engine.JAServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logon, sessions, passwords, users, allowed IPs and audit events over the gateway.
 */
class UserJobsTest {

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
	}

	static List<String> users(AgentClient client, String keyword, int level) throws Exception {
		// The keyword is put inside single quotes in the text-format request. The method returns
		// only the user ids of the listed users.
		return client.request("jaMessageType: USER_LIST_REQUEST userListRequest { keyword: '" + keyword + "' levelUserType: " + level + " }",
				Type.USER_LIST_RESPONSE).getUserListResponse().getUserInfoList().stream().map(JAMessage.UserInfo::getUser).collect(Collectors.toList());
	}

	@Test
	void logonAfterTheFirstChangeOfPasswordGivesTheAppAndIsAudited() throws Exception {
		// Starts one second early, so events stored right after this line fall inside the audit
		// window.
		long from = System.currentTimeMillis() - 1000;
		try (AgentClient client = AgentTestSupport.newUserSession("user1", 1)) {
			// A wrong old password gets status 6 and writes a CHANGE_PASSWORD_FAILED event, which
			// is checked below.
			assertEquals(6, client.changePassword("user1", "wrong", "x").getReplyStatus());
			JAMessage.Logon logon = client.logon("user1", "pass-user1");
			assertEquals(0, logon.getReplyStatus());
			assertEquals(1, logon.getUserType());
			// The seeded JONEC_01 instance comes with one ELT service script and one startup
			// script.
			JAMessage.AppInstance seeded = logon.getAppInstanceList().stream().filter(a -> a.getAppName().equals("JONEC_01")).findFirst().get();
			assertEquals(1, seeded.getEltServiceAppScriptCount());
			assertEquals(1, seeded.getJonecStartupAppScriptCount());

			List<JAMessage.AuditEvent> events = client.request("jaMessageType: AUDIT_EVENT_REQUEST auditEventRequest { principal: 'user1' startEventDate: "
					+ from + " endEventDate: " + (System.currentTimeMillis() + 1000) + " }", Type.AUDIT_EVENT_RESPONSE).getAuditEventResponse().getAuditEventList();
			assertTrue(events.stream().anyMatch(e -> e.getEventType().equals("LOGON") && e.getEventRemark().endsWith("LOGON_SUCCESS")));
			assertTrue(events.stream().anyMatch(e -> e.getEventType().equals("CHANGE_PASSWORD") && e.getEventRemark().contains("CHANGE_PASSWORD_FAILED")));
			// Every returned event must belong to user1 and fall after the start of the window, so
			// the search filters by both.
			assertTrue(events.stream().allMatch(e -> e.getEventDate() >= from && e.getPrincipal().equals("user1")));
		}
	}

	@Test
	void threeWrongPasswordsInARowLockTheUserUntilUnlocked() throws Exception {
		// Creates user2 and closes the session, so the logons below start without a session.
		AgentTestSupport.newUserSession("user2", 1).close();
		try (AgentClient admin = AgentTestSupport.newUserSession("admin2", 1); AgentClient client = new AgentClient()) {
			// a right password in between sets the count back
			assertEquals(1, client.logon("user2", "bad").getReplyStatus());
			assertEquals(1, client.logon("user2", "bad").getReplyStatus());
			// Two failures followed by a success reset the count, so three failures are needed in
			// a row.
			assertEquals(0, client.logon("user2", "pass-user2").getReplyStatus());
			for (int i = 0; i < 3; i++) {
				assertEquals("Invalid User or Password", client.logon("user2", "bad").getRemarks());
			}
			// After three failures in a row, even the right password gets status 1.
			assertEquals(1, client.logon("user2", "pass-user2").getReplyStatus());

			assertEquals(0, admin.request("jaMessageType: UNLOCK_USER_REQUEST unlockUserRequest { userId: 'user2' }",
					Type.UNLOCK_USER_RESPONSE).getUnlockUserResponse().getStatus());
			// Once unlocked, the right password is accepted again.
			assertEquals(0, client.logon("user2", "pass-user2").getReplyStatus());
		}
	}

	@Test
	void aClientIpOutsideTheGroupsIpsIsRefused() throws Exception {
		AgentTestSupport.newUserSession("user3", 1).close();
		try (AgentClient client = new AgentClient("127.0.0.2", JAServer.JONEC_AGENT_PORT)) {
			JAMessage.Logon logon = client.logon("user3", "pass-user3");
			// Status 2 means the IP is refused, and the remark names the address.
			assertEquals(2, logon.getReplyStatus());
			assertEquals("IP: 127.0.0.2 isn't allowed!", logon.getRemarks());
		}
	}

	@Test
	void logoutEndsOnlyTheOwnSessionAndUnknownSessionsAreRefused() throws Exception {
		try (AgentClient client = AgentTestSupport.newUserSession("user4", 1)) {
			String session = client.sessionId;
			// Logging out another user is refused with a remark, and the session stays valid.
			assertEquals("Logout failed!", client.request("jaMessageType: LOGOUT logout { userId: 'admin' }", Type.LOGOUT).getLogout().getRemarks());
			assertEquals(0, client.request("jaMessageType: LOGOUT logout { userId: 'user4' }", Type.LOGOUT).getLogout().getReplyStatus());
			// The ended session is sent explicitly. Any request on it is answered with a LOGOUT
			// message instead of the requested reply.
			JAMessage.Logout refused = client.request("sessionId: '" + session + "' jaMessageType: IP_LIST_REQUEST ipListRequest { keyword: '' }",
					Type.LOGOUT).getLogout();
			assertEquals(1, refused.getReplyStatus());
			assertEquals("Invalid Session!", refused.getRemarks());
		}
	}

	@Test
	void usersAreAddedResetListedAndDeleted() throws Exception {
		try (AgentClient admin = AgentTestSupport.newUserSession("user5", 1)) {
			JAMessage.AddUserResponse unknownGroup = admin.request("jaMessageType: ADD_USER_REQUEST addUserRequest { userId: 'user6' userType: 0 "
					+ "tempPass: 't' groupCode: 'NOPE' }", Type.ADD_USER_RESPONSE).getAddUserResponse();
			// Status 1 means the group code was not found.
			assertEquals(1, unknownGroup.getStatus());
			assertEquals("Error: GroupCode: NOPE isn't found!", unknownGroup.getRemarks());

			AgentTestSupport.newUserSession("user6", 0).close();
			assertEquals(0, admin.request("jaMessageType: RESET_PASSWORD_REQUEST resetPassRequest { userId: 'user6' tempPass: 'again' }",
					Type.RESET_PASSWORD_RESPONSE).getResetPassResponse().getStatus());
			try (AgentClient client = new AgentClient()) {
				// A logon with the temporary password set by the reset gets status 5.
				assertEquals(5, client.logon("user6", "again").getReplyStatus());
			}

			assertEquals(List.of("user6"), users(admin, "user6", 0));
			// user5 has type 1, so a list at level 0 leaves it out even though the keyword
			// matches.
			assertEquals(List.of(), users(admin, "user5", 0));
			assertEquals(0, admin.request("jaMessageType: DELETE_USER_REQUEST deleteUserRequest { userId: 'user6' }",
					Type.DELETE_USER_RESPONSE).getDeleteUserResponse().getStatus());
			// After deletion, user6 is gone even from a level 2 list.
			assertEquals(List.of(), users(admin, "user6", 2));
		}
	}

	@Test
	void onlyAdminsManageUsersAndOnlyUpToTheirOwnUserType() throws Exception {
		AgentTestSupport.newUserSession("user10", 0).close();
		try (AgentClient user = AgentTestSupport.newUserSession("user11", 0); AgentClient admin = AgentTestSupport.newUserSession("user12", 1)) {
			// A type 0 user may not add users or reset passwords. The remark names the refused
			// caller.
			assertEquals("Error: UserId: user11 isn't allowed!", user.request("jaMessageType: ADD_USER_REQUEST addUserRequest { userId: 'user13' "
					+ "userType: 0 tempPass: 't' groupCode: 'DEFAULT' }", Type.ADD_USER_RESPONSE).getAddUserResponse().getRemarks());
			assertEquals("Error: UserId: user11 isn't allowed!", user.request("jaMessageType: RESET_PASSWORD_REQUEST resetPassRequest "
					+ "{ userId: 'user10' tempPass: 'taken' }", Type.RESET_PASSWORD_RESPONSE).getResetPassResponse().getRemarks());
			// A type 1 admin cannot add a type 2 user.
			assertEquals(1, admin.request("jaMessageType: ADD_USER_REQUEST addUserRequest { userId: 'user13' userType: 2 tempPass: 't' "
					+ "groupCode: 'DEFAULT' }", Type.ADD_USER_RESPONSE).getAddUserResponse().getStatus());
			// A type 1 admin cannot reset the password of the user 'admin'.
			assertEquals(1, admin.request("jaMessageType: RESET_PASSWORD_REQUEST resetPassRequest { userId: 'admin' tempPass: 'taken' }",
					Type.RESET_PASSWORD_RESPONSE).getResetPassResponse().getStatus());
		}
		try (AgentClient client = new AgentClient()) {
			// The refused reset left user10's password unchanged.
			assertEquals(0, client.logon("user10", "pass-user10").getReplyStatus());
			// The ADMIN account's logon gets status 5.
			assertEquals(5, client.logon(AgentTestSupport.ADMIN, AgentTestSupport.ADMIN_PASSWORD).getReplyStatus());
		}
	}

	@Test
	void allowedIpsAreAddedEditedListedAndDeleted() throws Exception {
		try (AgentClient admin = AgentTestSupport.newUserSession("user7", 1)) {
			// A successful add returns the full IP list, so the new id is read from it.
			JAMessage.AddIPResponse added = admin.request("jaMessageType: ADD_IP_REQUEST addIPRequest { ip: '192.0.2.1' groupCode: 'DEFAULT' }",
					Type.ADD_IP_RESPONSE).getAddIPResponse();
			assertEquals(0, added.getStatus());
			long id = added.getIpInfoList().stream().filter(i -> i.getIp().equals("192.0.2.1")).findFirst().get().getId();
			assertEquals(0, admin.request("jaMessageType: EDIT_IP_REQUEST editIPRequest { id: " + id + " ip: '192.0.2.2' groupCode: 'DEFAULT' }",
					Type.EDIT_IP_RESPONSE).getEditIPResponse().getStatus());
			List<JAMessage.IPInfo> listed = admin.request("jaMessageType: IP_LIST_REQUEST ipListRequest { keyword: '192.0.2' }",
					Type.IP_LIST_RESPONSE).getIpListResponse().getIpInfoList();
			// The keyword matches on a prefix, and only the edited address is left under DEFAULT.
			assertEquals(List.of("192.0.2.2/DEFAULT"), listed.stream().map(i -> i.getIp() + "/" + i.getGroupCode()).collect(Collectors.toList()));
			JAMessage.DeleteIPResponse deleted = admin.request("jaMessageType: DELETE_IP_REQUEST deleteIPRequest { id: " + id + " ip: '192.0.2.2' }",
					Type.DELETE_IP_RESPONSE).getDeleteIPResponse();
			assertEquals(0, deleted.getStatus());
			// The list returned after the delete no longer holds the removed id.
			assertTrue(deleted.getIpInfoList().stream().noneMatch(i -> i.getId() == id));
		}
	}

	@Test
	void theGroupsConfigLimitsUsersAndIps() throws Exception {
		try (AgentClient admin = AgentTestSupport.newUserSession("user8", 1)) {
			// The limits are set to the current counts, so the next add of either kind goes one
			// over.
			int userCount = users(admin, "", 1).size();
			int ipCount = admin.request("jaMessageType: IP_LIST_REQUEST ipListRequest { keyword: '' }", Type.IP_LIST_RESPONSE).getIpListResponse().getIpInfoCount();
			try {
				admin.request("jaMessageType: EDIT_APP_CONFIG_REQUEST editAppConfigRequest { groupCode: 'DEFAULT' appConfig { maxUser: " + userCount
						+ " maxIP: " + ipCount + " } }", Type.EDIT_APP_CONFIG_RESPONSE);
				assertEquals("Error: Only max " + userCount + " user is allowed", admin.request("jaMessageType: ADD_USER_REQUEST addUserRequest "
						+ "{ userId: 'user9' userType: 0 tempPass: 't' groupCode: 'DEFAULT' }", Type.ADD_USER_RESPONSE).getAddUserResponse().getRemarks());
				assertEquals("Error: Only max " + ipCount + " ip is allowed", admin.request("jaMessageType: ADD_IP_REQUEST addIPRequest "
						+ "{ ip: '192.0.2.9' groupCode: 'DEFAULT' }", Type.ADD_IP_RESPONSE).getAddIPResponse().getRemarks());

				// another group's limit counts its own users alone
				new JAGroupDaoImpl().addGroup("G2", "second group");
				admin.request("jaMessageType: EDIT_APP_CONFIG_REQUEST editAppConfigRequest { groupCode: 'G2' appConfig { maxUser: 1 } }",
						Type.EDIT_APP_CONFIG_RESPONSE);
				String addToG2 = "jaMessageType: ADD_USER_REQUEST addUserRequest { userId: '%s' userType: 0 tempPass: 't' groupCode: 'G2' }";
				// G2 has no users yet, so the first add fits within maxUser 1 and the second is
				// refused.
				assertEquals(0, admin.request(String.format(addToG2, "user14"), Type.ADD_USER_RESPONSE).getAddUserResponse().getStatus());
				assertEquals("Error: Only max 1 user is allowed", admin.request(String.format(addToG2, "user15"), Type.ADD_USER_RESPONSE)
						.getAddUserResponse().getRemarks());
			} finally {
				// Puts the DEFAULT limits back even if an assertion fails, so later tests can
				// still add users and IPs.
				admin.request("jaMessageType: EDIT_APP_CONFIG_REQUEST editAppConfigRequest { groupCode: 'DEFAULT' appConfig { maxUser: 100 maxIP: 100 } }",
						Type.EDIT_APP_CONFIG_RESPONSE);
			}
		}
	}
}
