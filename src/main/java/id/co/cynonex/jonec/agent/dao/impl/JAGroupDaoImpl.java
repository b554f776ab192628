/*
 * Reads and writes JAGroup rows through Hibernate, each method running in one transaction on the
 * current session that commits on success or rolls back and rethrows any RuntimeException. Groups
 * are found by id, by exact code, or by a keyword over code and name; delete and update work from
 * a new JAGroup that carries the id rather than from a loaded one.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAGroup;
import id.co.cynonex.jonec.agent.dao.intf.JAGroupDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A group is named by its code; the description is its groupName.
 */
public class JAGroupDaoImpl implements JAGroupDao {

	@Override
	public boolean addGroup(String groupCode, String description) {
		// Only true is ever returned; a persist or commit failure surfaces as the rethrown
		// exception.
		boolean ret = false;

		Session session = null;
		JAGroup jaGroup = new JAGroup();
		jaGroup.setGroupCode(groupCode);
		jaGroup.setGroupName(description);

		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.persist(jaGroup);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public JAGroup getGroup(String groupCode) {
		JAGroup ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaGroup from JAGroup jaGroup " +
					"where jaGroup.groupCode = :groupCode");
			query.setParameter("groupCode", groupCode);

			// Null when no group has the code; more than one match makes uniqueResult throw, which
			// rolls the transaction back.
			ret = (JAGroup) query.uniqueResult();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public JAGroup getGroup(Long id) {
		JAGroup ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// session.get returns null for an unknown id rather than throwing.
			ret = session.get(JAGroup.class, id);

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAGroup> getAllGroup() {
		List<JAGroup> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaGroup from JAGroup jaGroup");

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean delete(long id) {
		boolean ret = false;

		Session session = null;
		// Only the id is set: Hibernate deletes by identifier, so the other fields need no values.
		JAGroup jaGroup = new JAGroup();
		jaGroup.setId(id);

		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.delete(jaGroup);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAGroup> searchGroup(String keyword) {
		List<JAGroup> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaGroup from JAGroup jaGroup " +
					"where jaGroup.groupCode like :keyword or jaGroup.groupName like :keyword");
			// The one keyword is bound to both LIKE tests; "ops" becomes "%ops%" and matches a
			// code or a name containing it. A null keyword throws on trim.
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
	public void update(long id, String groupCode, String description) {
		Session session = null;
		// The new object stands for the whole row, so every value the row should keep must be set
		// on it; the stored group is not read first.
		JAGroup jaGroup = new JAGroup();
		jaGroup.setId(id);
		jaGroup.setGroupCode(groupCode);
		jaGroup.setGroupName(description);

		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.update(jaGroup);

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
	}
}
