/*
 * Serves each client connection of the agent: it greets the client on connect, then reads protobuf
 * JAMessage requests and answers each one on the same channel. LOGON and LOGOUT are handled
 * without a session. Every other message type first needs a session found by the message's session
 * id; without one the client gets a LOGOUT reply marking the session invalid. Session-bound
 * requests either drive the JAServer singleton (starting, stopping and connecting processes,
 * housekeeping, job scheduling) or read and change users, allowed IPs, app instances, scripts and
 * per-group config through the DAOs. Logon, logout, password change and command requests also
 * store an audit event, and one handler instance serves all channels, so its fields hold no
 * per-connection state.
 */
package id.co.cynonex.jonec.agent.service.engine.proxy.jonec;

import id.co.cynonex.jonec.agent.bean.JAAppConfig;
import id.co.cynonex.jonec.agent.bean.JAAppInstance;
import id.co.cynonex.jonec.agent.bean.JAAppScript;
import id.co.cynonex.jonec.agent.bean.JAAuditEvent;
import id.co.cynonex.jonec.agent.bean.JAGroup;
import id.co.cynonex.jonec.agent.bean.JAIP;
import id.co.cynonex.jonec.agent.bean.JAUser;
import id.co.cynonex.jonec.agent.common.Util;
import id.co.cynonex.jonec.agent.dao.impl.JAAppConfigDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAppScriptDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAuditEventDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAGroupDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAIPDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAUserDaoImpl;
import id.co.cynonex.jonec.agent.dao.intf.JAAppConfigDao;
import id.co.cynonex.jonec.agent.dao.intf.JAAppInstanceDao;
import id.co.cynonex.jonec.agent.dao.intf.JAAppScriptDao;
import id.co.cynonex.jonec.agent.dao.intf.JAAuditEventDao;
import id.co.cynonex.jonec.agent.dao.intf.JAGroupDao;
import id.co.cynonex.jonec.agent.dao.intf.JAIPDao;
import id.co.cynonex.jonec.agent.dao.intf.JAUserDao;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.*;
import id.co.cynonex.jonec.agent.service.engine.JAServer;
import id.co.cynonex.jonec.agent.service.engine.JONECProcess;
import id.co.cynonex.jonec.agent.service.engine.Session;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Netty lets one handler instance sit in many pipelines only with this annotation, so every
 * connection shares the fields below.
 */
@ChannelHandler.Sharable
public class JONECGatewayProxyFrontendHandler extends SimpleChannelInboundHandler<JAMessage> {
	private static final Logger logger = LogManager.getLogger(JONECGatewayProxyFrontendHandler.class);

	/**
	 * Process, session, tray-group and scheduling state lives in this JAServer singleton, which
	 * the rest of the agent shares; the handler only calls into it.
	 */
	private final JAServer jaServer = JAServer.getInstance();
	/**
	 * Each DAO below is created once per handler instance, and because the handler is shared,
	 * every connection uses these same DAO objects.
	 */
	private final JAUserDao jaUserDao = new JAUserDaoImpl();
	private final JAGroupDao jaGroupDao = new JAGroupDaoImpl();
	private final JAIPDao jaipDao = new JAIPDaoImpl();
	private final JAAuditEventDao jaAuditEventDao = new JAAuditEventDaoImpl();
	private final JAAppInstanceDao jaAppInstanceDao = new JAAppInstanceDaoImpl();
	private final JAAppScriptDao jaAppScriptDao = new JAAppScriptDaoImpl();
	private final JAAppConfigDao jaAppConfigDao = new JAAppConfigDaoImpl();

	/**
	 * Pushes a GREETING message as soon as the connection opens, before the client has sent
	 * anything. The sending time is epoch milliseconds from Date.getTime, as in every reply this
	 * handler builds.
	 */
	@Override
	public void channelActive(final ChannelHandlerContext ctx) {
		JAMessage.Greeting.Builder bGreeting = JAMessage.Greeting.newBuilder()
				.setWelcomeMsg("Welcome to IDX - JONEC Agent (2020)");

		JAMessage.Builder bJAMessage = JAMessage.newBuilder()
				.setSendingTime(new Date().getTime())
				.setJaMessageType(JAMessage.Type.GREETING)
				.setGreeting(bGreeting);

		ctx.channel().writeAndFlush(bJAMessage);
	}

	/**
	 * Only logs the closed connection; this method releases no session, process link or tray
	 * registration.
	 */
	@Override
	public void channelInactive(final ChannelHandlerContext ctx) {
		logger.info("JONECGatewayProxyFrontendHandler - channelInactive");
	}

