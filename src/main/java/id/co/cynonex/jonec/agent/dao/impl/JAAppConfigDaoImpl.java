/*
 * Hibernate data access for JAAppConfig rows. Each working method takes the current session from
 * HibernateUtil, opens a transaction, does one operation and commits. On a RuntimeException it
 * rolls back and rethrows, so the boolean methods either return true or throw.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAAppConfig;
import id.co.cynonex.jonec.agent.dao.intf.JAAppConfigDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import org.hibernate.Query;
import org.hibernate.Session;

public class JAAppConfigDaoImpl implements JAAppConfigDao{

	@Override
	public JAAppConfig getAppConfig(long id) {
		return null;
	}

	@Override
	public boolean addAppConfig(JAAppConfig appConfig) {
		boolean ret = false;
		
		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
			
        	// persist inserts the given object; any exception from the insert or the commit rolls
        	// back and propagates to the caller.
        	session.persist(appConfig);
        	
        	session.getTransaction().commit();
        	
			ret = true;
		}catch(RuntimeException e ){
	       session.getTransaction().rollback();
           throw e;
		}
		return ret;
	}

	@Override
	public boolean updateAppConfig(JAAppConfig appConfig) {
		boolean ret = false;
		
		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
			
        	session.update(appConfig);
        	
        	session.getTransaction().commit();
        	
			ret = true;
		}catch(RuntimeException e ){
	       session.getTransaction().rollback();
           throw e;
		}
		return ret;
	}

	@Override
	public boolean deleteAppConfig(long id) {
		boolean ret = false;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	// The entity is loaded by id inside the same transaction, so delete acts on a
        	// persistent instance.
        	session.delete(session.load(JAAppConfig.class, id));
        	
        	session.getTransaction().commit();
        	
			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public JAAppConfig getAppConfigByGroupId(long groupId) {
		JAAppConfig appConfig = null;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	Query query = session.createQuery("select jaAppConfig from JAAppConfig jaAppConfig " +
        			"where jaAppConfig.groupId = :groupId "); 
        	
        	query.setParameter("groupId", groupId);
    
        	// uniqueResult returns null when no row has the group id and throws when more than one
        	// does, so at most one config per group is expected.
        	appConfig =(JAAppConfig) query.uniqueResult();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return appConfig;
	}
}
