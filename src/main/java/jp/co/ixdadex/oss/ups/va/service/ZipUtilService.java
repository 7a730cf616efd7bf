/*
 * Packs files into a zip, unpacks a zip into a folder, and deletes the files directly under a
 * folder, all through java.util.zip and java.io with 1024-byte copy buffers. The three methods
 * share no state. unZip checks each entry path against the target folder and returns the entry
 * names it accepted.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.stereotype.Service;

@Service
public class ZipUtilService {

  private static SystemLogger systemLogger = SystemLogger.getInstance(ZipUtilService.class);

  /**
   * zip圧縮する.
   * 
   * @param zipFileName ファイル名
   * @param files files
   * @throws IOException IO例外
   */
  public void createZip(String zipFileName, File[] files) throws IOException {
    byte[] buf = new byte[1024];
    InputStream is = null;
    ZipOutputStream zos = null;
    try {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(zipFileName))));
      for (File file : files) {
        // Each file becomes one top-level entry named by file.getName(), so two same-named files
        // from different folders give a duplicate entry, which ZipOutputStream rejects with a
        // ZipException.
        ZipEntry zipEntry = new ZipEntry(file.getName());
        zos.putNextEntry(zipEntry);
        is = new BufferedInputStream(new FileInputStream(file));
        int len = 0;
        while ((len = is.read(buf)) != -1) {
          zos.write(buf, 0, len);
        }
        // Each input is closed before the next is opened; closeQuietly in finally covers the one
        // left open when a read or write fails.
        is.close();
      }
    } finally {
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(zos);
    }
  }

  /**
   * 圧縮ファイルを解凍する.
   * 
   * @param filePath ファイル
   * @param unzipPath 解凍先
   * @return ArrayList<String> 解凍ファイルの一覧
   */
  public ArrayList<String> unZip(String filePath, String unzipPath) throws Exception {

    ArrayList<String> fileNamelist = new ArrayList<String>();
    FileInputStream fis   = null;
    ZipInputStream zis     = null;
    FileOutputStream fos  = null;
    BufferedOutputStream bos = null;

    // unzipPath is joined to entry names by plain concatenation, so it must end with a separator.
    // With /tmp/out/ the entry a.txt maps to /tmp/out/a.txt, while /tmp/out would give
    // /tmp/outa.txt, which fails the prefix check below and is skipped.
    File f = new File(unzipPath);

    try {

      //入力ストリーム
      fis  = new FileInputStream(filePath);
      zis   = new ZipInputStream(fis);
      ZipEntry ze = null;

      // 展開先のフォルダーが存在しなければ作成する
      if(!f.exists()) {
        // mkdir creates only the last folder level; entries whose parent folders do not exist fail
        // to open below.
        f.mkdir();
      }

      // entryのnullチェック
      while((ze = zis.getNextEntry()) != null) {
        // 展開先のフォルダーの外を指すエントリーは展開しない
        if (!new File(unzipPath + ze.getName()).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
          // An entry such as ../x resolves outside the canonical target folder and is only logged
          // at trace.
          systemLogger.trace("skip entry outside of unzip path");
          continue;
        }
        // zip内のエントリー名（ファイル名）を取得
        fileNamelist.add(ze.getName());
        // 展開先のフォルダーに新しくファイルを作成
        File file = new File(unzipPath + ze.getName());

        try {
        // 展開先のフォルダーにzipエントリーのストリームを書き込む
          fos = new FileOutputStream(file);
          bos = new BufferedOutputStream(fos);
          int size = 0;
          byte[] buffer = new byte[1024];
          while((size = zis.read(buffer)) > 0) {
            bos.write(buffer, 0, size);
          }

        // ファイルを閉じる
          if (bos != null) {
           bos.close();
           bos = null;
          }
        } catch (Exception e) {
          // A failure on one entry is logged and the loop moves on to the next; that entry's name
          // is already in the list.
          systemLogger.trace(e.getMessage());
        }
      }
    } catch (Exception e) {
      // Any other failure ends the loop, and the names gathered so far are returned.
      systemLogger.trace(e.getMessage());
    } finally {
      //ストリームを閉じる
      if (fis != null) {
        fis.close();
        fis = null;
      }
      if (zis != null) {
        zis.close();
        zis = null;
      }
      if (fos != null) {
        fos.close();
        fos = null;
      }
    }
    return fileNamelist;
  }

  /**
   * ファイルを削除する
   * 
   * @param f 対象のディレクトリー
   */
  public void fileDelete(File f) {

    //指定ディレクトリーは存在する場合以下の削除処理を行う
    if (f.exists()) {

      //指定ディレクトリーはファイルである場合ファイルを削除
      if (f.isFile()) {
        f.delete();

      //指定ディレクトリーは更にディレクトリーである場合、下位のファイルを削除する
      } else if (f.isDirectory()) {

        // 下位のファイルリストを取得
        File[] childNames = f.listFiles();

        //下位のファイルに対し、再帰呼び出しを行う
        for(int i = 0; i < childNames.length; i++) {

          //下位のファイルは存在する且つファイルである場合ファイルを削除
          if (childNames[i].exists() && childNames[i].isFile()) {
            // Only direct child files are deleted; subfolders and the folder itself are left in
            // place.
            fileDelete(childNames[i]);

          }
        }
      }
    }
  }

}
