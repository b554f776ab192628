/*
 * Mutable bean tying an id and a group id to a raw byte payload; setData keeps the array reference
 * it is given, and getData hands back that same array.
 */
package id.co.cynonex.jonec.agent.bean;

/**
 * data holds the bytes of a JAMessage.AppConfig.
 */
public class JAAppConfig 
{
	private long id;
	private long groupId;
	private byte[] data;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
}
