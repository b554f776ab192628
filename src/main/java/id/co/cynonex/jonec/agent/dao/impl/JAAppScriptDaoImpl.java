/*
 * Hibernate data access for JAAppScript rows, each tied to an app instance through instanceId.
 * Scripts can be found by app name and script name through a join with JAAppInstance, by instance
 * id and script name, or by id. They can also be listed per instance, or searched by script name
 * within one instance or across all. Every method runs its own transaction on the current session
 * from HibernateUtil, commits, and on a RuntimeException rolls back and rethrows. Delete by name
 * and instance first looks the script up and then deletes it by id, in two separate transactions.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAAppScript;
import id.co.cynonex.jonec.agent.dao.intf.JAAppScriptDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class JAAppScriptDaoImpl implements JAAppScriptDao{
	
	private static final Logger logger = LogManager.getLogger(JAAppScriptDaoImpl.class); 

	@Override
	public JAAppScript getJAAppScript(String appName, String scriptName) {
		JAAppScript ret = null;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	// Joins script and instance through instanceId = id in the where clause, so a script
        	// is found only if its instance row exists with the given appName; uniqueResult gives
        	// null for no match and throws for several.
        	Query query = session.createQuery("select jaAppScript from JAAppScript jaAppScript, " +
        			"JAAppInstance jaAppInstance " +
        			"where jaAppScript.instanceId = jaAppInstance.id and " +
        			"jaAppScript.scriptName = :scriptName and " +
        			"jaAppInstance.appName = :appName"); 
        	
		            
        	query.setParameter("scriptName", scriptName);
        	query.setParameter("appName", appName);
        	
        	ret = (JAAppScript)query.uniqueResult();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean add(String scriptName, String scriptDesc, String scriptType,
			String scriptPath, long instanceId) {
		boolean ret = false;
		
		Session session = null;
		// The script is built from the arguments and linked to its instance only through the
		// instanceId value.
		JAAppScript jaAppScript = new JAAppScript();
		jaAppScript.setScriptName(scriptName);
		jaAppScript.setScriptDesc(scriptDesc);
		jaAppScript.setScriptType(scriptType);
		jaAppScript.setScriptPath(scriptPath);
		jaAppScript.setInstanceId(instanceId);
		
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	session.persist(jaAppScript);
        	
        	session.getTransaction().commit();
        	
			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		
		return ret;
	}

	@Override
	public boolean update(long id, String scriptName, String scriptDesc,
			String scriptType, String scriptPath, long instanceId) {
		boolean ret = false;
		
		Session session = null;
		// Because the object is built from the arguments alone, update overwrites the stored row
		// with these values for the given id.
		JAAppScript jaAppScript = new JAAppScript();
		jaAppScript.setId(id);
		jaAppScript.setScriptName(scriptName);
		jaAppScript.setScriptDesc(scriptDesc);
		jaAppScript.setScriptType(scriptType);
		jaAppScript.setScriptPath(scriptPath);
		jaAppScript.setInstanceId(instanceId);
		
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	session.update(jaAppScript);
        	
        	session.getTransaction().commit();
        	
			ret = true;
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
		
		// Only the id is set; delete uses that identifier to find the row to remove.
		JAAppScript jaAppScript = new JAAppScript();
		
		jaAppScript.setId(id);
		
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();	
        	
        	session.delete(jaAppScript);
        	
        	session.getTransaction().commit();
        	
			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
	
		return ret;
	}

	@Override
	public List<JAAppScript> getJAAppScripts(long instanceId) {
		List<JAAppScript> ret = null;
		
		Session session = null;
		
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();	
 
        	Query query = session.createQuery("select jaAppScript from JAAppScript jaAppScript " +
        			"where jaAppScript.instanceId = :instanceId"); 
        	
        	query.setParameter("instanceId", instanceId);
        	
        	// Returns all scripts of one instance in database order; an instance with none gives
        	// an empty list.
        	ret = query.list();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		
		return ret;
	}

	@Override
	public List<JAAppScript> searchAppScripts(long instanceId, String keyword) {
		List<JAAppScript> ret = null;
		
		Session session = null;
		
		try {          
           session = HibernateUtil.getSessionFactory().getCurrentSession();
           session.beginTransaction();

           Query query = session.createQuery("select jaAppScript from JAAppScript jaAppScript" +
                   		" where jaAppScript.instanceId = :instanceId" +
                   		" and jaAppScript.scriptName like :keyword");
            query.setParameter("instanceId", instanceId);
            // The trimmed keyword is wrapped in % for a substring match on scriptName only, e.g.
            // "run" matches "dailyrun.sh"; a null keyword fails at trim and the transaction is
            // rolled back.
            query.setParameter("keyword", "%" + keyword.trim() + "%");
            
            ret = query.list();
 
            session.getTransaction().commit();

        } catch (RuntimeException e ) {
            session.getTransaction().rollback();
            throw e;
        }
		
		return ret;
	}
	
	/**
	 * Same substring search on scriptName as above but without the instance filter, so matches
	 * come from every instance.
	 */
	public List<JAAppScript> searchAppScripts(String keyword) {
		List<JAAppScript> ret = null;
		
		Session session = null;
		
		try {          
           session = HibernateUtil.getSessionFactory().getCurrentSession();
           session.beginTransaction();

           Query query = session.createQuery("select jaAppScript from JAAppScript jaAppScript" +
                   		" where jaAppScript.scriptName like :keyword");
            query.setParameter("keyword", "%" + keyword.trim() + "%");
            
            ret = query.list();
 
            session.getTransaction().commit();

        } catch (RuntimeException e ) {
            session.getTransaction().rollback();
            throw e;
        }
		
		return ret;
	}

	@Override
	public JAAppScript getJAAppScript(Long instanceId, String scriptName) {
		
		JAAppScript ret = null;
		
		Session session = null;
		try{
        	session = HibernateUtil.getSessionFactory().getCurrentSession();
        	session.beginTransaction();
        	
        	// Matches on instance id and exact script name; uniqueResult gives null when nothing
        	// matches and throws when the pair occurs more than once.
        	Query query = session.createQuery("select jaAppScript from JAAppScript jaAppScript " +
        			"where jaAppScript.instanceId = :instanceId and " +
        			"jaAppScript.scriptName = :scriptName "); 
        	
        	query.setParameter("scriptName", scriptName);
        	query.setParameter("instanceId", instanceId);
        	
        	ret = (JAAppScript)query.uniqueResult();
        	
        	session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean delete(String scriptName, long instanceId) {
		boolean ret = false;
		
		// instanceId is a long boxed to Long, so this call resolves to getJAAppScript(Long,
		// String), not the overload taking an app name. The lookup commits before the delete
		// starts, so the two steps run in separate transactions. A missing script returns false
		// without any delete.
		JAAppScript dfAppScript = getJAAppScript(instanceId, scriptName); 
				
		if (dfAppScript!=null){
			ret = delete(dfAppScript.getId());
		}
		
		return ret;
	}

	@Override
	public JAAppScript getJAAppScript(Long id) {
		
		JAAppScript ret = null;
        
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().getCurrentSession();
            session.beginTransaction();
           
            // get returns null when no script has the id.
            ret = session.get(JAAppScript.class, id);
            
            session.getTransaction().commit();

        } catch (RuntimeException e ) {
            session.getTransaction().rollback();
            throw e;
        }
        
		return ret;
	}
}
