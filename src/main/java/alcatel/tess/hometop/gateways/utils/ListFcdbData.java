/*
 * Reads every key of one FastCache table, keeps the process names listed under a single host,
 * turns them into numeric ids and writes them as one line to a text file. main puts the host from
 * the first argument into the static hosts field and opens the shared static handler. It then
 * calls parseHost, qureyID and WritetoFile in that order: parseHost fills hostMap from listData,
 * qureyID turns hostMap into processMap, and WritetoFile reads processMap. Keys are expected as
 * host/process, so for host hostA the key hostA/Sms Agent gives the line hostA=302, in the file.
 */
package alcatel.tess.hometop.gateways.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class provide some methods to collect some informations about FcDb contents.
 *
 */
public class ListFcdbData {

	
	private static FastCache handler;
	/**
	 * Table number that main passes to listSetup before the scan starts.
	 */
	private static int iTable = 16;
	private static String hosts;
	/**
	 * Batch size asked of each listEntries call; the scan repeats until a batch comes back empty.
	 */
	private static int piece = 10;
	/**
	 * Display names matched against the process part of each key, each with the id written for it;
	 * names not found here are left out of the output.
	 */
	private static HashMap map = new HashMap();
	static {
		map.put("Wap Stack", new Integer(0x1));
		map.put("Wap Agent", new Integer(0x100));
		map.put("Http Stack", new Integer(0x101));
		map.put("Http Agent", new Integer(0x102));
		map.put("Operation Log", new Integer(0x105));
		map.put("Sms Stack", new Integer(0x106));
		map.put("Radius Stack", new Integer(0x107));
		map.put("Generic Stack", new Integer(0x10A));
		map.put("CalloutAgent", new Integer(0x10B));
		map.put("Sms Agent", new Integer(0x12E));
		map.put("Syslog NG", new Integer(0x154));
		map.put("System Monitor", new Integer(0x1c7));
		map.put("Performace Server", new Integer(0x1c8));
		map.put("SNMP Agent", new Integer(0x1c9));
		map.put("ISMAPStack", new Integer(0x1d2));
		map.put("JdbcTimerAgent", new Integer(0x1d5));
		map.put("Rtsp Agent", new Integer(0x5b4));
		map.put("Log Parser",new Integer(0x4b1));
		map.put("Rsyslog",new Integer(0x153));
		
	}
	
	private java.io.File file;
	private java.io.FileOutputStream fout;
	private java.io.BufferedOutputStream out;
	private HashMap hostMap = new HashMap();
	private HashMap processMap = new HashMap();
	public static void main(String[] argv) throws Exception {
		if (argv == null || argv.length == 0) {
			// fatal exits the JVM with status 1, so nothing below runs without a host argument.
			fatal("Usage: checkPlatform.sh <hosts list>");
		}
		try {
			hosts = new String();
			hosts = argv[0];
			
		}catch(Exception e) {
			e.printStackTrace();
			fatal(e.getMessage());
		}
		try {
			handler = new FastCache();
		} catch (Exception e) {
			fatal("Unable to get FastCache handle (" + e + ")");
		}
		ListFcdbData listFcdbData = new ListFcdbData();
		listFcdbData.parseHost(iTable);
		listFcdbData.qureyID();
		listFcdbData.WritetoFile();
	}

	private static void fatal(String msg) {
		System.err.println(msg);
		System.exit(1);
	}

	public void qureyID() {
		Vector value = null;
		Vector idVector = new Vector();
		String k=null;
		if(!processMap.isEmpty()) {
			processMap.clear();
		}
		// hostMap holds only the one entry parseHost puts for hosts, so this loop leaves k and
		// value set to that host and its process names.
		for (Iterator iterator = hostMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            k = (String)entry.getKey();
            value = (Vector) entry.getValue();
        }
		
		// Keeps the order in which names were found; each matched name adds its id, so a repeated
		// name gives a repeated id.
		for(int i = 0;i<value.size();i++) {
			String element = (String) value.elementAt(i);
			if((map.containsKey(element))) {
				idVector.add(map.get(element));
			}
		}
		processMap.put(k, idVector);
		
	}
	
	public void WritetoFile() {
		String key;
		Vector value = null;
		String str = null;
		StringBuffer buffer = new StringBuffer();
		for (Iterator iterator = processMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            key = (String)entry.getKey();
            value = (Vector) entry.getValue();
            buffer.append(key).append("=");
           // Every id is followed by a comma, including the last, and the Integer is printed in
           // decimal, so 0x106 is written as 262.
           for(int i = 0;i<value.size();i++) {
        	   Integer element = (Integer) value.elementAt(i);
        	   buffer.append(element).append(",");
           }
           buffer.append("\n");
        }
		str = buffer.toString();
		
		try {
			file = new File("/home/nxuser/tmp/mapping.txt");
			if (!file.exists()) {
				file.createNewFile();
				
			}
			// FileOutputStream truncates any earlier content, so each run replaces the previous
			// mapping.
			fout = new java.io.FileOutputStream(file);
			out = new java.io.BufferedOutputStream(fout);
			// getBytes uses the platform default charset.
			byte[] buf = str.getBytes();
			out.write(buf);
			out.flush();
		}catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (out != null)
					out.close();
				if (fout != null)
					fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		
	}
	
	
	public void parseHost(int iTable) throws Exception {
		Vector list = listData(iTable);
		String string = null;
		Vector idVector = new Vector();
		if(!hostMap.isEmpty()) {
			hostMap.clear();
		}
		for(int i = 0;i<list.size();i++) {
			string = (String) list.elementAt(i);
			// Only keys whose text before the first slash equals the host argument are kept, and
			// the text between the first and second slash becomes the process name.
			String[] elements = string.split("/");
			if(elements[0].equals(hosts)) {
				idVector.add(elements[1]);
			}
		}
		// The host is stored even when no key matched, which gives an empty id list and a line
		// such as hostA= in the file.
		hostMap.put(hosts, idVector);
	}
	
	
	/**
	 * Calls listSetup first so that handler.listEntries walks table iTable, then collects each
	 * returned key as a String until a batch is empty.
	 */
	public Vector listData(int iTable) throws Exception {
		Vector list = new Vector();
		listInit(iTable);
		Vector element;
		FastCache.Entry entry;
		int countNum=0;
		Long start=System.currentTimeMillis();
		System.out.println("Loading...");
		System.out.println("Retreving piece ...:"+piece);
		do {
			element = handler.listEntries(piece);
			countNum+=element.size();
			for (int i = 0; i < element.size(); i++) {
				entry = (FastCache.Entry) element.elementAt(i);
				list.add(new String(entry.getKey()));
				}
		}while(element!=null&&element.size()>0);
		Long end=System.currentTimeMillis();
		System.out.println("ListEntries,size:"+countNum);
		// Integer division truncates, so a run under one second reports 0 seconds.
		System.out.println("spent "+(end-start)/1000+" seconds");
		return list;
	}
	
	 private void listInit(int iTable) throws FastCacheException {
	    	
			int totalOfKey = 0;
			Long start=System.currentTimeMillis();
			System.out.println("ListSetuping table:"+iTable);
			// The count returned is only logged; listData does not use it to bound its loop.
			totalOfKey = handler.listSetup(iTable, null, true);
			Long end=System.currentTimeMillis();
			System.out.println("pent "+(end-start)/1000+" seconds");
			System.out.println("ListSetup,size:"+totalOfKey);

	    }
	
	
}
