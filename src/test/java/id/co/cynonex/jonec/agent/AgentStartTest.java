/*
 * Starts the shared agent, then checks two things: a new connection is greeted first, and the
 * seeded admin's first logon gets status 5 with the change-password remark while still receiving a
 * session id.
 */
package id.co.cynonex.jonec.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentStartTest {

	@BeforeAll
	static void start() throws Exception {
		AgentTestSupport.startAgent();
	}

	@Test
	void greetsAndLetsTheSeededAdminLogOnToChangeThePassword() throws Exception {
		try (AgentClient client = new AgentClient()) {
			// The greeting arrives without a request, so a plain read takes it before anything is
			// sent.
			JAMessage greeting = client.read();
			assertEquals(JAMessage.Type.GREETING, greeting.getJaMessageType());
			assertFalse(greeting.getGreeting().getWelcomeMsg().isEmpty());

			JAMessage.Logon logon = client.logon(AgentTestSupport.ADMIN, AgentTestSupport.ADMIN_PASSWORD);
			assertEquals(5, logon.getReplyStatus());
			assertEquals("Need to change password!", logon.getRemarks());
			assertFalse(logon.getSessionId().isEmpty());
		}
	}
}
