/*
 * Declares storage operations for scripts tied to an app instance, each with a name, description,
 * type and path. Scripts are found by id, by app name plus script name, or by instance id plus
 * script name, and they can be listed or searched within one instance or across all of them.
 */
package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAAppScript;

import java.util.List;

public interface JAAppScriptDao {
	public JAAppScript getJAAppScript(Long id);
	/**
	 * This overload and the next differ only by the first parameter type, String app name against
	 * Long instance id, so a null first argument would not compile without a cast.
	 */
	public JAAppScript getJAAppScript(String appName, String scriptName);
	public JAAppScript getJAAppScript(Long instanceId, String scriptName);
	public boolean add(String scriptName, String scriptDesc, String scriptType, String scriptPath,long instanceId);
	public boolean update(long id, String scriptName, String scriptDesc, String scriptType, String scriptPath, long instanceId);
	/**
	 * Kept apart from delete(long) by its arity.
	 */
	public boolean delete(String scriptName, long instanceId);
	public boolean delete(long id);	
	public List<JAAppScript> getJAAppScripts(long instanceId);
	public List<JAAppScript> searchAppScripts(long instanceId, String keyword);
	public List<JAAppScript> searchAppScripts(String keyword);
}
