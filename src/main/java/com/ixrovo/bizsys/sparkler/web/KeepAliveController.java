/*
 * Answers GET /keepAlive with a fixed text body and does no other work, giving a cheap check that
 * the application is up and handling requests.
 */
package com.ixrovo.bizsys.sparkler.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class KeepAliveController {

    private static final String RESPONSE = "I'm alive.";
   
    @RequestMapping(value = "/keepAlive", method = RequestMethod.GET)
    @ResponseBody
    public String imAlive(final HttpServletRequest request) {
        return RESPONSE;
    }

}
