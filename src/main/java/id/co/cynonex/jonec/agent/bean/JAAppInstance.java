/*
 * Mutable bean for one application instance: id, name, description, path, an int type and a
 * default-active flag, each read and written through a plain getter and setter with no checks.
 */
package id.co.cynonex.jonec.agent.bean;

public class JAAppInstance 
{
	private long id;
	private String appName;
	private String appDesc;
	private String appPath;
	private int appType;
	private boolean defaultActive;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppDesc() {
		return appDesc;
	}
	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}
	public String getAppPath() {
		return appPath;
	}
	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}
	public int getAppType() {
		return appType;
	}
	public void setAppType(int appType) {
		this.appType = appType;
	}
	public boolean isDefaultActive() {
		return defaultActive;
	}
	public void setDefaultActive(boolean defaultActive) {
		this.defaultActive = defaultActive;
	}
	/**
	 * Shows only the name, so two instances with equal names print alike, and it returns null
	 * while appName is unset.
	 */
	public String toString() {
		return this.getAppName();
	}
}
