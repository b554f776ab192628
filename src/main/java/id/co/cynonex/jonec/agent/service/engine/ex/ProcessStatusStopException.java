/*
 * Checked exception signalling that a named process is in stop status; the name is kept, returned
 * by getProcName and put into the message text.
 */
package id.co.cynonex.jonec.agent.service.engine.ex;

public class ProcessStatusStopException extends Exception {
	private static final long serialVersionUID = 1L;
	private String procName;

	public ProcessStatusStopException(String procName) {
		this.procName = procName;
	}
	
	@Override
	public String getMessage() {
		return "Process: " + procName + " status is stop!";
	}

	public String getProcName() {
		return procName;
	}
	
}
