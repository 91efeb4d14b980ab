package com.evdaro.ms.smf.exceptions;

import com.evdaro.ms.smf.ErrorCatalog;

/**
 * The base class for all the defined SMF exceptions
 */
public abstract class BaseException extends Exception {

    private ErrorCatalog.ErrorResponses.ErrorResponse error;

    /**
     * Constructs the exception
     * @param errorResponse The SMF error catalog type
     */
    public BaseException(ErrorCatalog.ErrorResponses.ErrorResponse errorResponse) {
        // A null response gives an empty message instead of "null". In that case getError returns
        // null.
        super(errorResponse == null ? "" : errorResponse.toString());

        error = errorResponse;
    }

    /**
     * Gets the SMF error catalog type that has been generated
     * @return The SMF error catalog
     */
    public ErrorCatalog.ErrorResponses.ErrorResponse getError() {
        return error;
    }
}
