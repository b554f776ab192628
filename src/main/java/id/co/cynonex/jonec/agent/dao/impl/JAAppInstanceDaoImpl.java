/*
 * Hibernate data access for JAAppInstance rows: add, update and delete by id, lookups by name, id
 * or the default-active flag, a full listing and a substring search. Every method runs in its own
 * transaction on the current session from HibernateUtil and commits on success. On a
 * RuntimeException it rolls back and rethrows, so no method reports failure through its return
 * value. add and update build a fresh JAAppInstance from the arguments instead of taking one from
 * the caller.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAAppInstance;
import id.co.cynonex.jonec.agent.dao.intf.JAAppInstanceDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class JAAppInstanceDaoImpl implements JAAppInstanceDao {

	private static final Logger logger = LogManager.getLogger(JAAppInstanceDaoImpl.class); 
	
	@Override
	public boolean addAppInstance(String appName, String appDesc, String appPath,
			int appType, boolean defaultActive) {
		
		boolean ret = false;
		
		Session session = null;
		
		JAAppInstance appInstance = new JAAppInstance();
		
		appInstance.setAppName(appName);
		appInstance.setAppDesc(appDesc);
		appInstance.setAppPath(appPath);
		appInstance.setAppType(appType);	
		appInstance.setDefaultActive(defaultActive);
		
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	session.persist(appInstance);
        	
        	session.getTransaction().commit();
        	
			ret = true;
			
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public JAAppInstance getAppInstance(String appName) {
		JAAppInstance appInstance = null;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	Query query = session.createQuery("select jaAppInstance from JAAppInstance jaAppInstance " +
        			"where jaAppInstance.appName = :appName "); 
        	
        	query.setParameter("appName", appName);
    
        	// uniqueResult returns null for an unknown name and throws if the name matches more
        	// than one row.
        	appInstance =(JAAppInstance) query.uniqueResult();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return appInstance;
	}

	@Override
	public List<JAAppInstance> getAllAppInstance() {
		List<JAAppInstance> appInstances = null;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	Query query = session.createQuery("select jaAppInstance from JAAppInstance jaAppInstance ");  
        	
        	// The query has no condition or ordering, so every row comes back in the order the
        	// database returns them; an empty table gives an empty list.
        	appInstances = query.list();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return appInstances;
	}

	@Override
	public boolean delete(long id) {
		boolean ret = false;
		
		Session session = null;
		
		// Only the id is set; delete uses that identifier to find the row, so the other properties
		// need not be filled in.
		JAAppInstance appInstance = new JAAppInstance();
		
		appInstance.setId(id);
		
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	session.delete(appInstance);
        	
        	session.getTransaction().commit();
        	
			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}
	
	public List<JAAppInstance> searchAppInstance(String keyword){
		
		List<JAAppInstance> ret = null;
        
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().getCurrentSession();
            session.beginTransaction();

            // The trimmed keyword is wrapped in % so it matches anywhere in the name or the
            // description, e.g. " db " becomes "%db%". An empty keyword matches every row whose
            // name or description is non-null, and a null keyword fails at trim and rolls back.
            keyword = "%" + keyword.trim() + "%";
            Query query = session.createQuery("from JAAppInstance appInstance" +
            		" where appInstance.appName like :appName" +
            		" or appInstance.appDesc like :appDesc");
            query.setParameter("appName", keyword);
            query.setParameter("appDesc", keyword);
            
            ret = query.list();

           session.getTransaction().commit();

        } catch (RuntimeException e ) {
            session.getTransaction().rollback();
            throw e;
        }
		return ret;
	}

	@Override
	public boolean update(long id, String appName, String appDesc,
			String appPath, int appType, boolean defaultActive) {
		boolean ret = false;
		
        Session session = null;
        // The object is built from the arguments alone, so update writes these values over the
        // stored row with the given id rather than merging them with it.
        JAAppInstance appInstance = new JAAppInstance();
        
		appInstance.setId(id);
        appInstance.setAppName(appName);
        appInstance.setAppDesc(appDesc);
        appInstance.setAppPath(appPath);
        appInstance.setAppType(appType);
        appInstance.setDefaultActive(defaultActive);
        
        try {
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
            session.beginTransaction();
			
			session.update(appInstance);
			
			session.getTransaction().commit();
			
			ret = true;
        }catch(RuntimeException e){
        	session.getTransaction().rollback();
        	throw e;
        }
		
		return ret;
	}

	@Override
	public JAAppInstance getAppInstance(Long id) {
		
		JAAppInstance ret = null;
        
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().getCurrentSession();
            session.beginTransaction();
            
        	// get returns null when no row has the id.
        	ret = session.get(JAAppInstance.class, id);
            
        	session.getTransaction().commit();
        	
        } catch (RuntimeException e ) {
            session.getTransaction().rollback();
            throw e;
        }
		
		return ret;
	}

	@Override
	public JAAppInstance getActiveAppInstance() {
		JAAppInstance appInstance = null;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	Query query = session.createQuery("select jaAppInstance from JAAppInstance jaAppInstance " +
        			"where jaAppInstance.defaultActive = :defaultActive "); 
        	
        	// uniqueResult means at most one row may be flagged default-active: none gives null,
        	// and more than one throws.
        	query.setParameter("defaultActive", true);
    
        	appInstance =(JAAppInstance) query.uniqueResult();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return appInstance;
	}
}
