/*
 * Holds an int px, zero by default, which the loaders pass to toRoundCorner.
 */
package cn.aldenex.imageloader.bitmap;

/**
 * @说明: 图片显示方式（默认按原图显示），px 供圆角显示使用
 */
public class BitmapDisplay
{
    private int px;

    public BitmapDisplay()
    {
    }

    public BitmapDisplay(int px)
    {
        this.px = px;
    }

    public int getPx()
    {
        return px;
    }
}
