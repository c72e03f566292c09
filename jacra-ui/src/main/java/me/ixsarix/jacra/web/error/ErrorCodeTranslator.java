/*
 * Maps an HTTP error status to the error page to show. It checks a fixed table first, then falls
 * back by status class.
 */
package me.ixsarix.jacra.web.error;

import com.google.common.collect.ImmutableMap;

import javax.ws.rs.core.Response.Status;

public class ErrorCodeTranslator {

    /**
     * 401 shares the 403 page, and 405 shares the 404 page.
     */
    private static final ImmutableMap<Integer, String> ERROR_PATHS = 
        new ImmutableMap.Builder<Integer, String>()
            .put(Status.BAD_REQUEST.getStatusCode(),              "/error/400.xhtml")
            .put(Status.UNAUTHORIZED.getStatusCode(),             "/error/403.xhtml")
            .put(Status.FORBIDDEN.getStatusCode(),                "/error/403.xhtml")
            .put(Status.NOT_FOUND.getStatusCode(),                "/error/404.xhtml")
            .put(Status.METHOD_NOT_ALLOWED.getStatusCode(),       "/error/404.xhtml")
            .put(Status.REQUEST_TIMEOUT.getStatusCode(),          "/error/408.xhtml")
            .put(Status.INTERNAL_SERVER_ERROR.getStatusCode(),    "/error/500.xhtml")
            .put(Status.SERVICE_UNAVAILABLE.getStatusCode(),      "/error/503.xhtml")
            .build();
    
    public static String pathForCode(Status errorCode) {
        String url = ERROR_PATHS.get(errorCode.getStatusCode());
        if (url == null) {
            url = resolveByType(errorCode.getStatusCode());
        }
        return url;
    }

    /**
     * Any other 4xx code falls back to the 400 page, and every other code, including non-error
     * ones, to the 500 page; for example, 409 gives /error/400.xhtml and 502 gives
     * /error/500.xhtml.
     */
    private static String resolveByType(int code) {
        if (code >= 400 && code < 500) {
            return ERROR_PATHS.get(Status.BAD_REQUEST.getStatusCode());
        }
        return ERROR_PATHS.get(Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
}
