package id.co.cynonex.jonec.agent.service;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Engine that EngineLauncher runs on its own thread: run starts the JAServer, stop stops it.
 */
public class JonecAgentEngine implements Engine, Runnable {
	private static final Logger logger = LogManager.getLogger(JonecAgentEngine.class);

	private volatile boolean stopped = false;

	@Override
	public void run() {
		logger.info("Starting JONEC Agent");
		JAServer.getInstance().start();
	}

	@Override
	public void stop() {
		JAServer.getInstance().stop();
		stopped = true;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}
}
