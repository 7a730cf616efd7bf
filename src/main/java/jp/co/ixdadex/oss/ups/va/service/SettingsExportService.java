/*
 * Builds a timestamped ZIP of settings for export. exportFile first resolves directories from the
 * systemconfig bundle into a DirPaths, clears the export directory and creates a fresh work tree;
 * createZip then fills that tree and zips it. exportCsv copies one text file per
 * EnumExportImportTables value into the work csv folder, putting a header line from getHeaderLine
 * first, and exportScript copies each entry of the user script folder into the work script folder.
 * The DirPaths instance is held in a field that these steps share, and exportFile is synchronized
 * so one call cannot replace it while another is still copying or zipping. Setup failures and ZIP
 * failures are logged and rethrown as VirtuAttendantException with different message codes.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.enums.EnumExportImportTables;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;
import jp.co.ixdadex.oss.ups.va.util.FileOperationUtils;
import jp.co.ixdadex.oss.ups.va.util.ZipUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 設定（テーブルデータとユーザースクリプト）のエクスポートサービス
 */
@Service
public class SettingsExportService {
    /** 国際化対応 */
    @Autowired
    protected MessageSource _messageSource;
    /** 国際対応メッセージ */
    @Autowired
    protected SimpleMessageSource messageSource;

    /** ZIPファイル名 */
    public static final String ZIP_NAME = "vmsoft_tables_";

    /** ZIPファイル名（日付フォーマット） */
    public static final String ZIP_FORMAT = "yyyyMMddHHmmssSSS";

    /** ZIPファイル名（拡張子） */
    public static final String ZIP_SUFFIX = ".zip";

    /** システム設定 */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    /** システムログ */
    private static SystemLogger systemLogger = SystemLogger.getInstance(SettingsExportService.class);

    /**
     * ZIPファイル出力時のパスを定義
     */
    private class DirPaths {

        /** CSV元データディレクトリ名 */
        private final String csvSource;

        /** ユーザーシェルディレクトリ名 */
        private final String scriptSource;

        /** エクスポートディレクトリ名 */
        private final String exportDir;

        /** ワークディレクトリ名 */
        private final String work;

        /** ワークディレクトリ名 配下のユーザーシェルディレクトリ名 */
        private final String workScript;

        /** ワークディレクトリ名 配下のCSVディレクトリ名 */
        private final String workCsv;

        /**
         * コンストラクタ
         */
        public DirPaths() {
            // Paths are joined by plain string concatenation, so csv.path, usershell.path and
            // export.path must each end with a path separator; a missing key makes getString throw
            // MissingResourceException.
            csvSource = resourceBundle.getString("csv.path");
            scriptSource = resourceBundle.getString("usershell.path");
            exportDir = resourceBundle.getString("export.path");
            // Example: with export.path set to exp/, the work directory becomes exp/vmsoft_tables_
            // followed by the 17-digit yyyyMMddHHmmssSSS timestamp and a trailing slash, giving
            // each export its own folder down to the millisecond.
            work = exportDir + ZIP_NAME + DateUtils.getSystemDateTime(ZIP_FORMAT) + "/";
            workScript = work + "script/";
            workCsv = work + "csv/";
        }

        /**
         * ZIPファイル作成前の一時フォルダ作成
         */
        public void mkWorkDirs() {
            // File.mkdir creates only one level, and its false result is ignored, so parents must
            // come first: the export directory before the work directory, and the work directory
            // before its script and csv subfolders.
            new File(exportDir).mkdir();
            new File(work).mkdir();
            new File(workScript).mkdir();
            new File(workCsv).mkdir();
        }

        /**
         * CSVソースパスを取得します。
         * @return CSVソースパス
         */
        public String getCsvSource() {
            return csvSource;
        }

        /**
         * スクリプトソースパスを取得します。
         * @return スクリプトソースパス
         */
        public String getScriptSource() {
            return scriptSource;
        }

        /**
         * エクスポートディレクトリを取得します。
         * @return エクスポートディレクトリ
         */
        public String getExportDir() {
            return exportDir;
        }

        /**
         * ワークディレクトリを取得します。
         * @return ワークディレクトリ
         */
        public String getWork() {
            return work;
        }

        /**
         * ワークディレクトリ配下のスクリプトを取得します。
         * @return ワークディレクトリ配下のスクリプト
         */
        public String getWorkScript() {
            return workScript;
        }

        /**
         * ワークディレクトリ配下のCSVを取得します。
         * @return ワークディレクトリ配下のCSV
         */
        public String getWorkCsv() {
            return workCsv;
        }
    }

    /**
     * Set anew by each exportFile call and read by createZip, exportCsv and exportScript; it stays
     * null until the first export.
     */
    DirPaths dirPaths;

    /**
     * ZIPファイルを作成します。
     * @return ZIPファイル
     * @throws VirtuAttendantException ZIPファイル作成周りで発生した場合
     */
    public synchronized File exportFile() throws VirtuAttendantException {

        try {
            // Constructing DirPaths reads the clock once, which fixes the work directory name for
            // this export.
            dirPaths = new DirPaths();

            //一時ファイル (Zipファイル、CSV、スクリプトファイル)を削除
            FileOperationUtils.truncateDir(dirPaths.getExportDir());

            //一時ファイル作成先のディレクトリを作成
            dirPaths.mkWorkDirs();

        } catch (Exception e) {
            // クライアントに返すエラーメッセージを生成
            String errorMessage = messageSource.getMessage("201416");
            // Errors from reading configuration, clearing directories or creating them all map to
            // code 201416; the caught exception is logged but not chained into the thrown one.
            systemLogger.error(errorMessage, e);

            throw new VirtuAttendantException(errorMessage, "201416");
        }

        // Zipファイル作成
        try {
            // The ZIP is placed directly in the export directory, beside the work folder rather
            // than inside it, so it is not part of the tree being zipped; its timestamp is read
            // again here and can differ from the work folder's.
            File zipFile = new File(getStrZipFilePath());
            createZip(zipFile);
            return zipFile;

        } catch (Exception e) {
            // クライアントに返すエラーメッセージを生成
            String errorMessage = messageSource.getMessage("BA101001");
            systemLogger.error(errorMessage, e);

            // Any failure while copying CSVs, copying scripts or compressing maps to code
            // BA101001.
            throw new VirtuAttendantException(errorMessage, "BA101001");
        }
    }

