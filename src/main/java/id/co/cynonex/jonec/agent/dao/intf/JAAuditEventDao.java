/*
 * Declares how audit events are stored, either from a built object or from username, date, type
 * and description, and searched by user within a date range.
 */
package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAAuditEvent;

import java.util.Date;
import java.util.List;

public interface JAAuditEventDao {
	public boolean addAuditEvent(JAAuditEvent auditEvent);
	public boolean createAuditEvent(String username, Date eventDate, String eventType, String description);
	public List<JAAuditEvent> searchAuditEvents(String username, Date startDate, Date endDate);
}
