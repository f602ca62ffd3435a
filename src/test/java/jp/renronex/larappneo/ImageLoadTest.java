/*
 * Checks how images reach the screen. The first test stores two image rows in SQLite, one given as
 * a file URL and one as a bare path. It opens cour 6's anime list and waits until each row's
 * ImageView holds a bitmap, telling the two apart by width. The second test drives
 * ControllerRegistry and ImageLoadContract directly and records every delivered id. It checks that
 * cleared or released loads deliver nothing, and that a second registration of an id already held
 * loads nothing. After clearAll the same id loads once.
 */
package jp.renronex.larappneo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.anime.ControllerRegistry;
import app.anime.LarDbHelper;
import app.image.ImageLoadContract;
import jp.renronex.larappneo.view.AnimeListActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imagesFromAFileUrlAndAFilePathReachTheirRows() throws Exception {
        Fixture.loadMasterData();
        // Anime 13 and 16 of cour 6 have no image in the sample tree.
        LarDbHelper db = new LarDbHelper(app);
        // The two PNGs are 6 and 9 pixels wide, so a row's bitmap shows which file it came from.
        db.insertImages(db.getWritableDatabase(), Arrays.asList(
                Fixture.image(13, "file://" + Fixture.png("a", 6).getPath()), Fixture.image(16, Fixture.png("b", 9).getPath())));

        Intent intent = new Intent(app, AnimeListActivity.class).putExtra("id", "6").putExtra("name", "2026年秋アニメ");
        RecyclerView list = Robolectric.buildActivity(AnimeListActivity.class, intent).setup().get().findViewById(R.id.anime_list);
        // Sorted by title, 16 からくり時計塔 is row 1 and 13 紅葉谷の探偵 row 4.
        assertEquals(9, rowBitmap(list, 1).getWidth());
        assertEquals(6, rowBitmap(list, 4).getWidth());
    }

    @Test
    public void releasedLoadsAndIdsAlreadyRegisteredDeliverNothing() throws Exception {
        String url = "file://" + Fixture.png("c", 4).getPath();
        // Collects the ids in delivery order; a list still empty after the settle means nothing
        // came back.
        List<Integer> delivered = new ArrayList<>();
        ImageLoadContract.BitmapListener listener = (id, bitmap) -> delivered.add(id);
        ControllerRegistry registry = new ControllerRegistry(app, listener);

        registry.registerHelper(1, url);
        // clearAll right after registering id 1 drops its load, so id 1 must never appear.
        registry.clearAll();
        ImageLoadContract single = new ImageLoadContract(app, 2, listener);
        single.load(url);
        // Released straight after the load, so id 2 must not be delivered either.
        single.release();
        // A failed load is only logged, and the id keeps its helper until clearAll.
        registry.registerHelper(3, new File(app.getCacheDir(), "missing.png").getPath());
        // Id 3 is still held by the failed helper, so even this readable URL brings no delivery.
        registry.registerHelper(3, url);
        Wait.settle();
        assertEquals(new ArrayList<Integer>(), delivered);

        registry.clearAll();
        registry.registerHelper(3, url);
        // After clearAll the id is free again, so the same registration now delivers; the settle
        // after it would expose a second delivery.
        Wait.until(() -> !delivered.isEmpty());
        Wait.settle();
        assertEquals(Arrays.asList(3), delivered);
    }

    /**
     * The row is fetched anew on every poll because its holder can be rebound. The assignment
     * inside the condition keeps the bitmap that the passing check saw, through an array because a
     * lambda cannot assign a local.
     */
    private Bitmap rowBitmap(RecyclerView list, int position) {
        Bitmap[] bitmap = new Bitmap[1];
        Wait.until(() -> {
            ImageView view = Fixture.row(list, position).findViewById(R.id.anime_image);
            return view.getDrawable() instanceof BitmapDrawable
                    && (bitmap[0] = ((BitmapDrawable) view.getDrawable()).getBitmap()) != null;
        });
        return bitmap[0];
    }
}
