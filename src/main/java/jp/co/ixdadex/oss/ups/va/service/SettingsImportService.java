/*
 * Imports a zipped settings bundle uploaded as a MultipartFile, checks its table text files, and
 * then replaces the live table files and user shell scripts. importFile drives the whole sequence.
 * It builds fresh timestamped work paths in dirPaths, backs up the live CSVs and scripts, then
 * writes and unzips the upload. Next it strips header lines and validates each table through check
 * methods that share one ImportResultDto, before overwriting the live files and scripts. The
 * system-info table is merged field by field through CsvUtilService instead of being copied, and a
 * failure once live files start changing restores them from the backup folder.
 */
package jp.co.ixdadex.oss.ups.va.service;

import static jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables.GROPINFO;
import static jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables.NODEINFO;
import static jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables.PRIORITYINFO;
import static jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables.SCRIPTINFO;
import static jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables.SYSTEMINFO;
import static jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables.USERINFO;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.dto.ImportResultDto;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;
import jp.co.ixdadex.oss.ups.va.util.FileOperationUtils;
import jp.co.ixdadex.oss.ups.va.util.ZipUtils;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring-managed service. Because dirPaths is an instance field reassigned on each import,
 * importFile is synchronized so two imports on the same instance cannot interleave their work
 * folders.
 */
@Service
public class SettingsImportService {

    /** エラーコード(ノード情報:必須項目エラー) */
    public static final String ERROR_NODEINFO_REQUIRED = "BA102010";
    /** エラーコード(ノード情報:数値エラー) */
    public static final String ERROR_NODEINFO_NUMBER = "BA102011";
    /** エラーコード(ノード情報:日時エラー) */
    public static final String ERROR_NODEINFO_DATEFORMAT = "BA102012";
    /** エラーコード(ノード情報:その他エラー) */
    public static final String ERROR_NODEINFO_OTHER = "BA102013";
    /** エラーコード(優先順位情報:必須項目エラー) */
    public static final String ERROR_PRIORITYINFO_REQUIRED = "BA102020";
    /** エラーコード(優先順位情報:数値エラー) */
    public static final String ERROR_PRIORITYINFO_NUMBER = "BA102021";
    /** エラーコード(優先順位情報:日時エラー) */
    public static final String ERROR_PRIORITYINFO_DATEFORMAT = "BA102022";
    /** エラーコード(優先順位情報:マシンIDエラー) */
    public static final String ERROR_PRIORITYINFO_MASHINE_ID = "BA102023";
    /** エラーコード(優先順位情報:その他エラー) */
    public static final String ERROR_PRIORITYINFO_OTHER = "BA102024";
    /** エラーコード(グループ情報:必須項目エラー) */
    public static final String ERROR_GROUPINFO_REQUIRED = "BA102030";
    /** エラーコード(グループ情報:日時エラー) */
    public static final String ERROR_GROUPINFO_DATEFORMAT = "BA102031";
    /** エラーコード(グループ情報:その他エラー) */
    public static final String ERROR_GROUPINFO_OTHER = "BA102032";
    /** エラーコード(ユーザー情報:必須項目エラー) */
    public static final String ERROR_USERINFO_REQUIRED = "BA102040";
    /** エラーコード(ユーザー情報:数値エラー) */
    public static final String ERROR_USERINFO_NUMBER = "BA102041";
    /** エラーコード(ユーザー情報:日時エラー) */
    public static final String ERROR_USERINFO_DATEFORMAT = "BA102042";
    /** エラーコード(ユーザー情報:その他エラー) */
    public static final String ERROR_USERINFO_OTHER = "BA102043";
    /** エラーコード(システム情報:必須項目エラー) */
    public static final String ERROR_SYSTEM_REQUIRED = "BA102050";
    /** エラーコード(システム情報:数値エラー) */
    public static final String ERROR_SYSTEM_NUMBER = "BA102051";
    /** エラーコード(システム情報:日時エラー) */
    public static final String ERROR_SYSTEM_DATEFORMAT = "BA102052";
    /** エラーコード(システム情報:その他エラー) */
    public static final String ERROR_SYSTEM_OTHER = "BA102053";

    /** 優先順位情報種別(VMの場合) */
    public static final String PRIORITYINFO_TYPE_CODE_VM = "2";

    /** CSVの日付フォーマット */
    public static final String TABLE_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /** 拡張子 */
    public static final String CSV_SUFFIX = ".txt";
    /** zipフォルダ書式 */
    public static final String ZIP_FORMAT = "yyyyMMddHHmmssSSS";

    /** システム設定リソースバンドル */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    /** CSVユーティリティサービス */
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /** ロガー */
    private static SystemLogger systemLogger = SystemLogger.getInstance(SettingsImportService.class);

    /**
     * ディレクトリ情報
     */
    private DirPaths dirPaths;

