/*
 * Checked exception that records only the URL whose CGI execution failed, with no message or cause
 * set.
 */
package jp.co.ixdadex.oss.ups.va.exception;

/**
 * CGI execution failed
 */
public class CgiExecuteException extends Exception {
    private static final long serialVersionUID = 1L;

    // url
    private String url;

    public CgiExecuteException(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
