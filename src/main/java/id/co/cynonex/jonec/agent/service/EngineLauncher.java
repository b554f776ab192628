/*
 * Starts and stops one shared engine from three kinds of host: an interactive console, a Windows
 * service wrapper through static start/stop, and a Commons Daemon. All of these paths funnel into
 * initialize, which launches the engine on its own thread, and terminate, which asks it to stop.
 * The service path blocks in windowsStart until the engine reports stopped, with windowsStop
 * waking it.
 */
package id.co.cynonex.jonec.agent.service;

import java.util.Scanner;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EngineLauncher implements Daemon {
	private static final Logger logger = LogManager.getLogger(EngineLauncher.class);

	/**
	 * Static and shared by every entry point; it is set once by initialize and never cleared.
	 */
	private static Engine engine = null;
	private static EngineLauncher engineLauncherInstance = new EngineLauncher();

	public EngineLauncher() {
		String logPath = "";

		String realPath = "";
		// a path of the form %VAR%rest is resolved against the environment
		if (logPath.trim().startsWith("%")) {
			realPath = System.getenv(logPath.substring(1, logPath.lastIndexOf("%")))
					+ logPath.substring(logPath.lastIndexOf("%") + 1);
		} else {
			realPath = logPath;
		}

		System.setProperty("LOGPATH", realPath);

	}

	public static void main(String[] args) {
		engineLauncherInstance.initialize();
		Scanner sc = new Scanner(System.in);
		System.out.printf("Enter 'stop' to halt: ");
		// Blocks on console input until a line reads stop in any letter case; if stdin closes
		// first, nextLine throws instead.
		while (!sc.nextLine().toLowerCase().equals("stop"))
			;
		if (!engine.isStopped()) {
			engineLauncherInstance.terminate();
		}
		// the process and stream reader pools of the scripts would keep the JVM alive
		System.exit(0);
	}

	/**
	 * No argument means start; any first argument other than start stops.
	 */
	public static void windowsService(String args[]) {
		String cmd = "start";
		if (args.length > 0) {
			cmd = args[0];
		}

		if ("start".equals(cmd)) {
			engineLauncherInstance.windowsStart();
		} else {
			engineLauncherInstance.windowsStop();
		}
	}

	public static void start(String[] args) {
		engineLauncherInstance.windowsStart();
	}

	public static void stop(String[] args) {
		engineLauncherInstance.windowsStop();
	}

	public void windowsStart() {
		logger.log(Level.INFO, "windowsStart called");
		initialize();

		// Keeps the service thread inside windowsStart while the engine runs, rechecking at least
		// once a minute.
		while (!engine.isStopped()) {
			synchronized (this) {
				try {
					this.wait(60000 * 1);// check if we exit every minute
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void windowsStop() {
		logger.log(Level.INFO, "windowsStop called");
		terminate();
		synchronized (this) {
			// Wakes the wait in windowsStart so it sees the stopped engine at once instead of at
			// the next one-minute timeout.
			this.notify();
		}
	}

	public void init(DaemonContext context) throws Exception {
		logger.log(Level.INFO, "Daemon init");
	}

	public void start() {
		logger.log(Level.INFO, "Daemon start");
		initialize();
	}

	public void stop() {
		logger.log(Level.INFO, "Daemon stop");
		terminate();
	}

	public void destroy() {
		logger.log(Level.INFO, "Daemon destroy");
	}

	private void initialize() {
		// Because engine is never reset, a second call, even after a stop, starts no new engine.
		if (engine == null) {
			logger.info("Starting the Engine");
			JonecAgentEngine jonecAgentEngine = new JonecAgentEngine();
			engine = jonecAgentEngine;
			new Thread(jonecAgentEngine, "Jonec Agent 1").start();
		}

	}

	public void terminate() {
		if (engine != null) {
			logger.info("Stopping the Engine");
			engine.stop();
			logger.info("Engine stopped");
		}
	}

}
