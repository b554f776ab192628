package id.co.cynonex.jonec.agent.service.engine;

/**
 * One buffered line of a JONECProcess: type 0 stdout, 1 stderr, 2 a command sent to it.
 */
public class MsgProcess {
	private int type;
	private String msg;

	public MsgProcess(int type, String msg) {
		this.type = type;
		this.msg = msg;
	}

	public int getType() {
		return type;
	}

	public String getMsg() {
		return msg;
	}
}