    /**
     * 設定情報(CSVファイル)をインポートします。<br>
     * インポートする為に以下の処理を行います。<br>
     * 1.ZIPファイルの展開<br>
     * 2.CSVファイルの設定項目チェック<br>
     * 3.シェルスクリプトのコピー<br>
     * 4.CSVファイルの更新<br>
     * 5.新規シェルスクリプトのコピー<br>
     *
     * @param file インポートファイル
     * @throws Exception 例外
     */
    public synchronized void importFile(MultipartFile file) throws Exception {
        // インポートに必要なディレクトリを作成
        try {
            // A new DirPaths is built first because its work folder name embeds the current time,
            // giving each run its own folder under the import directory. Every later step reads
            // its paths from this field.
            dirPaths = new DirPaths();
            // インポート格納先ディレクトリをクリーンアップ
            FileOperationUtils.truncateDir(dirPaths.importDir);
            // The import directory was truncated just before, removing earlier uploads, work
            // folders and their backups. mkWorkDirs must then run before fileBackup and unzip,
            // which copy into the folders it creates.
            dirPaths.mkWorkDirs();
            // バックアップを行う
            fileBackup();
        } catch (Exception e) {
            // Failures here happen before any live file is touched, so no restore is needed. The
            // cause is logged and replaced by code 201415.
            systemLogger.error(e.getMessage(), e);
            throw new VirtuAttendantException("", "201415");
        }
        // インポートファイルを出力
        outputUploadFile(file);

        // ZIPの解凍
        unzip(uploadFileName(file));

        // Only these two steps change the live CSV and script directories, so only their failures
        // trigger restore. Errors from writing or unzipping the upload propagate without a restore
        // because nothing live has changed yet.
        try {
            // CSVのマウント
            importCsv();

            // シェルスクリプトのマウント
            importScript();
        } catch (VirtuAttendantException e) {
            // A VirtuAttendantException already carries a specific code, such as a table
            // validation code like BA102010, so it is rethrown unchanged once the backup is
            // restored.
            restore();
            throw e;
        } catch (Exception e) {
            systemLogger.error(e.getMessage(), e);
            // Any other exception is logged, the backup is restored, and the failure is reported
            // as 201423. An example is a table file missing during overwrite.
            restore();
            throw new VirtuAttendantException("", "201423");
        }
    }

