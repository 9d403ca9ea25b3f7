/*
 * Queues alarm keys handed in by callers and, on its own thread, stores each one as an Alarm
 * through a FastCache handle. init reads the application host, name and instance from the config
 * and creates that handle, so it should run before run starts. put accepts a key only while the
 * queue is empty, so at most one key waits and extra keys are dropped with false. After each
 * store, run sleeps ten seconds, which limits alarms to one per ten seconds.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class AlarmConsumer implements Runnable {

    private String      name;
    private BlockingQueue queues         = new LinkedBlockingQueue();
    private String      instanceName;
    private String      appHost;
    private String      appName;

    private FastCache   sendHandle;

    public AlarmConsumer(String name) {
        this.name = name;
    }

    public void init(Config conf) {

        try {
            instanceName = conf.getString("pxlet.0.application.instance");
            appHost = conf.getString("pxlet.0.application.host");
            appName = conf.getString("pxlet.0.application.name");
            sendHandle = new FastCache();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public synchronized boolean put(Object arg) {

        // Because put is synchronized and run only removes items, this check keeps the queue at
        // zero or one entries.
        if (queues.size() < 1) {
            try {
                queues.put(arg);
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public void run() {
        while (true) {
            try {
                // Items are cast to String here; any other type throws, gets logged below, and the
                // loop goes on.
                String key = (String) queues.take();

                Alarm alarm = new Alarm(appHost, appName, instanceName, 1, 50, key);
                alarm.store(sendHandle);

                Thread.sleep(10000);

            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop, which ends the consumer thread.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
