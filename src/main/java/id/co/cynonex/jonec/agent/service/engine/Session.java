/*
 * Mutable holder of one client session: its id, the user id, the client IP and the start date,
 * each set through its own setter; a new instance has all four null until they are filled.
 */
package id.co.cynonex.jonec.agent.service.engine;

import java.util.Date;

/**
 * A logged-on client, kept by JAServer under its session id.
 */
public class Session {
	private String sessionId;
	private String userId;
	private String ip;
	private Date startDate;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
