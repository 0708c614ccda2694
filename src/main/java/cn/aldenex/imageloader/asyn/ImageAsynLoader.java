/*
 * Downloads one image URL (params[0]) in the background to a ".jpg" file under the SD card path
 * picked by the options' file type, with the file named by FileUtils.getHashName of the URL, and
 * reports the bytes written as progress. Back on the UI thread it decodes that file with the
 * options' bitmap config and display metrics. It then passes a round, round-corner or plain bitmap
 * to the listener. The imagePath and length fields carry the file location and the content length
 * from doInBackground to onPostExecute and onProgressUpdate. doInBackground returns false only
 * when options is null, and onPostExecute just logs that case.
 */
package cn.aldenex.imageloader.asyn;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import cn.aldenex.imageloader.bitmap.BitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundBitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundCornerBitmapDisplay;
import cn.aldenex.imageloader.core.ImageLoaderOptions;
import cn.aldenex.imageloader.listener.OnProgressUpdateListener;
import cn.aldenex.imageloader.listener.OneImageLoadListener;
import cn.aldenex.imageloader.utils.BitmapUtils;
import cn.aldenex.imageloader.utils.Consts;
import cn.aldenex.imageloader.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @说明: 单张图片异步加载器
 */
public class ImageAsynLoader extends AsyncTask<String, Integer, Boolean>
{

    private ImageLoaderOptions options;
    private OneImageLoadListener loadListener;
    private OnProgressUpdateListener progressUpdateListener;
    private String imagePath;
    /**
     * Content length from the response header; HttpURLConnection gives -1 when it is unknown, so
     * listeners can get -1 as the total.
     */
    private long length;

    public ImageAsynLoader(ImageLoaderOptions options, OneImageLoadListener loadListener, OnProgressUpdateListener progressUpdateListener)
    {
        this.options = options;
        this.loadListener = loadListener;
        this.progressUpdateListener = progressUpdateListener;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        // onImageLoadStart has already been called in onPreExecute, but a null options never
        // reaches onImageLoadSuccessed or onImageLoadFailed.
        if (options == null) return false;
        long curPosition = 0;
        try
        {
            String filePath = null;
            if (options.getFileType() == null)
            {
                // Caught by the NullPointerException handler below, which only logs it.
                throw new NullPointerException("FileType不能为空！");
            } else
            {
                // With any other file type filePath stays null, and new File(null, name) then
                // treats the name as a path on its own.
                if (options.getFileType().equals(ImageLoaderOptions.FileType.interim))
                {
                    filePath = FileUtils.getSDCardPath() + Consts.INTERIM_PATH;
                } else if (options.getFileType().equals(ImageLoaderOptions.FileType.secular))
                {
                    filePath = FileUtils.getSDCardPath() + Consts.SECULAR_PATH;
                }
            }
            File file = new File(filePath, FileUtils.getHashName(params[0]) + ".jpg");
            // Stored before any I/O so that both the IOException handler and onPostExecute can
            // find the file.
            imagePath = file.getAbsolutePath();
            if (file.exists())
            {
                // With replace off an existing file counts as loaded; a failed download leaves no
                // file behind.
                if (!options.isReplace())
                {
                    return true;
                } else
                {
                    file.delete();
                }
            }
            // An empty file exists from here until the download ends; if an IOException occurs,
            // the handler deletes it again.
            file.createNewFile();
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            length = conn.getContentLength();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // The file was just created, so writing starts at offset 0 of an empty file.
            raf.seek(0);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = (bis.read(buffer, 0, buffer.length))) != -1)
            {
                raf.write(buffer, 0, len);
                curPosition += len;
                // Progress is cumulative: reads of 1024, 1024 and 500 bytes publish 1024, 2048 and
                // then 2548.
                publishProgress((int) curPosition);
            }
            raf.close();
            bis.close();
            conn.disconnect();
        } catch (IOException e)
        {
            Log.e("ImageLoader", e.toString());
            new File(imagePath).delete();
        } catch (NullPointerException e)
        {
            Log.e("ImageLoader", e.toString());
        }
        // Caught I/O and null errors still return true; a failed download's file was deleted, so
        // decoding in onPostExecute fails and the listener gets onImageLoadFailed.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        // False only when options was null in doInBackground.
        if (result)
        {
            try
            {
                // Each check throws into the handler below, so a missing setting reaches the
                // listener as onImageLoadFailed with its message.
                if (options.getBitmConfig() == null) throw new NullPointerException("Bitmap.Config不能为空！");
                if (options.getMetrics() == null) throw new NullPointerException("DisplayMetrics不能为空！");
                Bitmap bitmap = BitmapUtils.getCompressImage(imagePath, options.getBitmConfig(), options.getMetrics());
                if (options.getBitmapDisplay() == null) throw new NullPointerException("BitmapDisplay不能为空！");
                // The subclasses are tested before the base class because instanceof BitmapDisplay
                // is also true for both of them; testing the base first would skip the rounding.
                if (options.getBitmapDisplay() instanceof RoundBitmapDisplay)
                {
                    if (loadListener != null) loadListener.onImageLoadSuccessed(BitmapUtils.toRoundBitmap(bitmap));
                } else if (options.getBitmapDisplay() instanceof RoundCornerBitmapDisplay)
                {
                    // getPx returns the value given to the RoundCornerBitmapDisplay constructor.
                    if (loadListener != null) loadListener.onImageLoadSuccessed(BitmapUtils.toRoundCorner(bitmap, options.getBitmapDisplay().getPx()));
                } else if (options.getBitmapDisplay() instanceof BitmapDisplay)
                {
                    if (loadListener != null) loadListener.onImageLoadSuccessed(bitmap);
                }
            } catch (NullPointerException e)
            {
                if (loadListener != null) loadListener.onImageLoadFailed(e.toString());
            }
        } else
        {
            Log.e("ImageLoader", "ImageLoaderOptions不能为空！");
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);
        // A single download is reported as image 1 of 1, with the bytes so far and the content
        // length cast to int.
        if (progressUpdateListener != null) progressUpdateListener.onProgressUpdate(1, 1, values[0], (int) length);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (loadListener != null) loadListener.onImageLoadStart();
    }
}
