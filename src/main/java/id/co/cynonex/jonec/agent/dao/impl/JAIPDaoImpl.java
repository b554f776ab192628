/*
 * Keeps the client IPs allowed for each group as JAIP rows through Hibernate. Every data method
 * runs one transaction on the current session, committing on success and rolling back and
 * rethrowing any RuntimeException. Lookups go by id, by group id with IP, or by IP with a group
 * code joined through JAGroup; delete(ip, groupId) combines a lookup with delete by id, each in
 * its own transaction.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAIP;
import id.co.cynonex.jonec.agent.dao.intf.JAIPDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The allowed client IPs of each group.
 */
public class JAIPDaoImpl implements JAIPDao {

	@Override
	public JAIP getJAIP(String ip, String groupCode) {
		JAIP ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// An implicit join: JAIP holds only groupId, so the group code is matched through the
			// JAGroup row with that id.
			Query query = session.createQuery("select jaIP from JAIP jaIP, JAGroup jaGroup " +
					"where jaIP.groupId = jaGroup.id and jaIP.ip = :ip and jaGroup.groupCode = :groupCode");
			query.setParameter("ip", ip);
			query.setParameter("groupCode", groupCode);

			// Null when the IP is not listed for that group; two matching rows make uniqueResult
			// throw.
			ret = (JAIP) query.uniqueResult();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	/**
	 * The argument order (Long, String) is what tells this overload from getJAIP(String, String).
	 */
	@Override
	public JAIP getJAIP(Long groupId, String ip) {
		JAIP ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaIP from JAIP jaIP " +
					"where jaIP.groupId = :groupId and jaIP.ip = :ip");
			query.setParameter("groupId", groupId);
			query.setParameter("ip", ip);

			ret = (JAIP) query.uniqueResult();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public JAIP getJAIP(Long id) {
		JAIP ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// Null for an unknown id.
			ret = session.get(JAIP.class, id);

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean add(String ip, long groupId) {
		// Returns true or throws; it is never false.
		boolean ret = false;

		Session session = null;
		JAIP jaIP = new JAIP();
		jaIP.setIp(ip);
		jaIP.setGroupId(groupId);

		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.persist(jaIP);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean update(long id, String ip, long groupId) {
		boolean ret = false;

		Session session = null;
		// Built fresh with id, ip and groupId; the update writes these over the stored row without
		// reading it first.
		JAIP jaIP = new JAIP();
		jaIP.setId(id);
		jaIP.setIp(ip);
		jaIP.setGroupId(groupId);

		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.update(jaIP);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean delete(String ip, long groupId) {
		boolean ret = false;

		// The long groupId is boxed to Long, which selects the (Long, String) overload; the lookup
		// and the delete run as separate transactions.
		JAIP jaIP = getJAIP(groupId, ip);

		// With no match nothing is deleted and false is returned; with a match the result is
		// whatever delete(long) returns.
		if (jaIP != null) {
			ret = delete(jaIP.getId());
		}

		return ret;
	}

	@Override
	public boolean delete(long id) {
		boolean ret = false;

		Session session = null;
		// Only the id is needed for Hibernate to delete by identifier.
		JAIP jaIP = new JAIP();
		jaIP.setId(id);

		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.delete(jaIP);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAIP> getJAIPs(long groupId) {
		List<JAIP> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaIP from JAIP jaIP " +
					"where jaIP.groupId = :groupId");
			// A group with no IPs gives an empty list, not null.
			query.setParameter("groupId", groupId);

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAIP> searchIPs(long groupId, String keyword) {
		List<JAIP> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaIP from JAIP jaIP " +
					"where jaIP.groupId = :groupId and jaIP.ip like :keyword");
			query.setParameter("groupId", groupId);
			query.setParameter("keyword", "%" + keyword.trim() + "%");

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAIP> searchIPs(String keyword) {
		List<JAIP> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaIP from JAIP jaIP " +
					"where jaIP.ip like :keyword");
			// Same matching as the group form, but across every group.
			query.setParameter("keyword", "%" + keyword.trim() + "%");

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}
}
