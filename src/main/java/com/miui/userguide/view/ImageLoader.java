/*
 * Wraps Universal Image Loader in a process-wide singleton that configures the library once and
 * then loads images into ImageView widgets. The first getInstance call builds the instance. Its
 * constructor takes the library's own singleton and initialises it with memory, disk and threading
 * settings. Each displayImage call builds new display options from the given loading and failure
 * drawables and an optional displayer, then hands the request to the library.
 */
package com.miui.userguide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.miui.vip.comm.helper.ExecutorHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图片加载类,基于图片加载库封装
 */
public class ImageLoader {

    private static ImageLoader instance;
    private com.nostra13.universalimageloader.core.ImageLoader loader;

    private ImageLoader(Context context) {
        loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The memory cache gets one eighth of the maximum heap in bytes; for example, a 256 MB
        // heap gives a 33,554,432-byte (32 MB) LRU cache.
        initLoader(context, loader, (int) (Runtime.getRuntime().maxMemory() / 8));
    }

    /**
     * @param context 当前上下文
     * @return ImageLoader
     */
    public static synchronized ImageLoader getInstance(final Context context) {
        // Only the first caller's context is used; later calls return the same instance and ignore
        // their context argument, and synchronization stops two threads from building two
        // instances.
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * 构建一个display option,不建议修改该参数
     *
     * @param loadingResId  加载中显示的图片
     * @param loadFailResId 加载失败显示的图片
     * @param displayer 指定BitmapDisplayer
     * @return 返回一个DisplayImageOptions对象
     */
    private DisplayImageOptions buildOptions(int loadingResId, int loadFailResId,
                                             BitmapDisplayer displayer) {

        // The failure drawable also covers an empty URI; images are cached in memory and on disk,
        // decoded as ARGB_8888, and requested after a 100 ms delay.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageForEmptyUri(loadFailResId)
                .showImageOnFail(loadFailResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100);
        // With a null displayer, the builder's default displayer is kept.
        if (null != displayer) {
            // BitmapDisplayer
            builder.displayer(displayer);
        }

        return builder.build();
    }

    /**
     * @param context 初始化一个图片加载器，该初始化方法不建议修改
     */
    private void initLoader(final Context context,
                            com.nostra13.universalimageloader.core.ImageLoader loader,
                            int memoryCacheSize) {
        // Loads run on the shared cache executor with the newest request taken first (LIFO); only
        // one decoded size per image is kept in memory, and the disk cache is also capped at 500
        // files named by MD5 hash.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .taskExecutor(ExecutorHelper
                        .getCacheExecutor())
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                //50MB
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(500)
                .build();
        loader.init(config);
    }

    /**
     * @param url 加载指定url的图片
     * @param img 加载完成的图像显示的图像控件
     * @param loadingResId 显示加载中的图片
     * @param loadFailResId 显示加载失败的图片
     * @param listener 图片加载监听事件
     * @param displayer BitmapDisplayer
     */
    public void displayImage(final String url,
                             final ImageView img,
                             final int loadingResId,
                             final int loadFailResId,
                             final SimpleImageLoadingListener listener,
                             final BitmapDisplayer displayer) {

        // A new options object is built for every call, so loading, failure and displayer choices
        // apply per request.
        loader.displayImage(
                url,
                new ImageViewAware(img, false),
                buildOptions(loadingResId, loadFailResId, displayer),
                listener);

    }

}
