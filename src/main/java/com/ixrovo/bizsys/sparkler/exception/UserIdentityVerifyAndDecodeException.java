/*
 * Checked, message-only exception for signed user identity signing or verification failures.
 */
package com.ixrovo.bizsys.sparkler.exception;

public class UserIdentityVerifyAndDecodeException extends Exception {

    public UserIdentityVerifyAndDecodeException(String message) {

        super(message);
    }

}
