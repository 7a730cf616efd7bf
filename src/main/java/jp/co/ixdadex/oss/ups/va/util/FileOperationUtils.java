/*
 * Recursively empties or copies directory trees, using java.io.File listings and recursion into
 * subdirectories.
 */
package jp.co.ixdadex.oss.ups.va.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * ファイルの操作（フォルダ中身削除、ファイルコピーなど）を実施するユーティリティ。
 *
 */
public class FileOperationUtils {
    
    
    /**
     * <p>指定ディレクトリ直下の各ファイルを再帰的に削除する。<br>
     * 　指定ディレクトリ自体は削除しない。
     * 
     * @param truncateDirPath 内容を削除するディレクトリパス
     */
    public static void truncateDir(String truncateDirPath) {
        File filePath = new File(truncateDirPath);  
        // A missing path is a no-op rather than an error.
        if (!filePath.exists()) {
            return;
        }
        String[] list = filePath.list();
        for (String file : list) {
            File f = new File(truncateDirPath + File.separator + file);
            if (f.isDirectory()) {
                // The subdirectory is emptied first because File.delete only removes a directory
                // that has no entries.
                truncateDir(truncateDirPath + File.separator + file);
                f.delete();
            } else {
                f.delete();
            }
        }
    }
    
    /**
     * <p>ディレクトリを再帰的にコピーする。<br>
     * 指定されたディレクトリ以下全てのサブディレクトリ、ファイルを含む</p>
     * 
     * @param src コピー元ディレクトリ
     * @param dest コピー先ディレクトリ
     * @throws IOException ディレクトリコピー中にIOExceptionが起きた場合
     */
    public static void copyDir(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
               // mkdir creates a single level, so the parent of dest must already exist.
               dest.mkdir();
            }
          
            for (String file : src.list()) {
               File srcFile = new File(src, file);
               File destFile = new File(dest, file);
               copyDir(srcFile, destFile);
            }
          
        } else {
            // Files.copy without options throws FileAlreadyExistsException when the target file
            // exists. Copying onto an existing tree therefore fails at the first duplicate file.
            Files.copy(Paths.get(src.getPath()), Paths.get(dest.getPath()));
        }
    }

}
