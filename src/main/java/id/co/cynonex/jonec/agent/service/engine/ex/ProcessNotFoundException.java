/*
 * Checked exception raised when a named process can't be found; it keeps the name and builds its
 * message from it on each call.
 */
package id.co.cynonex.jonec.agent.service.engine.ex;

public class ProcessNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	private String procName;

	public ProcessNotFoundException(String procName) {
		this.procName = procName;
	}

	@Override
	public String getMessage() {
		return "Process: " + procName + " isn't found!";
	}

	public String getProcName() {
		return procName;
	}
	
}
