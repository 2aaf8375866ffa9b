/*
 * Receives Salesforce canvas POSTs, verifies and decodes their signed request against a consumer
 * secret, and turns the result into an HTML string. The /sfdc/canvas endpoint uses the single
 * secret from configuration, while /sfdc/canvas/{org} looks up a per-org secret in orgMappings.
 * Both pass the decoded request to process. process either renders a previewer page or builds an
 * EmbedRequest and returns the view produced by EmbedService. Each failure these methods detect is
 * logged and rendered through the error template, so the caller gets an error page as the response
 * body.
 */
package com.ixrovo.bizsys.sparkler.web;

import canvas.CanvasContext;
import canvas.CanvasRequest;
import canvas.SignedRequest;

import com.ixrovo.bizsys.sparkler.config.SparklerEnv;
import com.ixrovo.bizsys.sparkler.domain.DefaultEmbedSettings;
import com.ixrovo.bizsys.sparkler.domain.EmbedRequest;
import com.ixrovo.bizsys.sparkler.domain.EmbedResponse;
import com.ixrovo.bizsys.sparkler.exception.UserIdentityVerifyAndDecodeException;
import com.ixrovo.bizsys.sparkler.services.EmbedService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Controller;
import org.springframework.ui.velocity.VelocityEngineUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sfdc")
public class SFDCCanvasController extends BaseController {

	private static final Logger logger = Logger.getLogger(SFDCCanvasController.class);
	
	/**
	 * Marker searched for in the canvas location URL to recognise the canvas app previewer.
	 */
	private static final String CANVAS_APP_PREVIEWER = "CanvasPreviewerUi";
	
	private static final String CANVAS_APP_PREVIEWER_TEMPLATE = "/vm/canvasAppPreviewer.vm";
	private static final String ERROR_TEMPLATE = "/vm/error.vm";

	private static final String INVALID_SIGNED_REQUEST_ERROR = "Only a signed request can access this resource.";
	private static final String INVALID_REQUEST_ERROR = "Unable to process request.  Check parameters/environment variables are set correctly.";
	
	@Resource(name="velocityEngine")
	private VelocityEngine velocityEngine;

	@Resource(name="embedService")
	private EmbedService embedService;

	@Resource(name="orgMappings")
	private Map<String,String> orgMappings;
	
	@Resource(name="defaultSettings")
	private DefaultEmbedSettings defaultSettings;

	/**
	 * Consumer secret for Sparkler
	 */
	private String sparklerConsumerSecret = SparklerEnv.getString("sparkler.sfdc.consumersecret");

	@RequestMapping(value = "canvas", method = RequestMethod.POST)
	@ResponseBody
	public String decodeAndProcess(final HttpServletRequest servletRequest,
			@RequestParam(value = "signed_request") final String signedRequest) throws IOException {

		// The signed request carries credentials, so only its presence is logged
		if (logger.isDebugEnabled()) {
			logger.debug("signedRequest received");
		}

		try {
			// The catch messages treat IllegalArgumentException as an unset secret and
			// SecurityException as a signature that does not match this secret.
			return process(servletRequest, SignedRequest.verifyAndDecode(signedRequest, sparklerConsumerSecret));
		} catch (IllegalArgumentException iae) {
			return logAndGetErrorTemplate("Salesforce.com consumer secret was not set in Sparkler.");
		} catch (SecurityException se) {
			return logAndGetErrorTemplate("Salesforce.com consumer secrets did not match.");
		}

	}

	private String process(final HttpServletRequest servletRequest, final CanvasRequest canvasRequest) {

		if (canvasRequest == null) {
			return logAndGetErrorTemplate(INVALID_SIGNED_REQUEST_ERROR);
		}

		final CanvasContext context = canvasRequest.getContext();

		if (logger.isTraceEnabled()) {
			logger.trace(context);
		}

		// If this is the app previewer, do something slightly differently than
		// the normal processing
		if (StringUtils.contains(context.getEnvironmentContext().getLocationUrl(), CANVAS_APP_PREVIEWER)) {

			// Reached only when the location URL contains the previewer marker;
			// StringUtils.contains returns false for a null URL, so such requests take the embed
			// path instead.
			final Map<String,Object> model = new HashMap<String,Object>();
			model.put("user", context.getUserContext());

			final String mergedResult = VelocityEngineUtils.mergeTemplateIntoString(
					velocityEngine, CANVAS_APP_PREVIEWER_TEMPLATE, "UTF-8", model);

			if (logger.isTraceEnabled()) {
				logger.trace(mergedResult);
			}

			return mergedResult;
		}

		// Get the canvas request ready, but validate some things along the way
		EmbedRequest embedRequest = null;
		try {
			// The constructor checks the context against the default settings. Either exception is
			// logged only at debug level, and the user sees the generic error page.
			embedRequest = new EmbedRequest(defaultSettings, context);
		} catch (IllegalArgumentException | UserIdentityVerifyAndDecodeException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage());
			}
			return logAndGetErrorTemplate(INVALID_REQUEST_ERROR);
		}

		// Process the request coming from the canvas app on Salesforce
		final EmbedResponse embedResponse = embedService.process(embedRequest);

		// A response without a view is treated as a failed request and gets the generic error
		// page.
		if (embedResponse.hasView()) {
			return embedResponse.getView();
		} else {
			return logAndGetErrorTemplate(INVALID_REQUEST_ERROR);
		}
	}

	@RequestMapping(value = "canvas/{org}", method = RequestMethod.POST)
	@ResponseBody
	public String org(@PathVariable final String org, final HttpServletRequest servletRequest,
			@RequestParam(value = "signed_request") final String signedRequest) throws IOException {

		// The signed request carries credentials, so only the org is logged
		if (logger.isDebugEnabled()) {
			logger.debug("org=" + org);
		}

		// If the org has a mapped consumer secret
		if (orgMappings.containsKey(org)) {
			// Decode the signed request, but handle exception yourself
			try {
				// Only SecurityException is caught below; any other exception from decoding
				// propagates to the handlers inherited from BaseController.
				return process(servletRequest, SignedRequest.verifyAndDecode(signedRequest, orgMappings.get(org)));
			} catch (SecurityException se) {
				return logAndGetErrorTemplate("Salesforce.com consumer secrets did not match.");
			}
		} else {
			// Reached for an org with no mapped secret, before any decoding is attempted.
			return logAndGetErrorTemplate("Invalid org = " + org);
		}
	}

	private String logAndGetErrorTemplate(final String errorMessage) {
		// Logged at error level, and the same text is shown to the user through the errorMessage
		// template variable.
		logger.error(errorMessage);

		final Map<String, Object> model = new HashMap<String,Object>();
		model.put("errorMessage", errorMessage);
		return VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, ERROR_TEMPLATE, "UTF-8", model);
	}
}
