/*
 * Static file helpers for a cache on external storage: the SD card root, a stable file name
 * derived from a URL, recursive delete, free space, and recursive size. deleteFile and
 * getDirectorFileSize walk the tree the same way, depth first. Both treat a null or missing file
 * as nothing to do and a null directory listing as empty.
 */
package cn.aldenex.imageloader.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @说明: 文件工具：存储路径、文件名、删除和大小
 */
public class FileUtils
{

    /**
     * 外部存储（SD 卡）根目录的路径
     */
    public static String getSDCardPath()
    {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * 链接的 MD5（32 位小写十六进制），同一个链接总得到同一个文件名
     */
    public static String getHashName(String url)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
            {
                // Each byte becomes two hex digits, high nibble first. Masking with 0xf stops
                // negative bytes from sign-extending, so 16 digest bytes give exactly 32
                // characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e)
        {
            // The fallback name is the decimal String.hashCode, which can be negative and is not
            // unique per URL.
            return String.valueOf(url.hashCode());
        } catch (java.io.UnsupportedEncodingException e)
        {
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * 删除文件，目录连同里面的内容一起删除
     */
    public static void deleteFile(File file)
    {
        if (file == null || !file.exists()) return;
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    // Children go first because File.delete does not remove a directory that still
                    // has entries.
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * SD 卡的可用空间（字节）
     */
    public static long getSdcardAvaliableSize()
    {
        String path = getSDCardPath();
        if (path == null) return 0;
        File dir = new File(path);
        if (!dir.exists()) return 0;
        try
        {
            StatFs stat = new StatFs(path);
            // Free bytes are available blocks times block size; for example, 1000 blocks of 4096
            // bytes give 4096000.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (IllegalArgumentException e)
        {
            // StatFs throws IllegalArgumentException for a path it cannot stat, so
            // File.getUsableSpace supplies the figure instead.
            return dir.getUsableSpace();
        }
    }

    /**
     * 目录（包括子目录）里所有文件的总大小（字节），文件就是它自己的大小
     */
    public static long getDirectorFileSize(File dir)
    {
        if (dir == null || !dir.exists()) return 0;
        // A plain file contributes its length, which is where the recursion stops.
        if (!dir.isDirectory()) return dir.length();
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                size += getDirectorFileSize(child);
            }
        }
        return size;
    }
}
