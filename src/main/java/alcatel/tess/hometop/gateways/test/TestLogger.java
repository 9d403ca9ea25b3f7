/*
 * Sets up the logger from the config file named by the first argument. It then writes a line each
 * to stdout and stderr and logs 100 rounds with one entry at every level from 0 to 10. Level 5 is
 * an access-log record. Finally it flushes and throws.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.logger.Logger;
import alcatel.tess.hometop.gateways.logger.LoggerConfig;
import alcatel.tess.hometop.gateways.utils.Config;

public class TestLogger {
    
    public static void main(String[] argv) 
	throws Exception
    {

	LoggerConfig.initialize(new Config(argv[0]),"test");

	System.out.println("this is a system.out");
	System.err.println("this is a system.err");

	// logs one message for each log level (0..10)
	for (int i = 0; i < 100; i++) {
	    Logger.log(0, "LOG ERR"+i);
	    Logger.log(1, "LOG WARN"+i);
	    Logger.log(2, "LOG INFO"+i);
	    Logger.log(3, "LOG DEBUG"+i);
	    Logger.log(4, "LOG CONNECT"+i);
	    Logger.logAccess(5,"clid","username","GET","http://foo/bar",404,1024,"referer","agent");	    
	    Logger.log(6, "LOG HTTP"+i);
	    Logger.log(7, "LOG COOKIES"+i);
	    Logger.log(8, "LOG INSDU"+i);
	    Logger.log(9, "LOG OUTSDU"+i);
	    Logger.log(10, "LOG PXLET"+i);
	}

	// Flushing first writes out all queued entries before the thrown exception ends main.
	Logger.flush();
	throw new RuntimeException("this is a test exception");
    }
}
