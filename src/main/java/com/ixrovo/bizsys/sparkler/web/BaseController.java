/*
 * Gives every controller that extends it shared exception handlers, which log the error with its
 * stack trace and answer with HTTP 400 and an empty body.
 */
package com.ixrovo.bizsys.sparkler.web;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class BaseController {

	private static final Logger logger = Logger.getLogger(BaseController.class);
    
	@ExceptionHandler(IOException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public void handleIOException(IOException e) {
		logger.error("IOException.  message=" + e.getMessage(), e);
	}

	/**
	 * Spring uses the handler whose exception type is closest to the thrown one, so this handler
	 * only gets checked exceptions other than IOException.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public void handleException(Exception e) {
		logger.error("Exception.  message=" + e.getMessage(), e);
	}
	
	@ExceptionHandler(RuntimeException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public void handleRuntimeException(RuntimeException e) {
		logger.error("RuntimeException.  message=" + e.getMessage(), e);
	}
	
}
