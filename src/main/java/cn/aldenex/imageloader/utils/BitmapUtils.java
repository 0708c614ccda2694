/*
 * Three static helpers that each return a new Bitmap. The first decodes a file downsampled by
 * powers of two until it fits the screen. The other two draw an existing bitmap onto a fresh
 * ARGB_8888 canvas through a circle or rounded-rectangle mask. Both masking methods follow the
 * same order: draw the opaque shape first, then draw the source with SRC_IN so only pixels inside
 * the shape survive. None of them recycles the input bitmap.
 */
package cn.aldenex.imageloader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * @说明: 图片工具：按屏幕压缩、裁成圆形、加圆角
 */
public class BitmapUtils
{

    /**
     * 按屏幕大小采样读取图片文件，读不出来抛出 NullPointerException
     */
    public static Bitmap getCompressImage(String path, Bitmap.Config config, DisplayMetrics metrics)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels. If the file
        // cannot be read, both stay -1, the loop below does not run, and the second decode
        // returning null triggers the exception.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int reqWidth = metrics.widthPixels;
        int reqHeight = metrics.heightPixels;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0)
        {
            // 每次减半，直到宽高都不超过屏幕
            while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight)
            {
                // Example: a 4000x3000 image on a 1080x1920 screen tries 2 (2000 wide, still too
                // big), then 4 (1000x750, fits), so inSampleSize ends at 4.
                inSampleSize *= 2;
            }
        }
        // This must be reset, otherwise the second decode would again return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) throw new NullPointerException("图片读取失败！");
        return bitmap;
    }

    /**
     * 从图片中间裁出一个圆形（直径为短边）
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int diameter = Math.min(width, height);
        int left = (width - diameter) / 2;
        int top = (height - diameter) / 2;
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        // From here on, the bitmap drawn next keeps only the pixels where the circle is already
        // opaque, and the cleared area outside stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is the centred square of side diameter. For example, 300x200 gives diameter
        // 200, left 50 and top 0, so columns 50 to 250 are kept.
        Rect src = new Rect(left, top, left + diameter, top + diameter);
        Rect dst = new Rect(0, 0, diameter, diameter);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * 把图片的四个角改成半径为 pixels 的圆角
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        // pixels serves as both the x and the y corner radius; 0 gives a plain rectangular copy.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
