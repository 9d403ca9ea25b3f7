/*
 * Load-tests OracleConnectionPool. main initializes the pool from a ProxyletEnv carrying the
 * wapgw.oracle.* keys and starts twenty threads. Each thread takes one pooled connection and runs
 * a query on it once a second. All threads are stopped and joined after any input arrives on
 * standard input.
 */
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEnv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class TestConnectionPool extends Thread {
    Connection conn;
    Statement st;
    ResultSet rs;
    /**
     * Volatile because end() is called from the main thread while run() reads the flag in its own
     * thread.
     */
    volatile boolean running = true;

    int id;
    public TestConnectionPool(int _id) {
        id = _id;
    }

    public void end() {
        running = false;
    }

    public void run() {
        try {
            // Each thread takes its connection up front and keeps it until it stops, so twenty
            // threads ask for more connections than the max limit of ten set in main.
            conn = OracleConnectionPool.getConnection();
            System.out.println("***********************************************");
            while (running) {
                st = conn.createStatement();
                rs = st.executeQuery("select profile_id from mms_subscription_profile");
                // Nulling after each close keeps the finally block from closing them a second
                // time.
                rs.close(); rs = null;
                st.close(); st = null;

                System.out.println(id + ", sleep 1000ms ...");

                // The flag is checked only between iterations, so a thread may take about a second
                // plus one query to notice end().
                sleep(1000);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (null != st) {
                try {
                    st.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closing the connection hands it back to the pool.
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        System.out.println(id + ": stop.");
    }

    public static void main(String[] args) {
        int total = 20;

        ProxyletEnv conf = new ProxyletEnv();
        conf.addParameter("wapgw.oracle.jdbc.url", "jdbc:oracle:thin:@203.0.113.28:1521:CTMMS_wap");
        conf.addParameter("wapgw.oracle.jdbc.uid", "test_user");
        conf.addParameter("wapgw.oracle.jdbc.pwd", "test_password");
        conf.addParameter("wapgw.oracle.login.timeout", "5");
        conf.addParameter("wapgw.oracle.query.timeout", "5");
        conf.addParameter("wapgw.oracle.connection.minlimit", "5");
        conf.addParameter("wapgw.oracle.connection.maxlimit", "10");
        conf.addParameter("application.instance", "test");

        try {
            // The pool reads these keys through its ProxyletConfig overload; application.instance
            // "test" names the cache "OracleConnectionPool_test".
            OracleConnectionPool.init(conf);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TestConnectionPool[] myts = new TestConnectionPool[total];
        int i = 0;
        for (i=0; i<total; i++) {
            myts[i] = new TestConnectionPool(i);
            myts[i].start();
        }

        try {
            System.out.print("\nplease input anything:");
            // Blocks until one byte arrives on standard input.
            System.in.read();

        } catch (Exception e){
            e.printStackTrace();
        }

        // All threads are told to stop before any is joined, so they wind down together rather
        // than one after another.
        for (i=0; i<total; i++) {
            try {
                myts[i].end();
            } catch (Exception e) { e.printStackTrace(); }
        }

        for (i=0; i<total; i++) {
            try {
                myts[i].join();
            } catch (Exception e) { e.printStackTrace(); }
        }

        System.out.println("Test end.");

    }

}
