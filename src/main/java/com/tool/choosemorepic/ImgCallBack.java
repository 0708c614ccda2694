/*
 * Callback contract that passes an ImageView together with a Bitmap.
 */
package com.tool.choosemorepic;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Description:图片回调
 */
public interface ImgCallBack {

    /**
     * Both arguments arrive in one call, so implementers receive them as a pair.
     */
    void resultImgCall(ImageView view, Bitmap bitmap);
}
