/*
 * Stores and searches audit events through Hibernate, each method opening a transaction on the
 * current session, committing on success, and rolling back and rethrowing any RuntimeException.
 * createAuditEvent builds the bean from its arguments and hands it to addAuditEvent.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAAuditEvent;
import id.co.cynonex.jonec.agent.dao.intf.JAAuditEventDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class JAAuditEventDaoImpl implements JAAuditEventDao {

	@Override
	public boolean addAuditEvent(JAAuditEvent auditEvent) {
		// Stays false only until the commit; a failure leaves by the rethrown exception, so a
		// normal return always reads true.
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.persist(auditEvent);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	/**
	 * Only the four given values are set on the new event before addAuditEvent persists it in its
	 * own transaction.
	 */
	@Override
	public boolean createAuditEvent(String username, Date eventDate, String eventType, String description) {
		JAAuditEvent jaAuditEvent = new JAAuditEvent();
		jaAuditEvent.setPrincipal(username);
		jaAuditEvent.setEventDate(eventDate);
		jaAuditEvent.setEventType(eventType);
		jaAuditEvent.setEventRemark(description);

		return addAuditEvent(jaAuditEvent);
	}

	/**
	 * Events whose principal holds the given text, from startDate to endDate, by date.
	 */
	@Override
	public List<JAAuditEvent> searchAuditEvents(String username, Date startDate, Date endDate) {
		List<JAAuditEvent> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaAuditEvent from JAAuditEvent jaAuditEvent " +
					"where jaAuditEvent.principal like :principal " +
					"and jaAuditEvent.eventDate between :startDate and :endDate " +
					"order by jaAuditEvent.eventDate");
			// The name is trimmed and wrapped in %, so " ann " matches any principal containing
			// "ann"; a null username throws here, and % or _ inside it act as wildcards. BETWEEN
			// keeps events falling on either bound.
			query.setParameter("principal", "%" + username.trim() + "%");
			query.setParameter("startDate", startDate);
			query.setParameter("endDate", endDate);

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}
}
