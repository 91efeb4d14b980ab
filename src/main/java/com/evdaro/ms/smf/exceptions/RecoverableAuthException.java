package com.evdaro.ms.smf.exceptions;

import com.evdaro.ms.smf.ErrorCatalog;

/**
 * An exception to indicate an authentication error that can be recovered from
 */
public class RecoverableAuthException extends BaseException {

    /**
     * Constructs the exception
     * @param errorResponse The error catalog object
     */
    public RecoverableAuthException(ErrorCatalog.ErrorResponses.ErrorResponse errorResponse) {
        // Passes the catalog entry through unchanged. The base class accepts null.
        super(errorResponse);
    }    
}