	/**
	 * An exception that channelRead0 doesn't catch itself, such as a DAO failure outside the try
	 * blocks of the handlers below, ends up here. It is logged, and the channel is closed once the
	 * pending writes are flushed.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error(cause.getMessage(), cause);
		cause.printStackTrace();
		closeOnFlush(ctx.channel());
	}

	// Closes the specified channel after all queued write requests are flushed.
	static void closeOnFlush(Channel ch) {
		// An inactive channel is already closed, so there is nothing to flush and no close to
		// schedule.
		if (ch.isActive()) {
			// The empty buffer is queued behind any earlier writes, and the CLOSE listener fires
			// only when that write completes. Replies already written therefore reach the client
			// before the connection closes.
			ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Dispatches on the message type: first LOGON and LOGOUT, then a session lookup that guards
	 * all other types. Each branch builds a typed reply and writes it back. Most management
	 * replies share one status pattern: 0 for success, 1 when an exception or a rejected input was
	 * thrown, and 2 when a DAO call returned false. Logon and password change use their own codes.
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, JAMessage msg) throws Exception {
		// For the four types whose payload carries a password or a temporary password, only the
		// user id is logged at debug level; any other message is logged whole.
		if (msg.getJaMessageType().equals(JAMessage.Type.LOGON)) {
			logger.debug("msg: Logon userId: " + msg.getLogon().getUserId());
		} else if (msg.getJaMessageType().equals(JAMessage.Type.CHANGE_PASSWORD)) {
			logger.debug("msg: Change Password userId: " + msg.getChangePassword().getUserId());
		} else if (msg.getJaMessageType().equals(JAMessage.Type.ADD_USER_REQUEST)) {
			logger.debug("msg: Add User userId: " + msg.getAddUserRequest().getUserId());
		} else if (msg.getJaMessageType().equals(JAMessage.Type.RESET_PASSWORD_REQUEST)) {
			logger.debug("msg: Reset Password userId: " + msg.getResetPassRequest().getUserId());
		} else {
			logger.debug("msg: " + msg);
		}
		// Only the SYSTEM_COMMAND exit command sets this flag. It is checked at the very end, so
		// the channel closes after the audit event for that command is stored.
		boolean close = false;

		// The caller's IP comes from the socket, not from the message. It feeds the allowed-IP
		// check at logon, the IP auto-registration after a password change, and the
		// invalid-session warning. The cast needs a channel whose remote address is an
		// InetSocketAddress.
		String ip = ((InetSocketAddress)ctx.channel().remoteAddress()).getAddress().getHostAddress();
		logger.info("client ip: " + ip);
		if (msg.getJaMessageType().equals(JAMessage.Type.LOGON)) {
			Logon logon = msg.getLogon();

			JAMessage.Logon.Builder bLogonReply = JAMessage.Logon.newBuilder()
					.setUserId(logon.getUserId());
			// Authentication returns the user on a matching id and password, or null, which
			// becomes reply status 1.
			JAUser jaUser = logon(logon.getUserId(), logon.getPassword()); // Authentication

			if (jaUser!=null) {
				// Logon from this IP is allowed when the user's group lists the IP, or when
				// bypassCheckIP lets the user in. Because of the short-circuit, the IP lookup is
				// skipped when the bypass holds. Example: a user who must change the password, in
				// a group with no IPs yet, passes through the bypass; a user in a group that lists
				// only other IPs gets status 2.
				boolean allowCreateSession = bypassCheckIP(jaUser) || jaipDao.getJAIP(jaUser.getGroupId(), ip)!=null;

				if (allowCreateSession) {
					// The session is created before the password-change check, so even a status 5
					// reply carries a session id. The client needs that id to send
					// CHANGE_PASSWORD, which is a session-bound request.
					Session session = jaServer.createSession(logon.getUserId(), ip);
					bLogonReply.setSessionId(session.getSessionId());

					// Status 5 stops here: until the password is changed, no process links,
					// process list, housekeeping info, app instances, app config or tray
					// registration are sent.
					if (jaUser.isNeedChangePassword()) {
						bLogonReply.setReplyStatus(5)
								.setRemarks("Need to change password!");
					} else {
						bLogonReply.setReplyStatus(0)
								.setUserType(jaUser.getUserType());

						// Every process known to JAServer is listed, with status 1 if started and
						// 0 otherwise, but the channel is connected only to the started ones.
						// Example: with processes A (started) and B (stopped), the reply lists
						// both, and only A gets this channel attached.
						for (Map.Entry<String, JONECProcess> jpEntry : JAServer.getJonecProcesses().entrySet()) {
							JONECProcess jp = jpEntry.getValue();
							if (jp.isStart())
								jaServer.connectProcess(logon.getUserId(), jp.getAppName(), jp.getProcessName(), ctx.channel());
							bLogonReply.addProcSystemInfo(JAMessage.ProcSystemInfo.newBuilder()
									.setAppName(jp.getAppName())
									.setProcName(jp.getProcessName())
									.setProcType(jp.getProcessType())
									.setProcStatus(jp.isStart()?1:0));
						}

						// Housekeeping info is optional for a logon: a failure here is only
						// logged, and the reply is sent without it.
						try {
							JAMessage.HouseKeepingInfoList houseKeepingInfoList = jaServer.getLatestHouseKeepingInfo();
							bLogonReply.setHouseKeepingInfoList(houseKeepingInfoList);
						} catch (Exception e) {
							logger.error(e.getMessage());
						}

						// Every successful logon receives the instance list from JAServer,
						// whatever the user's group.
						List<JAMessage.AppInstance> instances = jaServer.getAppInstances();
						bLogonReply.addAllAppInstance(instances);

						// The group's config is stored as serialized AppConfig bytes. It is
						// attached only when a row exists and its data is non-empty; otherwise the
						// reply has no app config.
						JAAppConfig dbAppConfig = jaAppConfigDao.getAppConfigByGroupId(jaUser.getGroupId());
						if (dbAppConfig!=null && dbAppConfig.getData()!=null && dbAppConfig.getData().length > 0) {
							JAMessage.AppConfig appConfig = JAMessage.AppConfig.parseFrom(dbAppConfig.getData());
							bLogonReply.setAppConfig(appConfig);
						}

						// 1 -> tray
						if (logon.getAppType()==1) {
							// Only a successful logon with app type 1 joins JAServer's tray
							// channel group; other app types and status 5 logons never join it.
							jaServer.addToTrayChannelGroup(ctx.channel());
						}
					}
				} else
					bLogonReply.setReplyStatus(2)
							.setRemarks("IP: " + ip + " isn't allowed!");
			} else {
				// Null from authentication gives status 1 whether the user id or the password was
				// wrong, so the reply doesn't say which.
				bLogonReply.setReplyStatus(1)
						.setRemarks("Invalid User or Password");
			}
			// Every logon outcome, rejections included, gets a LOGON reply that carries the
			// requested user id.
			JAMessage.Builder bJAMessage = JAMessage.newBuilder()
					.setSendingTime(new Date().getTime())
					.setJaMessageType(JAMessage.Type.LOGON)
					.setLogon(bLogonReply);
			logger.info("bJAMessage: " + bJAMessage);
			ctx.writeAndFlush(bJAMessage.build());

			// After the reply is written, one logon audit event is stored for every attempt,
			// whether it succeeded or not.
			JAAuditEvent jaAuditEvent = new JAAuditEvent();
			jaAuditEvent.setPrincipal(logon.getUserId());
			jaAuditEvent.setEventDate(new Date());
			jaAuditEvent.setEventType(JAServer.EVENT_LOGON);

			// Only status 0 counts as a success. Status 5 (password change needed) is recorded as
			// a failure with its remark, just like statuses 1 and 2.
			if (bLogonReply.getReplyStatus()==0)
				jaAuditEvent.setEventRemark("Client " + logon.getUserId() + " - " + JAServer.EVENT_LOGON_SUCCESS);
			else
				jaAuditEvent.setEventRemark("Client " + logon.getUserId() + " - " + JAServer.EVENT_LOGON_FAILED + " - " + bLogonReply.getRemarks());
			jaAuditEventDao.addAuditEvent(jaAuditEvent);
		} else if (msg.getJaMessageType().equals(JAMessage.Type.LOGOUT)) {
			Logout logout = msg.getLogout();

			JAMessage.Logout.Builder bLogoutReply = JAMessage.Logout.newBuilder();
			// The result is JAServer's answer to removing the session for this user id and the
			// message-level session id. The channel stays open either way.
			if (logout(logout.getUserId(), msg.getSessionId(), logout.getReason()))
				bLogoutReply.setReplyStatus(0);
			else
				bLogoutReply.setReplyStatus(1)
						.setRemarks("Logout failed!");

			// The reply has status 0 on success, or status 1 with a remark on failure.
			JAMessage.Builder bJAMessage = JAMessage.newBuilder()
					.setSendingTime(new Date().getTime())
					.setJaMessageType(JAMessage.Type.LOGOUT)
					.setLogout(bLogoutReply);
			ctx.writeAndFlush(bJAMessage.build());

			// A logout audit event is stored for every LOGOUT request, including failed ones.
			JAAuditEvent jaAuditEvent = new JAAuditEvent();
			jaAuditEvent.setPrincipal(logout.getUserId());
			jaAuditEvent.setEventDate(new Date());
			jaAuditEvent.setEventType(JAServer.EVENT_LOGOUT);

			if (bLogoutReply.getReplyStatus()==0)
				jaAuditEvent.setEventRemark("Client " + logout.getUserId() + " - " + JAServer.EVENT_LOGOUT_SUCCESS);
			else
				jaAuditEvent.setEventRemark("Client " + logout.getUserId() + " - " + JAServer.EVENT_LOGOUT_FAILED + " - " + bLogoutReply.getRemarks());
			jaAuditEventDao.addAuditEvent(jaAuditEvent);
		} else {
			// Every remaining type needs a live session. An unknown or removed session id falls
			// through to the invalid-session reply at the end of this block.
			Session sess = jaServer.getSession(msg.getSessionId());
			if (sess!=null) {
				// A password change is answered with a LOGOUT-typed message: status 5 means the
				// change succeeded and 6 that it did not.
				if (msg.getJaMessageType().equals(JAMessage.Type.CHANGE_PASSWORD)) {
					ChangePassword changePassword = msg.getChangePassword();

					Logout.Builder bLogoutReply = Logout.newBuilder();
					// A false result from the DAO gives status 6 with no IP registration.
					if (changePassword(changePassword.getUserId(), changePassword.getOldPassword(), changePassword.getNewPassword())) {
						// support auto register IP if IP not exists yet
						JAUser jaUser = jaUserDao.getUser(changePassword.getUserId());

						// Auto-registration: if the user's group has no allowed IP yet, the IP
						// this request came from becomes the group's first one. This pairs with
						// bypassCheckIP. A first logon into a group with no IPs is let in, and
						// after the password change, later logons from the same IP pass the normal
						// IP check.
						boolean needRegisterIP = jaipDao.getJAIPs(jaUser.getGroupId()).size() == 0;
						if (needRegisterIP)
							jaipDao.add(ip, jaUser.getGroupId());

						// The user id is set only on the success reply; the failure reply carries
						// just the status and remark.
						bLogoutReply.setUserId(changePassword.getUserId())
								.setReplyStatus(5)
								.setRemarks("Change Password success!");
					} else
						bLogoutReply.setReplyStatus(6)
								.setRemarks("Change Password failed!");

					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.LOGOUT)
							.setLogout(bLogoutReply);
					ctx.writeAndFlush(bJAMessage.build());

					JAAuditEvent jaAuditEvent = new JAAuditEvent();
					jaAuditEvent.setPrincipal(changePassword.getUserId());
					jaAuditEvent.setEventDate(new Date());
					jaAuditEvent.setEventType(JAServer.EVENT_CHANGE_PASSWORD);

					// The audit principal comes from the request's user id, while the remark names
					// the session's user id.
					if (bLogoutReply.getReplyStatus()==5)
						jaAuditEvent.setEventRemark("Client " + sess.getUserId() + " - " + JAServer.EVENT_CHANGE_PASSWORD_SUCCESS);
					else
						jaAuditEvent.setEventRemark("Client " + sess.getUserId() + " - " + JAServer.EVENT_CHANGE_PASSWORD_FAILED + " - " + bLogoutReply.getRemarks());
					jaAuditEventDao.addAuditEvent(jaAuditEvent);
				} else if (msg.getJaMessageType().equals(JAMessage.Type.JONEC_COMMAND)) {
					// The command line is forwarded to the named process through JAServer, and no
					// reply is sent to the client. Only the audit event records it, with the
					// process name and command line as its remark.
					JONECCommand jc = msg.getJonecCommand();

					jaServer.sendCommand(jc.getAppName(), jc.getProcName(), jc.getCmdLine());

					JAAuditEvent jaAuditEvent = new JAAuditEvent();
					jaAuditEvent.setPrincipal(sess.getUserId());
					jaAuditEvent.setEventType(JAServer.EVENT_SEND_JONEC_COMMAND);
					jaAuditEvent.setEventDate(new Date());
					jaAuditEvent.setEventRemark(jc.getProcName() + " - " + jc.getCmdLine());
					jaAuditEventDao.addAuditEvent(jaAuditEvent);
				} else if (msg.getJaMessageType().equals(JAMessage.Type.SYSTEM_COMMAND)) {
					// cmdType selects the action. Each case sets the audit type and remark, and
					// the audit event is written after the switch. A value outside 0 to 5 matches
					// no case, yet an audit event with empty type and remark is still stored.
					SystemCommand sc = msg.getSystemCommand();

					String eventType = "";
					String eventRemark = "";
					// Example: app name A and process name P give the key "A - P" and the event
					// type "PROCESS A - P".
					String processKey = sc.getAppName() + " - " + sc.getProcName();
					switch (sc.getCmdType()) {
						case 0: // Start
							// Start, stop, connect and disconnect send no reply from this handler.
							// This channel is passed to start, connect and disconnect, while stop
							// needs only the app and process names.
							jaServer.startProcess(sess.getUserId(), sc.getAppName(), sc.getProcName(), ctx.channel());
							eventType = "PROCESS " + processKey;
							eventRemark = "Client " + sess.getUserId() + " - " + "Start Process";
							break;
						case 1: // Stop
							jaServer.stopProcess(sc.getAppName(), sc.getProcName());
							eventType = "PROCESS " + processKey;
							eventRemark = "Client " + sess.getUserId() + " - Stop Process";
							break;
						// Housekeeping is the only system command answered directly, with an
						// HK_INFO_LIST message. On success it carries the result list; on failure
						// it carries a list with status 2 and the error text.
						case 2: // HK
							String error = "";

							JAMessage.Builder bJAMessage = JAMessage.newBuilder()
									.setSendingTime(new Date().getTime())
									.setJaMessageType(JAMessage.Type.HK_INFO_LIST);
							try {
								JAMessage.HouseKeepingInfoList houseKeepingInfoList = jaServer.houseKeeping(sess.getUserId());
								bJAMessage.setHouseKeepingInfoList(houseKeepingInfoList);
							} catch (Exception e) {
								error = "Error: " + e.getMessage();
								JAMessage.HouseKeepingInfoList.Builder bHouseKeepingInfoList = JAMessage.HouseKeepingInfoList.newBuilder()
										.setStatus(2)
										.setRemarks(error);
								bJAMessage.setHouseKeepingInfoList(bHouseKeepingInfoList);

								logger.error(e.getMessage(), e);
							}

							eventType = "Housekeeping";
							// The audit remark is "Success" when nothing was caught; otherwise it
							// is the same error text sent to the client.
							eventRemark = error.isEmpty()?"Success":error;

							ctx.writeAndFlush(bJAMessage.build());
							break;
						case 3: // Connect
							jaServer.connectProcess(sess.getUserId(), sc.getAppName(), sc.getProcName(), ctx.channel());
							eventType = "PROCESS " + processKey;
							eventRemark = "Client " + sess.getUserId() + " - Connect";
							break;
						case 4: // Disconnect
							jaServer.disconnectProcess(sess.getUserId(), sc.getAppName(), sc.getProcName(), ctx.channel());
							eventType = "PROCESS " + processKey;
							eventRemark = "Client " + sess.getUserId() + " - Disconnect";
							break;
						case 5: // Exit
							// Exit only raises the close flag. The channel is closed at the end of
							// channelRead0, after the audit event below is stored.
							close = true;
							eventType = "PROCESS " + processKey;
							eventRemark = "Client " + sess.getUserId() + " - Exit";
							break;
					}

					// One audit event is stored for every SYSTEM_COMMAND, with the type and remark
					// chosen in the switch.
					JAAuditEvent jaAuditEvent = new JAAuditEvent();
					jaAuditEvent.setPrincipal(sess.getUserId());
					jaAuditEvent.setEventDate(new Date());
					jaAuditEvent.setEventType(eventType);
					jaAuditEvent.setEventRemark(eventRemark);
					jaAuditEventDao.addAuditEvent(jaAuditEvent);
				} else if (msg.getJaMessageType().equals(JAMessage.Type.AUDIT_EVENT_REQUEST)) {
					AuditEventRequest auditEventRequest = msg.getAuditEventRequest();

					AuditEventResponse.Builder bAuditEventResponse = AuditEventResponse.newBuilder();
					try {
						// The start and end bounds arrive as epoch milliseconds and are turned
						// into Dates for the DAO search, together with the requested principal.
						List<JAAuditEvent> auditEvents = jaAuditEventDao.searchAuditEvents(auditEventRequest.getPrincipal(),
								new Date(auditEventRequest.getStartEventDate()), new Date(auditEventRequest.getEndEventDate()));
						for (JAAuditEvent jaAuditEvent : auditEvents) {
							JAMessage.AuditEvent.Builder bAuditEvent = JAMessage.AuditEvent.newBuilder()
									.setPrincipal(jaAuditEvent.getPrincipal())
									.setEventDate(jaAuditEvent.getEventDate().getTime())
									.setEventType(jaAuditEvent.getEventType())
									.setEventRemark(jaAuditEvent.getEventRemark());
							bAuditEventResponse.addAuditEvent(bAuditEvent);
						}

						// Status 0 is set only after every event has been converted. An exception
						// partway through gives status 1, and the events already added stay in the
						// reply.
						bAuditEventResponse.setReplyStatus(0);
					} catch (Exception e) {
						bAuditEventResponse.setReplyStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.AUDIT_EVENT_RESPONSE)
							.setAuditEventResponse(bAuditEventResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.ADD_USER_REQUEST)) {
					// A new user gets the encrypted temporary password, must change it at first
					// logon, and joins the group named by groupCode. Checks run in this order:
					// rights, group existence, then the group's user limit. Each failure throws,
					// which gives status 1.
					AddUserRequest addUserRequest = msg.getAddUserRequest();

					AddUserResponse.Builder bAddUserResponse = AddUserResponse.newBuilder();
					try {
						bAddUserResponse.setUserId(addUserRequest.getUserId());
						// The requester must be allowed to manage the new user's type, as decided
						// by hasRights.
						if (!hasRights(sess.getUserId(), addUserRequest.getUserType()))
							throw new Exception("UserId: " + sess.getUserId() + " isn't allowed!");
						JAUser jaUser = new JAUser();
						jaUser.setUser(addUserRequest.getUserId());
						jaUser.setUserType(addUserRequest.getUserType());
						jaUser.setPassword(Util.encrypt(addUserRequest.getTempPass()));
						// Because this flag is set, the new user's first logon returns status 5
						// and a session that is only useful for changing the password.
						jaUser.setNeedChangePassword(true);

						JAGroup jaGroup = jaGroupDao.getGroup(addUserRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + addUserRequest.getGroupCode() + " isn't found!");

						jaUser.setGroupId(jaGroup.getId());

						JAAppConfig dbAppConfig = jaAppConfigDao.getAppConfigByGroupId(jaGroup.getId());
						if (dbAppConfig!=null && dbAppConfig.getData()!=null && dbAppConfig.getData().length > 0) {
							JAMessage.AppConfig appConfig = JAMessage.AppConfig.parseFrom(dbAppConfig.getData());
							if (appConfig.hasMaxUser()) {
								List<JAUser> userLists = jaUserDao.getJAUsers(jaGroup.getId());
								// Only users whose type is at most USER_TYPE_ADMIN count toward
								// maxUser; higher types are not counted. Example: maxUser 5 with
								// five such users already in the group rejects the request, since
								// 5 >= 5. With four, the user is added and the group reaches five.
								long totalUser = userLists.stream().filter(user -> user.getUserType()<=JAServer.USER_TYPE_ADMIN).count();
								if (totalUser >= appConfig.getMaxUser())
									throw new Exception("Only max " + appConfig.getMaxUser() + " user is allowed");
							}
						}

						// On success the reply carries a refreshed user list, searched with an
						// empty keyword and the requester's own user type as the level.
						if (jaUserDao.addUser(jaUser)) {
							bAddUserResponse.setStatus(0);

							String keyword = "";
							JAUser reqUser = jaUserDao.getUser(sess.getUserId());
							List<JAUser> userLists = jaUserDao.searchUsers(keyword, reqUser.getUserType());
							for (JAUser user : userLists) {
								UserInfo.Builder bUserInfo = UserInfo.newBuilder()
										.setId(user.getId())
										.setUser(user.getUser())
										.setUserType(user.getUserType())
										.setNeedChangePassword(user.isNeedChangePassword())
										.setIsLock(user.getIsLock())
										.setNumOfFailedAuth(user.getNumOfFailedAuth())
										.setLastFailedAuthDate(user.getLastFailedAuthDate())
										.setPassExpiredDate(user.getPassExpiredDate())
										.setGroupCode(jaGroupDao.getGroup(user.getGroupId()).getGroupCode());
								bAddUserResponse.addUserInfo(bUserInfo);
							}
						} else
							bAddUserResponse.setStatus(2)
									.setRemarks("Add User is failed!");
					} catch (Exception e) {
						// Rejections thrown above and DAO exceptions both end here, with status 1
						// and the exception message as the remark.
						bAddUserResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.ADD_USER_RESPONSE)
							.setAddUserResponse(bAddUserResponse);
					ctx.writeAndFlush(bJAMessage.build());

				} else if (msg.getJaMessageType().equals(JAMessage.Type.UNLOCK_USER_REQUEST)) {
					// The target user must exist, and the requester must have rights over the
					// target's type. The lock flag is then cleared and the user is saved.
					UnlockUserRequest unlockUserRequest = msg.getUnlockUserRequest();

					UnlockUserResponse.Builder bUnlockUserResponse = UnlockUserResponse.newBuilder();
					try {
						bUnlockUserResponse.setUserId(unlockUserRequest.getUserId());
						JAUser jaUser = jaUserDao.getUser(unlockUserRequest.getUserId());
						if (jaUser==null)
							throw new Exception("UserId: " + unlockUserRequest.getUserId() + " isn't found!");
						if (!hasRights(sess.getUserId(), jaUser.getUserType()))
							throw new Exception("UserId: " + sess.getUserId() + " isn't allowed!");

						jaUser.setIsLock(false);

						// A false result from updateUser gives status 2, which is distinct from
						// status 1 for thrown errors.
						if (jaUserDao.updateUser(jaUser)) {
							bUnlockUserResponse.setStatus(0);
						} else
							bUnlockUserResponse.setStatus(2)
									.setRemarks("Unlock User is failed!");
					} catch (Exception e) {
						bUnlockUserResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.UNLOCK_USER_RESPONSE)
							.setUnlockUserResponse(bUnlockUserResponse);
					ctx.writeAndFlush(bJAMessage.build());

				} else if (msg.getJaMessageType().equals(JAMessage.Type.RESET_PASSWORD_REQUEST)) {
					ResetPassRequest resetPassRequest = msg.getResetPassRequest();

					ResetPassResponse.Builder bResetPassResponse = ResetPassResponse.newBuilder();
					try {
						bResetPassResponse.setUserId(resetPassRequest.getUserId());
						JAUser jaUser = jaUserDao.getUser(resetPassRequest.getUserId());
						if (jaUser==null)
							throw new Exception("UserId: " + resetPassRequest.getUserId() + " isn't found!");
						if (!hasRights(sess.getUserId(), jaUser.getUserType()))
							throw new Exception("UserId: " + sess.getUserId() + " isn't allowed!");

						// Replaces the password with the encrypted temporary one and forces a
						// change, so that user's next logon gets status 5.
						jaUser.setPassword(Util.encrypt(resetPassRequest.getTempPass()));
						jaUser.setNeedChangePassword(true);

						if (jaUserDao.updateUser(jaUser)) {
							bResetPassResponse.setStatus(0);
						} else
							bResetPassResponse.setStatus(2)
									.setRemarks("Reset Password is failed!");
					} catch (Exception e) {
						bResetPassResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.RESET_PASSWORD_RESPONSE)
							.setResetPassResponse(bResetPassResponse);
					ctx.writeAndFlush(bJAMessage.build());

				} else if (msg.getJaMessageType().equals(JAMessage.Type.DELETE_USER_REQUEST)) {
					// Rights are judged against the target user's type. After the DAO deletes by
					// user id, the reply carries the user list searched with the requester's own
					// type, as for add user.
					DeleteUserRequest deleteUserRequest = msg.getDeleteUserRequest();

					DeleteUserResponse.Builder bDeleteUserResponse = DeleteUserResponse.newBuilder();
					try {
						bDeleteUserResponse.setUserId(deleteUserRequest.getUserId());
						JAUser jaUser = jaUserDao.getUser(deleteUserRequest.getUserId());
						JAGroup jaGroup = jaGroupDao.getGroup(jaUser.getGroupId());
						if (!hasRights(sess.getUserId(), jaUser.getUserType()))
							throw new Exception("UserId: " + sess.getUserId() + " isn't allowed!");

						if (jaUserDao.deleteUser(deleteUserRequest.getUserId())) {
							bDeleteUserResponse.setStatus(0);

							String keyword = "";
							JAUser reqUser = jaUserDao.getUser(sess.getUserId());
							List<JAUser> userLists = jaUserDao.searchUsers(keyword, reqUser.getUserType());
							for (JAUser user : userLists) {
								UserInfo.Builder bUserInfo = UserInfo.newBuilder()
										.setId(user.getId())
										.setUser(user.getUser())
										.setUserType(user.getUserType())
										.setNeedChangePassword(user.isNeedChangePassword())
										.setIsLock(user.getIsLock())
										.setNumOfFailedAuth(user.getNumOfFailedAuth())
										.setLastFailedAuthDate(user.getLastFailedAuthDate())
										.setPassExpiredDate(user.getPassExpiredDate())
										.setGroupCode(jaGroupDao.getGroup(user.getGroupId()).getGroupCode());
								bDeleteUserResponse.addUserInfo(bUserInfo);
							}
						} else
							bDeleteUserResponse.setStatus(2)
									.setRemarks("Delete User is failed!");
					} catch (Exception e) {
						bDeleteUserResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.DELETE_USER_RESPONSE)
							.setDeleteUserResponse(bDeleteUserResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.USER_LIST_REQUEST)) {
					UserListRequest userListRequest = msg.getUserListRequest();

					UserListResponse.Builder bUserListResponse = UserListResponse.newBuilder();
					try {
						// Lists users that match the request's keyword and level type. The group
						// code is left unset for a user whose group isn't found.
						List<JAUser> userLists = jaUserDao.searchUsers(userListRequest.getKeyword(), userListRequest.getLevelUserType());
						for (JAUser jaUser : userLists) {
							UserInfo.Builder bUserInfo = UserInfo.newBuilder()
									.setId(jaUser.getId())
									.setUser(jaUser.getUser())
									.setUserType(jaUser.getUserType())
									.setNeedChangePassword(jaUser.isNeedChangePassword())
									.setIsLock(jaUser.getIsLock())
									.setNumOfFailedAuth(jaUser.getNumOfFailedAuth())
									.setLastFailedAuthDate(jaUser.getLastFailedAuthDate())
									.setPassExpiredDate(jaUser.getPassExpiredDate());

							JAGroup jaGroup = jaGroupDao.getGroup(jaUser.getGroupId());
							if (jaGroup!=null)
								bUserInfo.setGroupCode(jaGroup.getGroupCode());

							bUserListResponse.addUserInfo(bUserInfo);
						}

						// Status 0 is set only after every user has been converted.
						bUserListResponse.setStatus(0);
					} catch (Exception e) {
						bUserListResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.USER_LIST_RESPONSE)
							.setUserListResponse(bUserListResponse);
					ctx.writeAndFlush(bJAMessage.build());
				}  else if (msg.getJaMessageType().equals(JAMessage.Type.ADD_IP_REQUEST)) {
					// The target group must exist. If its config sets maxIP, the group must also
					// hold fewer IPs than that limit. Example: maxIP 3 with three registered IPs
					// rejects the request; with two, the new IP is added.
					AddIPRequest addIPRequest = msg.getAddIPRequest();

					AddIPResponse.Builder bAddIPResponse = AddIPResponse.newBuilder();
					try {
						bAddIPResponse.setIp(addIPRequest.getIp());

						JAGroup jaGroup = jaGroupDao.getGroup(addIPRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + addIPRequest.getGroupCode() + " isn't found!");

						JAAppConfig dbAppConfig = jaAppConfigDao.getAppConfigByGroupId(jaGroup.getId());
						if (dbAppConfig!=null && dbAppConfig.getData()!=null && dbAppConfig.getData().length > 0) {
							JAMessage.AppConfig appConfig = JAMessage.AppConfig.parseFrom(dbAppConfig.getData());
							if (appConfig.hasMaxIP()) {
								int totalIP = jaipDao.getJAIPs(jaGroup.getId()).size();
								if (totalIP >= appConfig.getMaxIP())
									throw new Exception("Only max " + appConfig.getMaxIP() + " ip is allowed");
							}
						}

						// On success the reply lists every IP across all groups, from searchIPs
						// with an empty keyword.
						if (jaipDao.add(addIPRequest.getIp(), jaGroup.getId())) {
							bAddIPResponse.setStatus(0);

							String keyword = "";
							List<JAIP> ipLists = jaipDao.searchIPs(keyword);
							for (JAIP jaIP : ipLists) {
								IPInfo.Builder bIPInfo = IPInfo.newBuilder()
										.setId(jaIP.getId())
										.setIp(jaIP.getIp())
										.setGroupCode(jaGroupDao.getGroup(jaIP.getGroupId()).getGroupCode());
								bAddIPResponse.addIpInfo(bIPInfo);
							}
						} else
							bAddIPResponse.setStatus(2)
									.setRemarks("Add IP is failed!");
					} catch (Exception e) {
						bAddIPResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.ADD_IP_RESPONSE)
							.setAddIPResponse(bAddIPResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.EDIT_IP_REQUEST)) {
					// The group code must resolve; then the IP row with the request's id is
					// updated to the new address and group.
					EditIPRequest editIPRequest = msg.getEditIPRequest();

					EditIPResponse.Builder bEditIPResponse = EditIPResponse.newBuilder();
					try {
						bEditIPResponse.setIp(editIPRequest.getIp());
						JAIP jaIP = new JAIP();
						jaIP.setIp(editIPRequest.getIp());
						JAGroup jaGroup = jaGroupDao.getGroup(editIPRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + editIPRequest.getGroupCode() + " isn't found!");
						jaIP.setGroupId(jaGroup.getId());

						// A false result from update gives status 2. On success the full IP list
						// is returned, as for add.
						if (jaipDao.update(editIPRequest.getId(), editIPRequest.getIp(), jaGroup.getId())) {
							bEditIPResponse.setStatus(0);

							String keyword = "";
							List<JAIP> ipLists = jaipDao.searchIPs(keyword);
							for (JAIP jIp : ipLists) {
								IPInfo.Builder bIPInfo = IPInfo.newBuilder()
										.setId(jIp.getId())
										.setIp(jIp.getIp())
										.setGroupCode(jaGroupDao.getGroup(jIp.getGroupId()).getGroupCode());
								bEditIPResponse.addIpInfo(bIPInfo);
							}
						} else
							bEditIPResponse.setStatus(2)
									.setRemarks("Edit IP is failed!");
					} catch (Exception e) {
						bEditIPResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.EDIT_IP_RESPONSE)
							.setEditIPResponse(bEditIPResponse);
					ctx.writeAndFlush(bJAMessage.build());

				} else if (msg.getJaMessageType().equals(JAMessage.Type.DELETE_IP_REQUEST)) {
					// Deletes by id. The reply echoes the requested IP text and, on success, lists
					// all the remaining IPs.
					DeleteIPRequest deleteIPRequest = msg.getDeleteIPRequest();

					DeleteIPResponse.Builder bDeleteIPResponse = DeleteIPResponse.newBuilder();
					try {
						bDeleteIPResponse.setIp(deleteIPRequest.getIp());
						JAIP dIP = jaipDao.getJAIP(deleteIPRequest.getId());
						JAGroup jaGroup = jaGroupDao.getGroup(dIP.getGroupId());

						if (jaipDao.delete(deleteIPRequest.getId())) {
							bDeleteIPResponse.setStatus(0);

							String keyword = "";
							List<JAIP> ipLists = jaipDao.searchIPs(keyword);
							for (JAIP jIp : ipLists) {
								IPInfo.Builder bIPInfo = IPInfo.newBuilder()
										.setId(jIp.getId())
										.setIp(jIp.getIp())
										.setGroupCode(jaGroupDao.getGroup(jIp.getGroupId()).getGroupCode());
								bDeleteIPResponse.addIpInfo(bIPInfo);
							}
						} else
							bDeleteIPResponse.setStatus(2)
									.setRemarks("Delete IP is failed!");
					} catch (Exception e) {
						bDeleteIPResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.DELETE_IP_RESPONSE)
							.setDeleteIPResponse(bDeleteIPResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.IP_LIST_REQUEST)) {
					IPListRequest ipListRequest = msg.getIpListRequest();

					IPListResponse.Builder bIPListResponse = IPListResponse.newBuilder();
					try {
						// Lists IPs matching the keyword, with the group code set only when the
						// IP's group is found.
						List<JAIP> ipLists = jaipDao.searchIPs(ipListRequest.getKeyword());
						for (JAIP jaIP : ipLists) {
							IPInfo.Builder bIPInfo = IPInfo.newBuilder()
									.setId(jaIP.getId())
									.setIp(jaIP.getIp());

							JAGroup jaGroup = jaGroupDao.getGroup(jaIP.getGroupId());
							if (jaGroup!=null)
								bIPInfo.setGroupCode(jaGroup.getGroupCode());

							bIPListResponse.addIpInfo(bIPInfo);
						}

						bIPListResponse.setStatus(0);
					} catch (Exception e) {
						bIPListResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.IP_LIST_RESPONSE)
							.setIpListResponse(bIPListResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.SWITCH_APP)) {
					// Makes another app instance the default active one. All processes are stopped
					// first, then the from-instance's data directory is optionally copied into the
					// to-instance's. Finally every stored instance is rewritten with defaultActive
					// true only for the target name.
					SwitchApp switchApp = msg.getSwitchApp();

					SwitchAppResponse.Builder bSwitchAppResponse = SwitchAppResponse.newBuilder();
					try {
						JAAppInstance fromAppInstance = jaAppInstanceDao.getAppInstance(switchApp.getFromAppName());
						JAAppInstance toAppInstance = jaAppInstanceDao.getAppInstance(switchApp.getToAppName());

						// Stopping comes before the copy, so the data directory is copied while no
						// JAServer-managed process is running.
						jaServer.stopAllJonecProcess();

						if (switchApp.getCopyDirData()) {
							// Copies <fromPath>/data into <toPath>/data; the true flag keeps file
							// dates, and files with the same names in the target are overwritten.
							FileUtils.copyDirectory(new File(fromAppInstance.getAppPath()+"/data"),
									new File(toAppInstance.getAppPath()+"/data"), true);
						}

						List<JAAppInstance> appInstances = jaAppInstanceDao.getAllAppInstance();

						// Example: switching to B with instances A, B and C stores A false, B
						// true, C false. Each row is written back through update with its other
						// fields unchanged.
						for (JAAppInstance jaAppInstance : appInstances) {
							jaAppInstance.setDefaultActive(jaAppInstance.getAppName().equals(toAppInstance.getAppName()));
							jaAppInstanceDao.update(jaAppInstance.getId(), jaAppInstance.getAppName(), jaAppInstance.getAppDesc(),
									jaAppInstance.getAppPath(), jaAppInstance.getAppType(), jaAppInstance.isDefaultActive());
						}

						// The reply's instance list comes from JAServer after the rows were
						// updated.
						List<JAMessage.AppInstance> instances = jaServer.getAppInstances();
						bSwitchAppResponse.setUserId(sess.getUserId())
								.setStatus(0)
								.addAllAppInstance(instances);
					} catch (Exception e) {
						// A failure at any step gives status 1. Steps already done, such as
						// stopped processes or copied files, stay as they are.
						bSwitchAppResponse.setUserId(sess.getUserId())
								.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.SWITCH_APP_RESPONSE)
							.setSwitchAppResponse(bSwitchAppResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.ADD_APP_INSTANCE_REQUEST)) {
					// The group code must resolve, and the path must exist on the agent's own file
					// system, before the instance is stored.
					AddAppInstanceRequest addAppInstanceRequest = msg.getAddAppInstanceRequest();

					AddAppInstanceResponse.Builder bAddAppInstanceResponse = AddAppInstanceResponse.newBuilder();
					try {
						bAddAppInstanceResponse.setAppName(addAppInstanceRequest.getAppInstance().getAppName());

						JAGroup jaGroup = jaGroupDao.getGroup(addAppInstanceRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + addAppInstanceRequest.getGroupCode() + " isn't found!");

						AppInstance appInstance = addAppInstanceRequest.getAppInstance();
						String appName = appInstance.getAppName();
						String appDesc = appInstance.getAppDesc();
						String appPath = appInstance.getAppPath();
						if (!new File(appPath).exists())
							throw new Exception("App Path: " + appPath + " isn't exist!");
						int appType = appInstance.getAppType();
						boolean defaultActive = appInstance.getActive();

						// On success the reply lists every instance found with an empty keyword
						// and echoes that empty keyword.
						if (jaAppInstanceDao.addAppInstance(appName, appDesc, appPath, appType, defaultActive)) {
							bAddAppInstanceResponse.setStatus(0);

							String keyword = "";
							List<JAAppInstance> appInstances = jaAppInstanceDao.searchAppInstance(keyword);
							for (JAAppInstance jaAppInstance : appInstances) {
								AppInstance.Builder bAppInstanceInfo = AppInstance.newBuilder()
										.setId(jaAppInstance.getId())
										.setAppName(jaAppInstance.getAppName())
										.setAppDesc(jaAppInstance.getAppDesc())
										.setAppType(jaAppInstance.getAppType())
										.setAppPath(jaAppInstance.getAppPath())
										.setActive(jaAppInstance.isDefaultActive());

								bAddAppInstanceResponse.addAppInstance(bAppInstanceInfo);
							}
							bAddAppInstanceResponse.setKeyword(keyword);
						} else
							bAddAppInstanceResponse.setStatus(2)
									.setRemarks("Add AppInstance is failed!");
					} catch (Exception e) {
						bAddAppInstanceResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.ADD_APP_INSTANCE_RESPONSE)
							.setAddAppInstanceResponse(bAddAppInstanceResponse);
					ctx.writeAndFlush(bJAMessage.build());

				} else if (msg.getJaMessageType().equals(JAMessage.Type.EDIT_APP_INSTANCE_REQUEST)) {
					// Runs the same group and path checks as add, then updates the row with the id
					// taken from the request.
					EditAppInstanceRequest editAppInstanceRequest = msg.getEditAppInstanceRequest();

					EditAppInstanceResponse.Builder bEditAppInstanceResponse = EditAppInstanceResponse.newBuilder();
					try {
						bEditAppInstanceResponse.setAppName(editAppInstanceRequest.getAppInstance().getAppName());

						JAGroup jaGroup = jaGroupDao.getGroup(editAppInstanceRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + editAppInstanceRequest.getGroupCode() + " isn't found!");

						AppInstance appInstance = editAppInstanceRequest.getAppInstance();
						long id = appInstance.getId();
						String appName = appInstance.getAppName();
						String appDesc = appInstance.getAppDesc();
						String appPath = appInstance.getAppPath();
						if (!new File(appPath).exists())
							throw new Exception("App Path: " + appPath + " isn't exist!");
						int appType = appInstance.getAppType();
						boolean defaultActive = appInstance.getActive();

						if (jaAppInstanceDao.update(id, appName, appDesc, appPath, appType, defaultActive)) {
							bEditAppInstanceResponse.setStatus(0);

							String keyword = "";
							List<JAAppInstance> appInstances = jaAppInstanceDao.searchAppInstance(keyword);
							for (JAAppInstance jaAppInstance : appInstances) {
								AppInstance.Builder bAppInstanceInfo = AppInstance.newBuilder()
										.setId(jaAppInstance.getId())
										.setAppName(jaAppInstance.getAppName())
										.setAppDesc(jaAppInstance.getAppDesc())
										.setAppType(jaAppInstance.getAppType())
										.setAppPath(jaAppInstance.getAppPath())
										.setActive(jaAppInstance.isDefaultActive());

								bEditAppInstanceResponse.addAppInstance(bAppInstanceInfo);
							}
							bEditAppInstanceResponse.setKeyword(keyword);
						} else
							bEditAppInstanceResponse.setStatus(2)
									.setRemarks("Edit AppInstance is failed!");
					} catch (Exception e) {
						bEditAppInstanceResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.EDIT_APP_INSTANCE_RESPONSE)
							.setEditAppInstanceResponse(bEditAppInstanceResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.DELETE_APP_INSTANCE_REQUEST)) {
					// Deletes by id with no group or path check. The app name in the reply only
					// echoes the request.
					DeleteAppInstanceRequest deleteAppInstanceRequest = msg.getDeleteAppInstanceRequest();

					DeleteAppInstanceResponse.Builder bDeleteAppInstanceResponse = DeleteAppInstanceResponse.newBuilder();
					try {
						bDeleteAppInstanceResponse.setAppName(deleteAppInstanceRequest.getAppName());

						if (jaAppInstanceDao.delete(deleteAppInstanceRequest.getId())) {
							bDeleteAppInstanceResponse.setStatus(0);

							String keyword = "";
							List<JAAppInstance> appInstances = jaAppInstanceDao.searchAppInstance(keyword);
							for (JAAppInstance jaAppInstance : appInstances) {
								AppInstance.Builder bAppInstanceInfo = AppInstance.newBuilder()
										.setId(jaAppInstance.getId())
										.setAppName(jaAppInstance.getAppName())
										.setAppDesc(jaAppInstance.getAppDesc())
										.setAppType(jaAppInstance.getAppType())
										.setAppPath(jaAppInstance.getAppPath())
										.setActive(jaAppInstance.isDefaultActive());

								bDeleteAppInstanceResponse.addAppInstance(bAppInstanceInfo);
							}
							bDeleteAppInstanceResponse.setKeyword(keyword);
						} else
							bDeleteAppInstanceResponse.setStatus(2)
									.setRemarks("Delete AppInstance is failed!");
					} catch (Exception e) {
						bDeleteAppInstanceResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.DELETE_APP_INSTANCE_RESPONSE)
							.setDeleteAppInstanceResponse(bDeleteAppInstanceResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.APP_INSTANCE_LIST_REQUEST)) {
					AppInstanceListRequest appInstanceListRequest = msg.getAppInstanceListRequest();

					AppInstanceListResponse.Builder bAppInstanceListResponse = AppInstanceListResponse.newBuilder();
					try {
						// Lists instances matching the request's keyword; status 0 is set only
						// after all of them are converted.
						List<JAAppInstance> appInstances = jaAppInstanceDao.searchAppInstance(appInstanceListRequest.getKeyword());
						for (JAAppInstance jaAppInstance : appInstances) {
							AppInstance.Builder bAppInstanceInfo = AppInstance.newBuilder()
									.setId(jaAppInstance.getId())
									.setAppName(jaAppInstance.getAppName())
									.setAppDesc(jaAppInstance.getAppDesc())
									.setAppType(jaAppInstance.getAppType())
									.setAppPath(jaAppInstance.getAppPath())
									.setActive(jaAppInstance.isDefaultActive());

							bAppInstanceListResponse.addAppInstance(bAppInstanceInfo);
						}

						bAppInstanceListResponse.setStatus(0);
					} catch (Exception e) {
						bAppInstanceListResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.APP_INSTANCE_LIST_RESPONSE)
							.setAppInstanceListResponse(bAppInstanceListResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.ADD_APP_SCRIPT_REQUEST)) {
					// Checks run in this order: the group code, that the script path exists on the
					// agent, and that the named app instance exists. The script is then stored
					// under that instance's id.
					AddAppScriptRequest addAppScriptRequest = msg.getAddAppScriptRequest();

					AddAppScriptResponse.Builder bAddAppScriptResponse = AddAppScriptResponse.newBuilder();
					try {
						bAddAppScriptResponse.setScriptName(addAppScriptRequest.getAppScript().getScriptName());

						JAGroup jaGroup = jaGroupDao.getGroup(addAppScriptRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + addAppScriptRequest.getGroupCode() + " isn't found!");

						AppScript appScript = addAppScriptRequest.getAppScript();
						String scriptName = appScript.getScriptName();
						String scriptDesc = appScript.getScriptDesc();
						String scriptPath = appScript.getScriptPath();
						if (!new File(scriptPath).exists())
							throw new Exception("Script Path: " + scriptPath + " isn't exist!");
						String scriptType = appScript.getScriptType();
						String appName = appScript.getAppName();
						JAAppInstance jaAppInstance = jaAppInstanceDao.getAppInstance(appName);
						if (jaAppInstance==null)
							throw new Exception("App Instance Name: " + appName + " isn't found!");

						if (jaAppScriptDao.add(scriptName, scriptDesc, scriptType, scriptPath, jaAppInstance.getId())) {
							bAddAppScriptResponse.setStatus(0);

							String keyword = "";
							// The refreshed list holds only scripts of the same instance, each
							// labelled with the requested app name.
							List<JAAppScript> appScripts = jaAppScriptDao.searchAppScripts(jaAppInstance.getId(), keyword);
							for (JAAppScript jaAppScript : appScripts) {
								AppScript.Builder bAppScriptInfo = AppScript.newBuilder()
										.setId(jaAppScript.getId())
										.setScriptName(jaAppScript.getScriptName())
										.setScriptDesc(jaAppScript.getScriptDesc())
										.setScriptType(jaAppScript.getScriptType())
										.setScriptPath(jaAppScript.getScriptPath())
										.setAppName(appName);

								bAddAppScriptResponse.addAppScript(bAppScriptInfo);
							}
							bAddAppScriptResponse.setKeyword(keyword);
						} else
							bAddAppScriptResponse.setStatus(2)
									.setRemarks("Add AppScript is failed!");
					} catch (Exception e) {
						bAddAppScriptResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.ADD_APP_SCRIPT_RESPONSE)
							.setAddAppScriptResponse(bAddAppScriptResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.EDIT_APP_SCRIPT_REQUEST)) {
					EditAppScriptRequest editAppScriptRequest = msg.getEditAppScriptRequest();

					EditAppScriptResponse.Builder bEditAppScriptResponse = EditAppScriptResponse.newBuilder();
					try {
						bEditAppScriptResponse.setScriptName(editAppScriptRequest.getAppScript().getScriptName());

						JAGroup jaGroup = jaGroupDao.getGroup(editAppScriptRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + editAppScriptRequest.getGroupCode() + " isn't found!");

						// Runs the same checks as add, then updates the script with the request's
						// id and may move it to the named instance.
						AppScript appScript = editAppScriptRequest.getAppScript();
						long id = appScript.getId();
						String scriptName = appScript.getScriptName();
						String scriptDesc = appScript.getScriptDesc();
						String scriptPath = appScript.getScriptPath();
						if (!new File(scriptPath).exists())
							throw new Exception("Script Path: " + scriptPath + " isn't exist!");
						String scriptType = appScript.getScriptType();
						String appName = appScript.getAppName();
						JAAppInstance jaAppInstance = jaAppInstanceDao.getAppInstance(appName);
						if (jaAppInstance==null)
							throw new Exception("App Instance Name: " + appName + " isn't found!");

						if (jaAppScriptDao.update(id, scriptName, scriptDesc, scriptType, scriptPath, jaAppInstance.getId())) {
							bEditAppScriptResponse.setStatus(0);

							String keyword = "";
							List<JAAppScript> appScripts = jaAppScriptDao.searchAppScripts(jaAppInstance.getId(), keyword);
							for (JAAppScript jaAppScript : appScripts) {
								AppScript.Builder bAppScriptInfo = AppScript.newBuilder()
										.setId(jaAppScript.getId())
										.setScriptName(jaAppScript.getScriptName())
										.setScriptDesc(jaAppScript.getScriptDesc())
										.setScriptType(jaAppScript.getScriptType())
										.setScriptPath(jaAppScript.getScriptPath())
										.setAppName(appName);

								bEditAppScriptResponse.addAppScript(bAppScriptInfo);
							}
							bEditAppScriptResponse.setKeyword(keyword);
						} else
							bEditAppScriptResponse.setStatus(2)
									.setRemarks("Edit AppScript is failed!");
					} catch (Exception e) {
						bEditAppScriptResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.EDIT_APP_SCRIPT_RESPONSE)
							.setEditAppScriptResponse(bEditAppScriptResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.DELETE_APP_SCRIPT_REQUEST)) {
					DeleteAppScriptRequest deleteAppScriptRequest = msg.getDeleteAppScriptRequest();

					DeleteAppScriptResponse.Builder bDeleteAppScriptResponse = DeleteAppScriptResponse.newBuilder();
					try {
						bDeleteAppScriptResponse.setScriptName(deleteAppScriptRequest.getScriptName());

						// The script is loaded before the deletion to learn its instance id, which
						// the refreshed list needs afterwards. The app name stays empty if that
						// instance isn't found.
						JAAppScript appScript = jaAppScriptDao.getJAAppScript(deleteAppScriptRequest.getId());
						String appName = "";
						JAAppInstance jaAppInstance = jaAppInstanceDao.getAppInstance(appScript.getInstanceId());
						if (jaAppInstance!=null) {
							appName = jaAppInstance.getAppName();
						}

						if (jaAppScriptDao.delete(deleteAppScriptRequest.getId())) {
							bDeleteAppScriptResponse.setStatus(0);

							String keyword = "";
							List<JAAppScript> appScripts = jaAppScriptDao.searchAppScripts(appScript.getInstanceId(), keyword);
							for (JAAppScript jaAppScript : appScripts) {
								AppScript.Builder bAppScriptInfo = AppScript.newBuilder()
										.setId(jaAppScript.getId())
										.setScriptName(jaAppScript.getScriptName())
										.setScriptDesc(jaAppScript.getScriptDesc())
										.setScriptType(jaAppScript.getScriptType())
										.setScriptPath(jaAppScript.getScriptPath())
										.setAppName(appName);

								bDeleteAppScriptResponse.addAppScript(bAppScriptInfo);
							}
							bDeleteAppScriptResponse.setKeyword(keyword);
						} else
							bDeleteAppScriptResponse.setStatus(2)
									.setRemarks("Delete AppScript is failed!");
					} catch (Exception e) {
						bDeleteAppScriptResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.DELETE_APP_SCRIPT_RESPONSE)
							.setDeleteAppScriptResponse(bDeleteAppScriptResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.APP_SCRIPT_LIST_REQUEST)) {
					AppScriptListRequest appScriptListRequest = msg.getAppScriptListRequest();

					AppScriptListResponse.Builder bAppScriptListResponse = AppScriptListResponse.newBuilder();
					try {
						// Lists scripts of one instance that match the keyword, looking up each
						// script's app name by its instance id.
						List<JAAppScript> appScripts = jaAppScriptDao.searchAppScripts(appScriptListRequest.getAppInstanceId(), appScriptListRequest.getKeyword());
						for (JAAppScript jaAppScript : appScripts) {
							AppScript.Builder bAppScriptInfo = AppScript.newBuilder()
									.setId(jaAppScript.getId())
									.setScriptName(jaAppScript.getScriptName())
									.setScriptDesc(jaAppScript.getScriptDesc())
									.setScriptType(jaAppScript.getScriptType())
									.setScriptPath(jaAppScript.getScriptPath());

							JAAppInstance jaAppInstance = jaAppInstanceDao.getAppInstance(jaAppScript.getInstanceId());
							if (jaAppInstance!=null)
								bAppScriptInfo.setAppName(jaAppInstance.getAppName());

							bAppScriptListResponse.addAppScript(bAppScriptInfo);
						}

						bAppScriptListResponse.setStatus(0);
					} catch (Exception e) {
						bAppScriptListResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.APP_SCRIPT_LIST_RESPONSE)
							.setAppScriptListResponse(bAppScriptListResponse);
					ctx.writeAndFlush(bJAMessage.build());
				} else if (msg.getJaMessageType().equals(JAMessage.Type.EDIT_APP_CONFIG_REQUEST)) {
					// Merges a partial AppConfig into the group's stored one: a field changes only
					// when the request has it set. A group without a config starts from JAServer
					// defaults with both daily jobs disabled. Turning a daily job on or off
					// reschedules or removes it in JAServer at once, before the config is saved.
					EditAppConfigRequest editAppConfigRequest = msg.getEditAppConfigRequest();

					EditAppConfigResponse.Builder bAppConfigResponse = EditAppConfigResponse.newBuilder();
					try {
						JAGroup jaGroup = jaGroupDao.getGroup(editAppConfigRequest.getGroupCode());
						if (jaGroup==null)
							throw new Exception("GroupCode: " + editAppConfigRequest.getGroupCode() + " isn't found!");

						JAAppConfig dbAppConfig = jaAppConfigDao.getAppConfigByGroupId(jaGroup.getId());
						JAMessage.AppConfig.Builder bAppConfig = null;

						// isNew decides both the starting builder and, at save time, whether the
						// row is inserted or updated.
						boolean isNew = dbAppConfig==null;
						if (isNew) {
							dbAppConfig = new JAAppConfig();
							dbAppConfig.setGroupId(jaGroup.getId());
							bAppConfig = JAMessage.AppConfig.newBuilder()
									.setMaxUser(JAServer.DEFAULT_MAX_USER)
									.setMaxIP(JAServer.DEFAULT_MAX_IP)
									.setEnableDailyStartProcess(false)
									.setDailyStartProcess(JAServer.DEFAULT_DAILY_START_JONEC_PROCESS)
									.setEnableDailyHousekeepingDataLog(false)
									.setDailyHousekeepingDataLog(JAServer.DEFAULT_DAILY_HOUSEKEEPING_DATA_LOG);
						} else
							bAppConfig = JAMessage.AppConfig.parseFrom(dbAppConfig.getData()).toBuilder();


						// Each optional field is tested with its has-method, so a field the
						// request leaves unset keeps its stored or default value.
						JAMessage.AppConfig editAppConfig = editAppConfigRequest.getAppConfig();
						if (editAppConfig.hasMaxUser())
							bAppConfig.setMaxUser(editAppConfig.getMaxUser());

						if (editAppConfig.hasMaxIP())
							bAppConfig.setMaxIP(editAppConfig.getMaxIP());

						// Enabling uses the requested time if one is given, else the time already
						// in bAppConfig. This block runs before the time is copied into bAppConfig
						// below, which is why the choice is explicit. Example: enabling with no
						// time reschedules the job at the stored or default time.
						if (editAppConfig.hasEnableDailyStartProcess()) {
							bAppConfig.setEnableDailyStartProcess(editAppConfig.getEnableDailyStartProcess());
							if (editAppConfig.getEnableDailyStartProcess())
								jaServer.rescheduleJobDailyStartProcess(new Date(editAppConfig.hasDailyStartProcess()
										? editAppConfig.getDailyStartProcess() : bAppConfig.getDailyStartProcess()));
							else
								jaServer.removescheduleJobDailyStartProcess();
						}

						// A new time sent without the enable flag is stored but doesn't reschedule
						// the running job.
						if (editAppConfig.hasDailyStartProcess())
							bAppConfig.setDailyStartProcess(editAppConfig.getDailyStartProcess());

						if (editAppConfig.hasEnableDailyHousekeepingDataLog()) {
							bAppConfig.setEnableDailyHousekeepingDataLog(editAppConfig.getEnableDailyHousekeepingDataLog());
							if (editAppConfig.getEnableDailyHousekeepingDataLog())
								jaServer.rescheduleJobDailyBackupDataLog(new Date(editAppConfig.hasDailyHousekeepingDataLog()
										? editAppConfig.getDailyHousekeepingDataLog() : bAppConfig.getDailyHousekeepingDataLog()));
							else
								jaServer.removescheduleJobDailyBackupDataLog();
						}

						if (editAppConfig.hasDailyHousekeepingDataLog())
							bAppConfig.setDailyHousekeepingDataLog(editAppConfig.getDailyHousekeepingDataLog());

						// The whole merged config replaces the stored bytes.
						dbAppConfig.setData(bAppConfig.build().toByteArray());

						boolean ret = isNew?jaAppConfigDao.addAppConfig(dbAppConfig):jaAppConfigDao.updateAppConfig(dbAppConfig);
						if (ret) {
							bAppConfigResponse.setStatus(0);

							// The reply is rebuilt from the config read back after saving, not
							// from the builder in memory.
							dbAppConfig = jaAppConfigDao.getAppConfigByGroupId(jaGroup.getId());
							bAppConfig = JAMessage.AppConfig.parseFrom(dbAppConfig.getData()).toBuilder();

							bAppConfigResponse.setAppConfig(bAppConfig);
						} else
							bAppConfigResponse.setStatus(2)
									.setRemarks("Edit App Config is failed!");
					} catch (Exception e) {
						bAppConfigResponse.setStatus(1)
								.setRemarks("Error: " + e.getMessage());
						logger.error(e.getMessage(), e);
					}
					JAMessage.Builder bJAMessage = JAMessage.newBuilder()
							.setSendingTime(new Date().getTime())
							.setJaMessageType(JAMessage.Type.EDIT_APP_CONFIG_RESPONSE)
							.setEditAppConfigResponse(bAppConfigResponse);
					ctx.writeAndFlush(bJAMessage.build());
				}
			} else {
				// An unknown session is answered as a LOGOUT with status 1, and the channel stays
				// open. The warning logs the rejected session id and the caller's IP.
				Logout.Builder bLogoutReply = Logout.newBuilder()
						.setReplyStatus(1)
						.setRemarks("Invalid Session!");

				JAMessage.Builder bJAMessage = JAMessage.newBuilder()
						.setSendingTime(new Date().getTime())
						.setJaMessageType(JAMessage.Type.LOGOUT)
						.setLogout(bLogoutReply);
				ctx.writeAndFlush(bJAMessage.build());

				logger.warn("Invalid sessionId => " + msg.getSessionId() + " from IP: " + ip);
			}
		}

		if (close) {
			// Closes at once rather than through closeOnFlush; the exit command writes no reply of
			// its own.
			ctx.close();
		}
	}

	/**
	 * Both passwords are passed to the DAO as the client sent them.
	 */
	private boolean changePassword(String userId, String oldPassword, String newPassword) {
		return jaUserDao.changePassword(userId, oldPassword, newPassword);
	}