    /**
     * 出力するzipファイルを作成するパスを取得
     * @return 出力するzipファイルを作成するパス
     */
    private String getStrZipFilePath() {
        return resourceBundle.getString("export.path") + ZIP_NAME + DateUtils.getSystemDateTime(ZIP_FORMAT) + ZIP_SUFFIX;
    }

    /**
     * ZIPファイル作成
     * @param destFile 出力先ファイル
     * @throws Exception その他の例外が発生した場合
     */
    private void createZip(File destFile) throws Exception {
        // CSVのエクスポート
        exportCsv();

        // ユーザスクリプトのエクスポート
        exportScript();

        // ZIP圧縮を実行
        ZipUtils.zip(destFile, new File(dirPaths.getWork()));
    }

    /**
     * CSVのエクスポート
     * @throws Exception その他の例外が発生した場合
     */
    private void exportCsv() throws Exception {
        // Every enum constant needs a source file named after its table name with a .txt suffix;
        // if one is missing, NoSuchFileException is thrown and the whole export stops.
        for (EnumExportImportTables tableName : Arrays.asList(EnumExportImportTables.values())) {
            Path sourcePath = Paths.get(dirPaths.getCsvSource() + tableName.getTableName() + ".txt");
            Path destinationPath = Paths.get(dirPaths.getWorkCsv() + tableName.getTableName() + ".txt");

            // Files.newBufferedWriter with no options creates the file or truncates an existing
            // one; both streams use UTF-8.
            try (BufferedReader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8);
                    BufferedWriter writer = Files.newBufferedWriter(destinationPath, StandardCharsets.UTF_8);) {

                //ヘッダをコピー後
                writer.write(getHeaderLine(tableName));
                // readLine strips line terminators and newLine writes the platform separator, so
                // the copy normalizes line endings; an empty header from getHeaderLine still
                // produces an empty first line.
                writer.newLine();

                //コンテンツをコピー
                String readline = null;
                while ((readline = reader.readLine()) != null) {
                    writer.write(readline);
                    writer.newLine();
                }

            } catch (Exception e) {
                // Rethrowing unchanged lets exportFile report it as BA101001; try-with-resources
                // has already closed both files by this point.
                throw e;
            }
        }
    }

    /**
     * EnumExportImportTablesに応じたヘッダタイトルを取得
     * @param tableName EnumExportImportTables
     * @return EnumExportImportTablesに応じたヘッダタイトル、EnumExportImportTablesに該当なければ、空白文字
     */
    private String getHeaderLine(EnumExportImportTables tableName) {
        // Constants not listed fall to the default and get an empty header; a listed constant
        // whose key is absent from systemconfig throws MissingResourceException.
        switch (tableName) {
            case NODEINFO:
                return resourceBundle.getString(CSV_HEADER_TITLE_NODEINFO);
            case PRIORITYINFO:
                return resourceBundle.getString(CSV_HEADER_TITLE_PRIORITY);
            case GROPINFO:
                return resourceBundle.getString(CSV_HEADER_TITLE_GROUP);
            case USERINFO:
                return resourceBundle.getString(CSV_HEADER_TITLE_USER);
            case SYSTEMINFO:
                return resourceBundle.getString(CSV_HEADER_TITLE_SYSTEM);
            case SCRIPTINFO:
                return resourceBundle.getString(CSV_HEADER_TITLE_SCRIPT);
            default:
                return "";
        }
    }

    /**
     * ユーザースクリプトのエクスポート。
     * @throws Exception その他の例外が発生した場合
     */
    private void exportScript() throws Exception {
        // File.list returns only the bare names of direct entries, which are then joined again
        // with the source path and the work path.
        String[] files = new File(dirPaths.getScriptSource()).list();
        for (String scriptFileName : files) {
            Path sourcePath = Paths.get(dirPaths.getScriptSource() + scriptFileName);
            Path destinationPath = Paths.get(dirPaths.getWorkScript() + scriptFileName);
            // Files.copy with no options throws FileAlreadyExistsException if the target exists;
            // for a subdirectory it creates only an empty directory without its contents.
            Files.copy(sourcePath, destinationPath);
        }
    }

    /** CSVヘッダタイトルのキー */
    private static final String CSV_HEADER_TITLE_NODEINFO = "csv.header.title.nodeInfo.csv";

    /** CSVヘッダタイトルのキー */
    private static final String CSV_HEADER_TITLE_PRIORITY = "csv.header.title.priorityInfo.csv";

    /** CSVヘッダタイトルのキー */
    private static final String CSV_HEADER_TITLE_GROUP = "csv.header.title.groupInfo.csv";

    /** CSVヘッダタイトルのキー */
    private static final String CSV_HEADER_TITLE_USER = "csv.header.title.userInfo.csv";

    /** CSVヘッダタイトルのキー */
    private static final String CSV_HEADER_TITLE_SYSTEM = "csv.header.title.systemInfo.csv";

    /** CSVヘッダタイトルのキー */
    private static final String CSV_HEADER_TITLE_SCRIPT = "csv.header.title.scriptInfo.csv";
}
