/*
 * Holds one IP string with its own id and the id of the group it belongs to; toString returns the
 * IP string itself.
 */
package id.co.cynonex.jonec.agent.bean;

public class JAIP 
{
	private long id;
	private String ip;
	private long groupId;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}	
	public String toString() {
		return this.getIp();
	}
}
