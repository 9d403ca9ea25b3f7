package alcatel.tess.hometop.gateways.proxylet.engine.event;

/**
 * Object describing an asynchronous event.
 */
public class AsynchronousEvent {

	private AsynchronousEventListener	listener	= null;
	private Object						data		= null;
	private int							type		= -1;

	/**
	 * Builds a new asynchronous event.
	 * @param listener the listener to be notified when the event is fired.
	 * @param data optionnal data to be transmitted with the event.
	 * @param type the type of the event.
	 */
	public AsynchronousEvent(AsynchronousEventListener listener, Object data, int type) {
		this.listener = listener;
		this.data = data;
		this.type = type;
	}

	/**
	 * Returns the listener.
	 */
	public AsynchronousEventListener getListener() {
		return listener;
	}

	/**
	 * Returns the event data.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Returns the event type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Runs on a scheduler reader thread. A null listener throws a NullPointerException here, which
	 * the reader catches and logs.
	 */
	public void execute() {
		listener.asynchronousEvent(data, type);
	}
}
