package com.evdaro.ms.smf.exceptions;

import com.evdaro.ms.smf.ErrorCatalog;

/**
 * An exception to indicate an authentication error that cannot be recovered from
 */
public class UnrecoverableAuthException extends BaseException {

    /**
     * Constructs the exception
     * @param errorResponse The error catalog object
     */
    public UnrecoverableAuthException(ErrorCatalog.ErrorResponses.ErrorResponse errorResponse) {
        // Passes the catalog entry through unchanged. The base class also accepts null.
        super(errorResponse);
    }    
}
