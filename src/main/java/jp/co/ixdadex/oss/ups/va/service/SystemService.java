/*
 * Sends a file to an HTTP client as an attachment download. The whole file is read into memory,
 * and the content type, disposition with the file name and the exact length are set before the
 * bytes are written to the response stream.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

/**
 * Systemに関する処理.
 */
@Service
public class SystemService {

    /**
     * ファイル出力/ダウンロード.
     */
    public void setOutputFile(final HttpServletResponse response, final File zipFile) throws Exception {
        // Try-with-resources closes both the file stream and the response stream, even when
        // reading or writing fails.
        try (InputStream is = new FileInputStream(zipFile);
                OutputStream out = response.getOutputStream()) {
            // 出力データをバイト配列に変換する
            final byte[] data = IOUtils.toByteArray(is);
            // コンテンツタイプを指定する
            response.setContentType("application/octet-stream");
            // ダウンロードファイル名を指定する
            response.setHeader("Content-Disposition", "attachment; filename=" + zipFile.getName());
            // The length comes from the bytes actually read. For example, a 2048-byte zip gives
            // Content-Length 2048.
            response.setContentLength(data.length);
            // ファイルを出力
            out.write(data);
            out.flush();
        }
    }
}
