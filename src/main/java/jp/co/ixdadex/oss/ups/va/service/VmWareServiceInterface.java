package jp.co.ixdadex.oss.ups.va.service;

import jp.co.ixdadex.oss.ups.va.dto.NodeInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;

/**
 * Contract for the VMware-side operations. Every method reports failure by throwing
 * VirtuAttendantException. The power operations return the VM id they acted on, so a caller can
 * tie the result back to its request.
 */
public interface VmWareServiceInterface {

  /**
   * 機器情報を取得する.
   *
   * @param vcsaSessionDto VMware接続セッション情報DTO
   * @return 稼働情報DTO
   * @throws VirtuAttendantException Va例外
   */
  public NodeInfoDto getVmServerState(VcsaSessionRestApiDto vcsaSessionDto)
      throws VirtuAttendantException;

  /**
   * ASSTipのメインからゲストOSをシャットダウンする.
   *
   * @param vcsaSessionDto VMware接続セッション情報
   * @param vmId システムに対するVMのID.
   * @return vmId システムに対するVMのID.
   * @throws VirtuAttendantException Va例外
   */
  public String vmStop(VcsaSessionRestApiDto vcsaSessionDto, String vmId)
      throws VirtuAttendantException;

  /**
   * ASSTipのメインから電源On/リセットする.
   *
   * @param vcsaSessionDto VMware接続セッション情報.
   * @param vmId システムに対するVMのID.
   * @return vmId システムに対するVMのID.
   * @throws VirtuAttendantException Va例外
   */
  public String vmStart(VcsaSessionRestApiDto vcsaSessionDto, String vmId)
      throws VirtuAttendantException;

  /**
   * ASSTipのメインから電源オフする.
   *
   * @param vcsaSessionDto VMware接続セッション情報.
   * @param vmId システムに対するVMのID.
   * @return vmId システムに対するVMのID.
   * @throws VirtuAttendantException Va例外
   */
  public String vmOff(VcsaSessionRestApiDto vcsaSessionDto, String vmId)
      throws VirtuAttendantException;

  /**
   * HA設定.
   *
   * @param haEnable HA設定有効無効
   * @return String
   * @throws VirtuAttendantException Va例外
   */
  public String setHa(Boolean haEnable) throws VirtuAttendantException;

  /**
   * DRS設定.
   *
   * @param drsEnable DRS設定有効無効
   * @return String
   * @throws VirtuAttendantException VA例外
   */
  public String setDrs(Boolean drsEnable) throws VirtuAttendantException;

  /**
   * 稼働情報を取得する(仮想マシン＋物理サーバ).
   *
   * @param vcsaSessionDto VMware接続セッション情報DTO
   * @return 稼働情報DTO
   * @throws VirtuAttendantException Va例外
   */
  public NodeInfoDto getManageSoftInfo(VcsaSessionRestApiDto vcsaSessionDto)
      throws VirtuAttendantException;

  /**
   * 物理サーバの管理対象の監視情報を取得する.
   *
   * @param vcsaSessionDto VMware接続セッション情報DTO
   * @return 稼働情報DTO
   * @throws VirtuAttendantException Va例外
   */
  public NodeInfoDto getPhysicalServerInfo(VcsaSessionRestApiDto vcsaSessionDto)
      throws VirtuAttendantException;

}
