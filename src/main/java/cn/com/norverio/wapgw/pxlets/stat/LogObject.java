/*
 * Collects per-transaction statistics for one proxied HTTP exchange and renders them as a single
 * tab-separated key=value record. One instance is attached to the response's attribute map under
 * the STAT key and is created lazily by getLogObject, so request-side and response-side code share
 * it. doFirstRequest captures request data, doLastRequest and doLastResponse stamp times and
 * sizes, setResponse pulls final values from the response, session and request attributes, and
 * toString formats the record. NAS IP, bearer, NAS id and gateway id are cached as session
 * attributes so later requests in the same session reuse them. recycled resets most fields so an
 * instance can be reused.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.dns.DNSClient;
import com.caltarex.proxylet.dns.DNSClientFactory;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.utils.PhoneNumberFormat;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Used to send logging message
 */
public class LogObject {
	/**
	 * Extended status codes; a non-zero ext_status_code is reported as Statistic_Code in place of
	 * the HTTP status, except where getExtendStatusCode remaps it.
	 */
	public static int LOG_STATUS_CODE_BLACK_URL_FILTER = 399;
	public static int LOG_STATUS_CODE_BLACK_URL_REDIRECT = 499;
	public static int LOG_STATUS_CODE_HTTPS_CLOSE = 701;
	public static int LOG_STATUS_CODE_CLIENT_MESSAGE_CURRUPT = 702;
	public static int LOG_STATUS_CODE_CLIENT_URL_CURRUPT = 703;
	public static int LOG_STATUS_CODE_CONTENT_NOT_ACCEPT = 704;
	public static int LOG_STATUS_CODE_CONNECTION_REFUSED = 705;
	public static int LOG_STATUS_CODE_SERVER_FAILED = 706;
	public static int LOG_STATUS_CODE_SERVER_DATA_FAILED = 707;
	public static int LOG_STATUS_CODE_SERVER_DATA_FERROR = 708;
	public static int LOG_STATUS_CODE_CLIENT_ABORT = 709;
	public static int LOG_STATUS_CODE_CONTENT_NOT_ALLOWED = 710;
	public static int LOG_STATUS_CODE_USER_UNKNOWN = 711;
	public static int LOG_STATUS_CODE_TRANSCODING_ERROR = 712;

	public static int LOG_STATUS_CODE_LICENSE_LIMITED = 713;
	public static int LOG_STATUS_CODE_PROTOCOL_NOT_SUPPORT = 714;

	public static int LOG_STATUS_CODE_CLIENT_ABORT_1 = 715;
	public static int LOG_STATUS_CODE_CLIENT_ABORT_2 = 716;
	public static int LOG_STATUS_CODE_CLIENT_NO_CFN = 717;
	public static int LOG_STATUS_CODE_MESSAGE_TOO_LARGE = 718;

	public static int LOG_STATUS_CODE_OTHER = 799;

    public static int LOG_STATUS_CODE_DENY_CORRUPT_NUMBER = 800; // Status code for corrupted MSISDN.
	/**
	 * Allows a Proxylet to set the status code stat data
	 *
	 * @param request
	 *            The HTTP request to attach the Stat to
	 * @param extStatusCode
	 *            The status code
	 */
	public static final void setExtendStatusCode(HttpRequest request,
			int extStatusCode) {
		// A null request is ignored; the code is boxed under the identity key EXT_STATUS_CODE and
		// later read back by setResponse, which passes it to the instance setter where the first
		// non-zero value wins.
		if (request != null)
			request.setAttribute(EXT_STATUS_CODE, new Integer(extStatusCode));
	}

	/**
	 * Delegates to the response-side lookup, so request and response code get the same instance,
	 * the one attached to the request's response.
	 */
	public static final LogObject getLogObject(final HttpRequest request) {
		return getLogObject(request.getResponse());
	}

	/**
	 * Replaces any instance already attached; later getLogObject calls return this one.
	 */
	public static final void setLogObject(final HttpRequest request, final LogObject log){
		request.getResponse().setAttribute(STAT, log);
	}

	/**
	 * Creates and attaches an instance on first access, so callers never receive null; the key is
	 * a plain Object, so it cannot clash with string-named attributes.
	 */
	public static final LogObject getLogObject(final HttpResponse response) {
		LogObject log = (LogObject) response.getAttribute(STAT);
		if (log == null) {
			log = new LogObject();
			response.setAttribute(STAT, log);
		}

		return log;
	}

	public void setUrl(String url) {
		this.str_url = url;
	}

