/*
 * Copies cache table 234 out to numbered serialized files and back into the cache, or flushes it,
 * as chosen by the command-line arguments. A save calls listSetup, then pages through listEntries
 * in pieces of 100, wrapping each entry's key, value and remaining seconds in a DisEntry, and
 * writes a file named like "234.redis.N" whenever 100000 or more entries have built up. A load
 * reads those files in order until one is missing. For each file it starts threadnum (10)
 * DistributeThread workers that update the table from their own slice through the shared static
 * handle. Each worker removes itself from map_threads when done, and the main thread polls that
 * map every two seconds.
 */
package com.caltarex.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class UserPasswordConverter {

	private static String operation = "";
	private static int iTableId;
	private static FastCache handle;
	/**
	 * A threshold rather than an exact file size: it is checked only after a whole page is added,
	 * so 99950 buffered entries plus a page of 100 gives a file of 100050.
	 */
	private int MaxOptRecords = 100000;
	private static int piece = 100;
	/**
	 * Live workers, each keyed to itself; an empty map tells redis that every slice is finished.
	 */
	Hashtable map_threads = new Hashtable();
	private int lastLocation;
	private int location;
	private static int threadnum = 10;
	private static final int LINE_SIZE = 80;

	public static void main(String[] args) throws Exception {
		if (args == null || args.length == 0)
			fatal ("Usage: UserPasswordConverter.sh <save/load/flush> <234>");
		try {
			operation = args[0];
			// A missing second argument or a non-numeric one throws here, and the catch below ends
			// the run through fatal with that exception's message.
			iTableId = Integer.parseInt(args[1]);
			if (iTableId != 234)
				fatal ("Only 234 table operation");
		} catch (Exception e) {
			e.printStackTrace();
			fatal(e.getMessage());
		}
		try {
			handle = new FastCache("UserPasswordConverter");
		} catch (Exception e) {
			fatal ("Unable to get FastCache handle (" + e + ")");
		}
		UserPasswordConverter converter = new UserPasswordConverter();
		if (operation.equals("save")) {
			converter.runSave(iTableId);
		} else if (operation.equals("load")) {
			converter.runLoad();
		} else if (operation.equals("flush")) {
			converter.runFlush();
		} else {
			fatal ("Usage: UserPasswordConverter.sh <save/load/flush> <234>");
		}

	}

	public void runSave(int tableId) throws Exception {
		// Old files are deleted first so that files with higher numbers from an earlier, longer
		// save are not read back by a later load.
		clearFile(iTableId);
		listSave(tableId);
		System.out.println("\n   !!! FINISHED !!!\n");
		sleep(50);
	}

	private void listSave(int tableId) throws Exception {
		int cnt = 0;
		int file = 0;
		Vector vec = new Vector();

		listInit(tableId);
		Long begin_time = System.currentTimeMillis();
		System.out.println("Loading...");
		System.out.println("Retreving piece ...:" + piece);
		Vector entries;
		// Paging stops at the first empty page returned after the cursor that listInit set up.
		do {
			entries = handle.listEntries(piece);
			cnt += entries.size();
			for (int i = 0; i < entries.size(); ++i) {
				FastCache.Entry entry = (FastCache.Entry) entries.elementAt(i);
				// remaining time to expiration in seconds, 0 when there is none
				vec.add(new DisEntry(entry.getKey(), entry.getValue(),
						entry.getTimer() == null ? 0
								: entry.getTimer().getTimeToExpiration() == 0 ? 0
										: (int) (entry.getTimer()
												.getTimeToExpiration() / 1000)));
			}
			// Writes a full buffer and clears it, which bounds memory to roughly one file's worth
			// of entries.
			if (vec.size() >= MaxOptRecords) {
				save(tableId, vec, file++);
				vec.clear();
			}
		} while (entries != null && entries.size() > 0);

		// Writes the remainder below the threshold; with no entries at all, no file is written.
		if (vec.size() > 0) {
			save(tableId, vec, file++);
			vec.clear();
		}

		Long end_time = System.currentTimeMillis();
		System.out.println("ListEntries,size:" + cnt);
		System.out.println("spent "
				+ ((end_time - begin_time) / 1000)
				+ " seconds");
	}

	private void save(int tableId, Vector entries, int num) throws Exception {
		System.out.println("Starting to save data to file...");
		Long startTimeSave = System.currentTimeMillis();

		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			// The name is relative to the working directory, for example "234.redis.0", and load
			// must find the same names.
			fos = new FileOutputStream(tableId + ".redis." + num);
			out = new ObjectOutputStream(new BufferedOutputStream(fos));
			// The whole Vector is written as one object, so every DisEntry it holds must be
			// Serializable.
			out.writeObject(entries);
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}

			}
			Long end_time = System.currentTimeMillis();
			System.out.println("spent "
					+ ((end_time - startTimeSave) / 1000)
					+ " seconds");
		}
	}

	private void listInit(int tableId) throws FastCacheException {
		int numRecords = 0, j = 0;
		Long begin_time = System.currentTimeMillis();

		System.out.println("ListSetuping table:" + tableId);
		// Must run before listEntries, which pages through the listing set up here.
		numRecords = handle.listSetup(tableId, null, true);

		Long end_time = System.currentTimeMillis();
		System.out.println("pent "
				+ ((end_time - begin_time) / 1000)
				+ " seconds");
		System.out.println("ListSetup,size:" + numRecords);
	}

	public void runLoad() throws Exception {
		loadRedis(iTableId);
		System.out.println("\n   !!! FINISHED !!!\n");
		sleep(50);
	}

	private void loadRedis(int tableId) throws Exception {
		int num = 0;
		// Numbering starts at 0 and the first gap ends the load, so a missing "234.redis.0" loads
		// nothing.
		while (new File(tableId + ".redis." + num).exists()) {
			Vector vec = load(tableId, num);
			redis(tableId, vec);
			num++;
		}
	}

	private Vector load(int tableId, int num) throws Exception {
		System.out.println("Loading files....");
		Long startTimeSave = System.currentTimeMillis();

		Object obj = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = new FileInputStream(tableId + ".redis." + num);
			in = new ObjectInputStream(new BufferedInputStream(fis));

			// The finally block still runs after this return, closing the streams and printing the
			// elapsed time.
			return (Vector) in.readObject();
		} catch (Exception e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}

			}
			Long end_time = System.currentTimeMillis();
			System.out.println("spent "
					+ ((end_time - startTimeSave) / 1000)
					+ " seconds");
		}
	}

	private void redis(int tableId, Vector vec) {
		Long begin_time_threads = System.currentTimeMillis();

		// each thread updates one slice of the entries
		int sliceSize = vec.size() / threadnum + 1;
		int size = vec.size();
		// Adding 1 to the slice size rounds it up so the slices cover every entry: with 100000
		// entries each slice is 10001 and the tenth starts at 90009, while with 5 entries threads
		// 6 to 10 get empty ranges.
		for (int i = 0; i < threadnum; ++i) {
			DistributeThread distThread = new DistributeThread(i + 1, tableId,
					true, vec, i * sliceSize, sliceSize);
			// Registered before start, so a thread that finishes fast cannot remove itself before
			// it is added.
			map_threads.put(distThread, distThread);
			distThread.start();
		}
		System.out.println("Do Load... numThreads:" + threadnum);
		while (map_threads.size() > 0) {
			sleep(2000);
		}
		Long end_time_threads = System.currentTimeMillis();
		System.out.println("Entries,size:" + size);
		System.out.println("spent "
				+ ((end_time_threads - begin_time_threads) / 1000)
				+ " seconds");
	}

	public void runFlush() throws Exception {
		flush(iTableId);
		System.out.println("\n   !!! FINISHED !!!\n");
		sleep(1000);
	}

	private void flush(int tableId) throws Exception {
		System.out.println("flushing");
		handle.flush(tableId);
		System.out.println("flushed");
	}

	private void clearFile(int tableId) {
		System.out.println("clear redis File");
		int f = 0;
		while (true) {
			String fileToDelete = tableId + ".redis." + f;
			File file = new File(fileToDelete);
			if (file.exists()) {
				file.delete();
				f++;
			} else
				break;
		}
	}

	private static void fatal(String msg) {
		System.err.println(msg);
		// Exits the JVM with status 1 on every fatal path.
		System.exit(1);
	}

	/**
	 * Interruptions are swallowed, so the pause can end early without notice.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	private class DistributeThread extends Thread {

		private int numEntries;
		private FastCache myHandle;
		private int threadNumber;
		private int tableId;
		private int startIdx;
		private Vector vec;
		private boolean releaseHandle;
		/**
		 * Starting at 100 makes the first failure print; the count is kept per thread.
		 */
		private int error_num = 100;

		DistributeThread(int threadNumber, int tableId, boolean useShared,
				Vector vec, int startIdx, int numEntries) {
			super("TestThread" + threadNumber);
			this.threadNumber = threadNumber;
			this.tableId = tableId;
			this.vec = vec;
			this.startIdx = startIdx;
			this.numEntries = numEntries;
			// redis always passes true, so all workers share the static handle.
			if (useShared) {
				myHandle = handle;
				releaseHandle = false;
			} else {
				try {
					myHandle = new FastCache("DbRedistribute" + threadNumber);
					releaseHandle = true;
				} catch (Exception e) {
					e.printStackTrace();
					fatal("Unable to get new database handle (" + e + ")");
				}
			}
		}

		@Override
		public void run() {
			try {
				int endIdx = startIdx + numEntries;
				int keyIdx = 0;
				// The size bound stops the last, rounded-up slice at the end of the vector.
				for (int i = startIdx; i < endIdx && i < vec.size(); ++i) {
					DisEntry entry = (DisEntry) vec.elementAt(i);
					try {
						myHandle.update(tableId, entry.getKey(),
								entry.getConvertValue(), entry.getTimer(), true);
					} catch (FastCacheException e) {
						// print only one error out of every 100
						if (error_num == 100) {
							error_num = 0;
							System.err.println(e.getMessage());
						}
						++error_num;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				fatal("Thread "
						+ threadNumber
						+ ": Unable to retrieve entry ("
						+ e
						+ ")");
			}
			// Outside the try so it also runs after caught update failures; on the fatal path the
			// JVM has already exited.
			map_threads.remove(this);
		}
	}
}
