/*
 * Declares user storage operations: creating, updating and deleting by object, username or id,
 * listing by group or in full, searching by name, role or group keyword, and checking credentials.
 */
package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAUser;

import java.util.List;

public interface JAUserDao {
	public boolean addUser(JAUser user);

	public boolean deleteUser(JAUser user);

	public JAUser getUser(String username);

	/**
	 * One of two authenticate overloads: this one takes a status flag and answers yes or no, while
	 * the two-argument form returns the matched user.
	 */
	public boolean authenticate(String username, String password, boolean status);

	public boolean changePassword(String username, String password, String newPassword);

	public boolean createUser(String username, String password, long groupId, int role);

	public boolean updateUser(JAUser user);

	public boolean deleteUser(String username);

	public List<JAUser> getJAUsers(long groupId);

	public List<JAUser> getAllUser();

	public List<JAUser> searchUsers(String username);

	public List<JAUser> searchUsers(String username, int role);

	/**
	 * This createUser has no group parameter, unlike the four-argument form that takes both a
	 * group id and a role.
	 */
	public boolean createUser(String username, String nonHashedPassword, int roleId);

	public boolean updateUser(String username, String nonHashedPassword, int roleId);

	public void add(String username, long groupId);

	public void update(long id, String username, long groupId);

	public JAUser authenticate(String username, String password);

	public List<JAUser> searchSecUsers(long groupId, String keyword);

	public void delete(long id);

}
