/*
 * Checked exception carrying the URL of a failed CGI connection, with or without the underlying
 * exception as its cause.
 */
package jp.co.ixdadex.oss.ups.va.exception;

/**
 * CGI connection failed
 * パネルとの接続エラー時の例外
 *
 */
public class CgiConnectException extends Exception {
    private static final long serialVersionUID = 1L;

    // url
    private String url;

    // cause
    public CgiConnectException(Exception e, String url) {
        // Passing e to super keeps it reachable through getCause.
        super(e);
        this.url = url;
    }

    public CgiConnectException(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