	public void doFirstRequest(final HttpRequest request) {
		final HttpSessionFacade session = (HttpSessionFacade)request.getSession();
		// Arrival time starts the time chain; the later stages are clamped so they never precede
		// the stage before them.
		setRequestIncomingTime(System.currentTimeMillis());
		method = request.getProlog().getMethod();
		request_body = request.getBody().getSize();
		// Counters restart at 0 rather than the -1 sentinel, so the addLno call in doLastResponse
		// adds onto zero.
		ext_status_code = 0;
		lni = 0;
		lno = 0;
		this.url = request.getProlog().getURL();
		uat = request.getHeaders().getHeader("User-Agent");
		uaprof = request.getHeaders().getHeader("x-wap-profile");
		ips = request.getSession().getRemoteAddr();
		clid = request.getSession().getRemoteId();

		// Populate NAS_IP
		nas = (String) session.getAttribute(LogProxylet.HEADERNAME_NASIP);
		// Lookup order is session attribute, then request header, then configured default; the
		// result is written back to the session so later requests skip the header.
		if (nas == null) {
			nas = request.getHeaders().getHeader(LogProxylet.HEADERNAME_NASIP);
			if (nas == null) {
				nas = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_NASIP);
			}
		}

		session.setAttribute(LogProxylet.HEADERNAME_NASIP, nas);

		// Populate BAR (Bearer Type / Technology)
		try {
			// Check if we have a mapping for bearer
			bar = (String) LogProxylet.bearerFilter.get( (String)session.getAttribute(LogProxylet.HEADERNAME_BAR));
		} catch (Exception e) {
		}