    /**
     * アップロードファイルを出力します。<br>
     *
     * @param file インポートファイル
     * @throws VirtuAttendantException 業務例外
     */
    private void outputUploadFile(MultipartFile file) throws VirtuAttendantException {
        // The upload is written under the import directory using the sanitized name from
        // uploadFileName. unzip later uses the same name to locate this file.
        File uploadFile = new File(dirPaths.importDir + uploadFileName(file));
        // 出力ファイル
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(uploadFile))) {
            // getBytes loads the whole upload into memory before writing. Any failure in opening,
            // reading or writing is reported as 201422.
            byte[] bytes = file.getBytes();
            bos.write(bytes);
        } catch (Exception e) {
            systemLogger.error(e.getMessage(), e);
            throw new VirtuAttendantException("", "201422");
        }
    }

    /**
     * アップロードファイルのファイル名を取得します。<br>
     * インポート格納先ディレクトリ直下のファイル名のみを返します。<br>
     *
     * @param file インポートファイル
     * @return ファイル名
     * @throws VirtuAttendantException 業務例外
     */
    private String uploadFileName(MultipartFile file) throws VirtuAttendantException {
        // cleanPath normalizes the client-supplied name, and getFilename keeps only the part after
        // the last slash, so a name like dir/settings.zip becomes settings.zip.
        String fileName = StringUtils.getFilename(StringUtils.cleanPath(file.getOriginalFilename()));
        boolean inImportDir = false;
        if (!StringUtils.isEmpty(fileName)) {
            try {
                // Both paths are made absolute and normalized, so the comparison is between
                // resolved locations. A name is accepted only when the joined file's parent is
                // exactly the import directory, so a name of .. resolves above it and fails.
                // Because the join is plain concatenation, import.path must end with a separator
                // for any name to pass.
                Path importPath = Paths.get(dirPaths.importDir).toAbsolutePath().normalize();
                Path uploadPath = Paths.get(dirPaths.importDir + fileName).toAbsolutePath().normalize();
                inImportDir = importPath.equals(uploadPath.getParent());
            } catch (Exception e) {
                // A path error is only logged. inImportDir stays false, so the method still throws
                // 201422 below.
                systemLogger.error(e.getMessage(), e);
            }
        }
        // Empty names, names resolving outside the import directory, and path errors all end here
        // with 201422, the same code used when writing the upload fails.
        if (!inImportDir) {
            throw new VirtuAttendantException("", "201422");
        }
        return fileName;
    }

    /**
     * ZIPの解凍を行います。<br>
     *
     * @param importZipFileName インポートZIPファイル名
     * @throws VirtuAttendantException 例外
     */
    private void unzip(String importZipFileName) throws VirtuAttendantException {
        // The archive is extracted into this run's work folder. Later steps read from its csv/ and
        // script/ subfolders, so the archive's entries are expected to land there. Any extraction
        // failure is reported as BA102002.
        try {
            // 圧縮ファイル
            File zipFile = new File(dirPaths.importDir + importZipFileName);
            // ZIPの解凍
            ZipUtils.unZipContentsOnly(zipFile, new File(dirPaths.work));
        } catch (Exception e) {
            systemLogger.error(e.getMessage(), e);
            throw new VirtuAttendantException("", "BA102002");
        }
    }

    /**
     * 設定情報(CSVファイル)をインポートします。<br>
     * 6.CSVファイルの設定項目チェック<br>
     * 7.CSVファイルの更新<br>
     * @throws Exception 例外
     */
    private void importCsv() throws Exception {
        String importPath = null;
        // CSV設定項目のチェック
        ImportResultDto csvresultDto = new ImportResultDto();
        // TXTファイル読込準備
        this.deleteTitleLine();
        // CSVのチェック
        csvresultDto = this.checkTableItem();
        // deleteTitleLine runs before checkTableItem so the checks read files holding only data
        // rows. The live tables are overwritten only when the shared result flag is still true
        // after every checked file.
        if (csvresultDto.isResultFlag() == true) {
            this.overwriteCsvFile(importPath);
        } else {
            // CSVの設定項目に不備がある場合処理を中断
            systemLogger.debug("TableName:" + csvresultDto.getTableName() + " ErrorCode:"
                    + csvresultDto.getErrorCode());
            // The failing table's own code becomes the exception code, for example BA102021 for a
            // bad priority number. importFile then restores the backup and rethrows it unchanged.
            throw new VirtuAttendantException("", csvresultDto.getErrorCode());
        }
    }

    /**
     * CSVとスクリプトファイルのバックアップを実施します。<br>
     *
     * @throws IOException IO例外
     */
    private void fileBackup() throws IOException {
        // CSVのバックアップ
        for (EnumExportImportTables values : Arrays.asList(EnumExportImportTables.values())) {
            // Every table listed in EnumExportImportTables must already exist in the live CSV
            // directory, or Files.copy throws and the import stops with 201415. Copying without
            // replace works because the backup folders were just created empty.
            Path source = Paths.get(dirPaths.csvSource + values.getTableName() + CSV_SUFFIX);
            Path target = Paths.get(dirPaths.backupCsv + values.getTableName() + CSV_SUFFIX);
            // バックアップする
            Files.copy(source, target);
        }
        // シェルのバックアップ
        File scriptDir = new File(dirPaths.scriptSource);
        // Each entry of the live script directory is copied. If that path is not a directory,
        // File.list returns null and the loop throws, which importFile also turns into 201415.
        for (String scriptFile : scriptDir.list()) {
            Path source = Paths.get(dirPaths.scriptSource + scriptFile);
            Path target = Paths.get(dirPaths.backupScript + scriptFile);
            // バックアップする
            Files.copy(source, target);
        }
    }

    /**
     * バックアップファイルを、各ディレクトリに上書きして復元します。<br>
     */
    private void restore() {
        // Restoring overwrites live files with REPLACE_EXISTING. CSVs are restored for every enum
        // table, and scripts by name from the backup folder.
        try {
            // CSVの復元
            for (EnumExportImportTables values : Arrays.asList(EnumExportImportTables.values())) {
                // Backups are read from this run's backup folder, so restore relies on fileBackup
                // having completed earlier in the same importFile call.
                Path source = Paths.get(dirPaths.backupCsv + values.getTableName() + CSV_SUFFIX);
                Path target = Paths.get(dirPaths.csvSource + values.getTableName() + CSV_SUFFIX);
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // スクリプトの復元
            File scriptDir = new File(dirPaths.backupScript);
            for (String scriptFile : scriptDir.list()) {
                Path source = Paths.get(dirPaths.backupScript + scriptFile);
                Path target = Paths.get(dirPaths.scriptSource + scriptFile);
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Errors during restore are only logged, so the caller can still throw the exception
            // that caused the restore.
            systemLogger.error(e.getMessage(), e);
        }
    }

    /**
     * タイトル行を削除します。<br>
     *
     * @throws Exception 例外
     */
    private void deleteTitleLine() throws Exception {
        // Each file in the work csv folder is rewritten in place without its first line. The
        // remaining content is buffered in memory because the same path is first read and then
        // overwritten.
        File movedCsvDir = new File(dirPaths.workCsv);
        for (String movedCsvFileName : movedCsvDir.list()) {
            // 置き換えファイル
            Path replaceFilePath = Paths.get(dirPaths.workCsv + movedCsvFileName);
            List<String> insertLines = new ArrayList<>();
            try (BufferedReader reader = Files.newBufferedReader(replaceFilePath, StandardCharsets.UTF_8)) {
                // This first readLine discards the header. For an empty file it returns null, the
                // loop never runs, and the file is rewritten empty.
                String line = reader.readLine();
                // ヘッダ行削除
                while ((line = reader.readLine()) != null) {
                    insertLines.add(line);
                }
            } catch (Exception e) {
                systemLogger.error(e.getMessage(), e);
                // Read and write failures both map to 201424. Since this runs inside importCsv,
                // importFile restores the backup before rethrowing.
                throw new VirtuAttendantException("", "201424");
            }
            // ファイル書き出し
            try (BufferedWriter writer = Files.newBufferedWriter(replaceFilePath, StandardCharsets.UTF_8)) {
                for (String line : insertLines) {
                    writer.write(line);
                    writer.newLine();
                }
            } catch (Exception e) {
                systemLogger.error(e.getMessage(), e);
                throw new VirtuAttendantException("", "201424");
            }
        }
    }

    /**
     * 各テーブルのファイル内を調査して、設定項目にエラーがないか調べる。<br>
     *
     * @return ImportResultDto インポート結果DTO
     */
    private ImportResultDto checkTableItem() {
        // ノード情報テーブルCSV
        String strNodeInfoTxtPath;
        // インポート結果Dto
        ImportResultDto importResultDto = new ImportResultDto();

        // The shared DTO starts as success. A check method flips it and fills in the table name
        // and code on its first error, and the loop stops there, so the DTO carries only the first
        // failing table.
        importResultDto.setResultFlag(true);
        // The node table path is computed up front because checkPriorityInfo validates priority
        // machine IDs against the imported node rows, not the live ones.
        strNodeInfoTxtPath = dirPaths.workCsv + File.separator + NODEINFO.getTableName() + CSV_SUFFIX;

        File csvDir = new File(dirPaths.workCsv);
        // Files are dispatched by whether their path contains a table name, and the first matching
        // branch wins. Files matching no table are not checked. File.list gives no guaranteed
        // order, so when several files are bad, which one gets reported can vary.
        for (String csvDirFileName : csvDir.list()) {
            // CSVパスを取得する
            String csvFilePath = dirPaths.workCsv + csvDirFileName;
            // ファイル名の判定
            if (csvFilePath.contains(NODEINFO.getTableName())) {
                // ノード情報
                if (!checkNodeInfo(csvFilePath, importResultDto)) {
                    break;
                }
            } else if (csvFilePath.contains(PRIORITYINFO.getTableName())) {
                // 優先順位情報
                if (!checkPriorityInfo(csvFilePath, strNodeInfoTxtPath, importResultDto)) {
                    break;
                }
            } else if (csvFilePath.contains(GROPINFO.getTableName())) {
                // グループ情報
                if (!checkGroupInfo(csvFilePath, importResultDto)) {
                    break;
                }
            } else if (csvFilePath.contains(USERINFO.getTableName())) {
                // ユーザー情報
                if (!checkUserInfo(csvFilePath, importResultDto)) {
                    break;
                }
            } else if (csvFilePath.contains(SYSTEMINFO.getTableName())) {
                // システム情報
                if (!checkSystemInfo(csvFilePath, importResultDto)) {
                    break;
                }
            } else if (csvFilePath.contains(SCRIPTINFO.getTableName())) {
                // スクリプト情報
                if (!checkScriptInfo(csvFilePath, importResultDto)) {
                    break;
                }
            }
        }
        // If every file passed, or no file matched a table, the DTO still holds its initial true
        // flag.
        return importResultDto;
    }

    /**
     * ノード情報テーブルに対して、エラーチェックを行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @param importResultDto インポート結果Dto
     * @return boolean true：エラー無し false：エラー有り
     */
    private boolean checkNodeInfo(String csvFilePath, ImportResultDto importResultDto) {
        // checkFlag stays false unless the loop ends with the shared DTO still successful, so both
        // a row error and an exception return false.
        boolean checkFlag = false;
        List<NodeInfoEntity> nodeInfoEntityList = null;

        try {
            // 対象CSVファイルからNodeInfoエンティティのリストを取得する
            nodeInfoEntityList = CsvUtilService.getNodeInfoByFilePath(csvFilePath);
            // チェックを行う
            for (NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
                // 必須チェック
                if (StringUtils.isEmpty(nodeInfoEntity.getNodeId())
                        || StringUtils.isEmpty(nodeInfoEntity.getTypeCode())
                        || StringUtils.isEmpty(nodeInfoEntity.getStatusCode())
                        || StringUtils.isEmpty(nodeInfoEntity.getHostName())
                        || StringUtils.isEmpty(nodeInfoEntity.getCreatedDatetime())
                        || StringUtils.isEmpty(nodeInfoEntity.getUpdateDatetime())) {
                    // The checks are chained with else-if and each error breaks out. A row
                    // therefore reports only its first failing category (required, then numeric,
                    // then date), and only the first bad row is reported.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(NODEINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_NODEINFO_REQUIRED);
                    break;
                }
                // 数値チェック
                else if (!isNumber(nodeInfoEntity.getTypeCode()) || !isNumber(nodeInfoEntity.getStatusCode())
                        || !isNumber(nodeInfoEntity.getSoftTypeCode()) || !isNumber(nodeInfoEntity.getHttpPort())
                        || !isNumber(nodeInfoEntity.getStopPrioritysetFlag())
                        || !isNumber(nodeInfoEntity.getStartPrioritysetFlag())) {
                    // isNumber accepts blank values, so optional fields such as the HTTP port may
                    // be empty. The type and status codes are already required above, so for them
                    // blanks are caught there.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(NODEINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_NODEINFO_NUMBER);
                    break;
                }
                // 日時フォーマットチェック
                else if (!DateUtils.isDateFormat(nodeInfoEntity.getCreatedDatetime(), TABLE_DATE_FORMAT)
                        || !DateUtils.isDateFormat(nodeInfoEntity.getUpdateDatetime(), TABLE_DATE_FORMAT)) {
                    // Both timestamps must follow yyyy/MM/dd HH:mm:ss, the same pattern applied to
                    // every table's created and update times.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(NODEINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_NODEINFO_DATEFORMAT);
                    break;
                }
            }
            if (importResultDto.isResultFlag()) {
                checkFlag = true;
            }
        } catch (Exception e) {
            // Any exception from reading or parsing the file is logged only at trace level and
            // reported as BA102013.
            systemLogger.trace(e.getMessage());
            importResultDto.setResultFlag(false);
            importResultDto.setTableName(NODEINFO.getTableName());
            importResultDto.setErrorCode(ERROR_NODEINFO_OTHER);
        }

        return checkFlag;
    }

    /**
     * 優先順位情報テーブルに対して、エラーチェックを行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @param strNodeInfoTxtPath ノード情報テーブルCSV
     * @param importResultDto インポート結果Dto
     * @return boolean true：エラー無し false：エラー有り
     */
    private boolean checkPriorityInfo(String csvFilePath, String strNodeInfoTxtPath, ImportResultDto importResultDto) {
        boolean checkFlag = false;
        List<PriorityInfoEntity> priorityInfoEntityList = null;
        List<NodeInfoEntity> nodeInfoEntityList = null;

        try {

            // Both the priority rows and the imported node rows are read on this call. A failure
            // reading either lands in the catch with BA102024.
            priorityInfoEntityList = CsvUtilService.getPriorityInfoByFilePath(csvFilePath);
            nodeInfoEntityList = CsvUtilService.getNodeInfoByFilePath(strNodeInfoTxtPath);
            // チェックを行う
            for (PriorityInfoEntity priorityInfoEntity : priorityInfoEntityList) {
                // 必須チェック
                if (StringUtils.isEmpty(priorityInfoEntity.getPriorityInfoId())
                        || StringUtils.isEmpty(priorityInfoEntity.getTypeCode())
                        || StringUtils.isEmpty(priorityInfoEntity.getCreatedDatetime())
                        || StringUtils.isEmpty(priorityInfoEntity.getUpdateDatetime())) {
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(PRIORITYINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_PRIORITYINFO_REQUIRED);
                    break;
                }
                // 数値チェック
                else if (!isNumber(priorityInfoEntity.getTypeCode()) || !isNumber(priorityInfoEntity.getStopOrder())
                        || !isDoubleNumber(priorityInfoEntity.getStopTimeoutPeriod())
                        || !isDoubleNumber(priorityInfoEntity.getStopTime())
                        || !isNumber(priorityInfoEntity.getStopResult())
                        || !isNumber(priorityInfoEntity.getStartOrder())
                        || !isDoubleNumber(priorityInfoEntity.getStartTime())
                        || !isNumber(priorityInfoEntity.getStartResult())
                        || !isNumber(priorityInfoEntity.getStopOrderInGroup())
                        || !isNumber(priorityInfoEntity.getStartOrderInGroup())) {
                    // Stop timeout, stop time and start time may be decimals via isDoubleNumber.
                    // The other numeric fields must parse as int, and blank values pass both
                    // checks.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(PRIORITYINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_PRIORITYINFO_NUMBER);
                    break;
                }
                // 日時チェック
                else if (!DateUtils.isDateFormat(priorityInfoEntity.getCreatedDatetime(), TABLE_DATE_FORMAT)
                        || !DateUtils.isDateFormat(priorityInfoEntity.getUpdateDatetime(), TABLE_DATE_FORMAT)) {
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(PRIORITYINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_PRIORITYINFO_DATEFORMAT);
                    break;
                }
                // マシンID
                else if (PRIORITYINFO_TYPE_CODE_VM.equals(priorityInfoEntity.getTypeCode())
                        && !nodeInfoEntityList.stream().anyMatch(
                                nodeInfoEntity -> nodeInfoEntity.getMachineId().equals(priorityInfoEntity.getMachineId()))) {
                    // Only rows whose type code is "2" need a machine ID that some imported node
                    // row also has; for other type codes the machine ID is not compared. An
                    // exception raised during the comparison is caught and reported as BA102024.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(PRIORITYINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_PRIORITYINFO_MASHINE_ID);
                    break;
                }
            }
            if (importResultDto.isResultFlag()) {
                checkFlag = true;
            }
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            importResultDto.setResultFlag(false);
            importResultDto.setTableName(PRIORITYINFO.getTableName());
            importResultDto.setErrorCode(ERROR_PRIORITYINFO_OTHER);
        }

        return checkFlag;
    }

    /**
     * グループ情報テーブルに対して、エラーチェックを行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @param importResultDto インポート結果Dto
     * @return boolean true：エラー無し false：エラー有り
     */
    private boolean checkGroupInfo(String csvFilePath, ImportResultDto importResultDto) {
        boolean checkFlag = false;
        List<GroupInfoEntity> groupInfoEntityList = null;

        try {
            groupInfoEntityList = CsvUtilService.getGroupInfoByFilePath(csvFilePath);
            // チェックを行う
            for (GroupInfoEntity groupInfoEntity : groupInfoEntityList) {
                // 必須チェック
                if (StringUtils.isEmpty(groupInfoEntity.getGroupId()) || StringUtils.isEmpty(groupInfoEntity.getGroupName())
                        || StringUtils.isEmpty(groupInfoEntity.getCreatedDatetime())
                        || StringUtils.isEmpty(groupInfoEntity.getUpdateDatetime())) {
                    // Group rows need an ID, a name and both timestamps. There is no numeric
                    // check, so the codes go from required (BA102030) straight to date (BA102031),
                    // and read failures give BA102032.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(GROPINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_GROUPINFO_REQUIRED);
                    break;
                }
                // 日時チェック
                else if (!DateUtils.isDateFormat(groupInfoEntity.getCreatedDatetime(), TABLE_DATE_FORMAT)
                        || !DateUtils.isDateFormat(groupInfoEntity.getUpdateDatetime(), TABLE_DATE_FORMAT)) {
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(GROPINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_GROUPINFO_DATEFORMAT);
                    break;
                }
            }

            if (importResultDto.isResultFlag()) {
                checkFlag = true;
            }
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            importResultDto.setResultFlag(false);
            importResultDto.setTableName(GROPINFO.getTableName());
            importResultDto.setErrorCode(ERROR_GROUPINFO_OTHER);
        }

        return checkFlag;
    }

    /**
     * ユーザー情報テーブルに対して、エラーチェックを行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @param importResultDto インポート結果Dto
     * @return boolean true：エラー無し false：エラー有り
     */
    private boolean checkUserInfo(String csvFilePath, ImportResultDto importResultDto) {
        boolean checkFlag = false;
        List<UserInfoEntity> userInfoEntityList = null;

        try {
            userInfoEntityList = CsvUtilService.getUserInfoByFilePath(csvFilePath);
            // チェックを行う
            for (UserInfoEntity userInfoEntity : userInfoEntityList) {
                // 必須チェック
                if (StringUtils.isEmpty(userInfoEntity.getUserId()) || StringUtils.isEmpty(userInfoEntity.getAuthorityCode())
                        || StringUtils.isEmpty(userInfoEntity.getPassword())
                        || StringUtils.isEmpty(userInfoEntity.getCreatedDatetime())
                        || StringUtils.isEmpty(userInfoEntity.getUpdateDatetime())) {
                    // A user row needs an ID, authority code, password and both timestamps. The
                    // authority code must then parse as int, while the e-mail flag may be blank or
                    // an int.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(USERINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_USERINFO_REQUIRED);
                    break;
                }
                // 数値チェック
                else if (!isNumber(userInfoEntity.getAuthorityCode()) || !isNumber(userInfoEntity.getSendEmailFlag())) {
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(USERINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_USERINFO_NUMBER);
                    break;
                }
                // 日時チェック
                else if (!DateUtils.isDateFormat(userInfoEntity.getCreatedDatetime(), TABLE_DATE_FORMAT)
                        || !DateUtils.isDateFormat(userInfoEntity.getUpdateDatetime(), TABLE_DATE_FORMAT)) {
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(USERINFO.getTableName());
                    importResultDto.setErrorCode(ERROR_USERINFO_DATEFORMAT);
                    break;
                }
            }
            if (importResultDto.isResultFlag()) {
                checkFlag = true;
            }
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            importResultDto.setResultFlag(false);
            importResultDto.setTableName(USERINFO.getTableName());
            importResultDto.setErrorCode(ERROR_USERINFO_OTHER);
        }

        return checkFlag;
    }

    /**
     * システム情報テーブルに対して、エラーチェックを行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @param importResultDto インポート結果Dto
     * @return boolean true：エラー無し false：エラー有り
     */
    private boolean checkSystemInfo(String csvFilePath, ImportResultDto importResultDto) {
        boolean checkFlag = false;
        SystemInfoEntity systemInfoEntity = null;

        try {
            // The system table is read as one entity rather than a list, so there is no row loop
            // and no break.
            systemInfoEntity = CsvUtilService.getSystemInfoByFilePath(csvFilePath);
            // チェックを行う
            // 必須チェック
            if (StringUtils.isEmpty(systemInfoEntity.getConnectionSetCode())
                    || StringUtils.isEmpty(systemInfoEntity.getSoftwareVersion())
                    || StringUtils.isEmpty(systemInfoEntity.getCreatedDatetime())
                    || StringUtils.isEmpty(systemInfoEntity.getUpdateDatetime())) {
                // Unlike the other tables, the three checks here are independent ifs, so when
                // several fail the DTO keeps the code of the last failing one. For example, a
                // blank software version together with a malformed stop time ends with BA102052,
                // not BA102050.
                importResultDto.setResultFlag(false);
                importResultDto.setTableName(SYSTEMINFO.getTableName());
                importResultDto.setErrorCode(ERROR_SYSTEM_REQUIRED);
            }
            // 数値チェック
            if (!isNumber(systemInfoEntity.getConnectionSetCode()) || !isNumber(systemInfoEntity.getIpAutoFlag())
                    || !isNumber(systemInfoEntity.getDnsAutoFlag()) || !isNumber(systemInfoEntity.getSmtpCode())
                    || !isNumber(systemInfoEntity.getSmtpAuthenticationCode())
                    || !isNumber(systemInfoEntity.getConstitutionCode()) || !isNumber(systemInfoEntity.getUpsStopCondition())
                    || !isNumber(systemInfoEntity.getUpsStandbyTime())) {
                importResultDto.setResultFlag(false);
                importResultDto.setTableName(SYSTEMINFO.getTableName());
                importResultDto.setErrorCode(ERROR_SYSTEM_NUMBER);
            }
            // 日時チェック
            if (!DateUtils.isDateFormat(systemInfoEntity.getStopDatetime(), TABLE_DATE_FORMAT)
                    || !DateUtils.isDateFormat(systemInfoEntity.getStartDatetime(), TABLE_DATE_FORMAT)
                    || !DateUtils.isDateFormat(systemInfoEntity.getCreatedDatetime(), TABLE_DATE_FORMAT)
                    || !DateUtils.isDateFormat(systemInfoEntity.getUpdateDatetime(), TABLE_DATE_FORMAT)) {
                importResultDto.setResultFlag(false);
                importResultDto.setTableName(SYSTEMINFO.getTableName());
                importResultDto.setErrorCode(ERROR_SYSTEM_DATEFORMAT);
            }
            if (importResultDto.isResultFlag()) {
                checkFlag = true;
            }
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            importResultDto.setResultFlag(false);
            importResultDto.setTableName(SYSTEMINFO.getTableName());
            importResultDto.setErrorCode(ERROR_SYSTEM_OTHER);
        }

        return checkFlag;
    }

    /**
     * スクリプト情報テーブルに対して、エラーチェックを行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @param importResultDto インポート結果Dto
     * @return boolean true：エラー無し false：エラー有り
     */
    private boolean checkScriptInfo(String csvFilePath, ImportResultDto importResultDto) {
        boolean checkFlag = false;
        List<ScriptInfoEntity> scriptInfoEntityList = null;

        try {
            scriptInfoEntityList = CsvUtilService.getScriptInfoByFilePath(csvFilePath);
            // チェックを行う
            for (ScriptInfoEntity scriptInfoEntity : scriptInfoEntityList) {
                // 必須チェック
                if (StringUtils.isEmpty(scriptInfoEntity.getScriptId())
                        || StringUtils.isEmpty(scriptInfoEntity.getScriptName())
                        || StringUtils.isEmpty((scriptInfoEntity.getHostName()))
                        || StringUtils.isEmpty(scriptInfoEntity.getPort()) || StringUtils.isEmpty(scriptInfoEntity.getUserId())
                        || StringUtils.isEmpty(scriptInfoEntity.getPassword())) {
                    // Script rows need an ID, name, host, port, user ID and password. There is
                    // only this required check, reported as BA102060, and read failures give
                    // BA102063.
                    importResultDto.setResultFlag(false);
                    importResultDto.setTableName(SCRIPTINFO.getTableName());
                    importResultDto.setErrorCode("BA102060");
                    break;
                }
            }

            if (importResultDto.isResultFlag()) {
                checkFlag = true;
            }
        } catch (Exception e) {
            systemLogger.trace(e.getMessage());
            importResultDto.setResultFlag(false);
            importResultDto.setTableName(SCRIPTINFO.getTableName());
            importResultDto.setErrorCode("BA102063");
        }

        return checkFlag;
    }

    /**
     * 数値チェックを行います。<br>
     *
     * @param num チェック対象
     * @return true チェックOK。false チェックNG。
     */
    private boolean isNumber(String num) {

        try {
            // 空文字は除外
            if (!StringUtils.isEmpty(num)) {
                // Null and empty skip the parse and count as valid, so callers enforce required
                // fields separately. With Integer.parseInt, "12" passes, while "1.5" and
                // "3000000000" (outside int range) fail.
                Integer.parseInt(num);
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * 小数点の数値チェックを行います。<br>
     *
     * @param num チェック対象
     * @return true チェックOK。false チェックNG。
     */
    private boolean isDoubleNumber(String num) {

        try {
            // 空文字は除外
            if (!StringUtils.isEmpty(num)) {
                // Double.parseDouble accepts forms like "1.5", "10" or "1e3". Null and empty again
                // count as valid.
                Double.parseDouble(num);
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * CSVファイルを上書きします。<br>
     * システム情報は一部項目のみ上書きします。<br>
     *
     * @param csvPath CSVパス
     * @throws Exception 例外
     */
    private void overwriteCsvFile(String csvPath) throws Exception {
        // CSVのマウント
        for (EnumExportImportTables values : Arrays.asList(EnumExportImportTables.values())) {
            String strSourcePath;

            // Each enum table is taken from the work csv folder. If a table is missing from the
            // archive, the copy throws NoSuchFileException, and importFile restores the backup and
            // reports 201423.
            strSourcePath = dirPaths.workCsv + values.getTableName() + CSV_SUFFIX;

            // The system table is never replaced wholesale. setSystemInfo merges selected fields
            // into the live record instead.
            if (SYSTEMINFO.equals(values)) {
                setSystemInfo(strSourcePath);
            } else {
                Path source = Paths.get(strSourcePath);
                // The target keeps the source's file name inside the live CSV directory and
                // replaces the existing file.
                Path target = Paths.get(dirPaths.csvSource + source.getFileName());
                // インポートする
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * システム情報テーブルに対して、特定項目の更新を行います。<br>
     *
     * @param csvFilePath CSVファイルパス
     * @throws Exception 例外
     */
    private void setSystemInfo(String csvFilePath) throws Exception {
        // The imported system record is read with the static path-based reader and the current
        // live record through the shared CsvUtilService instance. Selected fields are then copied
        // from the first onto the second, and the result is written back.
        SystemInfoEntity importSystemInfoEntity = null;
        SystemInfoEntity systemInfoEntity = null;

        // 対象CSVファイルからSystemInfoエンティティを取得する
        importSystemInfoEntity = CsvUtilService.getSystemInfoByFilePath(csvFilePath);
        // 現在のテーブル情報を取得
        systemInfoEntity = csvUtilService.getSystemInfo();

        // ローカルIP固定設定、ローカルDNS設定は取り込まない
        systemInfoEntity.setConnectionSetCode(importSystemInfoEntity.getConnectionSetCode());
        // Only the connection set code, the two NTP servers and the SMTP settings (including user,
        // password and port) come from the import. Every other field, such as the IP and DNS
        // flags, keeps its live value.
        systemInfoEntity.setNtp1(importSystemInfoEntity.getNtp1());
        systemInfoEntity.setNtp2(importSystemInfoEntity.getNtp2());
        systemInfoEntity.setSmtpCode(importSystemInfoEntity.getSmtpCode());
        systemInfoEntity.setSmtpAuthenticationCode(importSystemInfoEntity.getSmtpAuthenticationCode());
        systemInfoEntity.setSmtp(importSystemInfoEntity.getSmtp());
        systemInfoEntity.setSmtpUserId(importSystemInfoEntity.getSmtpUserId());
        systemInfoEntity.setSmtpPassword(importSystemInfoEntity.getSmtpPassword());
        systemInfoEntity.setSmtpPort(importSystemInfoEntity.getSmtpPort());

        // テーブルを更新
        csvUtilService.updateSystemInfo(systemInfoEntity);
    }

    /**
     * スクリプトファイルのマウントを行います。<br>
     *
     * @throws VirtuAttendantException 業務例外
     */
    private void importScript() throws VirtuAttendantException {
        try {
            // The live script directory comes from usershell.path, the same key DirPaths uses for
            // scriptSource, so it is the directory backed up earlier.
            String scriptDirPath = resourceBundle.getString("usershell.path");
            // スクリプトディレクトリをクリーンアップ
            FileOperationUtils.truncateDir(scriptDirPath);

            // 新規スクリプト格納ディレクトリ
            File workScriptDir = new File(dirPaths.workScript);
            // The live directory was emptied just before, so on success it holds only the
            // archive's scripts, and plain Files.copy needs no replace option. Any failure maps to
            // 201421, and importFile then restores the backup.
            for (String scriptFile : workScriptDir.list()) {
                Files.copy(Paths.get(dirPaths.workScript + scriptFile), Paths.get(scriptDirPath + scriptFile));
            }
        } catch (Exception e) {
            systemLogger.error(e.getMessage(), e);
            throw new VirtuAttendantException("", "201421");
        }
    }

    /**
     * ディレクトリパスの情報クラス
     */
    private class DirPaths {
        /**
         * All paths are joined by plain string concatenation, so csv.path, usershell.path and
         * import.path must end with a separator. Otherwise the names appended to them would not
         * land inside those directories.
         */
        private final String csvSource;
        private final String scriptSource;
        private final String importDir;
        private final String work;
        private final String workScript;
        private final String workCsv;
        private final String backup;
        private final String backupCsv;
        private final String backupScript;

        public DirPaths() {
            this.csvSource = resourceBundle.getString("csv.path");
            this.scriptSource = resourceBundle.getString("usershell.path");
            this.importDir = resourceBundle.getString("import.path");
            // work is the import directory plus a 17-digit timestamp from ZIP_FORMAT (year down to
            // milliseconds) and a slash. The script, csv and backup folders nest inside it, so
            // import.path imp/ gives imp/<timestamp>/backup/csv/.
            this.work = importDir + DateUtils.getSystemDateTime(ZIP_FORMAT) + "/";
            this.workScript = work + "script/";
            this.workCsv = work + "csv/";
            this.backup = work + "backup/";
            this.backupCsv = backup + "csv/";
            this.backupScript = backup + "script/";
        }

        public void mkWorkDirs() {
            // mkdir creates one level only, so parents are created before their children in this
            // order. Results are ignored, and a directory that already exists is left as it is.
            new File(importDir).mkdir();
            new File(work).mkdir();
            new File(workScript).mkdir();
            new File(workCsv).mkdir();
            new File(backup).mkdir();
            new File(backupCsv).mkdir();
            new File(backupScript).mkdir();
        }

        /**
         * These accessors expose each path, while the enclosing class reads the fields directly.
         */
        public String getCsvSource() {
            return csvSource;
        }

        public String getScriptSource() {
            return scriptSource;
        }

        public String getImportDir() {
            return importDir;
        }

        public String getWork() {
            return work;
        }

        public String getWorkScript() {
            return workScript;
        }

        public String getWorkCsv() {
            return workCsv;
        }

        public String getBackup() {
            return backup;
        }

        public String getBackupCsv() {
            return backupCsv;
        }

        public String getBackupScript() {
            return backupScript;
        }

    }
}
