/*
 * Packs a folder tree into a ZIP file and unpacks ZIP files into a folder. zip gets its paths from
 * getPaths, which lists each folder before its contents, and passes them to makeZip, which names
 * every entry relative to the root folder. unZip writes each entry under the destination and
 * rejects any that would land outside it. unZipContentsOnly runs unZip, then copies the folder
 * named after the archive up into the destination.
 */
package jp.co.ixdadex.oss.ups.va.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.tomcat.util.http.fileupload.IOUtils;

/**
 * ZIP関連のユーティリティです。
 *
 */
public class ZipUtils {

	/**
	 * 引数のフォルダ内のファイルをZIP圧縮します。<br>
	 *
	 * @param zipFile
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public static boolean zip(File zipFile, File dir) throws Exception {

		// The list is depth-first with each folder ahead of its children, so folder entries are
		// written before the files inside them.
		List<File> files = getPaths(dir);
		makeZip(zipFile, dir, files);

		return true;
	}

	/**
	 * 指定されたフォルダ内のファイルパス一覧をListにして返します。
	 *
	 * @param parentDir
	 * @return
	 */
	public static List<File> getPaths(final File parentDir) {

		List<File> files = new ArrayList<File>();

		for(File f : parentDir.listFiles()) {
			if(f.isFile()) {
				files.add(f);
			} else if(f.isDirectory()) {
				files.add(f);
				files.addAll(getPaths(f));
			}
		}

		return files;
	}

	/**
	 * ZIP圧縮処理を行います。
	 *
	 * @param zipFile
	 * @param rootDir
	 * @param files
	 *
	 * @return
	 * @throws Exception
	 */
	public static boolean makeZip(final File zipFile, final File rootDir, final List<File> files) throws Exception {

		byte[] buf = new byte[1024];
		InputStream inputStream = null;
		ZipOutputStream zipOutputStream = null;

		try {
			//出力ストリーム作成
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

			for(File file : files) {

				if(file.isDirectory()) {
					// Stripping the root path leaves a leading slash: root "/tmp/site" and folder
					// "/tmp/site/img" give "/img/". Backslashes become "/", and the trailing "/"
					// marks the entry as a folder.
					String zipEntryPath = new StringBuilder(file.getPath().replace(rootDir.getPath(), "").toString().replace("\\", "/")).append("/").toString();
					ZipEntry entry = new ZipEntry(zipEntryPath);
					zipOutputStream.putNextEntry(entry);
				} else {
					//zipEntryを生成
					String zipEntryPath = file.getPath().replace(rootDir.getPath(), "").toString().replace("\\", "/");
					ZipEntry entry = new ZipEntry(zipEntryPath);
					zipOutputStream.putNextEntry(entry);

					//入力ストリーム作成
					inputStream = new BufferedInputStream(new FileInputStream(file));

					//ファイルの内容をzipストリームに流す
					int len = 0;
					while((len = inputStream.read(buf)) != -1) {
						zipOutputStream.write(buf, 0, len);
					}
					inputStream.close();
				}
			}
			//すべて終了したら戻す
			return true;
		} finally {
			IOUtils.closeQuietly(inputStream);
			// Closing the ZIP stream writes the archive's central directory, so the file is
			// complete only after this.
			IOUtils.closeQuietly(zipOutputStream);
		}
	}

	/**
	 * ZIPファイルをフォルダ展開します。<br>
	 * 本メソッドは、ZIPを展開した直下にある同一名のフォルダのみを、<br>
	 * 引数のドキュメントルートにコピーします。<br>
	 *
	 * @param zipFile
	 * @param dest
	 * @return
	 * @throws Exception
	 */
	public static boolean unZipContentsOnly(final File zipFile, final File dest) throws Exception {

		unZip(zipFile, dest);

		int point = zipFile.getName().lastIndexOf(".");
		// The folder name is the archive name before its last dot, so "site.zip" looks for
		// dest/site.
		File sourceDir = new File(dest.getPath() + File.separator + zipFile.getName().substring(0, point));

		if(sourceDir.exists()) {
			FileOperationUtils.copyDir(sourceDir, dest);
		}

		return true;
	}

	/**
	 * Zipファイルを解凍します。
	 * @param zipFile 解凍するZIPファイル
	 * @param dest 解凍先のフォルダ
	 * @return
	 * @throws Exception
	 */
	public static boolean unZip(final File zipFile, final File dest) throws Exception {

		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));) {
			ZipEntry entry = null;
			while((entry = zis.getNextEntry()) != null) {
				String outputFileName = dest.getPath() + File.separator + entry.getName();
				//解凍先フォルダの外に出るエントリは拒否する
				if(!new File(outputFileName).getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if(!entry.isDirectory()) {
					File parentFile = new File(outputFileName).getParentFile();
					if(parentFile != null) {
						// A file entry may arrive without its folder entry, or before it, so
						// parents are created here.
						parentFile.mkdirs();  //親ディレクトリも作成する
					}

					FileOutputStream out = new FileOutputStream(outputFileName);

					byte[] buf = new byte[1024];
					int size = 0;
					// read returns -1 at the end of the current entry, not the end of the archive.
					while((size = zis.read(buf)) != -1) {
						out.write(buf, 0, size);
					}
					out.close();

				} else {
					new File(outputFileName).mkdirs();
				}
				//Entryをクローズ
				zis.closeEntry();
			}
		} catch (Exception e) {
			throw e;
		}

		return true;
	}
}
