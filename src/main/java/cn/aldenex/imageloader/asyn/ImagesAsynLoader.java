/*
 * Runs one task of a batch download. It fetches params[0] into a hashed ".jpg" under the SD card
 * path for the file type, appends that path to the paths list shared by the batch, and reports
 * progress tagged with its position and the batch size. doInBackground always ends by returning
 * the task's position. Only the task whose position equals all decodes every path then in the
 * shared list, shapes each bitmap according to the BitmapDisplay, and hands the list to the
 * listener. The paths are decoded in the order the tasks appended them, and the list is cleared
 * afterwards.
 */
package cn.aldenex.imageloader.asyn;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import cn.aldenex.imageloader.bitmap.BitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundBitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundCornerBitmapDisplay;
import cn.aldenex.imageloader.core.ImageLoaderOptions;
import cn.aldenex.imageloader.listener.ImagesLoadListener;
import cn.aldenex.imageloader.listener.OnProgressUpdateListener;
import cn.aldenex.imageloader.utils.BitmapUtils;
import cn.aldenex.imageloader.utils.Consts;
import cn.aldenex.imageloader.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * @说明: 多张图片异步加载器
 */
public class ImagesAsynLoader extends AsyncTask<String, Long, Integer> {

    /**
     * Content length of this task's download, or -1 when the header gives none, sent to listeners
     * as the total.
     */
    private long allProgress;
    private ImagesLoadListener loadListener;
    private OnProgressUpdateListener progressUpdateListener;
    /**
     * Returned by doInBackground and compared with all in onPostExecute: with all set to 3, the
     * task at position 3 decodes the batch and the task at position 2 does nothing there.
     */
    private int position;
    private int all;
    private ImageLoaderOptions options;
    /**
     * The batch's tasks share one paths list, each adding its path in doInBackground, so the task
     * whose index equals all decodes the whole batch.
     */
    private List<String> paths;
    /**
     * Filled only in the final task, then handed to the listener.
     */
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();


    public ImagesAsynLoader(int position, int all, List<String> paths, ImageLoaderOptions options,
                            ImagesLoadListener loadListener, OnProgressUpdateListener progressUpdateListener) {
        this.position = position;
        this.all = all;
        this.paths = paths;
        this.options = options;
        this.loadListener = loadListener;
        this.progressUpdateListener = progressUpdateListener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        long curPosition = 0;
        // Declared before the try so the IOException handler can delete it.
        File file = null;
        try {
            String filePath = null;
            if (options.getFileType() == null) {
                throw new NullPointerException("FileType 不能为空！");
            }
            if (options.getFileType().equals(ImageLoaderOptions.FileType.interim)) {
                filePath = FileUtils.getSDCardPath() + Consts.INTERIM_PATH;
            } else if (options.getFileType().equals(ImageLoaderOptions.FileType.secular)) {
                filePath = FileUtils.getSDCardPath() + Consts.SECULAR_PATH;
            }
            file = new File(filePath, FileUtils.getHashName(params[0]) + ".jpg");
            String imagePath = file.getAbsolutePath();
            // The path is added before the exists check, so a file already on disk still joins the
            // batch, and so does the path of a download that later fails.
            paths.add(imagePath);
            if (file.exists()) {
                if (!options.isReplace()) {
                    // An existing file with replace off skips the download; onPostExecute still
                    // runs with this position.
                    return position;
                } else {
                    file.delete();
                }
            }
            file.createNewFile();
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            allProgress = conn.getContentLength();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = (bis.read(buffer, 0, buffer.length))) != -1) {
                raf.write(buffer, 0, len);
                curPosition += len;
                // Cumulative byte count for this image, not for the batch.
                publishProgress(curPosition);
            }
            raf.close();
            bis.close();
            conn.disconnect();
        } catch (IOException e) {
            Log.e("ImageLoader", e.toString());
            file.delete();
        } catch (NullPointerException e) {
            Log.e("ImageLoader", e.toString());
        }
        // Failures are logged and position is returned anyway; a failed download's file is deleted
        // above, so the final task's decoding fails and the listener gets onImageLoadFailed.
        return position;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loadListener != null) loadListener.onImageLoadStart();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (progressUpdateListener != null)
            progressUpdateListener.onProgressUpdate(position, all, values[0], allProgress);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        List<Bitmap> temps = new ArrayList<Bitmap>();
        // result is this task's position, unboxed and compared with all; every other task ends
        // here without decoding.
        if (result == all) {
            try {
                if (options.getBitmConfig() == null) throw new NullPointerException("Bitmap.Config不能为空！");
                if (options.getMetrics() == null) throw new NullPointerException("DisplayMetrics不能为空！");
                if (options.getFileType() == null) throw new NullPointerException("FileType 不能为空！");
                bitmaps.clear();
                // All paths are decoded before the BitmapDisplay check, so a null display is
                // reported only after every file has been decoded.
                for (String pic : paths) {
                    temps.add(BitmapUtils.getCompressImage(pic, options.getBitmConfig(), options.getMetrics()));
                }
                if (options.getBitmapDisplay() == null) throw new NullPointerException("BitmapDisplay不能为空！");
                // Subclasses are tested before BitmapDisplay because instanceof BitmapDisplay also
                // holds for them.
                if (options.getBitmapDisplay() instanceof RoundBitmapDisplay) {
                    for (Bitmap bitmap : temps) {
                        bitmaps.add(BitmapUtils.toRoundBitmap(bitmap));
                    }
                    if (loadListener != null) loadListener.onImageLoadSuccessed(bitmaps);
                } else if (options.getBitmapDisplay() instanceof RoundCornerBitmapDisplay) {
                    for (Bitmap bitmap : temps) {
                        bitmaps.add(BitmapUtils.toRoundCorner(bitmap, options.getBitmapDisplay().getPx()));
                    }
                    if (loadListener != null) loadListener.onImageLoadSuccessed(bitmaps);
                } else if (options.getBitmapDisplay() instanceof BitmapDisplay) {
                    bitmaps.addAll(temps);
                    if (loadListener != null) loadListener.onImageLoadSuccessed(bitmaps);
                }
            } catch (NullPointerException e) {
                // As in the single-image loader, the listener gets the failure with its reason.
                if (loadListener != null) loadListener.onImageLoadFailed(e.toString());
            } finally {
                // Runs on success and on failure; clearing the shared list also empties it for the
                // caller and for every other task that holds it, and setting the field to null
                // stops this task from using it again.
                paths.clear();
                temps.clear();
                paths = null;
            }
        }
    }

}
