/*
 * Static UI helpers. They report screen width, make grayscale or tinted copies of bitmaps, and
 * load typefaces through a cache used by applyFont and applyFontAttribute. They also strip a
 * dd.MM.yyyy date suffix from titles and build "performer - song" track titles.
 */
package mobi.evraren.err.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import mobi.evraren.err.model.data.Playlist;

public class UiUtils {

	/**
	 * Point-based getSize from API 13 on; older versions use the deprecated getWidth.
	 */
	public static int getScreenWidth(Activity context) {
		final Display display = context.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Point size = new Point();
			display.getSize(size);
			return size.x;
		} else {
			return display.getWidth();
		}
	}

	/**
	 * Reads the size through the window service, with no version check.
	 */
	public static int getScreenWidth(final Context context) {
		final Point size = getDisplaySize(context);
		return size.x;
	}

	/**
	 * Creates a plain gray shade of a bitmap
	 *
	 * @param source Source bitmap
	 * @return Gray scale bitmap
	 */
	public static Bitmap toGrayscale(final Bitmap source) {
		// Draws into a new ARGB_8888 bitmap of the same size, leaving the source untouched.
		// Saturation 0 removes colour but keeps brightness.
		final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		final Paint p = new Paint();
		final ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		final ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
		p.setColorFilter(colorMatrixFilter);

		final Canvas c = new Canvas();
		c.setBitmap(result);
		c.drawBitmap(source, 0, 0, p);

		return result;
	}

	/**
	 * Keyed by file name. Soft references let the garbage collector drop fonts under memory
	 * pressure, after which they are loaded again.
	 */
	private static final Hashtable<String, SoftReference<Typeface>> typefaceCache = new Hashtable<String, SoftReference<Typeface>>();

	public static Typeface loadTypeface(final Context context, final String fileName, boolean rawResource) {
		// Lookup and creation share one lock, so concurrent callers load a given font once.
		synchronized (typefaceCache) {
			final SoftReference<Typeface> reference = typefaceCache.get(fileName);
			if (reference != null && reference.get() != null) {
				return reference.get();
			}

			// Unless rawResource is true, "Roboto.ttf" is read as "fonts/Roboto.ttf"; otherwise it
			// is read from the asset root.
			final Typeface typeface = Typeface.createFromAsset(context.getAssets(), (rawResource ? "" : "fonts/") + fileName);
			typefaceCache.put(fileName, new SoftReference<Typeface>(typeface));
			return typeface;
		}
	}

	/**
	 * Paints the source through a colour filter built from color and mode into a new bitmap.
	 * Filtering is off because no scaling happens.
	 */
	public static Drawable tintBitmap(final Context context, final int color, Bitmap sourceBitmap, PorterDuff.Mode mode) {
		final Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas();
		c.setBitmap(result);
		final Paint p = new Paint();
		p.setFilterBitmap(false);

		p.setColorFilter(new PorterDuffColorFilter(color, mode));
		c.drawBitmap(sourceBitmap, 0, 0, p);
		p.setColorFilter(null);

		return new BitmapDrawable(context.getResources(), result);
	}

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("et", "EE"));

	/**
	 * Empty input returns null and a negative time returns str unchanged. Otherwise time is
	 * formatted in the default time zone, and if str ends with that text only the suffix is
	 * removed, keeping any space before it.
	 */
	public static String stripDateSuffix(final String str, final long time) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		if (time < 0) {
			return str;
		}
		final String suffix = dateFormat.format(new Date(time));
		return str.endsWith(suffix) ? str.substring(0, str.lastIndexOf(suffix)) : str;
	}

	/**
	 * Returns null when the item, its meta or its info is null; otherwise returns "performer -
	 * song".
	 */
	public static String formatTrackTitle(Playlist.Music mp3File) {
		return mp3File == null || mp3File.getMeta() == null || mp3File.getInfo() == null ? null
				: String.format("%s - %s", mp3File.getMeta().getPerformer(), mp3File.getMeta().getSongName());
	}

	/**
	 * Reads the font asset name from the styled attribute at index font, then recycles the array.
	 */
	public static void applyFontAttribute(View v, Context context, AttributeSet attr, int[] attribute, int font) {
		TypedArray a = context.obtainStyledAttributes(attr, attribute);
		applyFont(v, context, a.getString(font));
		a.recycle();
	}

	/**
	 * An empty name returns false. Any exception, such as a failed load or a view that is neither
	 * a TextView nor a Button, also returns false.
	 */
	public static boolean applyFont(View v, Context context, String fontAssetName) {
		if (TextUtils.isEmpty(fontAssetName)) {
			return false;
		}
		try {
			Typeface regular = UiUtils.loadTypeface(context, fontAssetName, false);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(regular);
			} else {
				((Button) v).setTypeface(regular);
			}
			return true;
		} catch (final Exception ex) {
			return false;
		}
	}

	private static Point getDisplaySize(Context context) {
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		return size;
	}
}
