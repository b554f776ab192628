/*
 * Runs the agent as one shared server object that starts and stops three network proxies and a
 * Quartz-based cron trigger, launches external scripts as JONECProcess tasks, and relays their
 * output to connected Netty channels. Process records and their listener channel groups live in
 * two static maps under the same "appName.procName" key, so a process must be put in
 * mapJonecProcess and given a group in jpChannelMaps before its output can be published. The class
 * also seeds and reads app instance and script records through DAOs, and tracks login sessions in
 * memory. Housekeeping zips an instance's data and log directories into versioned archives and
 * keeps a per-day history file.
 */
package id.co.cynonex.jonec.agent.service.engine;

import id.co.cynonex.jonec.agent.bean.JAAppInstance;
import id.co.cynonex.jonec.agent.bean.JAAppScript;
import id.co.cynonex.jonec.agent.bean.JAAuditEvent;
import id.co.cynonex.jonec.agent.dao.impl.JAAppInstanceDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAppScriptDaoImpl;
import id.co.cynonex.jonec.agent.dao.impl.JAAuditEventDaoImpl;
import id.co.cynonex.jonec.agent.dao.intf.JAAppInstanceDao;
import id.co.cynonex.jonec.agent.dao.intf.JAAppScriptDao;
import id.co.cynonex.jonec.agent.dao.intf.JAAuditEventDao;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppInstance;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.AppScript;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.HouseKeepingInfo;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage.HouseKeepingInfoList;
import id.co.cynonex.jonec.agent.service.engine.ex.ProcessNotFoundException;
import id.co.cynonex.jonec.agent.service.engine.ex.ProcessStatusStopException;
import id.co.cynonex.jonec.agent.service.engine.proxy.filetransfer.FTServer;
import id.co.cynonex.jonec.agent.service.engine.proxy.jonec.JONECGatewayProxy;
import id.co.cynonex.jonec.agent.service.engine.proxy.rsa.RSAGatewayProxy;
import id.co.cynonex.jonec.agent.service.engine.scheduler.CronTriggerBackupData;
import id.co.cynonex.jonec.agent.util.ZipDirectory;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * Top class of JONEC Agent 
 */
public class JAServer implements ProcessOutputSubscriber {
	
	// Properties
	public static String LOG_PATH; 
	/**
	 * These settings are filled once by the static block below from ja_server.properties, and are
	 * read by start() and the process and housekeeping code.
	 */
	public static int RSA_AGENT_PORT; 
	public static int JONEC_TYPE; 
	public static int JONEC_AGENT_PORT; 
	public static String JONEC_PATH; 
	public static int FT_AGENT_PORT;
	public static String RSA_GATEWAY_IPS;
	public static boolean ENABLE_BACKUP_DAILY;
	public static String CRON_BACKUP_DAILY;
	
	// Dir
	public static String LOG_DIR = "logs";
	public static String DATA_DIR = "data";
	public static String BACKUP_DIR = "backup";


	/**
	 * Set by the static block from SystemUtils; any OS that is neither Windows nor Unix leaves
	 * OS_TYPE at its default 0, which equals OS_TYPE_WINDOWS, and leaves OS_PREFIX null.
	 */
	public static int OS_TYPE;
	public static String OS_PREFIX;
	/**
	 * Script types are compared to these names case-insensitively when sorting scripts into the
	 * ELTService group and the JONECStartup group.
	 */
	public static String JONEC_PROC_NAME_ELT_SERVICE = "ELTService";
	public static String JONEC_PROC_NAME_JONEC_STARTUP = "JONECStartup";
	
	public static final int OS_TYPE_WINDOWS = 0x0;
	public static final int OS_TYPE_UNIX = 0x1;
	
	/* EVENT MESSAGE TYPE */
	
	public static final int MESSAGE_TYPE_OUT = 0x0;
	public static final int MESSAGE_TYPE_ERROR = 0x1;
	public static final int MESSAGE_TYPE_COMMAND = 0x2;
	/**
	 * publish() sends messages of this type as a start/stop status with an audit record; every
	 * other type is sent as plain process output.
	 */
	public static final int MESSAGE_TYPE_SYSTEM = 0x3; 
	
	/* USER TYPE */
	public static final int USER_TYPE_USER = 0x0;
	public static final int USER_TYPE_ADMIN = 0x1;
	public static final int USER_TYPE_SUPER_ADMIN = 0x2;
		
	/* EVENT_TYPE */
	/* LOGON MODULE */
	public static final String EVENT_LOGON = "LOGON";
	public static final String EVENT_LOGON_SUCCESS = "LOGON_SUCCESS";
	public static final String EVENT_LOGON_FAILED = "LOGON_FAILED";
	public static final String EVENT_LOGOUT = "LOGOUT";
	public static final String EVENT_LOGOUT_SUCCESS = "LOGOUT_SUCCESS";
	public static final String EVENT_LOGOUT_FAILED = "LOGOUT_FAILED";
	public static final String EVENT_CHANGE_PASSWORD = "CHANGE_PASSWORD";
	public static final String EVENT_CHANGE_PASSWORD_SUCCESS = "CHANGE_PASSWORD_SUCCESS";
	public static final String EVENT_CHANGE_PASSWORD_FAILED = "CHANGE_PASSWORD_FAILED";

	/* JONEC BRIDGE MODULE */
	public static final String EVENT_SEND_JONEC_COMMAND = "SEND_JONEC_COMMAND";

	/* JONEC PROCESS MODULE */
	public static final String EVENT_ELTSERVICE_PROCESS = "ELTSERVICE_PROCESS";
	public static final String EVENT_START_ELTSERVICE_PROCESS = "START_ELTSERVICE_PROCESS";
	public static final String EVENT_START_ELTSERVICE_PROCESS_SUCCESS = "START_ELTSERVICE_PROCESS_SUCCESS";
	public static final String EVENT_START_ELTSERVICE_PROCESS_FAILED = "START_ELTSERVICE_PROCESS_FAILED";
	
