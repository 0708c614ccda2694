package cn.aldenex.imageloader.utils;

/**
 * @说明: 常量：缓存目录（接在 SD 卡路径后面）
 */
public class Consts
{
    /** 临时缓存目录，cleanCache 时总会删除 */
    public static final String INTERIM_PATH = "/aldenex/imageloader/interim/";
    /** 长期缓存目录，只有空间不足 100M 或目录超过 100M 时才删除 */
    public static final String SECULAR_PATH = "/aldenex/imageloader/secular/";
}
