/*
 * Declares storage operations for app instances, each with a name, description, path, type and
 * default-active flag. Instances are fetched by name or id, listed, searched by keyword, updated
 * and deleted.
 */
package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAAppInstance;

import java.util.List;

public interface JAAppInstanceDao {
	public boolean addAppInstance(String appName, String appDesc, String appPath, int appType, boolean defaultActive);
	public JAAppInstance getAppInstance(String appName);
	/**
	 * Passing a null literal here would be ambiguous against the String overload, so callers need
	 * a typed value.
	 */
	public JAAppInstance getAppInstance(Long id);
	public JAAppInstance getActiveAppInstance();
	public List<JAAppInstance> getAllAppInstance();
	public List<JAAppInstance> searchAppInstance(String keyword);
	public boolean delete(long id);
	public boolean update(long id, String appName, String appDesc, String appPath,int appType, boolean defaultActive);
}
