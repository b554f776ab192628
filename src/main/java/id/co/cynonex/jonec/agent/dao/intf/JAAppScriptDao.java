package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAAppScript;

import java.util.List;

/**
 * The two-argument lookups differ only in a String or Long first parameter.
 */
public interface JAAppScriptDao {
	public JAAppScript getJAAppScript(Long id);
	/**
	 * A null literal as the first argument is ambiguous against the Long overload.
	 */
	public JAAppScript getJAAppScript(String appName, String processName);
	public JAAppScript getJAAppScript(Long appId, String processName);
	public boolean add(String appName, String processName, String processType, String batchScript,long agentId);
	public boolean update(long id, String appName, String processName, String processType, String batchScript, long agentId);
	/**
	 * This takes an ip even though it is a script DAO. It is kept apart from delete(long) by its
	 * arity.
	 */
	public boolean delete(String ip, long agentId);
	public boolean delete(long id);	
	public List<JAAppScript> getJAAppScripts(long agentId);
	public List<JAAppScript> searchAppScripts(long agentId, String keyword);
	public List<JAAppScript> searchAppScripts(String keyword);
}
