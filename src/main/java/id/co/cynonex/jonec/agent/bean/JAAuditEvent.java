/*
 * Mutable bean for one audit record: who acted (principal), when, what kind of event and a
 * free-text remark, plus an id; JAAuditEventDaoImpl fills it and stores it.
 */
package id.co.cynonex.jonec.agent.bean;

import java.util.Date;

public class JAAuditEvent 
{
	private long id;
	private String principal;
	/**
	 * The Date is stored and returned by reference, so changing it after setEventDate changes this
	 * event too.
	 */
	private Date eventDate;
	private String eventType;
	private String eventRemark;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getPrincipal() {
		return principal;
	}
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	public Date getEventDate() {
		return eventDate;
	}
	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public String getEventRemark() {
		return eventRemark;
	}
	public void setEventRemark(String eventRemark) {
		this.eventRemark = eventRemark;
	}
}
