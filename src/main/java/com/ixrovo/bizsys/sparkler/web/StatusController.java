/*
 * Renders an HTML status page listing configuration parameters and, when trusted tickets are
 * enabled, tests whether a ticket can be obtained from the Tableau server. The constructor picks
 * an EnvironmentMapper once; the mapper turns each configuration key into the variable name the
 * hosting environment uses. sparklerStatus collects present, missing and invalid parameters into
 * Parameter rows and sorts them by that name. It adds a ServerStatus describing the ticket test
 * and merges everything into the status template.
 */
package com.ixrovo.bizsys.sparkler.web;

import com.ixrovo.bizsys.sparkler.client.AbstractTrustedTicketClient;
import com.ixrovo.bizsys.sparkler.client.HttpProxyTrustedTicketClientImpl;
import com.ixrovo.bizsys.sparkler.client.TrustedTicketClient;
import com.ixrovo.bizsys.sparkler.config.EnvironmentMapper;
import com.ixrovo.bizsys.sparkler.config.HerokuMapper;
import com.ixrovo.bizsys.sparkler.config.SparklerEnv;
import com.ixrovo.bizsys.sparkler.config.TomcatMapper;
import com.ixrovo.bizsys.sparkler.domain.DefaultEmbedSettings;
import com.ixrovo.bizsys.sparkler.domain.ProxyConfig;
import com.ixrovo.bizsys.sparkler.domain.TrustedTicketRequest;
import com.ixrovo.bizsys.sparkler.utils.SparklerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Controller;
import org.springframework.ui.velocity.VelocityEngineUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StatusController  {

	private static final String STATUS_TEMPLATE = "/vm/status.vm";
	private static final String NORMAL_COLOR = "black";
	private static final String SUCCESS_COLOR = "green";
	private static final String ERROR_COLOR = "red";
	
	@Resource(name="velocityEngine")
	private VelocityEngine velocityEngine;

	@Resource(name="trustedTicketClient")
	private TrustedTicketClient trustedTicketClient;

	/**
	 * Chosen in the constructor and used only to translate configuration keys into native variable
	 * names for display.
	 */
	private EnvironmentMapper mapper;
		
	/**
	 * One row of the parameter table passed to the status template; color is black for a normal
	 * value and red for a missing or invalid one.
	 */
	public class Parameter implements Comparable<Parameter> {
		String name;
		String value;
		String color;

		public Parameter(String name, String value, boolean isValid) {
			this.name = name;
			this.value = value;

			if (isValid) {
				this.color = NORMAL_COLOR;
			} else {
				this.color = ERROR_COLOR;
			}
		}

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
			this.color = NORMAL_COLOR;
		}

		/**
		 * Used for a missing parameter: empty value, always shown in red.
		 */
		public Parameter(String name) {
			this.name = name;
			this.value = "";
			this.color = ERROR_COLOR;
		}

		public String getName() { return(this.name); }
		public String getValue() { return(this.value); }
		public String getColor() { return(this.color); }

		/**
		 * Rows sort by native variable name in String order, so the mapped names decide the table
		 * order.
		 */
		@Override
		public int compareTo(Parameter p) {
			return(this.name.compareTo(p.getName()));
		}
	}

	/**
	 * Outcome of the trusted ticket test; message stays null unless a failure branch sets it.
	 */
	public class ServerStatus {

		private String status;
		private String color;
		private String message;

		public ServerStatus(String status, String color) {
			this.status = status;
			this.color = color;
		}

		public String getStatus() { return(this.status); }
		public String getColor() { return(this.color); }
		public String getMessage() { return(this.message); }
		public void setMessage(String message) { this.message = message; }		
	}
	
	public StatusController() throws NamingException {

		// Any value other than the Heroku name selects the Tomcat mapper, which is backed by a
		// JNDI InitialContext.
		if (SparklerEnv.getString("sparkler.app.environment").equals(HerokuMapper.HEROKU_NAME)) {
			mapper = new HerokuMapper();
		} else {
			mapper = new TomcatMapper(new InitialContext());
		}
	}
	
	@RequestMapping(value = "/status", method = RequestMethod.GET, produces="text/html")
	@ResponseBody
	public String sparklerStatus(final HttpServletRequest servletRequest) {

		// When the switch is off, only this plain message is returned and no parameter values are
		// rendered.
		if (!SparklerEnv.getBoolean("sparkler.app.statuspage")) {
			return("Status page disabled. Set configuration parameter 'sparkler.app.statuspage' to 'true' to enable.");
		}
		
		Map<String, Object> model = new HashMap<>();
		List<Parameter> properties = new ArrayList<>();
		List<String> keys = new ArrayList<>(SparklerEnv.keySet());

		for (String key : keys) {
			// The environment name is shown as the container rather than as a table row.
			if ("sparkler.app.environment".equals(key)) {
				model.put("container", SparklerEnv.getString(key));
			} else {
			    // Masked parameters show only the result of SparklerUtils.getMaskedValue, not the
			    // raw value.
			    if (SparklerEnv.isMaskedParameter(key)) {
			        properties.add(new Parameter(mapper.getNativeEnvironmentVariableName(key), 
			                SparklerUtils.getMaskedValue(SparklerEnv.getString(key))));
			    } else {
			        properties.add(new Parameter(mapper.getNativeEnvironmentVariableName(key), SparklerEnv.getString(key)));
			    }
			}
		}

		for (String key : SparklerEnv.getMissingParameters()) {
			properties.add(new Parameter(mapper.getNativeEnvironmentVariableName(key)));
		}

		// A key that appears in more than one of these sources gets one row per source.
		for (String key : SparklerEnv.getInvalidParameters()) {
			properties.add(new Parameter(mapper.getNativeEnvironmentVariableName(key), "[invalid value - check startup logs]", false));
		}
		
		Collections.sort(properties);
		model.put("properties", properties);

		model.put("useTrustedTickets", SparklerEnv.getBoolean("sparkler.tableau.usetrustedtickets"));

		if (SparklerEnv.getBoolean("sparkler.tableau.usetrustedtickets")) {
			try {

				DefaultEmbedSettings defaultSettings = new DefaultEmbedSettings();
				TrustedTicketRequest trustedTicketRequest = 
						new TrustedTicketRequest(defaultSettings.getServer(), defaultSettings.isSecure(), defaultSettings.getPort(), 
								defaultSettings.getTrustedTicketSiteId(), SparklerEnv.getString("sparkler.tableau.test.username"));

				StringBuilder builder = new StringBuilder();
				builder.append(SparklerUtils.getScheme(trustedTicketRequest.isSecure()) + 
						"://" + trustedTicketRequest.getHost() + ":" + trustedTicketRequest.getPort());

				if (trustedTicketRequest.getSiteId() != null) {
					builder.append("/t");
					// Example: host tab, port 8000 and site id sales give the scheme followed by
					// ://tab:8000/t/sales. A site id of /sales gives the same URL, because the
					// slash is not doubled.
					if (trustedTicketRequest.getSiteId().charAt(0) != '/') {
						builder.append("/");
					}
					builder.append(trustedTicketRequest.getSiteId());
				}

				// Stored as the StringBuilder itself; the template renders it through its
				// toString.
				model.put("tableauServer", builder);
				if (StringUtils.isNotBlank(trustedTicketRequest.getUsername())) {
					model.put("tableauServerUser", trustedTicketRequest.getUsername());
				}

				// Proxy details come only from the proxy client implementation; any other client
				// is reported as having no proxy.
				if (trustedTicketClient instanceof HttpProxyTrustedTicketClientImpl) {
					ProxyConfig proxyConfig = ((HttpProxyTrustedTicketClientImpl)trustedTicketClient).getProxyConfig();
					model.put("proxyServer", SparklerUtils.getScheme(proxyConfig.isSecure()) + 
							"://" + proxyConfig.getHost() + ":" + proxyConfig.getPort());
					model.put("proxyUser", proxyConfig.getUsername());
				} else {
					model.put("proxyServer", "none");
				}

				// This makes a real ticket request, so each status page load contacts the Tableau
				// server as the test user.
				String ticket = trustedTicketClient.getTrustedTicket(trustedTicketRequest);		
				// Only the INVALID_TICKET marker counts as bad credentials; any other returned
				// value is reported as ok.
				if (AbstractTrustedTicketClient.INVALID_TICKET.equals(ticket)) {
					ServerStatus status = new ServerStatus("fail", ERROR_COLOR);
					status.setMessage("Invalid user credentials.");
					model.put("serverStatus", status);
				} else {
					ServerStatus status = new ServerStatus("ok", SUCCESS_COLOR);
					model.put("serverStatus", status);
				}
				
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from any step above is shown as unknown, and an
				// IOException as fail; each carries the exception message.
				ServerStatus status = new ServerStatus("unknown", ERROR_COLOR);
				status.setMessage(e.getMessage());
				model.put("serverStatus", status);
			} catch (IOException e) {
				ServerStatus status = new ServerStatus("fail", ERROR_COLOR);
				status.setMessage(e.getMessage());
				model.put("serverStatus", status);
			}
		}
		
		return VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, STATUS_TEMPLATE, "UTF-8", model);
	}
	
}
