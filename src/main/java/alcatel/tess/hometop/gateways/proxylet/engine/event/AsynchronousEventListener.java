package alcatel.tess.hometop.gateways.proxylet.engine.event;

/**
 * Callbacks run on AsynchronousEventScheduler reader threads, and any that run longer than the
 * configured limit are logged.
 */
public interface AsynchronousEventListener {

	/**
	 * This method is called to notify the listener that an asynchronous event has been fired. The
	 * <code>data</code> parameter contains the optionnal data eventually associated to the event.
	 * The <code>type</code> parameter is typically useful to express the kind of action the
	 * listener should perform.
	 */
	public void asynchronousEvent(Object data, int type);
}
