/*
 * Manages JAUser rows through Hibernate: creating, updating, deleting, listing and searching
 * users, checking passwords and changing them. Every data method runs one transaction on the
 * current session, commits on success and rolls back and rethrows any RuntimeException. The
 * create, change and check methods pass passwords through Util.encrypt first and store or compare
 * only that result. The two-argument authenticate keeps a failed-logon count and locks the user at
 * MAX_FAILED_AUTH; it and changePassword change a loaded, managed entity and rely on the commit to
 * write it back. The create and add methods build a JAUser and hand it to addUser.
 */
package id.co.cynonex.jonec.agent.dao.impl;

import id.co.cynonex.jonec.agent.bean.JAUser;
import id.co.cynonex.jonec.agent.common.Util;
import id.co.cynonex.jonec.agent.dao.intf.JAUserDao;
import id.co.cynonex.jonec.agent.util.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class JAUserDaoImpl implements JAUserDao {

	private static final Logger logger = LogManager.getLogger(JAUserDaoImpl.class);

	/**
	 * The failed logons in a row that lock a user.
	 */
	public static final int MAX_FAILED_AUTH = 3;

	@Override
	public boolean addUser(JAUser user) {
		// Returns true or throws; never false.
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			session.persist(user);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean deleteUser(JAUser user) {
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// Deletes by the entity's identifier, so the bean passed in must carry the row's id.
			session.delete(user);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public JAUser getUser(String username) {
		JAUser ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.user = :user");
			query.setParameter("user", username);

			// Null for an unknown name; two users with the same name make uniqueResult throw.
			ret = (JAUser) query.uniqueResult();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	/**
	 * Counts users whose name, encrypted password and lock flag all match. status picks the lock
	 * state required, so false accepts only unlocked users and true only locked ones. Unlike the
	 * two-argument form, it changes no counters.
	 */
	@Override
	public boolean authenticate(String username, String password, boolean status) {
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select count(jaUser) from JAUser jaUser " +
					"where jaUser.user = :user and jaUser.password = :password and jaUser.isLock = :isLock");
			query.setParameter("user", username);
			query.setParameter("password", Util.encrypt(password));
			query.setParameter("isLock", status);

			// count() comes back as a Long; any count above 0 is success.
			ret = (Long) query.uniqueResult() > 0;

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	/**
	 * The old password is checked as authenticate checks it; the stored hash moves to oldPassword.
	 */
	@Override
	public boolean changePassword(String username, String password, String newPassword) {
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.user = :user");
			query.setParameter("user", username);

			// A wrong old password, or a locked or unknown user, leaves the row as it was and
			// returns false; unlike authenticate, it adds no failed logon.
			JAUser jaUser = (JAUser) query.uniqueResult();
			if (jaUser != null && !jaUser.getIsLock() && Util.encrypt(password).equals(jaUser.getPassword())) {
				jaUser.setOldPassword(jaUser.getPassword());
				// The setters act on the managed entity, so the commit below writes them without
				// any update call; the user is also cleared from needing a password change.
				jaUser.setPassword(Util.encrypt(newPassword));
				jaUser.setNeedChangePassword(false);
				ret = true;
			}

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean createUser(String username, String password, long groupId, int role) {
		// needChangePassword starts true and changePassword clears it; the stored password is the
		// Util.encrypt result, not the given text.
		JAUser jaUser = new JAUser();
		jaUser.setUser(username);
		jaUser.setPassword(Util.encrypt(password));
		jaUser.setGroupId(groupId);
		jaUser.setUserType(role);
		jaUser.setNeedChangePassword(true);

		return addUser(jaUser);
	}

	@Override
	public boolean updateUser(JAUser user) {
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// A whole-row update from the passed bean, without reading the stored one first.
			session.update(user);

			session.getTransaction().commit();

			ret = true;
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean deleteUser(String username) {
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// A bulk HQL delete: it does not load the entity, and the matched-row count decides
			// the result, so an unknown name returns false.
			Query query = session.createQuery("delete from JAUser jaUser where jaUser.user = :user");
			query.setParameter("user", username);

			ret = query.executeUpdate() > 0;

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAUser> getJAUsers(long groupId) {
		List<JAUser> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.groupId = :groupId");
			// A group with no users gives an empty list.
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
	public List<JAUser> getAllUser() {
		List<JAUser> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// Unfiltered: every user row is loaded at once.
			Query query = session.createQuery("select jaUser from JAUser jaUser");

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAUser> searchUsers(String username) {
		List<JAUser> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.user like :keyword");
			// Trimmed and wrapped in %, so "adm" finds "admin" and "sysadm"; a null name throws.
			query.setParameter("keyword", "%" + username.trim() + "%");

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	/**
	 * Users whose name holds the keyword and whose userType is at most role.
	 */
	@Override
	public List<JAUser> searchUsers(String username, int role) {
		List<JAUser> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.user like :keyword and jaUser.userType <= :role");
			// With role 2, users of userType 0, 1 and 2 come back, along with any negative types.
			query.setParameter("keyword", "%" + username.trim() + "%");
			query.setParameter("role", role);

			ret = query.list();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public boolean createUser(String username, String nonHashedPassword, int roleId) {
		// Same as the four-argument createUser except that groupId is left unset.
		JAUser jaUser = new JAUser();
		jaUser.setUser(username);
		jaUser.setPassword(Util.encrypt(nonHashedPassword));
		jaUser.setUserType(roleId);
		jaUser.setNeedChangePassword(true);

		return addUser(jaUser);
	}

	@Override
	public boolean updateUser(String username, String nonHashedPassword, int roleId) {
		boolean ret = false;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// Sets only password and userType; lock state, failed count, oldPassword and
			// needChangePassword stay as stored. An unknown username matches no row and returns
			// false.
			Query query = session.createQuery("update JAUser jaUser set jaUser.password = :password, " +
					"jaUser.userType = :userType where jaUser.user = :user");
			query.setParameter("password", Util.encrypt(nonHashedPassword));
			query.setParameter("userType", roleId);
			query.setParameter("user", username);

			ret = query.executeUpdate() > 0;

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public void add(String username, long groupId) {
		// Only name and group are set, with no password, and addUser's result is dropped.
		JAUser jaUser = new JAUser();
		jaUser.setUser(username);
		jaUser.setGroupId(groupId);

		addUser(jaUser);
	}

	@Override
	public void update(long id, String username, long groupId) {
		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("update JAUser jaUser set jaUser.user = :user, " +
					"jaUser.groupId = :groupId where jaUser.id = :id");
			query.setParameter("user", username);
			query.setParameter("groupId", groupId);
			query.setParameter("id", id);

			// The row count is ignored, so an unknown id passes without error.
			query.executeUpdate();

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
	}

	/**
	 * Returns the user when the password matches and the user isn't locked. A wrong password
	 * counts as a failed logon; MAX_FAILED_AUTH of them in a row lock the user, a right one sets
	 * the count back to 0.
	 */
	@Override
	public JAUser authenticate(String username, String password) {
		JAUser ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.user = :user");
			query.setParameter("user", username);

			// An unknown or locked user falls through and null is returned; a locked user's count
			// is not raised, even on a wrong password.
			JAUser jaUser = (JAUser) query.uniqueResult();
			if (jaUser != null && !jaUser.getIsLock()) {
				if (Util.encrypt(password).equals(jaUser.getPassword())) {
					jaUser.setNumOfFailedAuth(0);
					ret = jaUser;
				} else {
					// Example: a count of 2 becomes 3, which reaches MAX_FAILED_AUTH, so the lock
					// is set; the time is stored in epoch milliseconds. The managed entity is
					// written back at commit.
					jaUser.setNumOfFailedAuth(jaUser.getNumOfFailedAuth() + 1);
					jaUser.setLastFailedAuthDate(new Date().getTime());
					if (jaUser.getNumOfFailedAuth() >= MAX_FAILED_AUTH) {
						jaUser.setIsLock(true);
						logger.warn("User " + username + " is locked");
					}
				}
			}

			session.getTransaction().commit();
		}catch(RuntimeException e){
			session.getTransaction().rollback();
			throw e;
		}
		return ret;
	}

	@Override
	public List<JAUser> searchSecUsers(long groupId, String keyword) {
		List<JAUser> ret = null;

		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			Query query = session.createQuery("select jaUser from JAUser jaUser " +
					"where jaUser.groupId = :groupId and jaUser.user like :keyword");
			query.setParameter("groupId", groupId);
			// Like searchUsers but limited to one group: groupId must match exactly, and the
			// keyword is trimmed and wrapped in %.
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
	public void delete(long id) {
		// A new object with only the id set, which is enough for deleteUser to delete by
		// identifier.
		JAUser jaUser = new JAUser();
		jaUser.setId(id);

		deleteUser(jaUser);
	}
}
