/*
 * Creates image-load helpers on demand, one per id, each starting its load once on creation, and
 * releases them all together.
 */
package app.anime;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.image.ImageLoadContract;

/**
 * Keeps one image-load helper per image id, and all helpers report to the same listener.
 */
public class ControllerRegistry {

    private final Context context;
    private final ImageLoadContract.BitmapListener listener;
    private final Map<Integer,ImageLoadContract> helpers;

    public ControllerRegistry(Context context, ImageLoadContract.BitmapListener listener) {
        this.context = context;
        this.listener = listener;
        this.helpers = new HashMap<>();
    }

    public void clearAll(){
        for(ImageLoadContract helper : helpers.values()){
            // Each helper is released before the map is emptied, so a later registerHelper builds
            // a fresh one.
            helper.release();
        }
        helpers.clear();
    }

    public void registerHelper(int id, String path){
        // A repeated id is ignored, so a new path for that id is not loaded until clearAll runs.
        if(helpers.containsKey(id)) return;

        ImageLoadContract helper = new ImageLoadContract(context, id, listener);
        helper.load(path);
        helpers.put(id, helper);
    }

}
