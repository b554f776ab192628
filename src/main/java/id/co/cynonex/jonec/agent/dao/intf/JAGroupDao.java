package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAGroup;

import java.util.List;

/**
 * Groups are looked up by code or by id.
 */
public interface JAGroupDao {
	/**
	 * Creation takes only the name and description, so callers get no id or code back beyond the
	 * boolean.
	 */
	public boolean addGroup(String groupName, String description);

	public JAGroup getGroup(String groupCode);

	public JAGroup getGroup(Long id);

	public List<JAGroup> getAllGroup();

	public boolean delete(long id);

	public List<JAGroup> searchGroup(String groupName);

	/**
	 * Unlike delete, this returns nothing, so callers get no success flag from an update.
	 */
	public void update(long id, String groupName, String description);
}
