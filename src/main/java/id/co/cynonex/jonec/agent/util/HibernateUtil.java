/*
 * Builds the single SessionFactory while the class loads and, before any caller can obtain it,
 * seeds an empty database with a default group and its super-admin user. A failure in building or
 * seeding is logged and rethrown as ExceptionInInitializerError, so the class fails to load rather
 * than hand out a half-ready factory.
 */
package id.co.cynonex.jonec.agent.util;

import id.co.cynonex.jonec.agent.bean.JAGroup;
import id.co.cynonex.jonec.agent.bean.JAUser;
import id.co.cynonex.jonec.agent.common.Util;
import id.co.cynonex.jonec.agent.service.engine.JAServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * One SessionFactory from hibernate.cfg.xml. Sessions are bound to the calling thread, and the
 * schema of the embedded database is made or updated at the first call.
 */
public class HibernateUtil {
	private static final Logger logger = LogManager.getLogger(HibernateUtil.class);

	public static final String DEFAULT_GROUP_CODE = "DEFAULT";
	public static final String DEFAULT_ADMIN_USER = "admin";
	public static final String DEFAULT_ADMIN_PASSWORD = "admin";

	/**
	 * This field must stay below the logger: static fields initialize in text order, and
	 * buildSessionFactory logs through the logger.
	 */
	private static final SessionFactory sessionFactory = buildSessionFactory();

	private static SessionFactory buildSessionFactory() {
		try {
			SessionFactory factory = new Configuration().configure().buildSessionFactory();
			seed(factory);
			return factory;
		} catch (RuntimeException e) {
			logger.error("Failed to create SessionFactory: " + e.getMessage(), e);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * On a database without groups: group 1 and its super admin, who must change the password at
	 * the first logon.
	 */
	private static void seed(SessionFactory factory) {
		Session session = null;
		try {
			session = factory.getCurrentSession();
			session.beginTransaction();

			Long groups = (Long) session.createQuery("select count(jaGroup) from JAGroup jaGroup").uniqueResult();
			// Seeds only when no group exists, so restarting on an existing database adds nothing
			// a second time.
			if (groups == 0) {
				JAGroup jaGroup = new JAGroup();
				jaGroup.setGroupCode(DEFAULT_GROUP_CODE);
				jaGroup.setGroupName("Default Group");
				session.persist(jaGroup);

				JAUser jaUser = new JAUser();
				jaUser.setUser(DEFAULT_ADMIN_USER);
				// The stored password is Util.encrypt of the default value, not the plain text.
				jaUser.setPassword(Util.encrypt(DEFAULT_ADMIN_PASSWORD));
				jaUser.setUserType(JAServer.USER_TYPE_SUPER_ADMIN);
				jaUser.setGroupId(jaGroup.getId());
				jaUser.setNeedChangePassword(true);
				session.persist(jaUser);
				logger.info("Seeded group " + DEFAULT_GROUP_CODE + " and user " + DEFAULT_ADMIN_USER);
			}

			session.getTransaction().commit();
		} catch (RuntimeException e) {
			// Undoes a partial seed so the group and the user are stored together or not at all,
			// then rethrows for buildSessionFactory to report.
			session.getTransaction().rollback();
			throw e;
		}
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}
