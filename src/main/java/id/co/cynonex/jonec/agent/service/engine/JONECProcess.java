/*
 * Runs one external script as a child process and spreads its output to subscribers. run launches
 * the script through cmd or sh, records the pid, then drains stdout and stderr on two
 * single-thread executors into a ring buffer of the last 1000 messages while broadcasting each
 * line. sendCommand writes to the child's stdin, and stop sends exit, waits five seconds and then
 * force-kills by pid. isStart is true from the start of run until the child exits or the launch
 * fails.
 */
package id.co.cynonex.jonec.agent.service.engine;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JONECProcess implements Runnable {
	private static final Logger logger = LogManager.getLogger(JONECProcess.class);
	private String appName;
	private String processName;
	private String processType;
	private String batchScriptPath;
	private String appPath;
	private int appType;
	private Process process;
	/**
	 * Found by reflection where possible, otherwise taken from the JDK; the kill command uses it.
	 */
	private long pid;
	private boolean isStart = false;
	// last 1000 message info, added to by the stdout and stderr readers and by sendCommand
	private Queue<MsgProcess> bufferMsgQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue<MsgProcess>(1000));

	/**
	 * Every broadcast goes to each subscriber in the order they were added, including calls made
	 * from the reader threads.
	 */
	private List<ProcessOutputSubscriber> subscribers = new ArrayList<ProcessOutputSubscriber>();

	public JONECProcess(String appName, String appPath, int appType, String procName, String procType,
			String batchScriptPath) {
		this.appName = appName;
		this.appPath = appPath;
		this.appType = appType;
		this.processName = procName;
		this.processType = procType;
		this.batchScriptPath = batchScriptPath;
	}

	public void addSubscriber(ProcessOutputSubscriber subscriber) {
		subscribers.add(subscriber);
	}

	/**
	 * Each subscriber receives this process's own app name, process name and type along with the
	 * message type and text.
	 */
	public void broadcast(String procName, int type, String msg) {
		for (ProcessOutputSubscriber subscriber : subscribers) {
			subscriber.publish(appName, processName, processType, type, msg);
		}
	}

	/**
	 * Returns a snapshot, oldest first, of at most 1000 entries: output lines and sent commands.
	 */
	public MsgProcess[] getBufferMsgs() {
		return bufferMsgQueue.toArray(new MsgProcess[0]);
	}

	@Override
	public void run() {
		try {
			isStart = true;
			// BGATE_DIR=C:\Jonec\JAgent\app\JONECSimulator\Script\bin
			// BGATE_CONFIG=C:\Jonec\JAgent\app\JONECSimulator\Script\bin\Simulator.cfg
			// C:\Jonec\JAgent\app\JONECSimulator\Script\bin\Simulator.exe

			File fileBatchScript = new File(batchScriptPath);
			// For /opt/app/bin/run.sh, dirBin becomes /opt/app/bin and fileScript becomes run.sh.
			String dirBin = fileBatchScript.getParent();
			String fileScript = fileBatchScript.getName();
			logger.info("directory bin: " + dirBin);
			logger.info("fileScript: " + fileScript);

			ProcessBuilder pb = null;
			// OS_TYPE_WINDOWS takes the cmd path and passes the bare file name, which the working
			// directory resolves. Other systems get sh with the full path.
			if (JAServer.OS_TYPE_WINDOWS == JAServer.OS_TYPE) {
				pb = new ProcessBuilder("cmd", "/c", fileScript);
			} else {
				pb = new ProcessBuilder();
				pb.command("sh", "-c", dirBin + "/" + fileScript);
			}
			File dir = new File(dirBin);
			pb.directory(dir);
			process = pb.start();
			// Broadcast only after the child has launched. A failed start skips this but still
			// reaches the stop broadcast below.
			broadcast(processName, JAServer.MESSAGE_TYPE_SYSTEM, "start");

			// the JDK's own pid when the lookup doesn't know the process class
			Long detectedPid = JONECProcess.getPid(process);
			pid = detectedPid != null ? detectedPid : process.pid();
			logger.info("<<< Start " + processName + " with PID: " + pid + " >>");
			BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			// Stdout (type 0) and stderr (type 1) are read on separate threads, so neither pipe
			// can fill and stall the child. Each executor ends its thread once its stream is read.
			ExecutorService outExecutor = Executors.newSingleThreadExecutor();
			outExecutor.submit(new ProcessOut(processName, JAServer.MESSAGE_TYPE_OUT, inputStream));
			outExecutor.shutdown();
			ExecutorService errExecutor = Executors.newSingleThreadExecutor();
			errExecutor.submit(new ProcessOut(processName, JAServer.MESSAGE_TYPE_ERROR, errorStream));
			errExecutor.shutdown();

			// Waits for the child to exit. The reader threads may still be draining buffered lines
			// after this returns.
			process.waitFor();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Reached after a normal exit or any exception, so subscribers always get a stop event.
		isStart = false;
		broadcast(processName, JAServer.MESSAGE_TYPE_SYSTEM, "stop");
		logger.info("Process Name: " + processName + " ==> Process finished");
	}

	/**
	 * The platform helper returns null when it can't read a pid, and that null is passed on to the
	 * caller.
	 */
	public static Long getPid(Process process) {
		Long pid = 0L;
		if (JAServer.OS_TYPE == JAServer.OS_TYPE_WINDOWS) {
			pid = windowsProcessId(process);
		} else {
			pid = unixLikeProcessId(process);
		}
		return pid;
	}

	private static Long windowsProcessId(Process process) {
		Long result = null;

		// Only these two JDK process class names are handled; any other class returns null.
		if (process.getClass().getName().equals("java.lang.Win32Process")
				|| process.getClass().getName().equals("java.lang.ProcessImpl")) // for Windows
		{
			try {
				Field f = process.getClass().getDeclaredField("handle");
				f.setAccessible(true);
				// Reads the native process handle, which GetProcessId turns into the numeric pid.
				long handleValue = f.getLong(process);

				Kernel32 kernel = Kernel32.INSTANCE;
				WinNT.HANDLE handle = new WinNT.HANDLE();
				handle.setPointer(Pointer.createConstant(handleValue));
				int ret = kernel.GetProcessId(handle);
				result = Long.valueOf(ret);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static Long unixLikeProcessId(Process process) {
		Class<?> clazz = process.getClass();
		try {
			// Reads the private "pid" field of UNIXProcess, ProcessImpl from Java 9 on. Returns null otherwise.
			if (clazz.getName().equals("java.lang.UNIXProcess") || clazz.getName().equals("java.lang.ProcessImpl")) {
				Field pidField = clazz.getDeclaredField("pid");
				pidField.setAccessible(true);
				Object value = pidField.get(process);
				// Only an Integer field value is accepted; anything else falls through to null.
				if (value instanceof Integer) {
					logger.debug("Detected pid: {}", value);
					return Long.valueOf(((Integer) value).longValue());
				}
			}
		} catch (Exception sx) {
			sx.printStackTrace();
		}
		return null;
	}

	/**
	 * Throws if run has not yet started the child. The buffer stores the command with CR and LF
	 * removed, so exit followed by a newline is stored as exit, while the raw bytes, newline
	 * included, go to stdin.
	 */
	public void sendCommand(byte[] command) throws Exception {
		if (process == null) {
			throw new Exception("JONEC Process " + processName + " is not running!");
		}
		bufferMsgQueue.add(
				new MsgProcess(JAServer.MESSAGE_TYPE_COMMAND, new String(command).replace("\r", "").replace("\n", "")));
		process.getOutputStream().write(command);
		process.getOutputStream().flush();
	}

	public void stop() {
		if (process != null) {
			try {
				// Asks the script to exit, then kills by pid after five seconds even if it already
				// left.
				sendCommand("exit\n".getBytes());
				Thread.sleep(5000);
				killProcess();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private void killProcess() throws IOException {
		logger.info("Kill Process Name: " + processName + " with PID: " + pid + " ==> Process finished");
		String cmd = "";
		if (JAServer.OS_TYPE == JAServer.OS_TYPE_WINDOWS) {
			// /T also ends the child's own subprocesses; on other systems only the single pid gets
			// SIGKILL.
			cmd = "taskkill /F /T /PID " + pid;
		} else {
			cmd = "kill -9 " + pid;
		}
		// Starts the kill command without waiting for it or checking its result.
		Runtime.getRuntime().exec(cmd);
	}

	public boolean isStart() {
		return isStart;
	}

	public String getProcessName() {
		return processName;
	}

	public String getAppName() {
		return appName;
	}

	public String getProcessType() {
		return processType;
	}

	/**
	 * Reads one stream line by line until end of stream. Each line is buffered with its message
	 * type and broadcast, and the stream is closed when reading ends or fails.
	 */
	class ProcessOut implements Runnable {
		private String procName;
		private int msgType;
		private BufferedReader stream;

		public ProcessOut(String procName, int msgType, BufferedReader stream) {
			this.procName = procName;
			this.msgType = msgType;
			this.stream = stream;
		}

		@Override
		public void run() {
			try {
				String outputLineFromCommand;
				while ((outputLineFromCommand = stream.readLine()) != null) {
					bufferMsgQueue.add(new MsgProcess(msgType, outputLineFromCommand));
					broadcast(procName, msgType, outputLineFromCommand);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "JONECProcess [appName=" + appName + ", processName=" + processName + ", processType=" + processType
				+ ", batchScript=" + batchScriptPath + ", appPath=" + appPath + ", appType=" + appType + ", pid=" + pid
				+ ", isStart=" + isStart + "]";
	}
}