	public static final String EVENT_STOP_ELTSERVICE_PROCESS = "STOP_ELTSERVICE_PROCESS";
	public static final String EVENT_STOP_ELTSERVICE_PROCESS_SUCCESS = "STOP_ELTSERVICE_PROCESS_SUCCESS";
	public static final String EVENT_STOP_ELTSERVICE_PROCESS_FAILED = "STOP_ELTSERVICE_PROCESS_FAILED";
	
	public static final String EVENT_JONEC_STARTUP_PROCESS = "JONEC_STARTUP_PROCESS";
	public static final String EVENT_START_JONEC_STARTUP_PROCESS = "START_JONEC_STARTUP_PROCESS";
	public static final String EVENT_START_JONEC_STARTUP_PROCESS_SUCCESS = "START_JONEC_STARTUP_PROCESS_SUCCESS";
	public static final String EVENT_START_JONEC_STARTUP_PROCESS_FAILED = "START_JONEC_STARTUP_PROCESS_FAILED";
	public static final String EVENT_STOP_JONEC_STARTUP_PROCESS = "STOP_JONEC_STARTUP_PROCESS";
	public static final String EVENT_STOP_JONEC_STARTUP_PROCESS_SUCCESS = "STOP_JONEC_STARTUP_PROCESS_SUCCESS";
	public static final String EVENT_STOP_JONEC_STARTUP_PROCESS_FAILED = "STOP_JONEC_STARTUP_PROCESS_FAILED";
	
	/* HOUSEKEEPING MODULE */
	public static final String EVENT_HOUSEKEEPING = "HOUSEKEEPING";
	public static final String EVENT_HOUSEKEEPING_SUCCESS = "HOUSEKEEPING_SUCCESS";
	public static final String EVENT_HOUSEKEEPING_FAILED = "HOUSEKEEPING_FAILED";

	
	/**
	 * A single character built from code 0, held as a one-character String.
	 */
	public static final String MESSAGE_SEPARATOR = String.valueOf((char) 0x0);
	
	
	// Variable 
	private final JONECGatewayProxy jonecGatewayProxy;
	private final RSAGatewayProxy rsaGatewayProxy;
	private final FTServer ftGatewayProxy;
	/**
	 * Keyed by generateKeyProcess, for example "JONEC_01.ELTService"; starting a process again
	 * under the same key replaces the old entry.
	 */
	private static final ConcurrentMap<String, JONECProcess> mapJonecProcess = new ConcurrentHashMap<String, JONECProcess>();
	/**
	 * Each started JONECProcess runs on this pool, so at most 10 run at the same time and any
	 * further ones wait in its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(10);
	/**
	 * Holds, under the same key as mapJonecProcess, the channels that receive one process's
	 * output; publish() looks its group up here.
	 */
	private static final ConcurrentMap<String, ChannelGroup> jpChannelMaps = new ConcurrentHashMap<String, ChannelGroup>();
	/**
	 * Keyed by session id, not by user id; createSession keeps it to at most one session per user.
	 */
	private static final ConcurrentMap<String, Session> sessionMaps = new ConcurrentHashMap<String, Session>();
	/**
	 * Channels added by addToTrayChannelGroup; their members are copied into each group made by
	 * the scheduler start path, so those clients get that process's output.
	 */
	private static final ChannelGroup trayGroup = new DefaultChannelGroup("tray-group", GlobalEventExecutor.INSTANCE);
	
	public static final int DEFAULT_MAX_USER = 3;
	public static final int DEFAULT_MAX_IP = 3;
	public static final long DEFAULT_DAILY_START_JONEC_PROCESS = 0l;
	/**
	 * 3600 s × 15 × 1000 gives 54,000,000 ms, which is 15 hours.
	 */
	public static final long DEFAULT_DAILY_HOUSEKEEPING_DATA_LOG = (3600l * 15l) * 1000l;

	private final JAAuditEventDao jaAuditEventDao = new JAAuditEventDaoImpl();
	private final JAAppInstanceDao jaAppInstanceDao = new JAAppInstanceDaoImpl();
	private final JAAppScriptDao jaAppScriptDao = new JAAppScriptDaoImpl();
	
	/**
	 * Left null if the constructor fails to create the trigger; startCronTrigger then catches the
	 * resulting exception and returns false.
	 */
	private CronTriggerBackupData cronTriggerBackupData;
	private static final Logger logger = LogManager.getLogger(JAServer.class);
	
