/*
 * Declares storage operations for application config records: fetch, add, update and delete by id,
 * and lookup by group id.
 */
package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAAppConfig;

public interface JAAppConfigDao {
	public JAAppConfig getAppConfig(long id);

	public boolean addAppConfig(JAAppConfig appConfig);

	public boolean updateAppConfig(JAAppConfig appConfig);

	public boolean deleteAppConfig(long id);

	public JAAppConfig getAppConfigByGroupId(long groupId);
}
