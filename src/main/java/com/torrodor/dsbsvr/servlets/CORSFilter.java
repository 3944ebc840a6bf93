/*
 * Filters every request to add CORS headers and to decide whether the response may carry
 * credentials. Any origin, four methods and any header are always allowed.
 * Access-Control-Allow-Credentials, with the request's own origin echoed back, is added in
 * production when the Authorization header matches a fixed value or the referer is a page of
 * certain apps on the same host, and otherwise when CORSFilter.allow is true. OPTIONS preflights
 * are answered with 202 without reaching the servlet, and other requests pass down the chain.
 * Debug flags are copied per request from the fields, the server properties and the path.
 */
package com.torrodor.dsbsvr.servlets;

import com.torrodor.dsbsvr.Constants;
import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.dsbsvr.utility.ServletUtil;
import com.torrodor.dsbsvr.utility.WbcUtilities;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

@WebFilter(asyncSupported = true, urlPatterns = { "/*" })
public class CORSFilter implements Filter {

    // Default copied into each request; nothing in this class changes these fields, so per-request
    // overrides come from properties, the path and the method.
    private boolean debug = false;
    // Replaces the property-derived debug for every POST, so CORSFilter.debug has no effect on
    // POST logging.
    private boolean debugPost = false;   // debug setting used for POST requests
    private boolean showResult = false; 

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		Logger logger = DashboardServer.getAppLogger();		
		boolean debug = this.debug, showResult = this.showResult; // this request's: the filter serves all requests at once
		
		String sDebug = DashboardServer.getSvrProperties().getProperty("CORSFilter.debug");
		// Read on every request, so a reloaded property applies from the next request onward.
		if (sDebug != null && sDebug.toLowerCase().equals("true"))
		{
			filterLogger(logger,"info",debug,"CORSFilter.debug set true in properties");
			debug = true;
		}

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String path = request.getServletPath();
		
		if ( debug)
			filterLogger(logger,"info",debug,"CORSFilter: 9.14 Nov 16, 2026  debug=" + debug + "  start : " + request.getMethod() + " > " + path  + " host " +  servletRequest.getRemoteHost());
		// Requests for /logread get no debug or result logging, even when CORSFilter.debug is set.
		if ( path.equals("/logread"))
		{
			debug = false;
			showResult = false;
		}

		boolean allowRequest = false;
		boolean isProduction = Constants.isProduction;
		sDebug = DashboardServer.getSvrProperties().getProperty("CORSFilter.allow");
		// When CORSFilter.allow is true, every request is granted credentials and this request
		// takes the non-production branch; Constants.isProduction itself is untouched.
		if (sDebug != null && !sDebug.isEmpty()  && sDebug.toLowerCase().equals("true"))
		{
			filterLogger(logger,"info",debug,"CORSFilter.allow set true in properties");
			allowRequest = true;
			isProduction = false;
		}
		