		// bar is null here only when the bearerFilter mapping gave no value; an exception in the
		// mapping leaves bar as it was before this call. The fallback is the header, then the
		// default.
		if (bar == null) {
			bar = request.getHeaders().getHeader(LogProxylet.HEADERNAME_BAR);
			if (bar == null) {
				bar = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_BAR);
			}
			// Saved only when the mapping failed; the value stored is the raw header or default,
			// which the next request passes through bearerFilter again.
			session.setAttribute(LogProxylet.HEADERNAME_BAR, bar);
		}

		// Same session, header, default chain as NAS IP; unlike the gateway id, it is written back
		// to the session on every call.
		nas_id = (String) session.getAttribute(LogProxylet.HEADERNAME_NASID);
		if (nas_id == null) {
			nas_id = request.getHeaders()
					.getHeader(LogProxylet.HEADERNAME_NASID);

			if (nas_id == null) {
				nas_id = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_NASID);
			}
		}

		session.setAttribute(LogProxylet.HEADERNAME_NASID, nas_id);
	}

	public static void doLastRequest(final HttpRequest request) {
		final LogObject log = getLogObject(request);
		// Marks when the request left the proxy; setResponseIncomingTime later uses it as a lower
		// bound.
		log.setRequestOutgoingTime(System.currentTimeMillis());
	}

	public static void doLastResponse(final HttpResponse response) {
		final LogObject log = getLogObject(response);
		log.setResponseOutgoingTime(System.currentTimeMillis());
		response.getBody().getSize();
		// addLno turns the -1 sentinel into 0 before adding, so the first body size is counted
		// exactly.
		log.addLno(response.getBody().getSize());
		log.setCto(response.getHeaders().getContentType());
	}

	public void setUserAgent(final String str_userAgent) {
		uat = str_userAgent;
	}

	public void setSti(final int _sti) {
		// -1 means unknown and is ignored, so a known incoming status is never overwritten by it.
		if (_sti != -1) {
			sti = _sti;
		}
	}

	void setCti(String str_cti) {
		cti = str_cti;
	}

	void setCto(String str_cto) {
		cto = str_cto;
	}

	void addReqLni(final int _lni) {
		// -1 means nothing counted yet; starting from 0 avoids an off-by-one, e.g. -1 followed by
		// adding 120 gives 120, not 119.
		if (request_body == -1) {
			request_body = 0;
		}
		request_body = request_body + _lni;
	}

	void addLni(final int _lni) {
		if (lni == -1) {
			lni = 0;
		}
		lni = lni + _lni;
	}

	void addLno(final int _lno) {
		if (lno == -1) {
			lno = 0;
		}
		lno = lno + _lno;
	}

	public int getLno() {
		return lno;
	}

	public void setResponse(HttpResponse response) {
		// Always performs the destination DNS lookup.
		setResponse(response, true);
	}

	/**
	 *
	 * @param response
	 * @param isLookupDNS
	 *            if we need lookup the destination's DNS
	 */
	public void setResponse(final HttpResponse response, boolean isLookupDNS) {
		// Gathers the final record fields; besides reading, it adds to lno and stamps the response
		// outgoing time, so each call changes counters and times.
		final HttpRequest request = response.getRequest();
		final HttpSessionFacade session = (HttpSessionFacade)request.getSession();
		final HttpBody body = response.getBody();
		// A code set earlier on the request is applied first; because the instance setter keeps
		// only the first non-zero value, it takes priority over the X-Flow-Close codes below.
		Integer integer = (Integer) request.getAttribute(EXT_STATUS_CODE);
		if (null != integer){
			setExtendStatusCode(integer.intValue());
		}
		// Process flow close header
		String fc = response.getHeaders().getHeader("X-Flow-Close");
		// X-Flow-Close "1" (any case) yields 715, any other value yields 706, and both apply only
		// if no code was already set.
		if (fc != null) {
			if (fc.equalsIgnoreCase("1")) {
				setExtendStatusCode(LOG_STATUS_CODE_CLIENT_ABORT_1);
			} else {
				setExtendStatusCode(LOG_STATUS_CODE_SERVER_FAILED);
			}
		}
		clid = request.getSession().getRemoteId();
		// Look up the region code by the longest matching MSISDN prefix
		if(LogProxylet.REGIONCODE_SWITCH && null != clid && 0 != clid.length()){
			String num = PhoneNumberFormat.toRawNumber(clid);
			// The min keeps substring in range; with a maximum of 7 and the 5-digit number 13812,
			// the lookup starts at 5 digits.
			int len = Math.min(LogProxylet.REGIONCODE_MAXLENGTH, num.length());
			// Finds the region code by longest matching prefix. It tries the first
			// REGIONCODE_MAXLENGTH digits of the raw MSISDN (all of them when it is shorter), then one digit fewer each time, down
			// to REGIONCODE_MINLENGTH. It stops at the first non-empty hit. With lengths 7 and 3
			// it tries 7, 6, 5, 4 and then 3 digits. A region_code that is already set skips the
			// loop entirely.
			while(len>LogProxylet.REGIONCODE_MINLENGTH-1 && (region_code==null || region_code.length()==0 )){
				region_code = (String)LogProxylet.regionCode.get(num.substring(0, len));
				len--;
			}
		}



		// Outgoing status, session id and content type come from the final response.
		sto = response.getProlog().getStatus();
		sid = body.getResponse().getSession().getId();
		cto = response.getHeaders().getContentType();
		String flowContentLen = response.getHeaders().getHeader("Flow-Content-Len");
		// Flow-Content-Len, when present, replaces the body size in the downlink count and sets
		// bypass to "1", which toString then appends; a non-numeric value throws
		// NumberFormatException out of this method.
		if(flowContentLen==null)
			lno += body.getSize();
		else{
			lno += Integer.parseInt(flowContentLen);
			bypass = "1";
		}

		method = request.getProlog().getMethod();

		// The header is read only when no User-Agent was set before, so a value from
		// doFirstRequest or setUserAgent wins.
		if( null == uat){
			uat = request.getHeaders().getHeader("User-Agent");
		}
		// With the switch on, only the text before the first '/' is kept, e.g. "Nokia6230/2.0"
		// becomes "Nokia6230"; a string starting with '/' (position 0) is left unchanged.
		if(LogProxylet.SPLITUA_SWITCH && null != uat && 0 != uat.length() ){
			int splitPos = uat.indexOf("/");
			if(splitPos > 0){
				uat = uat.substring(0, splitPos);
			}
		}

		ips = request.getSession().getRemoteAddr();

		// populate WAPGW_ID
		wapgw_id = (String) session.getAttribute(LogProxylet.HEADERNAME_WAPID);
		// Gateway id uses the session, header, default chain and is stored in the session only
		// when the session lacked it.
		if (wapgw_id == null) {
			wapgw_id = request.getHeaders()
					.getHeader(LogProxylet.HEADERNAME_WAPID);
			if (wapgw_id == null) {
				wapgw_id = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_WAPID);
			}

			session.setAttribute(LogProxylet.HEADERNAME_WAPID, wapgw_id);
		}

		// Populate NAS_IP
		nas = (String) session.getAttribute(LogProxylet.HEADERNAME_NASIP);
		if (nas == null) {
			nas = request.getHeaders().getHeader(LogProxylet.HEADERNAME_NASIP);
			if (nas == null) {
				nas = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_NASIP);
			}

			session.setAttribute(LogProxylet.HEADERNAME_NASIP, nas);
		}

		// Populate BAR (Bearer Type / Technology)
		try {
			// Check if we have a mapping for bearer
			bar = (String) LogProxylet.bearerFilter.get((String)session.getAttribute(LogProxylet.HEADERNAME_BAR));
		} catch (Exception e) {
		}

		if (bar == null) {
			bar = request.getHeaders().getHeader(LogProxylet.HEADERNAME_BAR);
			if (bar == null) {
				bar = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_BAR);
			}

			session.setAttribute(LogProxylet.HEADERNAME_BAR, bar);
		}

		nas_id = (String) session.getAttribute(LogProxylet.HEADERNAME_NASID);
		if (nas_id == null) {
			nas_id = request.getHeaders()
					.getHeader(LogProxylet.HEADERNAME_NASID);

			if (nas_id == null) {
				nas_id = LogProxylet
						.getDefaultValue(LogProxylet.HEADERNAME_NASID);
			}
		}

		session.setAttribute(LogProxylet.HEADERNAME_NASID, nas_id);

		next_hop = (String)request.getAttribute(LogProxylet.NEXT_HOP);
		// Both null and empty next-hop attributes fall back to the configured default.
		if ( next_hop == null  || next_hop.length()==0 ){
			next_hop = LogProxylet.getDefaultValue(LogProxylet.NEXT_HOP);
		}

		String next_hop_result_ = (String)response.getAttribute(LogProxylet.NEXT_HOP_RESULT);
		// A response attribute is parsed directly; otherwise the default is parsed, and a missing
		// or empty default gives 0. Non-numeric text throws NumberFormatException out of this
		// method.
		if ( next_hop_result_ == null ){
			next_hop_result_ = LogProxylet.getDefaultValue(LogProxylet.NEXT_HOP_RESULT);
			if ( next_hop_result_ == null || next_hop_result_.length() == 0 ){
				next_hop_result = 0;
			} else {
				next_hop_result = Integer.parseInt(next_hop_result_);
			}
		} else {
			next_hop_result= Integer.parseInt(next_hop_result_);
		}

		// When non-empty, this URL overrides the others in getUrl.
		s_original_mmsurl = (String) request.getAttribute("X-ASB-ORIGINAL-MMSURL");
		// Stamped before the upstream header times are applied, so the clamp inside uses the
		// response_incoming_time known at this point.
		setResponseOutgoingTime(System.currentTimeMillis());
		try {
			long tempTime = 0;
			String requestHeader = "Outgoing_Request_TIME";
			// Upstream hops pass millisecond timestamps in these headers; each is accepted only if
			// later than the previous stage and is removed from the response afterwards. A
			// malformed first value skips the second header too, since both parses share one try.
			if (response.getHeaders().getHeader(requestHeader) != null ) {
				tempTime = Long.parseLong(
							response.getHeaders().getHeader(requestHeader));
				if (tempTime > getRequest_incoming_time()) {
					setRequestOutgoingTime(tempTime);
				}
				response.getHeaders().removeHeader(requestHeader);
			}

			String responseHeader = "Incoming_Response_TIME";
			if (response.getHeaders().getHeader(responseHeader) != null ) {
				tempTime = Long.parseLong(
							response.getHeaders().getHeader(responseHeader));
				if (tempTime > getRequest_outgoing_time()) {
					setResponseIncomingTime(tempTime);
				}
				response.getHeaders().removeHeader(responseHeader);
			}

		} catch (NumberFormatException e) {
			Traces.pxlet.logWarn("get Outgoing_Request_TIME and Incoming_Response_TIME from webgw error",e);
		}

		// The response URL replaces the request URL; its host feeds both the forward DNS lookup
		// and the domain name.
		this.url = response.getProlog().getURL();

		// resolve IP address if URL contains a host name
		this.destAddress = getIpAddr(url.getHost(), request,isLookupDNS);
		this.destDomainName = getDomainName(url.getHost());

		// Charging, service and toolbar attributes are set on the request by other proxylets;
		// absent ones stay null and print as empty.
		sp_id = (String) request.getAttribute("SP_ID");
		service_id = (String) request.getAttribute("ServiceID");
		user_charge_type = (String)request.getAttribute("USER_CHARGE_TYPE");
		info_fee = (String)request.getAttribute("INFO_FEE");
		month_fee = (String)request.getAttribute("MONTH_FEE");

        toolbar_result = (String)request.getAttribute("TOOLBAR_RESULT");
        toolbar_policeId = (String)request.getAttribute("TOOLBAR_POLICEID");
        headerType = (String)request.getAttribute("HEADER_TYPE");
        redirectType = (String)request.getAttribute("REDIRECT_TYPE");
        oriUrl  = (String)request.getAttribute("REDIRECT_ORIURL");
        willBlockFlag = (String)request.getAttribute("WillBlockFlag");
	}


	/**
	 * Reverse lookup runs only when enabled and the host is a literal IPv4 or bracketed IPv6
	 * address, e.g. "[::1]" is looked up as "::1"; the first name is used. Otherwise the host is
	 * returned with any brackets removed.
	 */
	private String getDomainName(String address){
		// do DNS reverse lookup for literal addresses only
		if (LogProxylet.reverseDnsLookup() && (isIPv4LiteralAddress(address) || isIPv6UrlAddress(address))) {
			if (Traces.def.isEnabled(7)) {
				Traces.def.logDebug("LogProxylet - do DNS reverse lookup. address = "+ address);
			}
			String[] names = cn.com.norverio.wapgw.utils.DNSClient.getInstance().getHostName(removeIPv6UrlSquareBrackets(address));
			if (names != null && 0 != names.length) {
				return names[0];
			}
		}

		return removeIPv6UrlSquareBrackets(address);
	}

	public void setPri(String str_p) {
		pri = str_p;
	}

	public void setRequestIncomingTime(long _time) {
		request_incoming_time = _time;
	}

	public void setRequestOutgoingTime(long _time) {
		request_outgoing_time = _time;
	}

	public void setResponseIncomingTime(long _time) {
		/** divergent connections response_incoming times may equal */
		if (_time > request_outgoing_time) {
			response_incoming_time = _time;
		} else {
			response_incoming_time = request_outgoing_time;
		}
	}

	public void setResponseOutgoingTime(long _time) {

		Traces.pxlet.logDebug("LogObject - setResponseOutgoingTime time="+_time+", response_incoming_time="+response_incoming_time);

		// Same clamp one stage later: the response cannot leave before it arrived.
		if (_time > response_incoming_time) {
			response_outgoing_time = _time;
		} else {
			response_outgoing_time = response_incoming_time;
		}
	}

	public long getRequest_incoming_time() {
		return request_incoming_time;
	}

	public long getRequest_outgoing_time() {
		return request_outgoing_time;
	}

	public long getResponse_incoming_time() {
		return response_incoming_time;
	}

	public long getResponse_outgoing_time() {
		return response_outgoing_time;
	}

	public void setNatLocalIpAndPort(String str_localIpAndPort) {
		if (str_localIpAndPort != null && str_localIpAndPort.trim().length() > 0) {
			int pos = str_localIpAndPort.lastIndexOf(":");
			if ( pos > 0 )
				nat_local_ip = str_localIpAndPort.substring(0, pos);
			if ( pos > 0 )
				nat_local_port = str_localIpAndPort.substring(pos + 1, str_localIpAndPort.length());
		}
	}

	public String toString(final HttpResponse response) {
		// Runs the full setResponse, including DNS and counters, so every call adds the body size
		// to lno again.
		setResponse(response);
		return toString();
		
	}
	@Override
	public String toString() {
		// Field order is fixed; several keys are always written empty, null strings print as "",
		// and -1 numbers print as 0.
		StringBuffer s = new StringBuffer();

		s.append("WAP_GATEWAY_ID=").append(getString(wapgw_id));
		s.append("\t BEARER_TYPE=").append(getBearerType());
		s.append("\t USER_MSISDN=").append(getString(clid));
		s.append("\t Pesu_ID=");
		s.append("\t SP_ID=").append(getString(sp_id));
		s.append("\t SP_Name=");
		s.append("\t ServiceID=").append(getString(service_id));
		s.append("\t UserType=");
		s.append("\t IMEI=");
		s.append("\t UserAgent=").append(getString(uat));

		s.append("\t NatLocalIP=").append(getString(nat_local_ip));
		s.append("\t NatLocalPort=").append(getString(nat_local_port));

		s.append("\t UAProf=").append(getString(uaprof));
		// NAS and client addresses go through formatIpv6Addr so IPv6 literals print in one form.
		s.append("\t\tNAS_IP_Address=").append(formatIpv6Addr(getString(nas)));
		s.append("\t\tClient_IP_Address=").append(formatIpv6Addr(getString(ips)));

		s.append("\t URL=").append(getUrl());
		s.append("\t PULL_Method=").append(getMethod());
		if(null != destAddress && 0 != destAddress.length()) {
		    s.append("\t Destination_Address=").append(formatIpv6Addr(destAddress));
		}else {
		    s.append("\t Destination_Address=");
		}

        try{
            // With url null, the thrown exception is swallowed and the Destination_Port key is
            // omitted entirely; a non-positive port prints the key empty.
            if(url.getPort()>0)  // url maybe null
                s.append("\t Destination_Port=").append(url.getPort());
            else
                s.append("\t Destination_Port=");
        }catch (Exception ex) {

        }


		s.append("\t Operation_Type=").append("3");
		// getTimestamp substitutes the current time for any stage never stamped, so the record
		// never shows 0.
		s.append("\t Incoming_Request_TIME=").append(getTimestamp(request_incoming_time));
		s.append("\t Outgoing_Request_TIME=").append(getTimestamp(request_outgoing_time));
		s.append("\t Incoming_Response_TIME=").append(getTimestamp(response_incoming_time));
		s.append("\t Outgoing_Response_TIME=").append(getTimestamp(response_outgoing_time));
		s.append("\t CDR_STATUS=").append("00");
		s.append("\t Uplink_CONTENT_LENGTH=").append(getLong(request_body));
		s.append("\t Downlink_CONTENT_LENGTH=").append(getLong(lno));
		s.append("\t Content_Type=").append(getString(cto));
		s.append("\t Incoming_Status_Code=").append(getLong(sti));
		s.append("\t Outgoing_Status_Code=").append(getLong(sto));
		// getExtendStatusCode may write ext_status_code for https responses, so formatting can
		// change state.
		s.append("\t Statistic_Code=").append(getExtendStatusCode());
		s.append("\t NextHop=").append(getString(next_hop));
		s.append("\t StackInternalError=").append(getLong(next_hop_result));
		s.append("\t PPG_ID=");
		s.append("\t PUSH_ID=");
		s.append("\t PI_Address=");
		s.append("\t PUSH_Reciever=");
		s.append("\t PUSH_Time=");
		s.append("\t Region_Code=").append(getString(region_code));
		s.append("\t AccessRegion=");
		s.append("\t USER_CHARGE_TYPE=").append(getString(user_charge_type));
		s.append("\t INFO_FEE=").append(getString(info_fee));
        s.append("\t MONTH_FEE=").append(getString(month_fee));

		

		s.append("\t Charged_party=");

		s.append("\t Host_Name=" + getString(getHostName()));

		s.append("\t Destination_Domain=" + getString(destDomainName));

		
		// Toolbar fields are added only when the static switch is on, which changes the column set
		// for every record.
		if (LogObject.ToolbarLogSwitch) {
			s.append("\t Toolbar_Result=" + getString(toolbar_result));
			s.append("\t Toolbar_Policy=" + getString(toolbar_policeId));
			s.append("\t HeaderType=" + getString(headerType));
			s.append("\t RedirectType=" + getString(redirectType));
			s.append("\t OriUrl=" + getString(oriUrl));
			s.append("\t WillBlockFlag=" + getString(willBlockFlag));
	    }
   
		if ( bypass!=null ){
	   		 s.append("\t bypass="+bypass );
	   	 }
		s.append("\t Version=" + LogProxylet.VERSION);

		return new String(s);
	}


	private String bypass = null;
	private int ext_status_code = 0;

	/**
	 * -1 marks a counter or status never set; getLong prints it as 0.
	 */
	private int lni = -1;
	private int lno = -1;
	private int sti = -1;
	private String cti;
	private String cto;
	/**
	 * Compared with "https" in getExtendStatusCode; pro copies its value at construction only.
	 */
	private String pri = "http";
	String pro = pri;
	private int sto;
	
	HttpURL url;
	String uat;
	String uaprof;
	String nat_local_ip = "0.0.0.0";
	String nat_local_port ="0";
	String clid;
	String region_code;
	
	String ips;
	String apn;
	String nas;
	String bar;
	String nas_id;
	String wapgw_id;
	String method;
	long sid;
	private String sp_id;
	private String service_id;
    private String user_charge_type;
    private String info_fee;
    private String month_fee;


	String next_hop;
	int next_hop_result;
	String s_original_mmsurl;
	
	public static boolean ToolbarLogSwitch = false;
	
		/**
		 * Identity keys for the request and response attribute maps; only these exact objects
		 * retrieve the values.
		 */
		public static final Object EXT_STATUS_CODE = new Object();
		public static final Object STAT = new Object();
		private long request_body = -1;

		private String str_url = null; // the original url
		private long request_incoming_time = 0;
		private long request_outgoing_time = 0;
		private long response_incoming_time = 0;
		private long response_outgoing_time = 0;

		private String destAddress = "";
		private String destDomainName = "";

		
		/*Toolbar statistics*/
        private String toolbar_result = "";
        private String toolbar_policeId = "";
        private String headerType = "";
        private String redirectType ="";
        private String oriUrl ="";
        private String willBlockFlag ="";
	
	public String getBypass() {
		return bypass;
	}

	public void setBypass(String bypass) {
		this.bypass = bypass;
	}
	
    private String getHostName(){
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
        
    }
    
    public String getUrl() {
		// Priority is original MMS URL, then response URL, then the url string given to setUrl.
		if (s_original_mmsurl != null && s_original_mmsurl.length() !=0 ){
			return s_original_mmsurl;
		}
    	return url == null ? str_url : url.toString();
    }

    public String getString(String s) {
    	return s != null ? s : "";
    }

    public long getTimestamp(long timestamp) { 
    	// 0 means the stage was never stamped.
    	return timestamp != 0 ? timestamp : System.currentTimeMillis(); 
    }

    public void setExtendStatusCode(int statusCode) {
        // First non-zero code wins, e.g. 715 followed by 706 stays 715.
        if (ext_status_code == 0) {
            ext_status_code = statusCode;
        }
    }
    
    private long getLong(long value) {
    	return value == -1 ? 0 : value;
    }
    
    public int getExtendStatusCode() {
    	
    	
        // 702 is reported as 206; otherwise a null clid reports 711 unless the code is 713; https
        // with status 200 records 701. Else the extended code, or sto when it is 0, and negatives
        // become 0, e.g. sto -1 after recycled gives 0.
        if(LOG_STATUS_CODE_CLIENT_MESSAGE_CURRUPT == ext_status_code) {

			return 206;
			
		} else if(LOG_STATUS_CODE_LICENSE_LIMITED != ext_status_code && clid == null) {
			return 711;
        }else if (pri.equalsIgnoreCase("https") && sto == 200) {
			ext_status_code = LOG_STATUS_CODE_HTTPS_CLOSE;
		}
        int code = (ext_status_code == 0) ? sto : ext_status_code;
        
        return code > 0 ? code : 0;
    }

    public int getMethod() {
        // Only exactly "GET" yields 1; any other method, null included, yields 2.
        return "GET".equals(method) ? 1 : 2;
    }


	   public int getBearerType() {
        try{
            // bar is parsed as an integer; null or non-numeric text yields 2.
            if(bar == null){
                return 2;
            }
            return Integer.parseInt(bar);
        }catch(Exception e)
        {
            return 2;
        }
    }
    

	public void recycled() {
		// Most strings are reset to "" rather than null, so a recycled clid of "" no longer
		// triggers the 711 branch in getExtendStatusCode until it is reassigned; counters return
		// to -1 and times to 0.
		wapgw_id = null;
		url = null;
		pro = pri = "http";
		region_code = null;
		uat = uaprof = ips = apn = cto = null;
		sid = -1;
		lni = lno = sti = sto = -1;	
		this.uat ="";
		this.nat_local_ip = "";
		this.nat_local_port = "";
		this.uaprof ="";
		this.clid ="";
		this.nas ="";
		this.bar ="";
		this.nas_id = "";
		this.method ="";
		this.sp_id ="";
		this.service_id ="";
		this.next_hop ="";
		this.next_hop_result =0;
		s_original_mmsurl = "";
		request_body= -1;
		toolbar_result ="";
		toolbar_policeId ="";
		headerType ="";
		redirectType ="";
		oriUrl = "";
		willBlockFlag = "";

		str_url = null; // the original url
		request_incoming_time = 0;
		request_outgoing_time = 0;
		response_incoming_time = 0;
		response_outgoing_time = 0;

		ext_status_code = 0;

		destAddress = "";

		this.bypass = null;
	}

	private String getIpAddr(String host,HttpRequest request){
		return getIpAddr( host,request,true);
	}
	
	private String getIpAddr(String host,HttpRequest request,boolean  isLookupDNS){
		// Only the first address is used; no result gives null, which toString prints as an empty
		// Destination_Address.
		String  ips[] =  cn.com.norverio.wapgw.utils.DNSClient.getInstance().getIpAddr(host,request,isLookupDNS);
		if(ips==null || ips.length==0)
			return null;
		
		return ips[0];
	}
	

	public static boolean isIPv4LiteralAddress(String address) {
		// Accepts the one- to four-part dotted forms parsed below, e.g. "10.1" means 10.0.0.1.
		return (textToNumericFormatV4(address) != null);
	}

	public static boolean isIPv6UrlAddress(String address) {
		// Checked after trimming; strings of two characters or fewer, such as "[]", are never
		// treated as bracketed.
		if (address == null || address.length() <= 2)
			return false;
		address = address.trim();
		if (address.startsWith("[") && address.endsWith("]"))
			return true;
		return false;
	}

	
	public static String removeIPv6UrlSquareBrackets(String address) {
		if (address == null || address.length() <= 2)
			return address;
		address = address.trim();
		if (address.startsWith("[") && address.endsWith("]"))
			return address.substring(1).substring(0, address.length() - 2);
		return address;
	}
	
	private static final int INADDR4SZ = 4;
	public static byte[] textToNumericFormatV4(String src)
	{
		if (src.length() == 0) {
			return null;
		}

		byte[] res = new byte[INADDR4SZ];
		// The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and the empty last
		// one fails parsing and returns null.
		String[] s = src.split("\\.", -1);
		long val;
		try {
			switch(s.length) {
			case 1:
				/*
				 * When only one part is given, the value is stored directly in
				 * the network address without any byte rearrangement.
				 */

				val = Long.parseLong(s[0]);
				if (val < 0 || val > 0xffffffffl) {
					return null;
				}
				res[0] = (byte) ((val >> 24) & 0xff);
				res[1] = (byte) (((val & 0xffffff) >> 16) & 0xff);
				res[2] = (byte) (((val & 0xffff) >> 8) & 0xff); 
				res[3] = (byte) (val & 0xff);
				break;
			case 2:
				/*
				 * When a two part address is supplied, the last part is
				 * interpreted as a 24-bit quantity and placed in the right
				 * most three bytes of the network address. This makes the
				 * two part address format convenient for specifying Class A
				 * network addresses as net.host.
				 */

				val = Integer.parseInt(s[0]);
				if (val < 0 || val > 0xff) {
					return null;
				}
				res[0] = (byte) (val & 0xff);
				val = Integer.parseInt(s[1]);
				// The second part fills three bytes, e.g. "10.65536" gives 10, 1, 0, 0.
				if (val < 0 || val > 0xffffff) {
					return null;
				}
				res[1] = (byte) ((val >> 16) & 0xff);
				res[2] = (byte) (((val & 0xffff) >> 8) & 0xff); 
				res[3] = (byte) (val & 0xff);
				break;
			case 3:
				/*
				 * When a three part address is specified, the last part is
				 * interpreted as a 16-bit quantity and placed in the right
				 * most two bytes of the network address. This makes the
				 * three part address format convenient for specifying
				 * Class B net- work addresses as 128.net.host.
				 */

				for (int i = 0; i < 2; i++) {
					val = Integer.parseInt(s[i]);
					if (val < 0 || val > 0xff) {
						return null;
					}
					res[i] = (byte) (val & 0xff);
				}
				val = Integer.parseInt(s[2]);
				// The third part fills two bytes, e.g. "172.16.258" gives 172, 16, 1, 2.
				if (val < 0 || val > 0xffff) {
					return null;
				}
				res[2] = (byte) ((val >> 8) & 0xff); 
				res[3] = (byte) (val & 0xff);
				break;
			case 4:
				/*
				 * When four parts are specified, each is interpreted as a
				 * byte of data and assigned, from left to right, to the
				 * four bytes of an IPv4 address.
				 */

				for (int i = 0; i < 4; i++) {
					val = Integer.parseInt(s[i]);
					if (val < 0 || val > 0xff) {
						return null;
					}
					res[i] = (byte) (val & 0xff);
				}
				break;
			default:
				return null;
			}
		} catch(NumberFormatException e) {
			// Non-numeric parts, including empty ones, make the whole address invalid.
			return null;
		}
		return res;
	}

	private DNSClient dnsClient = DNSClientFactory.newDNSClient();
	
	/**
	 * format the IPv6 address in short v6 format. The original IPv6 address in
	 * log might in the expanded format.
	 */
	private String formatIpv6Addr(String ip) {
		// For a literal, getHostAddress returns Java's canonical text, e.g.
		// "2001:0db8:0:0:0:0:0:0001" becomes "2001:db8:0:0:0:0:0:1"; on failure the input is
		// returned unchanged.
		if (ip == null || ip.length() == 0) {
			return ip;
		}
		try {
			InetAddress ipAddr = InetAddress.getByName(ip);
			return ipAddr.getHostAddress();
		} catch (Exception e) {
			if (tracer.isEnabled(7)) {
				tracer.log(7, "Error in formatIpv6Addr:", e);
			}
		}
		return ip;
	}
	
	protected Tracer tracer;

    /**
     * Default constructor.
     */
    public LogObject() { 
        // The tracer comes from the constructing thread and is used by formatIpv6Addr for error
        // traces.
        tracer = TracerManager.getThreadTracer();
    }
}
