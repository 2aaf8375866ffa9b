/*
 * Fetches a trusted ticket by POSTing a form to the /trusted path of the host named in the
 * request, then checking the response body and returning it as the ticket. Subclasses own the
 * transport: their init stores an HTTP client through setHttpClient, and their execute sends the
 * prepared post to the target host. getTrustedTicket builds the form, hands it to execute and
 * closes the response. It throws IOException for a non-200 status or for a body that fails the
 * ticket check.
 */
package com.ixrovo.bizsys.sparkler.client;

import com.ixrovo.bizsys.sparkler.domain.TrustedTicketRequest;
import com.ixrovo.bizsys.sparkler.utils.SparklerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTrustedTicketClient implements TrustedTicketClient {
    private static final Logger logger = Logger.getLogger(AbstractTrustedTicketClient.class);
    /**
     * A body equal to this value is treated as a refused ticket.
     */
    public static final String INVALID_TICKET = "-1";
    /**
     * Null until a subclass's init calls setHttpClient; subclasses read it back through
     * getHttpClient in execute and destroy.
     */
    private CloseableHttpClient httpClient;

    public abstract void init(); // Must initialize the http client with this method.

    public abstract void destroy() throws IOException;

    protected abstract CloseableHttpResponse execute(String host, boolean isSecure, int port, HttpPost post) throws IOException;

    public void setHttpClient(CloseableHttpClient client) {
        this.httpClient = client;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public String getTrustedTicket(TrustedTicketRequest request) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to get trusted ticket");
            logger.debug(request.toString());
        }
        // add the username and site id to the post request
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("username", request.getUsername()));
        // Blank site ids are left out, so the form then carries only username.
        if (StringUtils.isNotBlank(request.getSiteId())) {
            formParams.add(new BasicNameValuePair("target_site", request.getSiteId()));
        }
        // Only a path is set here; the scheme, host and port come from the target that the
        // subclass's execute supplies.
        HttpPost post = new HttpPost("/trusted");
        UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(formParams, "UTF-8");
        post.setEntity(requestEntity);
        // execute the trusted ticket request
        CloseableHttpResponse httpResponse = execute(request.getHost(), request.isSecure(), request.getPort(), post);
        // Check if it's a valid ticket
        String response;
        try {
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Invalid trusted ticket response. HTTP response: "
                        + httpResponse.getStatusLine().getStatusCode()
                        + " "
                        + httpResponse.getStatusLine().getReasonPhrase());
            }
            response = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
        } finally {
            // Runs whether or not the status check threw, so the entity is drained and the
            // response closed on both paths.
            EntityUtils.consume(httpResponse.getEntity());
            httpResponse.close();
        }
        // A body of "-1", an empty body or an eight-character body such as "abcdefgh" all end in
        // IOException; nine characters or more pass.
        if (INVALID_TICKET.equals(response) || StringUtils.length(response) < 9) {
            throw new IOException("Invalid trusted ticket.  ticket=" + response);
        }
        // Got a valid ticket
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully get trusted ticket");
            logger.debug(request.toString());
            // Only a masked form of the ticket reaches the log.
            logger.debug("ticket=" + SparklerUtils.getMaskedValue(response));
        }
        return response;
    }

    protected String getScheme(boolean isSecure) {
        return SparklerUtils.getScheme(isSecure);
    }
}
