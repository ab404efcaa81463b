/*
 * Extracts a zip archive into a target directory using the Apache Ant zip classes, reading entry
 * names as GBK. Every file entry is copied through writeFile with one shared buffer. Also provides
 * a recursive delete, a close helper that skips nulls and prints failures, and logging to standard
 * output. unZipFile reports failure as false, while writeFile logs and rethrows.
 */
package com.quaretix.common.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtil {

    private static String TAG = "FileUtil" ;

    /**
     * Children are deleted first because File.delete cannot remove a directory that still has
     * contents; paths that do not exist are left alone.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }


    /**
     * Uses a fresh 4 KB buffer for a single copy.
     */
    public static void writeFile(InputStream inputStream, File file) throws IOException {
        byte[] cache = new byte[1024 * 4];
        writeFile(inputStream, file, cache);
    }

    /**
     * FileOutputStream creates or truncates the file. The finally block closes both streams, and
     * closing the buffered input stream also closes the inputStream passed in by the caller.
     */
    public static void writeFile(InputStream inputStream, File file, byte[] cache) throws IOException {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            //写出文件的字节流
            bos = new BufferedOutputStream(new FileOutputStream(file));
            //获取输入流
            bis = new BufferedInputStream(inputStream);

            //每次读取的字节数
            int len;
            //从输入流读取数据，每次获取cache字节到缓冲区里
            while ((len = bis.read(cache)) != -1) {
                //每次从缓冲区写出同样的字节大小到通道
                bos.write(cache, 0, len);
            }

            bos.flush();
        } catch (Exception e) {
            log( " 解压文件 流错误 ：" + e.getLocalizedMessage());
            // After logging, the original exception goes back to the caller unchanged.
            throw e;
        } finally {
            close(bos, bis);
        }
    }


    /**
     * zipFilePath 资源位于
     * targetDir   解压位置
     */
    public static boolean unZipFile(String zipFilePath, String targetDir) {
        InputStream in = null;
        // This 1 KB buffer is reused by every entry in the archive.
        byte[] cache = new byte[1024 * 1];

        log( " 解压压缩包 开始：" + zipFilePath);
        ZipFile zipFile ;
        try {
            //GBK防止中文乱码
            zipFile = new ZipFile(zipFilePath, "GBK");
        }catch (Exception e){
            log( " 解压文件包 错误：" + e.getLocalizedMessage());
            // If the archive cannot be opened, nothing is extracted and false is returned.
            return false ;
        }
        try {
            Enumeration<?> entries = zipFile.getEntries();
            int index =0 ;
            // The trailing separator makes the prefix check below reject sibling folders such as
            // "out2" when the target is "out".
            String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zName = entry.getName();

                File zFile = new File(targetDir + "/" + zName);
                // A name that resolves outside the target, such as "../x", stops the whole
                // extraction and returns false through the outer catch; files written before it
                // remain on disk.
                if (!zFile.getCanonicalPath().startsWith(targetPath))
                    throw new IOException("解压文件 不在解压位置内：" + zName);
                // The parent is created here because the archive may list a file before its
                // directory entry, or have no directory entry at all.
                File parentFile = zFile.getParentFile();
                //创建父目录
                if (!parentFile.exists())
                    parentFile.mkdirs();

                //即压缩包中 是目录
                if (entry.isDirectory()) {
                    log( "解压文件 目录 - " + zName + "  to " + zFile.getAbsolutePath());
                    if (!zFile.exists())
                        zFile.mkdirs();
                } else {
                    // Counts file entries only, for the final log line.
                    index++;
                    //是文件 zip包中存在 有嵌套文件夹
                    log( "解压文件 文件 - " + zName   +" to "+ zFile.getAbsolutePath() );
                    in = zipFile.getInputStream(entry);
                    writeFile(in, zFile, cache);
                    close(in);
                }
            }
            // Extraction has already succeeded by this point, so an error while closing is
            // ignored.
            try {
                zipFile.close();
            } catch (Exception e) {
            }
            log( " 解压压缩包 完成："+zipFilePath+" 文件数 "+index);
            return true ;

        } catch (Exception e) {
            log( " 解压文件错误："+e.getLocalizedMessage());
            close(zipFile);
            return false ;
        }

    }



    /**
     * Each close is tried separately, so one failure is printed and the remaining closeables are
     * still closed.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void log(String msg) {

        System.out.println(TAG+"  "+msg);

    }

}
