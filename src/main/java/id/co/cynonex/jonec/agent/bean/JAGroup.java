/*
 * Holds a group record (a numeric id, a code and a name) plus the sets of JAIP and JAUser entries
 * attached to it; toString yields the group code.
 */
package id.co.cynonex.jonec.agent.bean;

import java.util.HashSet;
import java.util.Set;

public class JAGroup 
{
	private long id;
	private String groupCode;
	private String groupName;

	private Set<JAIP> ips;
	private Set<JAUser> users;
	
	/**
	 * Both sets start empty rather than null, so callers can add to getIps() or getUsers()
	 * straight away; the setters replace the whole set.
	 */
	public JAGroup()
	{
		ips = new HashSet<JAIP>();
		users = new HashSet<JAUser>();
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getGroupCode() {
		return groupCode;
	}
	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupName() {
		return groupName;
	}	

	public Set<JAIP> getIps() {
		return ips;
	}
	public void setIps(Set<JAIP> ips) {
		this.ips = ips;
	}	
	public Set<JAUser> getUsers() {
		return users;
	}
	public void setUsers(Set<JAUser> users) {
		this.users = users;
	}
	
	public String toString() {
		return this.getGroupCode();
	}
}
