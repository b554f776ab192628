package id.co.cynonex.jonec.agent.dao.intf;

import id.co.cynonex.jonec.agent.bean.JAIP;

import java.util.List;

/**
 * IP entries are keyed by ip together with a group.
 */
public interface JAIPDao {
	/**
	 * The two-key overloads take their arguments in opposite orders: (ip, groupCode) here,
	 * (groupId, ip) below.
	 */
	public JAIP getJAIP(String ip, String groupCode);
	public JAIP getJAIP(Long groupId, String ip);
	public JAIP getJAIP(Long id);
	public boolean add(String ip, long groupId);
	public boolean update(long id, String ip, long groupId);
	public boolean delete(String ip, long groupId);
	public boolean delete(long id);	
	public List<JAIP> getJAIPs(long groupId);
	public List<JAIP> searchIPs(long groupId, String keyword);
	public List<JAIP> searchIPs(String keyword);
}
