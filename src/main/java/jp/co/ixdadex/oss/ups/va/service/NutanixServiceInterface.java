package jp.co.ixdadex.oss.ups.va.service;

import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;

/**
 * NutanixServiceクラスインターフェース
 */
public interface NutanixServiceInterface {
    /**
     * VMサーバ情報の取得
     * Prismシステムから、VMサーバ(AHV)情報を取得する
     *
     * @return Nutanixから取得したVMサーバ情報Dto
     * @throws VirtuAttendantException
     */
    public NodeInfoDto getVmServerInfo() throws VirtuAttendantException;

    /**
     * VM停止
     * vmNameに該当するVMのシャットダウンを実行する
     *
     * @param vmName 停止対象VM名
     * @return aosVer AOSのバージョン
     * @throws VirtuAttendantException
     */
    public String vmStop(String vmName) throws VirtuAttendantException;

    /**
     * VM起動
     * vmNameに該当するVMの起動を実行する
     *
     * @param vmName 起動対象VM名
     * @return aosVer AOSのバージョン
     * @throws VirtuAttendantException
     */
    public String vmStart(String vmName) throws VirtuAttendantException;

    /**
     * VM電源オフ
     * vmNameに該当するVMの電源オフを実行する
     *
     * @param vmName 電源オフ対象VM名
     * @return aosVer AOSのバージョン
     * @throws VirtuAttendantException
     */
    public String vmOff(String vmName) throws VirtuAttendantException;

    /**
     * HAの設定
     * PrismシステムのHAの構成確認・変更を実行する
     *
     * @param isRestart リブートに伴う再接続時の場合はtrue、初回接続時の場合はfalseを入力する
     * @return 事前確認時：HAが有効化無効化判定の結果 再設定時：リトライしたときのタイムアウト値
     * @throws VirtuAttendantException
     */
    public String setHa(Boolean isRestart) throws VirtuAttendantException;

    /**
     * 非同期DRの設定
     * Prismシステムの非同期DRの構成確認・変更を実行する
     *
     * @param isRestart リブートに伴う再接続時の場合はtrue、初回接続時の場合はfalseを入力する
     * @return 0:非同期DR済み 1:全未設定 2:手動で設定
     * @throws VirtuAttendantException
     */
    public int setAsyncDr(Boolean isRestart) throws VirtuAttendantException;

    /**
     * NutanixFilesの設定
     * PrismシステムのNutanixFilesの構成確認・変更を実行する
     *
     * @param infra NutanixFilesに対する操作(起動/停止)
     * @return 0以上:タイムアウトまでの残りの時間が返却
     *        -1:NutanixFilesが存在しない場合
     *        -2:既に確認及び対応が実施されている場合(再接続時・停止時)
     *        -3:設定不備の場合
     * @throws VirtuAttendantException
     */
    public int setNutanixFiles(Infra infra) throws VirtuAttendantException;

    /**
     * 管理対象のソフト情報の取得
     *
     * @return Nutanix情報Dto
     * @throws VirtuAttendantException
     */
    public NodeInfoDto getManageSoftInfo() throws VirtuAttendantException;

    /**
     * 物理ホスト情報の取得
     *
     * @return 物理ホスト情報Dto(NodeInfoDto)
     * @throws VirtuAttendantException
     */
    public NodeInfoDto getPhysicalServerInfo() throws VirtuAttendantException;

    /**
     * The operation passed to setNutanixFiles: START starts NutanixFiles and STOP stops it. The
     * interface documents that repeating a step that was already done returns -2.
     */
    public static enum Infra {
        START, STOP
    };

}
