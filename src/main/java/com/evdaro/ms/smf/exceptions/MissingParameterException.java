package com.evdaro.ms.smf.exceptions;

import com.evdaro.ms.smf.ErrorCatalog;

/**
 * An exception to indicate that a required parameter is missing
 */
public class MissingParameterException extends BaseException {

    /**
     * Constructs the exception
     * @param errorResponse The error catalog object
     */
    public MissingParameterException(ErrorCatalog.ErrorResponses.ErrorResponse errorResponse) {
        // Passes the catalog entry through unchanged. The base class accepts null.
        super(errorResponse);
    }

}
