package cn.aldenex.imageloader.bitmap;

/**
 * @说明: 显示圆形
 */
public class RoundBitmapDisplay extends BitmapDisplay
{
}
