package com.ixrovo.bizsys.sparkler.client;

import com.ixrovo.bizsys.sparkler.domain.TrustedTicketRequest;

import java.io.IOException;

/**
 * Interface used to retrieve a Traditional Trusted Ticket
 *
 */
public interface TrustedTicketClient {
    /**
     * Returns a Traditional Trusted Ticket. Throws an IOException if no valid ticket could be obtained.
     */
    public String getTrustedTicket(TrustedTicketRequest request) throws IOException;
}
