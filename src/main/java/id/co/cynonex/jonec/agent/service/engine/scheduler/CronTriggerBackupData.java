/*
 * Reads the group-1 application config, turns its two optional daily times into Quartz cron
 * expressions, and schedules BackupLogAndData and StartJonecProcess on one scheduler held in a
 * field. The constructor obtains the scheduler but does not start it. Jobs added before run() wait
 * until run() starts it, and shutdown() stops it. rescheduleJob and removeScheduleJob find the
 * jobs later by the job, trigger and group names that addJob() gives them.
 */
package id.co.cynonex.jonec.agent.service.engine.scheduler;

import id.co.cynonex.jonec.agent.bean.JAAppConfig;
import id.co.cynonex.jonec.agent.dao.impl.JAAppConfigDaoImpl;
import id.co.cynonex.jonec.agent.dao.intf.JAAppConfigDao;
import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SchedulerMetaData;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.CronTriggerImpl;

public class CronTriggerBackupData {

	private static final Logger logger = LogManager.getLogger(CronTriggerBackupData.class);
	/**
	 * Set in initialize() and used by every other method; none of them check it for null.
	 */
	private Scheduler sched;
	
	private final JAAppConfigDao jaAppConfigDao = new JAAppConfigDaoImpl();

	public CronTriggerBackupData() throws SchedulerException {
		initialize();
	}

	public void initialize() throws SchedulerException {
		logger.info("------- Initializing -------------------");
		SchedulerFactory sf = new StdSchedulerFactory();
		sched = sf.getScheduler();

		logger.info("------- Initialization Complete --------");
	}

	/**
	 * The stored config is a serialized AppConfig protobuf. If there is no row, or the blob is
	 * null or empty, nothing is scheduled. rescheduleJob relies on the names used here:
	 * job1/trigger1 and job2/trigger2 in group1.
	 */
	public void addJob() throws Exception {
		logger.info("------- Scheduling Jobs ----------------");
		JAAppConfig dbAppConfig = jaAppConfigDao.getAppConfigByGroupId(1L);
		if (dbAppConfig != null && dbAppConfig.getData() != null && dbAppConfig.getData().length > 0){
			JonecAgentDictionary.JAMessage.AppConfig appConfig = JonecAgentDictionary.JAMessage.AppConfig.parseFrom(dbAppConfig.getData());
			if (appConfig.getEnableDailyHousekeepingDataLog()){
				// only the time of day of the configured timestamp is used
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(appConfig.getDailyHousekeepingDataLog()));
				// Quartz fields are seconds, minutes, hours, day of month, month and day of week.
				// A stored time of 23:30 in the default time zone gives "0 30 23 ? * MON-SUN",
				// which fires every day at 23:30:00.
				String cronExpression = "0 " + cal.get(Calendar.MINUTE) + " "+ cal.get(Calendar.HOUR_OF_DAY) +" ? * MON-SUN";
				addJob(BackupLogAndData.class, cronExpression, "trigger1", "job1", "group1");
			}
			if (appConfig.getEnableDailyStartProcess()){
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(appConfig.getDailyStartProcess()));
				// Built the same way as the backup expression, but limited to weekdays.
				String cronExpression = "0 " + cal.get(Calendar.MINUTE) + " "+ cal.get(Calendar.HOUR_OF_DAY) +" ? * MON-FRI";
				addJob(StartJonecProcess.class, cronExpression, "trigger2", "job2", "group1");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addJob(Class<? extends Job> jobClass, String cronExpression, String triggerName, String jobName, String groupName) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobName, groupName).build();
		CronTrigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(triggerName, groupName)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
		
		// Quartz refuses a job key that is already stored, so calling the no-argument addJob()
		// twice on one scheduler throws. The returned date is the first computed firing.
		Date firstFireTime = sched.scheduleJob(job, trigger);
		logger.info(job.getKey() + " has been scheduled to run at: " + firstFireTime
				+ " and repeat based on expression: "
				+ trigger.getCronExpression());
	}
	
	public void rescheduleJob(String newCronExpression, String triggerName, String jobName, String groupName) throws SchedulerException, ParseException {
		JobKey key = new JobKey(jobName, groupName);
		if (sched.getJobDetail(key) != null){
			TriggerKey triggerKey =  new TriggerKey(triggerName, groupName);
			// The cast holds for triggers made by addJob, because CronScheduleBuilder builds
			// CronTriggerImpl. setCronExpression throws ParseException on a bad expression before
			// anything is rescheduled.
			CronTriggerImpl trigger = (CronTriggerImpl) sched.getTrigger(triggerKey);
			trigger.setCronExpression(newCronExpression);
			Date firstFireTime = sched.rescheduleJob(triggerKey, trigger);
			logger.info(key  + " has been rescheduled to run at: " + firstFireTime
					+ " and repeat based on expression: "
					+ trigger.getCronExpression());
		}else{
			// With no stored job, the name picks the job class: "job2" means StartJonecProcess,
			// and any other name means BackupLogAndData.
			addJob("job2".equals(jobName) ? StartJonecProcess.class : BackupLogAndData.class, newCronExpression, triggerName, jobName, groupName);
		}
	}
	
	public void removeScheduleJob(String jobName, String groupName) throws SchedulerException{
		// Deleting the job also removes its triggers; an unknown key just returns false.
		sched.deleteJob(new JobKey(jobName, groupName));
	}

	public void run() throws Exception {
		logger.info("------- Starting Scheduler ----------------");
		sched.start();
		logger.info("------- Started Scheduler -----------------");
	}

	public void shutdown() throws SchedulerException {
		logger.info("------- Shutting Down ---------------------");
		// Passing true makes shutdown wait for jobs that are running to finish.
		sched.shutdown(true);
		logger.info("------- Shutdown Complete -----------------");

		SchedulerMetaData metaData = sched.getMetaData();
		logger.info("Executed " + metaData.getNumberOfJobsExecuted() + " jobs.");
	}
}
