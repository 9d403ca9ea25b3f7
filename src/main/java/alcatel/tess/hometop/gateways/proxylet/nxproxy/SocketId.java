/*
 * Hands out integer socket ids inside client sessions. A fresh id comes from a shared counter that
 * skips every id still in allSockIds, so two ids that are out at the same time never collide
 * across sessions. An id released for reuse goes onto its session's stack and is handed back, last
 * in first out, to that session. Stacks are taken from and returned to an ObjectPool, and
 * closeSockIds drops a whole session.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.ObjectPool;
import alcatel.tess.hometop.gateways.utils.Recyclable;

class SocketId
{
	private IntHashtable	sessionSockIds;	// client session id --> IntStack
	private IntHashtable	allSockIds;		// pending socket id

	private ObjectPool		stackPool;


	SocketId() {
		this.sessionSockIds = new IntHashtable();
		this.allSockIds = new IntHashtable();
		try {
			this.stackPool = new ObjectPool(IntStack.class);
		}catch(ClassNotFoundException e) {
			throw new RuntimeException("could not create IntStack object pool: " + e.toString());
		}
	}

	int getSockId(int clientSessionId) {
		int clientSockId;

		IntStack	stack = (IntStack) sessionSockIds.get(clientSessionId);
		// The stack stays mapped even while empty.
		if (stack == null) {
			stack = (IntStack) stackPool.acquire();
			sessionSockIds.put(clientSessionId, stack);
		}
		if (stack.size() == 0) {			// generate new socket id
			do {
				// At Integer.MAX_VALUE the counter wraps to START_ID before use, so that value is
				// never issued. From a fresh instance the first calls return 1, 2, 3, 4.
				if (counter == Integer.MAX_VALUE)
					counter = START_ID;
				clientSockId = counter++;
			}while(allSockIds.get(clientSockId) != null);
			allSockIds.put(clientSockId, Boolean.TRUE);
		} else	{
			// Pushing 1, 2, 3, 4 yields 4, 3, 2, 1.
			clientSockId = stack.pop();
		}

		return clientSockId;
	}

	void releaseSockId(int clientSessionId, int clientSockId, boolean reuse)
	{
		IntStack stack = (IntStack) sessionSockIds.get(clientSessionId);
		// The id stays in allSockIds, so the counter cannot issue it elsewhere while it waits on
		// this stack.
		if (reuse) {
			if (stack == null) {
				stack = (IntStack) stackPool.acquire();
				sessionSockIds.put(clientSessionId, stack);
			}
			stack.push(clientSockId);
		} else {
			// An empty stack is returned to the pool; otherwise the id is taken off the stack.
			// Either way it leaves allSockIds and can be generated again.
			if (stack != null) {
				if (stack.size() == 0) {
					sessionSockIds.remove(clientSessionId);
					stackPool.release(stack);
				}else 
					stack.remove(clientSockId);
			}

			allSockIds.remove(clientSockId);
		}
	}

	void closeSockIds(int clientSessionId)
	{
		int	id;
		// Only ids waiting on the stack are freed; ids in use stay in allSockIds.
		IntStack	stack = (IntStack) sessionSockIds.remove(clientSessionId);

		if (stack != null) {
			while (stack.size() >  0) {
				id = stack.pop();
				allSockIds.remove(id);
			}
			stackPool.release(stack);
		}
	}

    public static class IntStack implements Recyclable
    {
		private int[]	values;
		private int		count;

		public IntStack() {
			values = new int[2];
		}

		int size() { return count; }
		/**
		 * An empty pop indexes -1 and throws, so callers check size() first.
		 */
		int pop() { return values[--count]; }

		/**
		 * @param sockId socket id to remove
		 * @return true if the socket id was removed
		 */
		boolean remove(int sockId) {
			for (int i = 0; i < count; i++) {
				if (values[i] == sockId) {
					// Later entries shift left: with [5, 7, 9], removing 7 gives i = 1 and n = 1,
					// leaving [5, 9] with count 2.
					int n =  count-i-1;
					if (n > 0) 
						System.arraycopy(values, i+1, values, i, n);
					count--;
					return true;
				}
			}

			return false;
		}

		void push(int value) {
			if (count == values.length) {
				// Capacity doubles, from 2 to 4 to 8.
				int[] newValues = new int[values.length<<1];
				System.arraycopy(values, 0, newValues, 0, count);
				values = newValues;
			}
			values[count++] = value;
		}

		//
		// recycling
		//
		private static long	MAX_RECYCLE_TIME = 60000;
		private long		recycleTime;
		public boolean isValid() { return System.currentTimeMillis() - recycleTime < MAX_RECYCLE_TIME; }
		public void recycled() { 
			count = 0;
			recycleTime = System.currentTimeMillis();
		}
    }

	/**
	 * This is not reset when ids are freed, so freed ids come back from it only after a wrap.
	 */
	private int counter = 1;

	private static final int START_ID = 1;

	//
	// test
	//
	public static void main(String[] args) throws Exception
	{
		// One session gets ids 1 to 4, takes them back as 4, 3, 2, 1 after reuse, then frees them.
		// The next four ids are 5 to 8 because the counter keeps advancing.
		SocketId sockIds = new SocketId();
		int sessionId = 1;
		int sockId0, sockId1, sockId2, sockId3, sockId4, sockId5, sockId6, sockId7, sockId8, sockId9, sockId10, sockId11;

		System.out.println("\n------- getting sock ids");
		sockId0 = sockIds.getSockId(sessionId);
		sockId1 = sockIds.getSockId(sessionId);
		sockId2 = sockIds.getSockId(sessionId);
		sockId3 = sockIds.getSockId(sessionId);
		System.out.println(sockId0);
		System.out.println(sockId1);
		System.out.println(sockId2);
		System.out.println(sockId3);

		System.out.println("\n------- releasing sock ids");
		sockIds.releaseSockId(sessionId, sockId0, true);
		sockIds.releaseSockId(sessionId, sockId1, true);
		sockIds.releaseSockId(sessionId, sockId2, true);
		sockIds.releaseSockId(sessionId, sockId3, true);

		System.out.println("\n------- getting sock sock ids");
		sockId4 = sockIds.getSockId(sessionId);
		sockId5 = sockIds.getSockId(sessionId);
		sockId6 = sockIds.getSockId(sessionId);
		sockId7 = sockIds.getSockId(sessionId);
		System.out.println(sockId4);
		System.out.println(sockId5);
		System.out.println(sockId6);
		System.out.println(sockId7);

		System.out.println("\n------- closing sockid");
		// The first call finds the stack empty and pools it; the later calls only clear
		// allSockIds.
		sockIds.releaseSockId(sessionId, sockId4, false);
		sockIds.releaseSockId(sessionId, sockId5, false);
		sockIds.releaseSockId(sessionId, sockId6, false);
		sockIds.releaseSockId(sessionId, sockId7, false);

		System.out.println("\n------- getting two sock ids");
		sockId8 = sockIds.getSockId(sessionId);
		sockId9 = sockIds.getSockId(sessionId);
		sockId10= sockIds.getSockId(sessionId);
		sockId11= sockIds.getSockId(sessionId);
		System.out.println(sockId8);
		System.out.println(sockId9);
		System.out.println(sockId10);
		System.out.println(sockId11);

		System.out.println("\n------- releasing sock ids");
		sockIds.releaseSockId(sessionId, sockId8, true);
		sockIds.releaseSockId(sessionId, sockId9, true);
		sockIds.releaseSockId(sessionId, sockId10, true);
		sockIds.releaseSockId(sessionId, sockId11, true);

		System.out.println("\n------- getting two sock ids");
		sockId8 = sockIds.getSockId(sessionId);
		sockId9 = sockIds.getSockId(sessionId);
		sockId10= sockIds.getSockId(sessionId);
		sockId11= sockIds.getSockId(sessionId);
		System.out.println(sockId8);
		System.out.println(sockId9);
		System.out.println(sockId10);
		System.out.println(sockId11);

		System.out.println("\n------- closing sockids");
		sockIds.releaseSockId(sessionId, sockId8, false);
		sockIds.releaseSockId(sessionId, sockId9, false);
		sockIds.releaseSockId(sessionId, sockId10, false);
		sockIds.releaseSockId(sessionId, sockId11, false);
	}
}
