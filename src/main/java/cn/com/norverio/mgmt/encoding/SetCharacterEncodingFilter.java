package cn.com.norverio.mgmt.encoding;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;

public class SetCharacterEncodingFilter implements Filter {

    // ----------------------------------------------------- Instance Variables

    private Tracer log;
    /**
     * The default character encoding to set for requests that pass through
     * this filter.
     */
    protected String encoding = null;

    /**
     * The filter configuration object we are associated with.  If this value
     * is null, this filter instance is not currently configured.
     */
    protected FilterConfig filterConfig = null;

    // --------------------------------------------------------- Public Methods

    /**
     *
     * Select and set (if specified) the character encoding to be used to
     * interpret request parameters for this request.
     *
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @param chain The filter chain we are processing
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet error occurs
     */
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain)
        throws IOException, ServletException {
    	     //对包含script和alert/prompt的参数值进行URL编码，防止XSS
    	     request.setCharacterEncoding(encoding); 
    	     if(log.isEnabled(7))
    	    	 log.logDebug("encoding char:"+encoding);
    	     if(request instanceof RequestFacade)
    	     {
    	    		RequestFacade facade=(RequestFacade)request;
    	    		facade.getRequestURI();
    	    		 Map params=request.getParameterMap();
    	    		 Object o=null;
    	    		 for(Object key:params.keySet())
    	    		 {
    	    			 o=params.get(key);
    	    			 if(o instanceof String[])
    	    			 {
    	    				 String[] values=(String[]) o;
    	    				 for(int i=0;i<values.length;i++)
    	    				 {
    	    					 String str=values[i].toLowerCase();
    	    					 if(str!=null&&str.length()<4096) //只检查长度小于4096的数据
    	    					 {
    	    						 if(str.indexOf("script")>=0&&str.indexOf("alert")>=0) //直接匹配script和alert
    	    						 {
    	    							 values[i]=URLEncoder.encode(values[i]);
    	    							 this.setRealParam(facade, key, i);
    	    						 }
    	    						 else if(str.indexOf("script")>=0&&str.indexOf("prompt")>=0) //直接匹配script和prompt
    	    						 {
    	    							 values[i]=URLEncoder.encode(values[i]);
    	    							 this.setRealParam(facade, key, i);
    	    						 }
    	    						 
    	    							 
    	    					 }
    	    					 
    	    					
    	    				 }
    	    			 }
    	    		 }
    	     }
    	     chain.doFilter(request, response);
    }
    
    //采用反射来处理
    private void setRealParam(RequestFacade facade,Object key,int i)
    {
    	try
    	{
    		Field field=facade.getClass().getDeclaredField("request");
    		field.setAccessible(true);
    		Request req=(Request)field.get(facade); 
    		Method method=req.getClass().getDeclaredMethod("getCoyoteRequest");
    		method.setAccessible(true);
    		Object coyoteRequest=method.invoke(req);
    		
    		Method method2=coyoteRequest.getClass().getDeclaredMethod("getParameters");
    		method2.setAccessible(true);
    		Object param=method2.invoke(coyoteRequest);
    		
    		Field field2=param.getClass().getDeclaredField("paramHashValues");
    		field2.setAccessible(true);
    		Map paramvalues=(Map)field2.get(param);
    		Object objParam=paramvalues.get(key);
    		if(objParam instanceof String[])
    		{
    			//数组形式不处理
    		}
    		else if(objParam instanceof List)
    		{
    			List lst=(List)objParam;
    			String s=(String)lst.get(i);
    			s=URLEncoder.encode(s);
    			lst.set(i, s);
    		}
    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Place this filter into service.
     *
     * @param filterConfig The filter configuration object
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        this.encoding = filterConfig.getInitParameter("encoding");
        this.log=TracerManager.getTracer();
    }
    
    /**
     * Take this filter out of service.
     */
    public void destroy() {
        this.encoding = null;
        this.filterConfig = null;
    }

}