	private static JAServer singleton;
	
	
	static {
		// Only IOException is caught here, so a missing property key, where trim() runs on null,
		// or a bad number fails class initialization instead.
		try {

            // try to resolve real os type
            if (SystemUtils.IS_OS_WINDOWS) {
				OS_TYPE = OS_TYPE_WINDOWS;
				OS_PREFIX = "win";
			} else if (SystemUtils.IS_OS_UNIX) {
				OS_TYPE = OS_TYPE_UNIX;
				OS_PREFIX = "linux";
			} else {
                logger.warn("Failed resolve OS Type!");
            }
            
            InputStream input = null;
            
            try {
            	// The working-directory file is tried first; only if opening it throws is the same
            	// name read from the classpath.
            	input = new FileInputStream("ja_server.properties");
            } catch(Exception e) {
            	logger.warn("Failed load file config from file => " + e.getMessage());
            	try {
            		input = JAServer.class.getClassLoader().getResourceAsStream("ja_server.properties");
            	} catch (Exception ee) {
            		logger.warn("Failed load file config from resource => " + ee.getMessage());
				}
            }
            
            Properties prop = new Properties();

 
    		// A null stream is only reported, and prop.load then runs with it.
    		if (input == null) {
    	            System.out.println("Sorry, unable to find ja_server.properties");
    		}
 
    		//load the properties file
    		prop.load(input);
    		input.close();
    		// Every value is trimmed before parsing except jonec_path, which is kept as written.
    		RSA_AGENT_PORT = Integer.parseInt(prop.getProperty("rsa_port").trim());
    		RSA_GATEWAY_IPS= prop.getProperty("rsa_gateway").trim();
    		JONEC_TYPE = Integer.parseInt(prop.getProperty("jonec_type").trim());
    		JONEC_PATH = prop.getProperty("jonec_path");
    		JONEC_AGENT_PORT = Integer.parseInt(prop.getProperty("jonec_port").trim());
    		FT_AGENT_PORT = Integer.parseInt(prop.getProperty("ft_port").trim());
    		ENABLE_BACKUP_DAILY = Boolean.parseBoolean(prop.getProperty("enable_backup_daily").trim());
    		CRON_BACKUP_DAILY = prop.getProperty("cron_backup_daily").trim();
    		
        } catch (IOException ex) {
            ex.printStackTrace();
        } 
	}
	
	/**
	 * Lazy singleton; synchronized so that concurrent first calls still create only one JAServer.
	 */
	public synchronized static JAServer getInstance() {
		if (singleton == null) {
			singleton = new JAServer();
		}
		
		return singleton;
	}
	
