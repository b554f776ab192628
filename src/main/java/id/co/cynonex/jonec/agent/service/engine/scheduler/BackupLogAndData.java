/*
 * Quartz job whose every firing logs its job key and time, then asks the JAServer singleton to run
 * housekeeping on all app instances under the caller name "system/scheduler". Exceptions are
 * logged and swallowed, so Quartz never sees the run fail.
 */
package id.co.cynonex.jonec.agent.service.engine.scheduler;

import id.co.cynonex.jonec.agent.service.engine.JAServer;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

public class BackupLogAndData implements Job {

	private static final Logger logger = LogManager.getLogger(BackupLogAndData.class);
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobKey jobKey = context.getJobDetail().getKey();
		logger.info("Backup directory logs and data : " + jobKey + " executing at " + new Date());
		try {
			JAServer.getInstance().houseKeepingAllAppInstance("system/scheduler");
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
}
