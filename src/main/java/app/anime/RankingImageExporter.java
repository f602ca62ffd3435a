/*
 * Renders an anime ranking into a PNG image and saves it. renderRankingImage inflates a title
 * layout and adds one numbered row for each of the first targetCount list entries. It then
 * measures and lays out the view off screen, draws it onto a bitmap and passes the bitmap to
 * saveBitmap. saveBitmap writes the file to the app-specific or the shared Pictures directory
 * under a time-based name and returns its path. The constructor's Context is used both to inflate
 * the layouts and to find the app's pictures directory.
 */
package app.anime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import jp.renronex.larappneo.R;
import jp.renronex.larappneo.data.LarAnime;

public class RankingImageExporter {
    private Context context;

    public RankingImageExporter(Context context) {
        this.context = context;
    }

    /**
     * Builds the name from the current local time with unpadded fields. Calendar months count from
     * zero, hence the +1: month index 2 and a time of 9:07:03.042 give "..._3_..._9_7_3_42.png".
     * Names therefore differ only down to the millisecond.
     */
    private String timestampFileName() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR)
                + "_"
                + (calendar.get(Calendar.MONTH) + 1)
                + "_"
                + calendar.get(Calendar.DATE)
                + "_"
                + calendar.get(Calendar.HOUR_OF_DAY)
                + "_"
                + calendar.get(Calendar.MINUTE)
                + "_"
                + calendar.get(Calendar.SECOND)
                + "_"
                + calendar.get(Calendar.MILLISECOND)
                + ".png";
    }

    /**
     * Returns the path of the PNG, or an empty string when the directory neither exists nor can be
     * created, or the file cannot be written.
     */
    private String saveBitmap(Bitmap bitmap, boolean isPublic) {
        String filePath = "";
        try {
            // The app-specific Pictures directory is the default and is replaced only when
            // isPublic is true.
            File directory = new File(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()
                            + "/");
            if (isPublic) {
                directory = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getPath()
                                + "/");
            }
            // If the directory is missing and mkdirs fails, nothing is written and filePath stays
            // empty.
            if (directory.exists() || directory.mkdirs()) {
                File file = new File(directory.getPath(), timestampFileName());
                FileOutputStream outputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                // The path is recorded only after the write and the close have both returned, so
                // an exception leaves the empty string.
                filePath = file.getPath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Requires a non-empty sortedList and targetCount no larger than its size; otherwise get
     * throws IndexOutOfBoundsException. The title uses the first entry's cour name, so a cour name
     * X with targetCount 10 gives "XアニメTOP10". Returns saveBitmap's result, which is empty on
     * failure.
     */
    public String renderRankingImage(List<LarAnime> sortedList, int targetCount, boolean isPublic) {
        LinearLayout favoAnimeListLayout =
                (LinearLayout) LayoutInflater.from(context)
                        .inflate(R.layout.favo_anime_list_layout, null);
        TextView titleTextView = favoAnimeListLayout.findViewById(R.id.favo_title);
        titleTextView.setText(sortedList.get(0).getCourName() + "アニメTOP" + targetCount);
        LinearLayout rankingListLayout =
                favoAnimeListLayout.findViewById(R.id.favo_anime_linear_layout);

        // Rank numbers are one-based: the item at index 0 is shown as "1", and rows appear in list
        // order.
        for (int i = 0; i < targetCount; i++) {
            View rankingItem =
                    LayoutInflater.from(context)
                            .inflate(R.layout.ranking_image_list_item_layout, null);
            TextView numberTextView = rankingItem.findViewById(R.id.ranking_number_text);
            numberTextView.setText(String.valueOf(i + 1));
            LarAnime anime = sortedList.get(i);
            TextView animeTitleTextView = rankingItem.findViewById(R.id.ranking_anime_title);
            animeTitleTextView.setText(anime.getTitle());
            rankingListLayout.addView(rankingItem);
        }

        // The view is never attached to a window, so it must be measured by hand. UNSPECIFIED lets
        // it take its natural size. Without this step the measured size stays 0, and createBitmap
        // rejects a zero width or height.
        favoAnimeListLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap bitmap = Bitmap.createBitmap(
                favoAnimeListLayout.getMeasuredWidth(),
                favoAnimeListLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // layout must run before draw so each child row has a position. Without it, the rows would
        // all draw at the origin.
        favoAnimeListLayout.layout(
                0,
                0,
                favoAnimeListLayout.getMeasuredWidth(),
                favoAnimeListLayout.getMeasuredHeight());
        favoAnimeListLayout.draw(canvas);
        return saveBitmap(bitmap, isPublic);
    }
}