	/**
	 * Only builds the proxies and the trigger; nothing listens or is scheduled until start() runs.
	 */
	protected JAServer() {
		jonecGatewayProxy = new JONECGatewayProxy();
		rsaGatewayProxy = new RSAGatewayProxy();
		ftGatewayProxy = new FTServer();
		try {
			cronTriggerBackupData = new CronTriggerBackupData();
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
	}

	
	/**
	 * Returns only the cron trigger's result, so true means every proxy started and the trigger's
	 * job was added and run; an exception from any proxy skips the proxies after it and the
	 * trigger, and start() returns false.
	 */
	public boolean start() {
		boolean ret = false;
		
		// A JONEC_TYPE of 0 is logged as 32 bit and any other value as 64 bit.
		logger.info("JONEC_TYPE: " + (JONEC_TYPE == 0 ? "32 bit" : "64 bit"));
		logger.info("JONEC_PATH: " + JONEC_PATH);
		logger.info("JONEC_AGENT_PORT: " + JONEC_AGENT_PORT);
		logger.info("RSA_GATEWAY_IPS: " + RSA_GATEWAY_IPS);
		logger.info("RSA_AGENT_PORT: " + RSA_AGENT_PORT);
		logger.info("FT_AGENT_PORT: " + FT_AGENT_PORT);
		logger.info("ENABLE_BACKUP_DAILY: " + ENABLE_BACKUP_DAILY);
		logger.info("CRON_BACKUP_DAILY: " + CRON_BACKUP_DAILY);	
		logger.info("OS_TYPE: " + OS_TYPE);
		logger.info("OS_PREFIX: " + OS_PREFIX);

		try {
			logger.info("Starting JONEC Gateway Proxy....");
			jonecGatewayProxy.startProxy();
			
			logger.info("Starting RSA Gateway Proxy....");
			rsaGatewayProxy.startProxy();

			logger.info("Starting File Transfer Gateway Proxy....");
			ftGatewayProxy.startProxy();
			
			logger.info("Starting Cron Trigger....");
			ret = startCronTrigger();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// Runs even when a proxy failed to start, so the seed records are always checked for.
		initApp();
		
		return ret;
	}
	
	/**
	 * Seeds one Windows app instance with two scripts, ELTService and JonecStartup, but only when
	 * the store holds no app instance at all, so later starts keep whatever was stored.
	 */
	private void initApp() {
		if(jaAppInstanceDao.getAllAppInstance().size() == 0) {
			String appName = "JONEC_01";
			String appDesc = "JONEC Main DC"; 
			String appPath = "F:\\work\\idx\\jonec_agent\\JONEC 71 - VB";
			int appType = OS_TYPE_WINDOWS;
			boolean defaultActive = true;
			jaAppInstanceDao.addAppInstance(appName, appDesc, appPath, appType, defaultActive);
			
			// The instance is read back by name to get its stored id, which both script rows are
			// linked to.
			JAAppInstance appInstance = jaAppInstanceDao.getAppInstance(appName);
			
			String scriptName = "ELTService";
			String scriptDesc = "ELTService Process";
			String scriptType = JONEC_PROC_NAME_ELT_SERVICE;
			String scriptPath = appPath + "\\win32\\bin\\ELTService.bat";
			jaAppScriptDao.add(scriptName, scriptDesc, scriptType, scriptPath, appInstance.getId());
			
			scriptName = "JonecStartup";
			scriptDesc = "Jonec Startup Process";
			scriptType = JONEC_PROC_NAME_JONEC_STARTUP;
			scriptPath = appPath + "\\win32\\bin\\JonecStartup.bat";
			jaAppScriptDao.add(scriptName, scriptDesc, scriptType, scriptPath, appInstance.getId());
		}
	}
	
    /**
     * Stops in the order JONEC gateway (with its processes), RSA proxy, FT proxy, then the cron
     * trigger.
     */
    public void stop() {
        stopJonecGateway();
        logger.info("Shutting down RSA Gateway Proxy....");
        rsaGatewayProxy.stopProxy();
        
        logger.info("Shutting down FT Gateway Proxy....");
        ftGatewayProxy.stopProxy();

        logger.info("Shutting Down Cron Trigger....");
        stopCronTrigger();
    }
    
    private void stopJonecGateway() {
    	logger.info("Shutting down JONEC Gateway Proxy....");
    	// Processes are stopped before their gateway, so output they publish on the way down can
    	// still reach clients.
    	stopAllJonecProcess();
    	jonecGatewayProxy.stopProxy();
    }
        
    /**
     * Calls stop() on every tracked process but leaves all entries in the map.
     */
    public void stopAllJonecProcess() {
    	for (Entry<String, JONECProcess> entryJP : mapJonecProcess.entrySet()) {
    		JONECProcess jp = entryJP.getValue();
    		logger.info("Stopping JONEC Process: " + entryJP.getKey());
    		jp.stop();
    	}
    	
    }
    
    /**
     * Sends the process's buffered output as one PROC_OUT_INFO_LIST message to the new channel,
     * then adds it to the process's group; writing first means live output from later publish()
     * calls follows that backlog. The group must already exist under procKey.
     */
    public void registerChannel(JONECProcess jonecProcess, String connName, String procKey, Channel channel) {
    	ChannelGroup jpChannels = jpChannelMaps.get(procKey);
		
    	JAMessage.ProcOutInfoList.Builder bProcOutInfoList = JAMessage.ProcOutInfoList.newBuilder();

		// Each buffered MsgProcess becomes one ProcOutInfo entry carrying its original message
		// type.
		for (MsgProcess msg : jonecProcess.getBufferMsgs()) {
			JAMessage.ProcOutInfo.Builder bProcOutInfo = JAMessage.ProcOutInfo.newBuilder()
			.setAppName(jonecProcess.getAppName())
			.setProcName(jonecProcess.getProcessName())
			.setMsgType(msg.getType())
			.setMsg(msg.getMsg());
			
			bProcOutInfoList.addProcOutInfo(bProcOutInfo);
		}
		
		JAMessage.Builder bJAMessage = JAMessage.newBuilder()
				.setJaMessageType(JAMessage.Type.PROC_OUT_INFO_LIST)
				.setProcOutInfoList(bProcOutInfoList);
		
		channel.writeAndFlush(bJAMessage);
		jpChannels.add(channel);
    }
    
    /**
     * Starts every script of the active app instance in two waves: all ELTService scripts, a 10
     * second pause, then all JonecStartup scripts. Scripts of any other type are not started.
     */
    public void startProcessByScheduler(String userName) {
    	logger.info("Start JONEC Process by: " + userName);
    	JAAppInstance appInstance = jaAppInstanceDao.getActiveAppInstance();
		List<JAAppScript> appScripts = jaAppScriptDao.getJAAppScripts(appInstance.getId());
		List<JAAppScript> eltServiceScripts = new ArrayList<>();
		List<JAAppScript> jonecStartupScripts = new ArrayList<>();
		for(JAAppScript jaAppScript : appScripts) {
			if(jaAppScript.getScriptType().equalsIgnoreCase(JONEC_PROC_NAME_ELT_SERVICE)) {
				eltServiceScripts.add(jaAppScript);
			} else if(jaAppScript.getScriptType().equalsIgnoreCase(JONEC_PROC_NAME_JONEC_STARTUP)) {
				jonecStartupScripts.add(jaAppScript);
			}
		}
		for(JAAppScript jaAppScript : eltServiceScripts) {
			startProcessByScheduler(appInstance, jaAppScript);
		}
		
		try {
			// An interrupt only cuts the pause short; the JonecStartup wave still runs.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
		
		for(JAAppScript jaAppScript : jonecStartupScripts) {
			startProcessByScheduler(appInstance, jaAppScript);
		}
    }
    
    /**
     * Force-kills any earlier run of the script, then starts a fresh JONECProcess for it under its
     * key. The kill name is the script name for the ELTService type and "JonecBridge" for every
     * other type.
     */
    private void startProcessByScheduler(JAAppInstance appInstance, JAAppScript appScript) {
    	try {
    		String procNameKill = (appScript.getScriptType().equalsIgnoreCase(JONEC_PROC_NAME_ELT_SERVICE) ? appScript.getScriptName() : "JonecBridge");
    		String[] cmd;
    		// On Windows, taskkill /F /T /IM matches image names by the "_*" pattern and kills
    		// their process trees; elsewhere pkill -f matches the name anywhere in a full command
    		// line, and "--" keeps a name starting with "-" from being read as an option.
    		if(OS_TYPE == OS_TYPE_WINDOWS) {
    			cmd = new String[] {"taskkill", "/F", "/T", "/IM", procNameKill + "_*"};
    		} else {
    			cmd = new String[] {"pkill", "-f", "--", procNameKill};
    		}
			// The kill is waited for, so that it can't hit the script started next; a failure is only logged.
			Runtime.getRuntime().exec(cmd).waitFor();
		} catch (Exception e) {
			logger.error("Error try force kill procName: " + appScript.getScriptName() + " -> " + e.getMessage());
		}
    	// The server subscribes itself, so the process's output comes back through publish().
    	JONECProcess jonecProcess = new JONECProcess(appInstance.getAppName(), appInstance.getAppPath(), appInstance.getAppType(), 
    			appScript.getScriptName(), appScript.getScriptType(), appScript.getScriptPath());
		jonecProcess.addSubscriber(this);
		String procKey = generateKeyProcess(appInstance.getAppName(), appScript.getScriptName());
		mapJonecProcess.put(procKey, jonecProcess);
		// The new group replaces any older one under this key and starts out with the current tray
		// channels only.
		ChannelGroup jpChannels = new DefaultChannelGroup(appScript.getScriptName(), GlobalEventExecutor.INSTANCE);
		jpChannels.addAll(trayGroup);
		jpChannelMaps.put(procKey, jpChannels);
		// The process is registered and given its group before it is queued, so the first output
		// it publishes finds a group.
		executor.execute(jonecProcess);
    }
    
    /**
     * Starts a fresh process when none exists under the key or the tracked one has stopped;
     * otherwise the caller's channel just joins the running one through registerChannel. Throws if
     * the app instance or its script is not in the store.
     */
    public void startProcess(String connName, String appName, String procName, Channel channel) throws Exception {
    	JAAppInstance appInstance = jaAppInstanceDao.getAppInstance(appName);
    	if(appInstance == null) {
    		throw new Exception("App Instance: " + appName + "isn't found!");
    	}
    	
    	JAAppScript appScript = jaAppScriptDao.getJAAppScript(appName, procName);
    	if(appScript == null) {
    		throw new Exception("App Script: " + procName + "isn't found!");
    	}
    	
    	
    	String procKey = generateKeyProcess(appName, procName);
    	JONECProcess jonecProcess = mapJonecProcess.get(procKey);
    	
    	// not exist or stopped;
    	if(jonecProcess == null || !jonecProcess.isStart()) {
    		// Unlike the scheduler path, this kill is not waited for; the fixed 5 second sleep
    		// below gives it time before the new process starts.
    		try {
        		String[] cmd;
        		if(OS_TYPE == JAServer.OS_TYPE_WINDOWS) {
        			cmd = new String[] {"taskkill", "/F", "/T", "/IM", procName + "_*"};
        		} else {
        			cmd = new String[] {"pkill", "-f", "--", procName};
        		}
        		logger.info("try force kill with command ==> " + String.join(" ", cmd));
    			Runtime.getRuntime().exec(cmd);
    		} catch (Exception e) {
    			logger.error("Error try force kill procName: " + procName + " -> " + e.getMessage());
    		}
    		
    		try {
				Thread.sleep(5000l);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
    		
    		jonecProcess = new JONECProcess(appInstance.getAppName(), appInstance.getAppPath(), appInstance.getAppType(), 
    				procName, appScript.getScriptType(), appScript.getScriptPath());
    		jonecProcess.addSubscriber(this);
    		mapJonecProcess.put(procKey, jonecProcess);
    		ChannelGroup jpChannels = new DefaultChannelGroup(procName, GlobalEventExecutor.INSTANCE);
    		// Here the group holds only the requesting channel; tray channels are not copied in.
    		jpChannels.add(channel);
    		jpChannelMaps.put(procKey, jpChannels);
    		executor.execute(jonecProcess);
    	}else{
    		registerChannel(jonecProcess, connName, procKey, channel);
    	} 
    }
    
    /**
     * Attaches a channel to a process that is already running; throws ProcessNotFoundException
     * when no process is tracked under the key, and ProcessStatusStopException when one is tracked
     * but not started.
     */
    public void connectProcess(String connName, String appName, String procName, Channel channel) throws ProcessNotFoundException, ProcessStatusStopException {
    	logger.info("appName: " + appName + ", connName: " + connName + ", procName: " + procName);
    	String key = generateKeyProcess(appName, procName);
    	JONECProcess jonecProcess = mapJonecProcess.get(key);
    	if (jonecProcess == null) {
    		throw new ProcessNotFoundException(key);
    	}
    	if (!jonecProcess.isStart()) {
    		throw new ProcessStatusStopException(key);
    	}
    	
    	registerChannel(jonecProcess, connName, key, channel);

    }
    
    /**
     * Joins with a dot, so app "JONEC_01" and script "ELTService" give "JONEC_01.ELTService"; the
     * same key is used in both static maps.
     */
    private String generateKeyProcess(String appName, String procName) {
    	return appName + "." + procName;
    }
    
    /**
     * Removes the channel from one process's group only; the process keeps running.
     */
    public void disconnectProcess(String connName, String   appName, String procName, Channel channel) {
    	String procKey = generateKeyProcess(appName, procName);
    	// An unknown process key has no group, and nothing to remove.
    	ChannelGroup channelGroup = jpChannelMaps.get(procKey);
    	if (channelGroup != null)
    		channelGroup.remove(channel);
    }
    
    /**
     * Removes the channel from every process group; a channel that is not a member of a group is
     * simply skipped by that group.
     */
    public void disconnect(Channel channel) {
    	logger.info("call disconnect");
    	try {
    		for (Entry<String, ChannelGroup> entry : jpChannelMaps.entrySet()) {
    			ChannelGroup channelGroup = entry.getValue();
    			channelGroup.remove(channel);
    		}
    	} catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    }
     
	/**
	 * Called by each JONECProcess this server subscribed to, and fans the message out to every
	 * channel in that process's group.
	 */
	@Override
	public void publish(String appName, String procName, String jonecProcType, int msgType, String msg) {
		String procKey = generateKeyProcess(appName, procName);
		ChannelGroup jpChannels = jpChannelMaps.get(procKey);
		
		if (msgType == MESSAGE_TYPE_SYSTEM) {
			
			// A msg of "start" in any case gives status 1; any other text counts as a stop and
			// gives 0.
			JAMessage.ProcSystemInfo.Builder bProcSystemInfo = JAMessage.ProcSystemInfo.newBuilder()
																	.setAppName(appName)
																	.setProcName(procName)
																	.setProcType(jonecProcType)
																	.setProcStatus(msg.equalsIgnoreCase("start") ? 1 : 0); // evaluate start or stop;
			JAMessage.Builder bJAMessage = JAMessage.newBuilder()
					.setJaMessageType(JAMessage.Type.PROC_SYSTEM_INFO)
					.setProcSystemInfo(bProcSystemInfo);
			
			jpChannels.writeAndFlush(bJAMessage);
			
			// System messages are the only ones audited, each with principal "system" and a remark
			// of Started or Stopped.
			JAAuditEvent jaAuditEvent = new JAAuditEvent();
			jaAuditEvent.setPrincipal("system");
			jaAuditEvent.setEventDate(new Date());
			jaAuditEvent.setEventType("PROCESS " + appName + " - " + procName);
			if(bProcSystemInfo.getProcStatus() == 1) {
				jaAuditEvent.setEventRemark("Started");
			} else {
				jaAuditEvent.setEventRemark("Stopped");
			}
			jaAuditEventDao.addAuditEvent(jaAuditEvent);
		} else {
			// Other message types are forwarded as a single output line with their type unchanged.
			JAMessage.ProcOutInfo.Builder bProcOutInfo = JAMessage.ProcOutInfo.newBuilder()
					.setAppName(appName)
					.setProcName(procName)
					.setMsgType(msgType)
					.setMsg(msg);
					
			JAMessage.Builder bJAMessage = JAMessage.newBuilder()
						.setJaMessageType(JAMessage.Type.PROC_OUT_INFO)
						.setProcOutInfo(bProcOutInfo);
					
			jpChannels.writeAndFlush(bJAMessage);
		}
		
		

	}
	
	/**
	 * A newline is appended, so the text reaches the process's input as one line.
	 */
	public void sendCommand(String appName, String procName, String msg) {
		String procKey = generateKeyProcess(appName, procName);
		JONECProcess jp = mapJonecProcess.get(procKey);
		
		try {
			// An unknown key leaves jp null, and the resulting exception is caught and only
			// logged.
			jp.sendCommand((msg + "\n").getBytes());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A key with no tracked process does nothing; a stopped process stays in the map.
	 */
	public void stopProcess(String appName, String procName) {
		
		String procKey = generateKeyProcess(appName, procName);
		JONECProcess jp = mapJonecProcess.get(procKey);
		
		if (jp != null) {
			logger.info("Stopping JONEC Process: " + procKey);
			jp.stop();
		}
		
	}
	
	/**
	 * Adds the backup job and then runs the scheduler; any failure, including a trigger that was
	 * never created, is logged and returns false.
	 */
	protected boolean startCronTrigger() {
		boolean ret = true;
		try {
			cronTriggerBackupData.addJob();
			cronTriggerBackupData.run();
			
		} catch (Exception e) {
			logger.log(Level.ERROR, "Failed to start Cron Trigger: " + e.getMessage());
			ret = false;
		} 
		
		
		return ret;
	}
	
	protected boolean stopCronTrigger() {
		boolean ret = true;
		
		try {
			cronTriggerBackupData.shutdown();			
		} catch (Exception e) {
			logger.log(Level.ERROR, "Failed to stop Cron Trigger: " + e.getMessage());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Moves the daily backup job, job1 with trigger1 in group1, to the hour and minute of dt;
	 * seconds and date are ignored.
	 */
	public void rescheduleJobDailyBackupDataLog(Date dt) throws Exception {
		Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
		// Quartz fields are seconds, minutes, hours, day of month, month, day of week; a dt at
		// 14:05 gives "0 5 14 ? * MON-SUN", every day at 14:05:00.
		String newCronExpression = "0 " + cal.get(Calendar.MINUTE) + " " + cal.get(Calendar.HOUR_OF_DAY) + " ? * MON-SUN";
		cronTriggerBackupData.rescheduleJob(newCronExpression, "trigger1", "job1", "group1");
	}
	
	public void removescheduleJobDailyBackupDataLog() throws Exception {	
		cronTriggerBackupData.removeScheduleJob("job1", "group1");
	}
	
	/**
	 * Same as the backup reschedule, but for the daily process start job, job2 with trigger2 in
	 * group1.
	 */
	public void rescheduleJobDailyStartProcess(Date dt) throws Exception {
		Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
		String newCronExpression = "0 " + cal.get(Calendar.MINUTE) + " " + cal.get(Calendar.HOUR_OF_DAY) + " ? * MON-SUN";
		cronTriggerBackupData.rescheduleJob(newCronExpression, "trigger2", "job2", "group1");
	}
	
	public void removescheduleJobDailyStartProcess() throws Exception {	
		cronTriggerBackupData.removeScheduleJob("job2", "group1");
	}
	
	/**
	 * Uses the active app instance's path, or the configured JONEC_PATH when there is no active
	 * instance.
	 */
	public HouseKeepingInfoList houseKeeping(String actionBy) throws Exception {
		JAAppInstance appInstance = jaAppInstanceDao.getActiveAppInstance();
    	return houseKeeping(appInstance != null ? appInstance.getAppPath() : JAServer.JONEC_PATH, actionBy);
	}
	
	/**
	 * Stops all processes first so their files can be archived, then housekeeps each instance in
	 * turn; results are only logged, and an exception from one instance ends the loop for the
	 * rest.
	 */
	public void houseKeepingAllAppInstance(String actionBy) throws Exception {
		stopAllJonecProcess();
		List<JAAppInstance> appInstances = jaAppInstanceDao.getAllAppInstance();
		for(JAAppInstance appInstance : appInstances) {
			HouseKeepingInfoList houseKeepingInfoList = houseKeeping(appInstance.getAppPath(), actionBy);
			logger.info("Backup result => " + houseKeepingInfoList);
		}
	}
	
	/**
	 * Zips the instance's data and logs directories into versioned archives, appends an entry to
	 * today's history file and returns the history with this run as the latest entry. Status 0
	 * means success and 1 an IOException, which is recorded in the remarks instead of being
	 * thrown.
	 */
	public HouseKeepingInfoList houseKeeping(String jonecPath, String actionBy) throws Exception{
		String dataDir = jonecPath + "/" + DATA_DIR;
		String logDir = jonecPath + "/" + LOG_DIR;
		
		// Each directory is scanned recursively; a directory with no files at all is skipped
		// below.
		boolean dataDirHasFiles = FileUtils.listFiles(new File(dataDir), null, true).size() > 0;
		boolean logDirHasFiles = FileUtils.listFiles(new File(logDir), null, true).size() > 0;
		
		// Only when both directories are empty does the call throw, before anything is written.
		if(!dataDirHasFiles && !logDirHasFiles) {
			throw new Exception("The Directory Log/Data has empty files! ");
		} 
		
		HouseKeepingInfoList houseKeepingInfoList = null;
		HouseKeepingInfoList.Builder bHouseKeepingInfoList = HouseKeepingInfoList.newBuilder();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Archives and the history file always go under the configured JONEC_PATH, whatever
			// jonecPath was passed in.
			String dirBackup = JAServer.JONEC_PATH + "/" + BACKUP_DIR + "/";
			String fileInfo = "housekeeping_info_" + sdf.format(new Date()) + ".bin";
			
			File houseKeepingInfoFile = new File(dirBackup + "/" + fileInfo);
			// Runs on the same day add to the existing history file instead of replacing it.
			if(houseKeepingInfoFile.exists()) {
				byte[] content = FileUtils.readFileToByteArray(houseKeepingInfoFile);
				houseKeepingInfoList = HouseKeepingInfoList.parseFrom(content);
			}
			
			if(houseKeepingInfoList != null) {
				bHouseKeepingInfoList = houseKeepingInfoList.toBuilder();
			} else {
				bHouseKeepingInfoList = HouseKeepingInfoList.newBuilder(); 
			}
			
			// One entry is recorded for this run; a file name is set only for each directory that
			// was zipped.
			HouseKeepingInfo.Builder bHouseKeepingInfo = HouseKeepingInfo.newBuilder()
					.setActionBy(actionBy) 
					.setHkDate(new Date().getTime());
			
			if(dataDirHasFiles) {
				// Pack current DATA_DIR to zip file  
				String prefixData = DATA_DIR + "_" + sdf.format(new Date()) + "_";
				String suffixData = ".zip";
				
				// Matches archive names for today only, since the prefix carries today's yyyyMMdd.
				IOFileFilter ioFileFilter = new IOFileFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(prefixData) && name.endsWith(suffixData);
					}
					
					@Override
					public boolean accept(File file) {
						return file.getName().startsWith(prefixData) && file.getName().endsWith(suffixData);
					}
				};
				
				String fileData = "";
				Integer version = 1;
				// Only the backup directory itself is listed, because the null directory filter
				// stops recursion.
				Collection<File> coFiles = FileUtils.listFiles(new File(dirBackup), ioFileFilter, null);
				if(coFiles.size() > 0) {
					for(File file : coFiles) {
						String fileName = file.getName();
						fileName = fileName.replace(prefixData, "");
						fileName = fileName.replace(suffixData, "");
						// The version is the text between prefix and suffix, so any name of that
						// form that is not a whole number throws NumberFormatException, which the
						// IOException handler does not catch.
						Integer tmpVer = Integer.parseInt(fileName);
						if(tmpVer > version) version = tmpVer;
					}
					// With data_<yyyyMMdd>_001.zip and _003.zip present, the highest is 3 and the
					// next archive is 4; with none present, version stays 1. Because version
					// starts at 1, a lone _000 archive also leads to 2.
					version++;
				}
				
				// Padded to at least three digits, so 4 becomes "004" while 1000 keeps all four
				// digits.
				String fileDataVersion = StringUtils.leftPad(version.toString(), 3, '0');
				fileData = prefixData + fileDataVersion + suffixData;
				ZipDirectory.zipDir(dataDir, dirBackup + fileData, JAServer.JONEC_PATH + "/" + BACKUP_DIR + "/" + "tmp_" + LOG_DIR + "_" + sdf.format(new Date()), true);

				bHouseKeepingInfo.setFileData(fileData);
			}
			
			// Same versioning as the data archive, with a separate counter for today's log
			// archives.
			if(logDirHasFiles) {
				// Pack current LOG_DIR to zip file  
				String prefixLog = LOG_DIR + "_" + sdf.format(new Date()) + "_";
				String suffixLog = ".zip";
				
				IOFileFilter ioFileFilter = new IOFileFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(prefixLog) && name.endsWith(suffixLog);
					}
					
					@Override
					public boolean accept(File file) {
						return file.getName().startsWith(prefixLog) && file.getName().endsWith(suffixLog);
					}
				};
				
				String fileLog = "";
				Integer version = 1;
				Collection<File> coFiles = FileUtils.listFiles(new File(dirBackup), ioFileFilter, null);
				if(coFiles.size() > 0) {
					for(File file : coFiles) {
						String fileName = file.getName();
						fileName = fileName.replace(prefixLog, "");
						fileName = fileName.replace(suffixLog, "");
						Integer tmpVer = Integer.parseInt(fileName);
						if(tmpVer > version) version = tmpVer;
					}
					version++;
				}
				
				String fileLogVersion = StringUtils.leftPad(version.toString(), 3, '0');
				fileLog = prefixLog + fileLogVersion + suffixLog;
				ZipDirectory.zipDir(logDir, dirBackup + fileLog, JAServer.JONEC_PATH + "/" + BACKUP_DIR + "/" + "tmp_" + LOG_DIR + "_" +  sdf.format(new Date()), true);
				
				bHouseKeepingInfo.setFileLog(fileLog);
			}
			
			
			
			
			bHouseKeepingInfoList.addHistHouseKeepingInfo(bHouseKeepingInfo);
			// The history is saved before latest and status are set, so those two fields go only
			// into the returned result.
			FileUtils.writeByteArrayToFile(houseKeepingInfoFile, bHouseKeepingInfoList.build().toByteArray());
			
			bHouseKeepingInfoList.setLatestHouseKeepingInfo(bHouseKeepingInfo);
			bHouseKeepingInfoList.setStatus(0);
		} catch (IOException e) {
			// The same builder is returned, so a failure still reports any history already loaded.
			bHouseKeepingInfoList.setStatus(1).setRemarks("Error: " + e.getMessage());
			logger.error(e.getMessage(), e);
		}
		
		return bHouseKeepingInfoList.build();
	}
	
	/**
	 * Returns the live static map itself, so any change a caller makes is seen by the server.
	 */
	public static ConcurrentMap<String, JONECProcess> getJonecProcesses() {
		return mapJonecProcess;
	}
	
	/**
	 * Reads the newest history file in the backup directory under JONEC_PATH, and throws when
	 * there is none.
	 */
	public HouseKeepingInfoList getLatestHouseKeepingInfo() throws Exception {
		HouseKeepingInfoList houseKeepingInfoList = null;
		
		List<JAAppInstance> appInstances = jaAppInstanceDao.getAllAppInstance();
		for(JAAppInstance instance : appInstances) {
			
		}
		
		String dirBackup = JAServer.JONEC_PATH + "/" + BACKUP_DIR + "/";
		String prefixData = "housekeeping_info_";
		String suffixData = ".bin";
		
		IOFileFilter ioFileFilter = new IOFileFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(prefixData) && name.endsWith(suffixData);
			}
			
			@Override
			public boolean accept(File file) {
				return file.getName().startsWith(prefixData) && file.getName().endsWith(suffixData);
			}
		};
		
		Collection<File> coFiles = FileUtils.listFiles(new File(dirBackup), ioFileFilter, null);
		if(coFiles.size() == 0) {
			throw new Exception("Housekeeping file isn't found!");
		}
		
		List<File> files = new ArrayList<File>(coFiles);
		
		// Names differ only in their yyyyMMdd part, so sorting them in descending order puts the
		// most recent day first.
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				return o2.getName().compareToIgnoreCase(o1.getName());
			}
		});
		
		File latestFile = files.get(0);
		byte[] content = FileUtils.readFileToByteArray(latestFile);
		houseKeepingInfoList = HouseKeepingInfoList.parseFrom(content);
		return houseKeepingInfoList;
	}
	
	/**
	 * Keeps at most one session per user: the first session found with the same user id is dropped
	 * before a new one with a random UUID as its id is stored.
	 */
	public Session createSession(String userId, String ip) {
		Session oldSession = null;
		// check duplicate;
		for (Entry<String, Session> entry : sessionMaps.entrySet()) {
			
            Session sess = entry.getValue();
            if (sess.getUserId().equals(userId)) {
				oldSession = sess;
			
				break;
			}
        }
		
		if (oldSession != null) {
			// Removes one mapping whose value is that session, found by equals().
			sessionMaps.values().remove(oldSession);
		}
		
		Session newSess = new Session();
		String sessionId = UUID.randomUUID().toString();
		newSess.setUserId(userId);
		newSess.setSessionId(sessionId);
		newSess.setIp(ip);
		newSess.setStartDate(new Date());
		
		sessionMaps.put(sessionId, newSess);
		
		return newSess;
	}
	
	/**
	 * Removes the session only when it belongs to the given user, and returns whether a removal
	 * took place.
	 */
	public boolean removeSession(String userId, String sessionId) {
		boolean ret = false;
		
		Session sess = sessionMaps.get(sessionId);
		if (sess != null && sess.getUserId().equals(userId)) {
			ret = sessionMaps.remove(sessionId) != null;
		}
		
		return ret;
	}
	
	public Session getSession(String sessionId) {
		return sessionMaps.get(sessionId);
	}
	
	/**
	 * Turns every stored app instance into an AppInstance message, with its scripts split into the
	 * ELTService and JonecStartup lists; scripts of any other type are left out.
	 */
	public List<AppInstance> getAppInstances() {
		List<AppInstance> appInstances = new ArrayList<>();
		
		List<JAAppInstance> jaAppInstances = jaAppInstanceDao.getAllAppInstance();
		for(JAAppInstance jaAppInstance : jaAppInstances) {
			AppInstance.Builder bAppInstance = AppInstance.newBuilder()
		                                                  .setAppName(jaAppInstance.getAppName())
		                                                  .setAppDesc(jaAppInstance.getAppDesc())              
		                                                  .setAppPath(jaAppInstance.getAppPath())
		                                                  .setAppType(jaAppInstance.getAppType())
		                                                  .setActive(jaAppInstance.isDefaultActive());
			
			List<JAAppScript> jaAppScripts = jaAppScriptDao.getJAAppScripts(jaAppInstance.getId());
			for(JAAppScript jaAppScript : jaAppScripts) {
				AppScript.Builder bAppScript = AppScript.newBuilder()
						                                .setScriptType(jaAppScript.getScriptType())
						                                .setScriptName(jaAppScript.getScriptName())
						                                .setScriptDesc(jaAppScript.getScriptDesc())
						                                .setScriptPath(jaAppScript.getScriptPath())
						                                .setAppName(jaAppInstance.getAppName());
				
				if(jaAppScript.getScriptType().equalsIgnoreCase(JONEC_PROC_NAME_ELT_SERVICE)) {
					bAppInstance.addEltServiceAppScript(bAppScript);
				} else if(jaAppScript.getScriptType().equalsIgnoreCase(JONEC_PROC_NAME_JONEC_STARTUP)) {
					bAppInstance.addJonecStartupAppScript(bAppScript);
				}
			}
			
			appInstances.add(bAppInstance.build());
		}
		
		return appInstances;
	}
	
	/**
	 * Channels added here join the groups of processes that the scheduler starts from then on;
	 * groups that already exist are not changed.
	 */
	public  void addToTrayChannelGroup(Channel ch) {
		trayGroup.add(ch);
	}
	
	
}
