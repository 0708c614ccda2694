/*
 * Robolectric tests that drive the shared ImageLoader singleton end to end against the stub server
 * at MyConstant.BASE, with native graphics so decoded sizes and pixels are real. Each test builds
 * options, starts an async load with a Calls recorder as listener, waits with waitUntil, and then
 * checks the callbacks, bitmap sizes, colours and files in the disk cache. preCache plants a 40x40
 * blue file where the loader caches a URL, so a 40x40 result proves the cache was used and a
 * 200x100 result proves a download. The cases cover single and batch loads, cache cleanup, replace
 * on and off, the display shapes, and failure reporting.
 */
package cn.aldenex.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;

import cn.aldenex.imageloader.bitmap.BitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundBitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundCornerBitmapDisplay;
import cn.aldenex.imageloader.core.ImageLoader;
import cn.aldenex.imageloader.core.ImageLoaderOptions;
import cn.aldenex.imageloader.core.ImageLoaderOptions.FileType;
import cn.aldenex.imageloader.listener.ImagesLoadListener;
import cn.aldenex.imageloader.listener.OnProgressUpdateListener;
import cn.aldenex.imageloader.listener.OneImageLoadListener;
import cn.aldenex.imageloader.utils.Consts;
import cn.aldenex.imageloader.utils.FileUtils;

