package alcatel.tess.hometop.gateways.utils;

import alcatel.tess.hometop.gateways.tracer.Level;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

/**
 * This class wraps Tracer classes
 */
public class Traces implements Level
{
  
  /** Access standard Tracer */
  public static Tracer def = null;
  /** HTTP Tracer */
  public static Tracer http = null;
  /** PXLET Tracer */
  public static Tracer pxlet = null;
  
  /** Connect Request method Tracer */
  public static Tracer connect = null;
  
  /** Access TRACE method traces */
  public static Tracer access = null;
  
  static
  {
  	def = TracerManager.getTracer ();
  	http = TracerManager.getTracer ("http");
  	if (http == null)
  		http = def;
  	pxlet = TracerManager.getTracer ("pxlet");
  	if (pxlet == null)
  		pxlet = def;
  	connect = TracerManager.getTracer ("connect");
  	if (connect == null)
  		connect = def;
  	access = TracerManager.getTracer ("access");
  	if (access == null)
  		access = def;
  }

  /** flush all tracers */
	public static void flush ()
	{
		TracerManager.flush ();
	}
  
  /** clear all tracers */
	public static void clear ()
	{
		TracerManager.clear ();
	}
  
}
