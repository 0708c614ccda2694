/*
 * Marks round-corner display; its px goes to BitmapUtils.toRoundCorner.
 */
package cn.aldenex.imageloader.bitmap;

/**
 * @说明: 显示圆角
 */
public class RoundCornerBitmapDisplay extends BitmapDisplay
{

    public RoundCornerBitmapDisplay(int px)
    {
        super(px);
    }

}
