/*
 * Callback that receives a process's app name, process name, process type, message type code and
 * text for each output line and each start or stop event.
 */
package id.co.cynonex.jonec.agent.service.engine;

public interface ProcessOutputSubscriber {
	public void publish(String appName, String procName, String procType, int msgType, String content);
}