		try
		{
			if ( "POST".equals(request.getMethod()))
				debug = debugPost;
			
			if ( debug)
				filterLogger(logger,"debug",debug,String.format("CORSFilter:doFilter Request %s - %s",path,ServletUtil.getRequestParameters(request,debug)));
			// Authorize (allow) all domains to consume the content
			((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Origin", "*");
			((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Methods", "GET, OPTIONS, HEAD, POST");
			((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Headers", "*");

			if (isProduction)
			{
				String auth = request.getHeader("Authorization");
				if (auth != null && !auth.isEmpty())
				{
					// Exact, case-sensitive comparison with a fixed header value. Any other
					// non-empty Authorization only logs a warning, and the request still goes on
					// without the credentials header.
					if ( auth.equals("Basic AUTH_PLACEHOLDER"))			
					{
						allowCredentials(request, servletResponse);
						if ( debug)
							filterLogger(logger,"info",debug,"CORSFilter in production mode, got request with auth");

						// reset an unauthorized status
						if (((HttpServletResponse) servletResponse).getStatus() == 401)
						{
							filterLogger(logger,"info",debug,"Resetting response from 401 to 200");
							((HttpServletResponse) servletResponse).setStatus(200);
						}
					}
					else
					{
						logger.warn("CORSFilter is in production mode, request does not contain authorized correct auth");
					}
				}
				else		
				{
					// without auth, only allow credentials for known internal referrers
					String referrer = request.getHeader("referer");
					if (referrer != null && !referrer.isEmpty() )
					{
						// this is a hardwired allowance of internal app processes: pages of these apps on this same server
						URI referrerUri = URI.create(referrer);
						String referrerPath = referrerUri.getPath() == null ? "" : referrerUri.getPath();
						if ( request.getServerName().equalsIgnoreCase(referrerUri.getHost()) && (
							 referrerPath.startsWith("/wbcutil/") ||
							 referrerPath.startsWith("/wbcsupervisor/") || // for report test
							 referrerPath.startsWith("/supervisor/") 		// for supervisor
								))
						{
							allowCredentials(request, servletResponse);
		
							if ( debug) filterLogger(logger,"info",debug,String.format("CORSFilter in production mode, No Authorization, got request good referrer Method %s Request %s",request.getMethod(),path) );
						}
						else
							logger.warn("CORSFilter is in production mode, request does not contain authorized and referrer not allowed from ["+ referrer + "]"  + ", method " + request.getMethod() + " - " + path  );
					}
					else
						// log as info
						filterLogger(logger,"info",debug,String.format("CORSFilter in production mode, got request WITHOUT referer or Authorization!  NOT SETTING Access-Control-Allow-Credentials Method %s Request %s",request.getMethod(),path) );
				}
			}
			else // not production
			{
				if ( allowRequest)
				{
					logger.warn("CORSFilter setting allow...credentials");
					allowCredentials(request, servletResponse);
				}
				else
					logger.warn("CORSFilter is not in production mode, all requests will pass CORS, ");
			}
						
			HttpServletResponse resp = (HttpServletResponse) servletResponse;
			if ( debug)
			{
				filterLogger(logger,"info",debug,"CORSFilter Debug response info ------------- code " + resp.getStatus() + System.lineSeparator()  );
			}
			
			// print response headers
			if (debug)
				filterLogger(logger,"info",debug,ServletUtil.getResponseParams(resp));
			
			// For HTTP OPTIONS verb/method reply with ACCEPTED status code -- per CORS handshake
			if (request.getMethod().equals("OPTIONS")) {					
				// The preflight is answered here with 202 and the chain is not called. If an
				// exception occurred earlier in this try, OPTIONS falls through to the chain
				// instead.
				resp.setStatus(HttpServletResponse.SC_ACCEPTED);
				
				if ( showResult)
				{
					filterLogger(logger,"info",debug,"CORSFilter: ######################## OPTIONS END returning accepted, "  + resp.getStatus() + ", for OPTIONS request method " + path);
				}

				return;
			}
			
		}
		catch (Exception ex)
		{
			logger.error("CORSFilter Exception " + ex.getCause());
			logger.error( WbcUtilities.getExceptionStackLines(ex, 10));
		}
		
		// Pass request back down the filter chain
		try
		{
			if ( debug)
			{
				HttpServletResponse resp = (HttpServletResponse) servletResponse;
				filterLogger(logger,"debug",debug,"TEST servletResponse before doFilter " + resp.getStatus());
			}
			
			if (debug)
				logger.debug("test 5a for debug true");
			
			if ( debug || allowRequest )
				filterLogger(logger,"info",debug,"CORSFilter: >>> passing request to filter chain.  All servlet responses will appear between this line and end CORS ");
			// Passes the same response object on, so the CORS headers set above are already
			// present when the servlet writes its reply.
			chain.doFilter(request, servletResponse);
			
			if ( debug)
				filterLogger(logger,"debug",debug,"after doFilter");
			
			HttpServletResponse resp = (HttpServletResponse) servletResponse;
			if ( showResult)
				filterLogger(logger,"info",debug,"CORSFilter: ######################## end " + request.getMethod() + "  " + path + ", back from chain and returning status " + resp.getStatus());
			
		}
		catch (Exception ex)
		{
			logger.error("CORSFilter Exception 2 " + ex.getCause() );	
			logger.error( WbcUtilities.getExceptionStackLines(ex, 25));
			throw ex; // the container answers it as an error
		}

		if ( debug)
			logger.debug("CORSFilter done");
	}
   
    
	// credentials go with the request's own origin only: with "*" they make no valid policy
	private static void allowCredentials(HttpServletRequest request, ServletResponse servletResponse)
	{
		// Without an Origin header, the wildcard stays in place while Allow-Credentials is still
		// added. setHeader replaces the earlier wildcard rather than adding a second value.
		String origin = request.getHeader("Origin");
		if (origin != null)
			((HttpServletResponse) servletResponse).setHeader("Access-Control-Allow-Origin", origin);
		((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Credentials", "true");
	}

	private void filterLogger(Logger logger,String level, boolean debug, String msg)
	{
		// A true debug argument prints one console notice and is then cleared, so the console
		// prints below do not run and messages go only to the logger.
		if (debug == true)
		{
			System.out.println("CORSFilter: debug was on, turning off for production, no System.out messages");
			debug = false;
		}
			
		
		// Only "debug" and "info" are recognised; any other level is logged at info with the level
		// name in front of the message.
		if ( level.equals("debug"))
		{
			logger.debug(msg);
			if ( debug) System.out.println("CORSFilter: debug " + msg);
		}
		else if ( level.equals("info"))
		{
			logger.info(msg);
			if ( debug) System.out.println("CORSFilter: info " + msg);
		}
		else
		{
			logger.info("filterLogger unknown level " + level + "  " + msg);
			if ( debug) System.out.println("CORSFilter: unknown level " + level + " " + msg);
		}
	}

	public void init(FilterConfig fConfig) throws ServletException {
	}

}
