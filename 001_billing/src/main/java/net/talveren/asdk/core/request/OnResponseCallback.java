/*
 * Callback that receives the HTTP status, response headers and typed body on success or failure.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

public interface OnResponseCallback<T> {
    void onSuccess(int status, HeaderIterator headers, T response);

    void onFailure(int status, HeaderIterator headers, T response);
}
