/*
 * Holds one user account: name, password values, a type number, the owning group id, and
 * account-state fields for forced password change, lock, failed-authentication count and two long
 * timestamps. Only plain getters and setters are here, and toString returns the user name.
 */
package id.co.cynonex.jonec.agent.bean;

public class JAUser 
{
	private long id;
	private String user;
	private String password;
	private String oldPassword;	
	private int userType;
	private long groupId;
	private boolean needChangePassword;
	private String passwordHistory;
	private boolean isLock;
	private int numOfFailedAuth;
	private long lastFailedAuthDate;
	private long passExpiredDate;
	
	/**
	 * A new user starts unlocked, with zero failed attempts, no forced password change and type 0;
	 * id, groupId and the two timestamps stay at 0 and the strings stay null until set.
	 */
	public JAUser()
	{
		userType = 0;
		needChangePassword = false;
		isLock = false;
		numOfFailedAuth = 0;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public String getOldPassword() {
		return oldPassword;
	}
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	public boolean isNeedChangePassword() {
		return needChangePassword;
	}
	public void setNeedChangePassword(boolean needChangePassword) {
		this.needChangePassword = needChangePassword;
	}
	public String getPasswordHistory() {
		return passwordHistory;
	}
	public void setPasswordHistory(String passwordHistory) {
		this.passwordHistory = passwordHistory;
	}
	/**
	 * The lock flag's accessors are getIsLock and setIsLock rather than the isXxx form used for
	 * needChangePassword.
	 */
	public boolean getIsLock() {
		return isLock;
	}
	public void setIsLock(boolean isLock) {
		this.isLock = isLock;
	}
	public int getNumOfFailedAuth() {
		return numOfFailedAuth;
	}
	public void setNumOfFailedAuth(int numOfFailedAuth) {
		this.numOfFailedAuth = numOfFailedAuth;
	}
	public long getLastFailedAuthDate() {
		return lastFailedAuthDate;
	}
	public void setLastFailedAuthDate(long lastFailedAuthDate) {
		this.lastFailedAuthDate = lastFailedAuthDate;
	}
	public long getPassExpiredDate() {
		return passExpiredDate;
	}
	public void setPassExpiredDate(long passExpiredDate) {
		this.passExpiredDate = passExpiredDate;
	}
	public String toString() {
		return this.getUser();
	}
}