	// only an admin or a super admin manages users, and only those whose user type is at most his own
	private boolean hasRights(String userId, int userType) {
		// Example: a requester whose type equals USER_TYPE_ADMIN may manage users of that type or
		// lower, but not a higher type. A requester below USER_TYPE_ADMIN, or one whose id isn't
		// found, is refused for any target.
		JAUser reqUser = jaUserDao.getUser(userId);
		return reqUser!=null && reqUser.getUserType()>=JAServer.USER_TYPE_ADMIN && userType<=reqUser.getUserType();
	}

	/**
	 * Called only for an authenticated user during logon; a true result skips the allowed-IP
	 * lookup.
	 */
	private boolean bypassCheckIP(JAUser jaUser) {
		boolean ret = false;

		// a user who must change password bypasses the IP check only while the group has no registered IP
		if (jaUser.isNeedChangePassword())
			ret = jaipDao.getJAIPs(jaUser.getGroupId()).size() == 0;

		return ret;
	}

	/**
	 * Returns JAServer's result for removing the session identified by this user id and session
	 * id.
	 */
	private boolean logout(String userId, String sessionId, String reason) {
		return jaServer.removeSession(userId, sessionId);
	}

	/**
	 * Authentication is delegated to the DAO; a null result is treated as a rejected logon.
	 */
	private JAUser logon(String userId, String password) {
		return jaUserDao.authenticate(userId, password);
	}
}