import com.dorlevio.JobTest;
import com.dorlevio.tool.MyConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** The image loader as its callers use it: ImageLoader.getInstance(), images served by the stub server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest extends JobTest {
	/** The stub server's placeholder PNG: 200x100 in this colour. */
	private static final int PLACEHOLDER = Color.rgb(0xF2, 0xC0, 0x8C);

	/** Records every callback of both listeners and the progress listener. */
	static class Calls implements OneImageLoadListener, ImagesLoadListener, OnProgressUpdateListener {
		/**
		 * Counters and last values let a test assert both what was delivered and how often.
		 */
		int starts;
		boolean loaded;
		Bitmap bitmap;
		List<Bitmap> bitmaps;
		int batches;
		/**
		 * The last reason reported; done() ends a wait on any reason or on a single success.
		 */
		String failure;
		/**
		 * Each entry is {position, all, current, total}; the assertions below treat position as
		 * 1-based within the request and all as the number of URLs.
		 */
		final List<long[]> progress = new ArrayList<long[]>();

		public void onImageLoadStart() { starts++; }
		public void onImageLoadSuccessed(Bitmap b) { bitmap = b; loaded = true; }
		/**
		 * The delivered list is copied, and batches counts deliveries so a test can prove there
		 * was exactly one.
		 */
		public void onImageLoadSuccessed(List<Bitmap> b) { bitmaps = new ArrayList<Bitmap>(b); batches++; }
		public void onImageLoadFailed(String reason) { failure = reason; }
		public void onProgressUpdate(int position, int all, long cur, long total) {
			progress.add(new long[] {position, all, cur, total});
		}
		boolean done() { return loaded || failure != null; }
	}

	private static String url(String name) {
		// Each test uses its own names, so files cached by one test cannot satisfy another.
		return MyConstant.BASE + "files/imageloader_" + name + ".png";
	}

	private static DisplayMetrics screen() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	}

	/**
	 * ARGB_8888 keeps colours exact for the pixel checks; with the real screen metrics the 200x100
	 * placeholder comes back unscaled, as the size assertions expect.
	 */
	private static ImageLoaderOptions.Builder options(FileType type, BitmapDisplay display) {
		return new ImageLoaderOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).setFileType(type)
				.setBitmapDisplay(display).displayMetrics(screen());
	}

	/**
	 * Mirrors the loader's cache naming: the interim or secular folder under the storage path,
	 * with the URL's hash name plus .jpg even for PNG content.
	 */
	private static File cached(FileType type, String url) {
		String dir = type == FileType.interim ? Consts.INTERIM_PATH : Consts.SECULAR_PATH;
		return new File(FileUtils.getSDCardPath() + dir, FileUtils.getHashName(url) + ".jpg");
	}

	/** Puts a 40x40 blue PNG where the loader caches this URL. */
	private static void preCache(FileType type, String url) throws Exception {
		ImageLoader.getInstance(); // makes the cache folders
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(cached(type, url))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Calls load(String url, ImageLoaderOptions options) {
		Calls c = new Calls();
		// The same recorder acts as both the load listener and the progress listener.
		ImageLoader.getInstance().loadImageAsyn(url, options, c, c);
		waitUntil(c::done);
		return c;
	}

	private static void assertSize(int w, int h, Bitmap b) {
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	/**
	 * Expects one start, the full-size placeholder, and a last progress report of position 1 of 1
	 * with current and total both equal to the cached file's length.
	 */
	@Test
	public void loadsOneImageIntoTheCache() {
		String url = url("one");
		Calls c = load(url, options(FileType.interim, new BitmapDisplay()).build());
		assertNull(c.failure);
		assertEquals(1, c.starts);
		assertSize(200, 100, c.bitmap);
		assertEquals(PLACEHOLDER, c.bitmap.getPixel(0, 0));
		File file = cached(FileType.interim, url);
		long[] last = c.progress.get(c.progress.size() - 1);
		assertEquals(Arrays.toString(new long[] {1, 1, file.length(), file.length()}), Arrays.toString(last));
		assertTrue(file.length() > 0);
		// Interim options write only to the interim folder.
		assertFalse(cached(FileType.secular, url).exists());
	}

	/**
	 * Three URLs give three starts and one delivery of three bitmaps in request order, with the
	 * planted middle one at 40x40.
	 */
	@Test
	public void loadsABatchAndDeliversAllBitmapsOnce() throws Exception {
		List<String> urls = Arrays.asList(url("batch1"), url("batch2"), url("batch3"));
		// The second one is cached already: with replace off it is decoded from the cache, not asked for.
		preCache(FileType.secular, urls.get(1));
		Calls c = new Calls();
		ImageLoader.getInstance().loadImagesAsyn(urls, options(FileType.secular, new BitmapDisplay()).build(), c, c);
		waitUntil(() -> c.batches > 0);
		// Runs any callbacks still queued, so a second delivery would be counted before the
		// assertions.
		shadowIdle();
		assertEquals(1, c.batches);
		assertEquals(3, c.starts);
		assertEquals(3, c.bitmaps.size());
		assertSize(200, 100, c.bitmaps.get(0));
		assertSize(40, 40, c.bitmaps.get(1));
		assertSize(200, 100, c.bitmaps.get(2));
		List<Long> positions = new ArrayList<Long>();
		for (long[] p : c.progress) {
			assertEquals(3, p[1]);
			if (!positions.contains(p[0])) positions.add(p[0]);
		}
		// Only positions 1 and 3 report progress, each with all=3; the cached second URL reports
		// none.
		assertEquals(Arrays.asList(1L, 3L), positions);
		assertTrue(cached(FileType.secular, urls.get(2)).length() > 0);

		// Without options nothing starts.
		Calls none = new Calls();
		// With null options, no callback of any kind happens.
		ImageLoader.getInstance().loadImagesAsyn(urls, null, none, none);
		shadowIdle();
		assertEquals(0, none.starts);
		assertTrue(none.progress.isEmpty());
		assertNull(none.bitmaps);
	}

	/**
	 * cleanCache removes the whole interim folder, while the secular folder survives while free
	 * space is ample and its content stays under 100 MB.
	 */
	@Test
	public void cleansTheCache() throws Exception {
		ImageLoader loader = ImageLoader.getInstance();
		File interim = cached(FileType.interim, url("clean1")), secular = cached(FileType.secular, url("clean2"));
		preCache(FileType.interim, url("clean1"));
		preCache(FileType.secular, url("clean2"));
		String storage = FileUtils.getSDCardPath();
		ShadowStatFs.registerStats(storage, 1000000, 500000, 500000); // 4 KB blocks: about 2 GB free
		loader.cleanCache();
		// getParentFile is the interim folder itself, so this checks that the folder is gone, not
		// just the file.
		assertFalse(interim.getParentFile().exists());
		assertTrue(secular.exists());

		// Secular goes when it is over 100 MB ...
		try (RandomAccessFile big = new RandomAccessFile(new File(secular.getParentFile(), "big.jpg"), "rw")) {
			// setLength extends the file to 101 MB without writing its bytes, which puts the
			// folder over the limit.
			big.setLength(101L * 1024 * 1024);
		}
		loader.cleanCache();
		assertFalse(secular.getParentFile().exists());

		// ... or when less than 100 MB is free.
		preCache(FileType.secular, url("clean2"));
		ShadowStatFs.registerStats(storage, 1000000, 20000, 20000); // about 80 MB free
		loader.cleanCache();
		assertFalse(secular.exists());
	}

	/**
	 * With replace off, the planted 40x40 file is decoded and no progress is reported because
	 * nothing is downloaded. With replace on, the URL is fetched again, the 200x100 image comes
	 * back, and the final total equals the rewritten file's length.
	 */
	@Test
	public void replaceOffReusesTheCachedFileAndReplaceOnAsksAgain() throws Exception {
		String url = url("replace");
		preCache(FileType.interim, url);
		Calls off = load(url, options(FileType.interim, new BitmapDisplay()).setIsReplace(false).build());
		assertSize(40, 40, off.bitmap);
		assertTrue(off.progress.isEmpty());

		Calls on = load(url, options(FileType.interim, new BitmapDisplay()).setIsReplace(true).build());
		assertSize(200, 100, on.bitmap);
		assertEquals(on.progress.get(on.progress.size() - 1)[3], cached(FileType.interim, url).length());
	}

	/**
	 * RoundBitmapDisplay crops to a 100x100 square on the shorter side and clears pixels outside
	 * the circle, so corners are transparent while the centre and a point near the top edge keep
	 * the colour. RoundCornerBitmapDisplay(20) keeps the full 200x100 and clears only the corners.
	 */
	@Test
	public void displaysPlainRoundAndRoundCornered() {
		Calls round = load(url("round"), options(FileType.interim, new RoundBitmapDisplay()).build());
		assertSize(100, 100, round.bitmap);
		assertEquals(0, Color.alpha(round.bitmap.getPixel(0, 0)));
		assertEquals(0, Color.alpha(round.bitmap.getPixel(99, 99)));
		assertEquals(PLACEHOLDER, round.bitmap.getPixel(50, 50));
		assertEquals(PLACEHOLDER, round.bitmap.getPixel(50, 2));

		Calls corner = load(url("corner"), options(FileType.interim, new RoundCornerBitmapDisplay(20)).build());
		assertSize(200, 100, corner.bitmap);
		assertEquals(0, Color.alpha(corner.bitmap.getPixel(0, 0)));
		assertEquals(0, Color.alpha(corner.bitmap.getPixel(199, 99)));
		assertEquals(PLACEHOLDER, corner.bitmap.getPixel(100, 0));
		assertEquals(PLACEHOLDER, corner.bitmap.getPixel(0, 50));

		// A null display is shown plain; a screen smaller than the image samples it down.
		DisplayMetrics small = new DisplayMetrics();
		small.widthPixels = 150;
		small.heightPixels = 80;
		Calls plain = load(url("plain"), options(FileType.interim, null).displayMetrics(small).build());
		// 100x50 is the placeholder halved in each direction.
		assertSize(100, 50, plain.bitmap);
		assertEquals(PLACEHOLDER, plain.bitmap.getPixel(0, 0));
	}

	/**
	 * Each missing option gives a failure reason that names it, and no bitmap. The last case has
	 * complete options but a 404 URL and checks the loader's failure text.
	 */
	@Test
	public void missingBitmapConfigMetricsOrPictureFails() {
		Calls noConfig = load(url("noconfig"), new ImageLoaderOptions.Builder().setFileType(FileType.interim)
				.setBitmapDisplay(new BitmapDisplay()).displayMetrics(screen()).build());
		assertNull(noConfig.bitmap);
		assertTrue(noConfig.failure, noConfig.failure.contains("Bitmap.Config"));

		Calls noMetrics = load(url("nometrics"), new ImageLoaderOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.setFileType(FileType.interim).setBitmapDisplay(new BitmapDisplay()).build());
		assertNull(noMetrics.bitmap);
		assertTrue(noMetrics.failure, noMetrics.failure.contains("DisplayMetrics"));

		// A URL the server answers with 404: nothing to decode, so a failure with a reason, not a null success.
		Calls notFound = load(MyConstant.BASE + "no/such.png", new ImageLoaderOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).setFileType(FileType.interim)
				.setBitmapDisplay(new RoundCornerBitmapDisplay(10)).displayMetrics(screen()).build());
		assertFalse(notFound.loaded);
		assertTrue(notFound.failure, notFound.failure.contains("图片读取失败"));
	}

	/**
	 * Two overlapping batches of different sizes share the loader; each recorder must get only its
	 * own images, in order, exactly once. A null progress listener is accepted.
	 */
	@Test
	public void twoBatchesAtOnceEachGetTheirOwnImagesOnce() throws Exception {
		List<String> first = Arrays.asList(url("twice1"), url("twice2"));
		List<String> second = Arrays.asList(url("twice3"), url("twice4"), url("twice5"));
		preCache(FileType.secular, first.get(1));
		ImageLoaderOptions options = options(FileType.secular, new BitmapDisplay()).build();
		Calls a = new Calls(), b = new Calls();
		ImageLoader.getInstance().loadImagesAsyn(first, options, a, null);
		ImageLoader.getInstance().loadImagesAsyn(second, options, b, null);
		waitUntil(() -> a.batches > 0 && b.batches > 0);
		shadowIdle();
		assertEquals(1, a.batches);
		assertEquals(2, a.bitmaps.size());
		assertSize(200, 100, a.bitmaps.get(0));
		assertSize(40, 40, a.bitmaps.get(1));
		assertEquals(1, b.batches);
		assertEquals(3, b.bitmaps.size());
	}

	/** Waits, without running the main looper, until a loader posts an answer; then tells whether this URL is cached. */
	private static boolean cachedOnceAnswered(FileType type, String url) throws InterruptedException {
		// Polls every 10 ms and gives up after 20 s; the looper is left unrun, so the file check
		// sees the cache at the moment an answer is posted.
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
		return cached(type, url).exists();
	}

	@Test
	public void aFailedDownloadFailsAndIsNotKeptAsCached() throws Exception {
		// The server answers these addresses with 404. The cache is looked at before the answer is decoded:
		// under Robolectric, decoding a missing file makes an empty one.
		String missing = MyConstant.BASE + "no/such1.png", missingInBatch = MyConstant.BASE + "no/such2.png";
		// Drains earlier tasks so the idle check in cachedOnceAnswered starts from an empty queue.
		shadowIdle();
		Calls one = new Calls();
		ImageLoader.getInstance().loadImageAsyn(missing, options(FileType.interim, new BitmapDisplay()).build(), one, null);
		assertFalse(cachedOnceAnswered(FileType.interim, missing));
		waitUntil(one::done);
		assertTrue(one.failure, one.failure.contains("图片读取失败"));

		Calls batch = new Calls();
		ImageLoader.getInstance().loadImagesAsyn(Arrays.asList(missingInBatch, url("failed1")),
				options(FileType.secular, new BitmapDisplay()).build(), batch, null);
		assertFalse(cachedOnceAnswered(FileType.secular, missingInBatch));
		waitUntil(() -> batch.failure != null);
		assertTrue(batch.failure, batch.failure.contains("图片读取失败"));
		// One failed URL fails the whole batch: no list is delivered even though the other URL
		// exists.
		assertNull(batch.bitmaps);

		// Options the batch can't work with fail too, instead of giving no answer or an empty batch.
		Calls noConfig = new Calls(), noType = new Calls();
		ImageLoader.getInstance().loadImagesAsyn(Arrays.asList(url("noconfig2")), new ImageLoaderOptions.Builder()
				.setFileType(FileType.interim).setBitmapDisplay(new BitmapDisplay()).displayMetrics(screen()).build(), noConfig, null);
		ImageLoader.getInstance().loadImagesAsyn(Arrays.asList(url("notype")), new ImageLoaderOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).setBitmapDisplay(new BitmapDisplay()).displayMetrics(screen()).build(), noType, null);
		waitUntil(() -> noConfig.failure != null && noType.failure != null);
		assertTrue(noConfig.failure, noConfig.failure.contains("Bitmap.Config"));
		// A missing FileType also fails with a reason that names it, and no empty list is
		// delivered.
		assertTrue(noType.failure, noType.failure.contains("FileType"));
		assertNull(noType.bitmaps);
	}

	/**
	 * Runs every task already queued on the main looper, where the loader's answers arrive.
	 */
	private static void shadowIdle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
