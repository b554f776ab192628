/*
 * Mutable bean for one script: id, name, description, type, path and an instance id, each held as
 * given behind a plain getter and setter; nothing here validates or links the values.
 */
package id.co.cynonex.jonec.agent.bean;

public class JAAppScript 
{
	private long id;
	private String scriptName;
	private String scriptDesc;
	private String scriptType;
	private String scriptPath;
	/**
	 * A bare long rather than an object reference; this bean never checks it against any instance.
	 */
	private long instanceId;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getScriptName() {
		return scriptName;
	}
	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}
	public String getScriptDesc() {
		return scriptDesc;
	}
	public void setScriptDesc(String scriptDesc) {
		this.scriptDesc = scriptDesc;
	}
	public String getScriptType() {
		return scriptType;
	}
	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}
	public String getScriptPath() {
		return scriptPath;
	}
	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}
	public long getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(long instanceId) {
		this.instanceId = instanceId;
	}
	/**
	 * Prints just the scriptName, or returns null while it is unset.
	 */
	public String toString() {
		return this.getScriptName();
	}
}
