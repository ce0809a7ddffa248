/*
 * Static helpers with no shared state apart from one date formatter. They format durations,
 * extract file names and last path segments, build image URLs on a fixed image host with optional
 * width and height query parameters, join description texts and parse ISO-style timestamps.
 * findCurrentShow picks the show on air from a schedule using parseDate and isBetween. Small UI
 * helpers set the app locale and choose drawables for download progress bars. The image URL
 * helpers funnel into buildImageUrlWithSize.
 */
package mobi.evraren.err.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import ee.err.raadio4.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.log.Logger;
import mobi.evraren.err.model.data.PodcastFeedItem;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.model.data.ShowDetails;

public class AppUtils {

    /**
     * A single SimpleDateFormat, which is not thread-safe, shared by every parseDate call. The Z
     * pattern expects a numeric zone offset such as +0200.
     */
    private static final SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Returns the pixel size of the given dimension.
     *
     * @return dimension size in pixels.
     */
    public static int getDimensionPixels(Context context, int resId) {
        // Converts the dimension resource to whole pixels for the current display density.
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static View findViewByTag(View view, String tagValue) {
        if (view == null || TextUtils.isEmpty(tagValue)) {
            return null;
        }
        return view.findViewWithTag(tagValue);
    }

    public static String formatDuration(long duration) {
        // Zero or negative durations show as 00:00.
        if (duration < 1) {
            return String.format("%02d:%02d", 0, 0);
        }

        // The duration is in milliseconds and minutes are not capped at 59. For example, 125500
        // gives 02:05 and 3723000 gives 62:03.
        return String.format("%02d:%02d", duration / (1000 * 60), (duration % (1000 * 60)) / 1000);
    }

    /**
     * Get the version name of the app.
     *
     * @return the version name
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // A package that cannot be found throws NameNotFoundException, which is logged.
                // That case and a null PackageManager both return an empty string.
                return pm.getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("getAppVerName: " + e);
        }
        return "";
    }

    public static String getFileName(String pathToFile) {
        if (TextUtils.isEmpty(pathToFile)) {
            return null;
        }

        // For example, a/b/c.mp3 gives c.mp3. A path ending in a slash gives an empty string, and
        // a path with no slash gives null.
        int lastIndex = pathToFile.lastIndexOf('/');
        if (lastIndex == -1) { // the pattern was not found
            return null;
        }
        return pathToFile.substring(lastIndex).replace("/", "");
    }

    /**
     * Builds a URL pointing to the image defined with file name. This method has a hard-coded
     * host name.
     *
     * @param screenSize the requested image width, or -1 for the original image.
     * @return the final URL representing the image.
     */
    public static String buildImageUrl(String fileName, int screenSize) {
        // Only a width is passed on, with height fixed at -1. The result is the host path plus
        // either nothing or ?width=N.
        if (fileName == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        String imgUrl = "http://static.broadcaster.example/gridfs/" + fileName;
        return buildImageUrlWithSize(imgUrl, screenSize, -1);
    }

    public static String buildImageUrlWithSize(String imageUrlWithParams, int width, int height) {
        if (TextUtils.isEmpty(imageUrlWithParams)) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        // Builds the query from the -1 sentinels. Width 300 with height 200 gives
        // ?width=300&height=200, width 300 alone gives ?width=300, height 200 alone gives
        // ?height=200, and both -1 leave the URL as given.
        result.append(imageUrlWithParams).append(width == -1 && height == -1 ? "" : "?");
        result.append(width == -1 ? "" : "width=" + width)
                .append(width == -1 ? "" : (height == -1 ? "" : "&height=" + height))
                .append(width != -1 || height == -1 ? "" : "height=" + height);
        return result.toString();
    }

    /**
     * Builds a final description String consisting of the specification about the result
     * and description of the show.
     */
    public static String joinDescriptions(String specification, String description) {
        // Both null gives null. An empty side is dropped, two non-empty texts are joined by a
        // blank line, and an empty overall result also becomes null. For example, A and B give A,
        // a blank line, then B; an empty specification with B gives just B.
        if ((specification == null) && (description == null)) {
            return null;
        }

        // make sure not to return "null" in the result String
        if (specification == null || TextUtils.isEmpty(specification)) {
            specification = "";
        }
        if (description == null || TextUtils.isEmpty(description)) {
            ;
        } else {
            specification += (TextUtils.isEmpty(specification) ? "" : "\n\n") + description;
        }

        if (TextUtils.isEmpty(specification)) {
            return null;
        }
        return specification;
    }

    /**
     * Returns the PodcastFeedItem image URL.
     */
    public static String getPodcastItemImageUrl(PodcastFeedItem item, int width, int height) {
        if (item == null || TextUtils.isEmpty(item.getImageFileName())) {
            return null;
        }

        // The file name is used as the base URL as it stands, without the image host that
        // getShowImageUrl adds.
        return buildImageUrlWithSize(item.getImageFileName(), width, height);
    }

    /**
     * Returns the Show image URL.
     */
    public static String getShowImageUrl(Show show, int width, int height) {
        if (show == null || TextUtils.isEmpty(show.getImage())) {
            return null;
        }
        String showImgUrl = "http://static.broadcaster.example/gridfs/" + show.getImage();
        return buildImageUrlWithSize(showImgUrl, width, height);
    }

    /**
     * Returns the show details image URL.
     */
    public static String getShowDetailsImageUrl(ShowDetails showDetails) {
        return getShowDetailsImageUrl(showDetails, -1);
    }

    /**
     * Returns the show details image URL.
     */
    public static String getShowDetailsImageUrl(ShowDetails showDetails, int width) {
        if (showDetails == null) {
            return null;
        }
        String imageUrl = showDetails.getImage();
        if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        // Appends only ?width=N, and only when width is not -1; there is no height parameter here.
        return "http://static.broadcaster.example/gridfs/" + imageUrl + (width != -1 ? "?width=" + width : "");
    }

    /**
     * Joins different parts of URL path together.
     */
    public static String joinPath(String... parts) {
        // Joins the parts with one slash each, without trimming slashes already present. For
        // example, a, b, c gives a/b/c, and no parts gives an empty string.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            result.append(parts[i]);
            if (i < parts.length - 1) {
                result.append('/');
            }
        }
        return result.toString();
    }

    /**
     * Finds the show which is on-the-air at this moment.
     */
    public static Show findCurrentShow(List<Show> show) {
        if (show == null) {
            return null;
        }

        Date currentTime = Calendar.getInstance().getTime();
        Show currentShow = null;
        // Expects the list sorted by start time. Shows with a missing or unparsable published time
        // are skipped. Each show that has already started becomes the candidate until a show
        // starting in the future ends the loop.
        for (int i = 0; i < show.size(); i++) {
            Show s = show.get(i);
            Date published = AppUtils.parseDate(s.getPublished());

            if (published == null) {
                continue;
            }

            if (currentTime.compareTo(published) < 0) {
                // the list is already ordered by show time (we iterate from 0..i..n)
                break;
            }

            // Only the last show must also contain now between its published and updated times.
            // For example, with shows at 10:00 and 11:00, now at 11:30 and the second show's
            // updated time at 11:20, the result is null, not the 10:00 show.
            if (i == show.size() - 1 &&
                    !AppUtils.isBetween(currentTime, published, AppUtils.parseDate(s.getUpdated()))) {
                // we are currently producing a new show, nothing is on at this moment
                currentShow = null;
                break;
            }

            currentShow = s;
        }

        return currentShow;
    }

    public static void setAppLocale(Activity context) {
        // Language and country come from string resources. Both the JVM default locale and the
        // base context's resources are switched, using a fresh Configuration that carries only the
        // locale.
        Locale locale =
                new Locale(context.getResources().getString(R.string.default_locale_language),
                        context.getResources().getString(R.string.default_locale_country));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        context.getBaseContext().getResources()
                .updateConfiguration(config, context.getBaseContext().getResources()
                        .getDisplayMetrics());
    }

    public static void setPlayerDownloadStyle(Context context, ProgressBar button, boolean enabled,
            boolean isCurrentDownloadInProgress) {
        if (button == null) {
            return;
        }

        button.setEnabled(enabled);
        // Enabled buttons get the normal download icon. Disabled ones show the white progress
        // drawable while a download runs and the disabled icon otherwise.
        button.setProgressDrawable(ContextCompat.getDrawable(context, enabled ? R.drawable.ic_player_download :
                (isCurrentDownloadInProgress ? R.drawable.download_progress_white_drawable :
                        R.drawable.ic_player_download_disabled)));
    }

    /**
     * @return true if the external storage is available for reading and writing
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the calendars are for the same day
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        if (c1 == null || c2 == null) {
            return false;
        }
        // Compares day of year and year, so each calendar's own time zone decides which day it is
        // on.
        return (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
                && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     * Tells if the first parameter is between the other two, including the end points.
     */
    public static boolean isBetween(Date d1, Date d2, Date d3) {
        // Any null date gives false rather than throwing.
        return (d1 != null && d2 != null && d3 != null && d1.compareTo(d2) >= 0 &&
                d1.compareTo(d3) <= 0);
    }

    public static Date parseDate(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }

        Date result = null;
        try {
            // Returns null for empty input or a ParseException; the exception is only logged.
            result = isoDateFormat.parse(dateString);
        } catch (ParseException e) {
            Logger.error("getDate() ParseException occurred: " + e.getMessage());
        }

        return result;
    }

    public static void setMainDownloadStyle(Context context, ProgressBar button, boolean enabled,
            boolean isCurrentDownloadInProgress) {
        if (button == null) {
            return;
        }

        button.setEnabled(enabled);
        // Enabled buttons get the main coloured icon. Disabled ones get the grey icon while a
        // download runs and the orange progress drawable otherwise.
        button.setProgressDrawable(ContextCompat.getDrawable(context, enabled ? R.drawable.ic_download_color_main :
                (isCurrentDownloadInProgress ? R.drawable.ic_download_grey :
                        R.drawable.download_progress_orange_drawable)));
    }

    public static String getLastSegment(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        int index = uri.lastIndexOf('/');
        // The pre-increment steps past the slash and then checks that something follows it. For
        // example, a/b gives b, a/ gives null, and a string with no slash gives null.
        if (index != -1 && ++index < uri.length()) {
            return uri.substring(index);
        }
        return null;
    }
}
