/*
 * Applies a software update from an uploaded archive. Update reads the paths and file names from
 * systemconfig, clears the extraction directory and unzips the archive into it. It then gives the
 * extracted files execute permission and reads the new version from the version file. That version
 * must be newer than the one stored in the system info CSV. Only then is the new version saved,
 * the archive deleted and the update script started in a background shell thread. The result is ""
 * on success or a BA302xxx message code naming the stage that failed; compareVersion supplies the
 * ordering used by the version check.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.ShellExecuteThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class VirtualSoftOsMiddlewareUpdateService {


	/** ログ出力：開始. */
	public static final String LOG_START = "start";

	/** ログ出力：終了. */
	public static final String LOG_END = "end";

	private static final String SYSTEMCONFIG = "systemconfig";
	private static final String SHELL_PATH = "shell.path";

	/** システムログクラス. */
	private static final SystemLogger systemLogger = SystemLogger.getInstance(VirtualSoftOsMiddlewareUpdateService.class);

	/** メッセージソース. */
	@Autowired
	static MessageSource messageSource;

	/** CSV操作Service. */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();


	/**
	 * originalFile is joined directly onto the archive path, so the configured paths must end with
	 * a separator. Each early return leaves any files already extracted in place.
	 */
	public String Update(final String originalFile) throws Exception {
		// 現在実行しているメソッド名を設定
		final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();

		systemLogger.debug(methodName, LOG_START);

		// プロパティから読み込み
		final ResourceBundle resourceBundle = ResourceBundle.getBundle(SYSTEMCONFIG);
		// getString throws MissingResourceException for an absent key, so only keys that are
		// present but empty reach the BA302001 return below.
		final String updateArchivePath  = resourceBundle.getString("update.archive.path");
		final String updateUnzipPath  =   resourceBundle.getString("update.unzip.path");
		final String updateVerFileName =  resourceBundle.getString("update.ver.filename");
		final String updateScriptFileName =  resourceBundle.getString("update.script.filename");

		// 解凍されたファイル名
		ArrayList<String> fileNames = new ArrayList<String>();

		// validation check
		// プロパティのどれかが空の場合
		if (updateArchivePath == null || updateArchivePath.isEmpty()
				|| updateUnzipPath == null || updateUnzipPath.isEmpty()
				|| updateVerFileName == null || updateVerFileName.isEmpty()
				|| updateScriptFileName == null || updateScriptFileName.isEmpty()) {
			return "BA302001";
		}

		final ZipUtilService zipUtilService = new ZipUtilService();

		// 解凍先フォルダ内のファイル削除処理
		try {
			File dir;
			dir = new File(updateUnzipPath);
			// The directory is cleared first so entries from an earlier archive can't be mistaken
			// for this archive's version file or script.
			zipUtilService.fileDelete(dir);

			// 解凍処理
			// 更新アーカイブディレクトリ
			fileNames = zipUtilService.unZip(updateArchivePath + originalFile, updateUnzipPath);

		} catch (IOException e) {
			return "BA302001";
		}

		// 実行権限追加
		for (int i = 0; i < fileNames.size(); i++) {
			try {
				// Each extracted entry gets rwxr-xr-x (755). The first failure aborts the update
				// with BA302001.
				Files.setPosixFilePermissions(Paths.get(updateUnzipPath + fileNames.get(i))
						, EnumSet.of(
								PosixFilePermission.OWNER_READ,
								PosixFilePermission.OWNER_WRITE,
								PosixFilePermission.OWNER_EXECUTE,
								PosixFilePermission.GROUP_READ,
								PosixFilePermission.GROUP_EXECUTE,
								PosixFilePermission.OTHERS_READ,
								PosixFilePermission.OTHERS_EXECUTE
								));
			} catch (IOException e) {
				systemLogger.error(e.getMessage(), e);
				return "BA302001";
			}
		}

		// リード
		String getVersion = "";
		String getScriptName = "";
		try {
			// Entry names must equal the configured names exactly. Only the last line of the
			// version file is kept: lines "1.2" and "1.3" give "1.3". An empty file or a missing
			// version file gives "" and BA302001.
			for (int i = 0; i < fileNames.size(); i++) {
				if (fileNames.get(i).equals(updateVerFileName)) {
					// バージョンファイルを読み込む
					final String verFile = updateUnzipPath + fileNames.get(i);
					Path file;
					file = Paths.get(verFile);
					try (BufferedReader br = Files.newBufferedReader(file)) {
						String str;
						while ((str = br.readLine()) != null) {
							// 変数に格納
							getVersion = str;
						}
					}
				} else if (fileNames.get(i).equals(updateScriptFileName)) {
					getScriptName = fileNames.get(i);
				}
			}

			if (getVersion.equals("")) {
				return "BA302001";
			}
		} catch (IOException e) {
			systemLogger.error(e.getMessage(), e);
			return "BA302001";
		}

		// 現在のバージョンを取得
		String softwareVersion = "";
		SystemInfoEntity systemInfoEntity = null;
		try {
			systemInfoEntity = csvUtilService.getSystemInfo();

			// A missing system info row or an empty stored version ends with BA302002.
			softwareVersion = systemInfoEntity.getSoftwareVersion();
			if (softwareVersion.equals("")) {
				return "BA302002";
			}

		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			return "BA302002";
		}

		// バージョンチェック
		systemLogger.debug(methodName, "getVersion:" + getVersion);
		systemLogger.debug(methodName, "softwareVersion:" + softwareVersion);
		// Equal or older versions are refused with BA302003. For example, new "1.10" against
		// current "1.9" compares 10 with 9 numerically and proceeds, while "1.2" against "1.2.1"
		// is older and is refused.
		if (getVersion.equals(softwareVersion) || compareVersion(getVersion, softwareVersion) < 0) {
			return "BA302003";
		}

		// shellの実行
		String[] cmd = new String[3];
		// The script must be present in the archive, otherwise BA302004 is returned before any
		// state changes.
		if (updateScriptFileName.equals(getScriptName)) {
			final ResourceBundle shellBundle = ResourceBundle.getBundle(SYSTEMCONFIG);

			final String resourceShPath= shellBundle.getString(SHELL_PATH);

			// The script runs via sudo sh from the extraction directory.
			cmd[0] = "sudo";
			cmd[1] = "sh";
			cmd[2] = updateUnzipPath + updateScriptFileName;
		} else {
			// error
			return "BA302004";
		}

		// 現在使用中のバージョンを更新
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final String setSoftwareVersion = getVersion;
		// The new version is stored before the script runs. If the CSV write fails, BA302006 is
		// returned and the script is never started.
		systemInfoEntity.setSoftwareVersion(setSoftwareVersion);
		systemLogger.debug(new StringBuilder().append("setSoftwareVersion：").append(setSoftwareVersion).toString());


		try {
			csvUtilService.updateSystemInfo(systemInfoEntity);
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			return "BA302006";
		}

		// 変更対象ファイルの削除
		final File deleteUpdateFile = new File(updateArchivePath + originalFile);
		if (deleteUpdateFile.isFile()) {
			deleteUpdateFile.delete();
		}

		// 更新処理の実行
		final ShellExecuteThread st = new ShellExecuteThread(cmd, 1);
		// The script runs asynchronously. Update returns "" without waiting for it, so success
		// here means the update was launched, not that it finished.
		st.start();

	    systemLogger.debug(methodName, LOG_END);

	    return "";
	}

	/**
	 * Compares dot-separated versions segment by segment and returns a negative, zero or positive
	 * result. Digit-only segments are compared as BigInteger, so long numbers cannot overflow and
	 * "10" ranks above "9". Any other pair falls back to String.compareTo, so "1.a" ranks below
	 * "1.b".
	 */
	private static int compareVersion(final String a, final String b) {
		final String[] pa = a.split("\\.");
		final String[] pb = b.split("\\.");
		for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
			int c;
			if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
				c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
			} else {
				c = pa[i].compareTo(pb[i]);
			}
			if (c != 0) {
				return c;
			}
		}
		// When every shared segment is equal, the version with more segments is greater: "2.0"
		// against "2.0.1" gives 2 - 3 = -1.
		return pa.length - pb.length;
	}

}
