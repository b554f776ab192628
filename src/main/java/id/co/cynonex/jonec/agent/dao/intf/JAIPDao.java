package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAIP;

import java.util.List;

/**
 * IP entries are keyed by ip together with a group or agent.
 */
public interface JAIPDao {
	/**
	 * The two-key overloads take their arguments in opposite orders: (ip, groupName) here,
	 * (groupId, ip) below.
	 */
	public JAIP getJAIP(String ip, String groupName);
	public JAIP getJAIP(Long groupId, String ip);
	public JAIP getJAIP(Long id);
	public boolean add(String ip, long agentId);
	public boolean update(long id, String ip, long agentId);
	public boolean delete(String ip, long agentId);
	public boolean delete(long id);	
	public List<JAIP> getJAIPs(long agentId);
	public List<JAIP> searchIPs(long agentId, String keyword);
	public List<JAIP> searchIPs(String keyword);
}
