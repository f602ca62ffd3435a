/*
 * Renders a list of anime into an off-screen view, with a header and one row per title. It then
 * draws that view into a bitmap and saves it as a PNG with a timestamp name. renderFavoriteImage
 * builds, measures and draws the view, then passes the bitmap to saveBitmap. saveBitmap picks the
 * app-private or public Pictures directory and returns the file path, or an empty string when the
 * save fails.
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

public class FavoriteImageSaver {

    private Context context;

    public FavoriteImageSaver(Context context) {
        this.context = context;
    }

    private String timestampFileName() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at zero, hence the +1; the fields are joined with underscores and
        // no zero padding, and milliseconds keep names distinct within one second.
        return c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH) + "_" +
                c.get(Calendar.HOUR_OF_DAY) + "_" + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND) + "_" + c.get(Calendar.MILLISECOND) + ".png";
    }

    private String saveBitmap(Bitmap bitmap, boolean isExternal){
        String savePath = "";
        try {
            File saveDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/");
            // When isExternal is true, the public Pictures directory replaces the app-specific
            // one.
            if(isExternal) saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/");
            if (!saveDir.exists()) {
                // If the directory cannot be created, the still-empty path is returned.
                if(!saveDir.mkdirs()) return savePath;
            }

            File file = new File(saveDir.getPath(), timestampFileName());
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // Set only once the file is written, so a failed write also returns an empty string.
            savePath = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return savePath;
    }

    public String renderFavoriteImage(List<LarAnime> animeList, boolean isExternal){
        LinearLayout content = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.favo_anime_list_layout, null,  false);
        TextView titleView = content.findViewById(R.id.favo_title);
        // The header uses the first item's cour name, so an empty list throws
        // IndexOutOfBoundsException here.
        titleView.setText(animeList.get(0).getCourName() + "のお気に入りアニメ");
        LinearLayout linearLayout = content.findViewById(R.id.favo_anime_linear_layout);

        for(int i=0;i < animeList.size();i++){
            View animeView = LayoutInflater.from(context).inflate(R.layout.favo_anime_layout, null,  false);
            LarAnime anime = animeList.get(i);
            TextView animeTitle = animeView.findViewById(R.id.favo_anime_title);
            animeTitle.setText(anime.getTitle());

            linearLayout.addView(animeView);
        }

        // The view is not attached to a window, so it must be measured by hand; UNSPECIFIED lets
        // it take its full wanted size, and this must come before createBitmap, which needs
        // non-zero measured sizes.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap bitmap = Bitmap.createBitmap(
                content.getMeasuredWidth(),
                content.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Layout gives the children their positions; without it, draw would render them at zero
        // size.
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        content.draw(canvas);

        return saveBitmap(bitmap, isExternal);
    }

}
