/*
 * Minimal control surface of a running engine: a request to stop and a query for whether it has
 * stopped.
 */
package id.co.cynonex.jonec.agent.service;

public interface Engine {
	void stop();

	boolean isStopped();
}
