/*
 * Fetches application logs from remote hosts by running scp and ssh through /bin/sh, and clears
 * the local download directory. copyAppLogFile and FindRemoteFiles both map the instance name,
 * refuse paths with a .. segment, and single-quote their arguments for the shell. Each then runs
 * its command in a ThreadProcess while holding the lock on the shared command array. Each waits
 * about ten seconds at most, polling once a second; a process still running after that is killed
 * and counts as failure. ThreadProcess collects the standard output, and getVec turns the find
 * output into paths below the instance directory.
 */
package com.caltarex.mgmt.servlet.hosts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class AppLogFileOperate {
	/**
	 * A relative path, so it resolves against the JVM's working directory; delAppLogFile uses it
	 * when given null.
	 */
	private static String desDir = "opt/proxy/webadmin/WEB-INF/downloadroot";

	public static boolean delAppLogFile(String desDir) {
		if (desDir == null) {
			desDir = AppLogFileOperate.desDir;
		}
		// Creates the directory if it is missing, then deletes every file under it recursively;
		// subdirectories are emptied but not removed, and the result is true whatever the deletes
		// return.
		File dirFile = new File(desDir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File[] desFile = dirFile.listFiles();
		for (int i = 0; i < desFile.length; i++) {
			if (desFile[i].isDirectory()) {
				delAppLogFile(desFile[i].getAbsolutePath());
			} else
				desFile[i].delete();
		}
		return true;
	}

	/**
	 * The first two entries make /bin/sh run the text in the third slot; that slot is overwritten
	 * on each call, so every use holds the lock on this array.
	 */
	private static String[] COMMANDs = { "/bin/sh", "-c", "" };

	static String scpStr = "scp nxuser@";
	static String srcDir = ":/opt/proxy/var/log/";

	public static boolean copyAppLogFile(String ip, String instance,
			String file, String desDir) throws IOException,
			InterruptedException {
		// Both master and slave read their logs from the database directory.
		instance = checkFCDBLog(instance);
		// A .. segment in the instance or the file ends the call with false before anything runs.
		if (!isRelativeBelow(instance) || !isRelativeBelow(file)) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		// Example: ip h, instance ca_s1a1 and file a.log give the login prefix, then
		// 'h':/opt/proxy/var/log/'ca_s1a1'/'a.log', then the quoted target; the shell joins the
		// quoted and unquoted pieces into one argument.
		sb.append(scpStr).append(shellQuote(ip)).append(srcDir)
				.append(shellQuote(instance)).append("/")
				.append(shellQuote(file)).append(" ")
				.append(shellQuote(desDir));
		
		// The lock is held until the process has ended or been killed, so no other call can
		// overwrite slot 2 while this one is running.
		synchronized (COMMANDs) {
			COMMANDs[2] = sb.toString();
			ThreadProcess p = new ThreadProcess(COMMANDs, instance);
			p.start();
			int i = 1;
			// Polls once a second for up to ten seconds, leaving early once the thread ends.
			while (i <= 10) {
				TimeUnit.SECONDS.sleep(1);
				if (p.isAlive() == false) {
					break;
				}
				i++;
			}
			// Still running after the wait: interrupt kills the child process, and the copy counts
			// as failed.
			if (p.isAlive()) {
				p.interrupt();
				return false;
			}
			p.destroyProcess();
			// resValue stays -1 when exec or waitFor threw, so that case also reads as failure.
			if (p.exitValue() != 0) {
				return false;
			}
			return true;
		}
	}

	static String oneStr = "ssh nxuser@";
	static String twoStr = " \"find /opt/proxy/var/log/";
	static String threeStr = " -type f -name '*'\"";

	public static Vector<String> FindRemoteFiles(String ip, String instance)
			throws IOException, InterruptedException {
		instance = checkFCDBLog(instance);
		// A refused instance gives an empty list, the same as a failed or timed-out search.
		if (!isRelativeBelow(instance)) {
			return new Vector<String>();
		}
		// Example: instance ca_s1a1 gives the login prefix, 'h', then "find
		// /opt/proxy/var/log/'ca_s1a1' -type f -name '*'", so the remote shell lists every regular
		// file below that directory.
		StringBuilder sb = new StringBuilder();
		// The instance sits inside the double-quoted remote command and is
		// single-quoted again for the remote shell
		sb.append(oneStr).append(shellQuote(ip)).append(twoStr)
				.append(escapeInDoubleQuotes(shellQuote(instance)))
				.append(threeStr);
		Vector<String> rs = new Vector<String>();

		synchronized (COMMANDs) {
			COMMANDs[2] = sb.toString();
			ThreadProcess p = new ThreadProcess(COMMANDs, instance);
			p.start();
			int i = 1;
			while (i <= 10) {
				TimeUnit.SECONDS.sleep(1);
				if (p.isAlive() == false) {
					break;
				}
				i++;
			}
			if (p.isAlive()) {
				p.interrupt();
				return rs;
			}
			if (p.exitValue() != 0) {
				return rs;
			}
			// Only a zero exit reaches getVec, which parses the collected output.
			rs = p.getVec();
			return rs;
		}
	}

	// Wraps a value in single quotes so that the shell takes it literally
	private static String shellQuote(String value) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b gives 'a'\''b';
		// a null value becomes the four letters null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// Tells whether a path relative to the log directory stays below it
	private static boolean isRelativeBelow(String path) {
		// Only whole .. segments are refused: a/../b fails, while ..a and a.. pass; null passes.
		if (path == null) {
			return true;
		}
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	// Escapes the characters the shell still interprets inside double quotes
	private static String escapeInDoubleQuotes(String value) {
		// Backslashes are doubled first, so the backslashes added for the other characters are not
		// doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("$", "\\$").replace("`", "\\`");
	}

	private static String checkFCDBLog(String instance) {

		if (instance != null) {
			// The comparison ignores case and surrounding spaces, but a name that does not match
			// is returned untrimmed.
			if (instance.trim().equalsIgnoreCase("master")
					|| instance.trim().equalsIgnoreCase("slave")) {
				instance = "database";
			}
		}
		return instance;
	}

	/**
	 * Runs one shell command on its own thread and keeps its exit code and standard output for the
	 * caller that started it.
	 */
	static class ThreadProcess extends Thread {

		Process p = null;
		int resValue = -1;
		private String[] commands = null;
		private String instanceName = null;
		private final StringBuilder output = new StringBuilder();

		public ThreadProcess(String[] commands, String instanceName) {
			// Keeps a reference to the shared array itself, which is why callers hold the lock
			// while it runs.
			this.commands = commands;
			resValue = -1;
			this.instanceName = instanceName;
		}

		public void run() {
			try {
				p = Runtime.getRuntime().exec(commands);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						p.getInputStream()));
				String outLine = null;
				// All output is read before waitFor, so the child is not left blocked on a full
				// output pipe.
				while ((outLine = reader.readLine()) != null) {
					output.append(outLine).append('\n');
				}
				reader.close();
				// Only a normal finish sets resValue; any exception leaves it at -1.
				this.resValue = p.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public int exitValue() {
			return this.resValue;
		}

		Vector<String> fileVector = new Vector<String>();

		/**
		 * Output is collected while the process runs and parsed only after it has ended with 0.
		 * Each line loses everything up to the instance name plus one separator, and a line
		 * without the name keeps only what follows its last separator. Example: /opt/proxy/var/log/ca_s1a1/zip/a.log with ca_s1a1
		 * gives zip/a.log.
		 */
		public Vector<String> getVec() {
			try {
				if (this.exitValue() == 0) {
					BufferedReader br = new BufferedReader(
							new StringReader(output.toString()));
					String line = null;
					String logFileName = null;
					while ((line = br.readLine()) != null) {
						int pos = line.indexOf(instanceName);
						if (pos == -1) {
							pos = line.lastIndexOf(File.separatorChar);
						} else {
							pos += instanceName.length();
						}
						// A match at the very end of a line leaves nothing after it, so that line
						// is skipped.
						if (pos != -1 && pos + 1 < line.length()) {
							logFileName = line
									.substring(pos + 1, line.length());
							fileVector.add(logFileName);
						}
					}
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block kills any process still referenced, even when parsing failed.
				destroyProcess();
			}

			return fileVector;
		}

		/**
		 * The child is destroyed first, since interrupting the thread alone does not end its
		 * blocking read of the process output.
		 */
		public void interrupt() {
			destroyProcess();
			super.interrupt();
		}

		public void destroyProcess() {
			if (p != null) {
				try {
					p.destroy();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		// Tries the prefix cut on a sample line; it prints ca_s1a1-RadiusAgent/zip/pxlet.log.
		String line = "/opt/proxy/var/log/ca_s1a1/ca_s1a1-RadiusAgent/zip/pxlet.log";
		String logFileName;
		String instanceName = "ca_s1a1";
		int pos = line.indexOf(instanceName);
		logFileName = line.substring(pos + instanceName.length() + 1,
				line.length());
		System.out.println(logFileName);

	}
}
