/*
 * Carries one event's type, IP address and message; the values are set only through the
 * three-argument constructor and are read back through getters.
 */
package jp.co.ixdadex.oss.ups.va.dto;

/**
 * nw_card自動登録にて、イベントハンドラー用Dtoクラス
 */
public class SocketEventDto {
    private int eventType;
    private String ipAddress;
    private String message;

    /**
     * Leaves eventType at 0 and both strings null.
     */
    public SocketEventDto() {
    }

    public SocketEventDto(final int eventType, final String ipAddress, final String message) {
        this.eventType = eventType;
        this.ipAddress = ipAddress;
        this.message = message;
    }

    public int getEventType() {
        return eventType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMessage() {
        return message;
    }

}
