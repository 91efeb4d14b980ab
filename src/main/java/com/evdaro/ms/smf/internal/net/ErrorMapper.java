package com.evdaro.ms.smf.internal.net;

import com.evdaro.ms.smf.ErrorCatalog.ErrorResponses.ErrorResponse;
import com.evdaro.ms.smf.ErrorCatalog.ErrorResponses.ErrorResponse.ErrorDetail;
import com.evdaro.ms.smf.LockoutTimeStore;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;

import org.json.JSONObject;

import java.util.Date;

/**
 * Turns the service's error answers into the client exceptions, and keeps the rate-limit lockout:
 * after a rate_limit_reached answer (code 7) no request is sent until the server's reset time.
 */
public final class ErrorMapper {

    private ErrorMapper() {
    }

    public static void checkBlockedUntil(LockoutTimeStore store) throws GenericErrorException {
        Date until = store.getLockoutTime();
        if (until == null) {
            return;
        }
        if (System.currentTimeMillis() < until.getTime()) {
            throw new GenericErrorException(new ErrorResponse().addError(7, "rate_limit_reached"));
        }
        store.setLockoutTime(null);
    }

    /** X-Rate-Limit-Reset holds the time, in seconds since the epoch, when calls are allowed again. */
    public static void handleRateLimit(JSONObject json, LockoutTimeStore store) {
        if (!ErrorResponse.hasErrors(json)) {
            return;
        }
        for (ErrorDetail error : ErrorResponse.parse(json).getErrors()) {
            String reset = error.extras.get("X-Rate-Limit-Reset");
            if (error.code == 7 && reset != null) {
                try {
                    store.setLockoutTime(new Date(Long.parseLong(reset.trim()) * 1000));
                } catch (NumberFormatException e) {
                    // no usable reset time: no lockout
                }
            }
        }
    }

    /** Code 3 is a missing parameter, 6 an expired or unknown token, 5 a denied scope. */
    public static void throwIfError(JSONObject json) throws GenericErrorException,
            MissingParameterException, RecoverableAuthException, UnrecoverableAuthException {
        if (!ErrorResponse.hasErrors(json)) {
            return;
        }
        ErrorResponse response = ErrorResponse.parse(json);
        int code = response.getErrors().isEmpty() ? 0 : response.getErrors().get(0).code;
        switch (code) {
            case 3:
                throw new MissingParameterException(response);
            case 5:
                throw new UnrecoverableAuthException(response);
            case 6:
                throw new RecoverableAuthException(response);
            default:
                throw new GenericErrorException(response);
        }
    }
}
