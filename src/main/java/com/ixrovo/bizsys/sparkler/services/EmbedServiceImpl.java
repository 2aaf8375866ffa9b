/*
 * Renders the embed page by merging a Velocity template with the request's model. When the request
 * asks for a trusted ticket, a ticket is fetched through the injected TrustedTicketClient and
 * stored on the request. Fetching is tried up to three times on IOException before the error
 * template is rendered instead. Without trusted tickets, a null host URL also leads to the error
 * template. Both collaborators must be set, by Spring or by the two-argument constructor, before
 * process is called.
 */
package com.ixrovo.bizsys.sparkler.services;

import com.ixrovo.bizsys.sparkler.client.TrustedTicketClient;
import com.ixrovo.bizsys.sparkler.domain.EmbedRequest;
import com.ixrovo.bizsys.sparkler.domain.EmbedResponse;
import com.ixrovo.bizsys.sparkler.domain.TrustedTicketRequest;
import com.ixrovo.bizsys.sparkler.utils.SparklerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Service;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * Implementation of the EmbedService.
 *
 * @see EmbedService
 *
 */
@Service("embedService")
public class EmbedServiceImpl implements EmbedService {

    private static final Logger logger = Logger.getLogger(EmbedServiceImpl.class);

    /** default velocity template to use */
    private static final String TEMPLATE = "/vm/embedTemplate.vm";

    /**
     * Rendered with a single errorMessage entry in place of the embed page when no ticket can be
     * fetched or no host is known.
     */
    private static final String ERROR_TEMPLATE = "/vm/error.vm";

    @Resource(name = "velocityEngine")
    private VelocityEngine velocityEngine;

    @Resource(name = "trustedTicketClient")
    private TrustedTicketClient trustedTicketClient;

    /**
     * Creates an EmbedServiceImpl object.
     */
    public EmbedServiceImpl() {

    }

    public EmbedServiceImpl(VelocityEngine velocityEngine, TrustedTicketClient trustedTicketClient) {

        this.velocityEngine = velocityEngine;
        this.trustedTicketClient = trustedTicketClient;
    }

    /** {@inheritDoc} */
    @Override
    public EmbedResponse process(EmbedRequest embedRequest) {

        if (logger.isTraceEnabled()) {
            logger.trace(embedRequest);
        }

        if (embedRequest.useTrustedTicket()) {
            // Counts attempts, not extra retries. Failures 1 and 2 each sleep one second and loop,
            // and failure 3 renders the error page, so there are at most three ticket calls and
            // two seconds of sleep.
            int maxRetryCnt = 3;

            int cntRetry = 0;
            while (true) {
                try {
                    // Only IOException is caught below, so any other exception from building the
                    // request or fetching the ticket leaves process.
                    TrustedTicketRequest trustedTicketRequest = embedRequest.getTrustedTicketRequest();

                    logger.debug("Create TrustedTicketRequest: " + trustedTicketRequest.toString());

                    String trustedTicket = trustedTicketClient.getTrustedTicket(trustedTicketRequest);
                    // getMaskedValue keeps only the last four characters, so "abcdef12" logs as
                    // "****ef12". Tickets of four characters or fewer log as null.
                    logger.debug("Get trusted ticket: " + SparklerUtils.getMaskedValue(trustedTicket));


                    // Set before the loop exits, so the final merge below works from a request
                    // that already carries the ticket.
                    embedRequest.setTrustedTicket(trustedTicket);
                    logger.debug("Set trusted ticket: " + SparklerUtils.getMaskedValue(trustedTicket));

                    // no exception, so break from here
                    break;
                } catch (IOException e) {

                    cntRetry++;
                    logger.error(String.format("Error getting trusted ticket [Current Retry: %d, Max Retry: %d]: %s",
                        cntRetry, maxRetryCnt, e.getMessage()));

                    if (cntRetry >= maxRetryCnt) {

                        logger.error(String.format("Error getting trusted ticket after [%d] retries. " +
                            "Render error page to user", cntRetry));

                        Map<String, Object> model = new HashMap<String, Object>();
                        // Only the last exception's message reaches the page; earlier messages
                        // appear only in the log.
                        model.put("errorMessage", e.getMessage());

                        String message = VelocityEngineUtils
                            .mergeTemplateIntoString(this.velocityEngine, ERROR_TEMPLATE,
                                "UTF-8", model);

                        return new EmbedResponse(message);
                    } else {
                        // sleep for 1 second and get trusted ticket again
                        try {
                            logger.debug("Sleep for 1 second before next retry on getting trusted ticket");
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                            logger.debug("Sleep was interrupted");
                            // Restores the interrupt flag. With the flag set, any later
                            // Thread.sleep throws at once, so the remaining retries run without
                            // the one-second pause.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        } else {
            // Checked only when trusted tickets are off. An empty host URL is not null and passes
            // through to the normal template.
            if (embedRequest.getHostUrl() == null) {
                logger.error("hostURL is not set in the Sparkler configuration or " +
                    "the Salesforce page, and Trusted Tickets is not enabled. The " +
                    "location of a Tableau Server instance must be set in one of " +
                    "these locales.");

                Map<String, Object> model = new HashMap<String, Object>();
                model.put("errorMessage", "hostURL is not set in the Sparkler configuration or " +
                    "the Salesforce page, and Trusted Tickets is not enabled. The " +
                    "location of a Tableau Server instance must be set in one of " +
                    "these locales.");

                String message = VelocityEngineUtils
                    .mergeTemplateIntoString(this.velocityEngine, ERROR_TEMPLATE,
                        "UTF-8", model);

                return new EmbedResponse(message);
            }
        }

        // Reached after a successful ticket fetch or when a host URL is present; merges the
        // request's model into the embed template as UTF-8.
        String mergedResult = VelocityEngineUtils.mergeTemplateIntoString(
            this.velocityEngine, TEMPLATE, "UTF-8", embedRequest.getModel());

        EmbedResponse response = new EmbedResponse(mergedResult);

        if (logger.isTraceEnabled()) {
            logger.trace(response);
        }

        return response;
    }

}
