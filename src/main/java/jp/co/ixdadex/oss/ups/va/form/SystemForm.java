package jp.co.ixdadex.oss.ups.va.form;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * システム管理画面のフォームデータ。
 *
 */
@Data
public class SystemForm {
    @NotNull
    private String connectionSetCode; // 接続設定モード
    private String ipAutoFlag; // IP付与設定モード
    private String localHostName; // ローカルホスト名
    private String netmask; // ネットマスク
    private String gateway; // ゲートウェイ
    private String dnsAutoFlag; // DNS付与設定モード
    private String dns1; // DNSサーバー１
    private String dns2; // DNSサーバー２
    private String ntp1; // タイムサーバー１
    private String ntp2; // タイムサーバー２
    private String smtpCode; // SMTPモード
    private String smtpAuthenticationCode; // 認証方式
    private String smtp; // SMTPサーバ
    private String smtpUserId; // ユーザID
    private String smtpPassword; // パスワード
    private String smtpPort; // ポート番号
    private String softwareVersion; // ソフトウェアバージョン
    /**
     * Each field numbered 1 to 4 holds one of four split parts, stored as String with no range or
     * format check here.
     */
    private String localHostName1; // ローカルホスト名1
    private String localHostName2; // ローカルホスト名2
    private String localHostName3; // ローカルホスト名3
    private String localHostName4; // ローカルホスト名4
    private String netMask1; // ネットマスク1
    private String netMask2; // ネットマスク2
    private String netMask3; // ネットマスク3
    private String netMask4; // ネットマスク4
    private String gateWay1; // ゲートウェイ1
    private String gateWay2; // ゲートウェイ2
    private String gateWay3; // ゲートウェイ3
    private String gateWay4; // ゲートウェイ4
    private String dns11; // DNSサーバー１_1
    private String dns12; // DNSサーバー１_2
    private String dns13; // DNSサーバー１_3
    private String dns14; // DNSサーバー１_4
    private String dns21; // DNSサーバー２_1
    private String dns22; // DNSサーバー２_2
    private String dns23; // DNSサーバー２_3
    private String dns24; // DNSサーバー２_4
    private String copyright;
}
