package com.ixrovo.bizsys.sparkler.services;

import com.ixrovo.bizsys.sparkler.domain.EmbedRequest;
import com.ixrovo.bizsys.sparkler.domain.EmbedResponse;

/**
 * Embed service
 *
 * @see EmbedServiceImpl
 *
 */
public interface EmbedService {

    /**
     * Creates embed page for Tableau Server
     *
     * @param embedRequest the embed page request
     * @return Return status and content of generated embed HTML page or error
     *         message
     */
    public EmbedResponse process(EmbedRequest embedRequest);
}
