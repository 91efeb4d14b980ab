package com.evdaro.ms.smf.exceptions;

import com.evdaro.ms.smf.ErrorCatalog;

/**
 * A generic error exception
 */
public class GenericErrorException extends BaseException {

    /**
     * Constructs the exception
     * @param errorResponse The error catalog object
     */
    public GenericErrorException(ErrorCatalog.ErrorResponses.ErrorResponse errorResponse) {
        // Passes the catalog entry through unchanged. The base class accepts null.
        super(errorResponse);
    }
}
