package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;

/**
 * The last argument of every remote method: gets the unpacked result or the error.
 */
public interface RequestHandler<T> {

    void onSuccess(T result);

    void caught(ResultError error, Throwable e);
}
