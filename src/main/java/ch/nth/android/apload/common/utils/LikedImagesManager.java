/*
 * Keeps liked image enclosures across restarts as XML in the app's files directory. Because the
 * list is not a Simple XML root type itself, it is wrapped in the private LikedImages class for
 * both reading and writing. The singleton loads once and rewrites the whole file on each append.
 * The file is deleted when the list is empty, and likes are matched by id.
 */
package ch.nth.android.apload.common.utils;

import android.content.Context;
import android.util.Log;

import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LikedImagesManager {

    private static final String TAG = LikedImagesManager.class.getSimpleName();
    private static final String FILENAME = "liked_images.xml";

    private static LikedImagesManager sInstance;

    private Context mContext;
    private List<ChannelItemEnclosure> mEnclosures;

    private LikedImagesManager(Context context){

        mContext = context;

        Serializer serializer = new Persister();
        File liked = new File(mContext.getFilesDir(), FILENAME);
        try {
            // The file is read into the wrapper and only its list is kept. Any failure, or a root
            // with no enclosure children, leaves mEnclosures null, which the check below turns
            // into an empty ArrayList.
            LikedImages likedImages = serializer.read(LikedImages.class, liked);
            if (likedImages != null)
                mEnclosures = likedImages.enclosures;

        } catch (Exception e) {
            Log.e(TAG, "LikedImagesManager: " + e);
        }

        if (mEnclosures == null)
            mEnclosures = new ArrayList<>();
    }

    public static LikedImagesManager getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new LikedImagesManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private void saveData(){

        File liked = new File(mContext.getFilesDir(), FILENAME);
        // An empty list deletes the file instead of writing an empty wrapper, so the next load
        // fails to read and starts empty again.
        if (mEnclosures.isEmpty())
            liked.delete();

        else {
            try {
                LikedImages likedImages = new LikedImages();
                likedImages.enclosures = mEnclosures;

                new Persister().write(likedImages, liked);
            } catch (Exception e) {
                Log.d(TAG, "saveData: " + e);
            }
        }
    }

    /**
     * There is no duplicate check, so the same enclosure added twice is stored twice.
     */
    public void appendLikedEnclosure(ChannelItemEnclosure enclosure){

        mEnclosures.add(enclosure);
        Log.i(TAG, "Liked so far : " + mEnclosures.size());
        saveData();
    }

    public List<ChannelItemEnclosure> getEnclosures() {
        return mEnclosures;
    }

    /**
     * A linear scan that matches on getId().equals rather than on the enclosure's own equals, so
     * two separate objects with the same id count as liked.
     */
    public boolean isEnclosureLiked(ChannelItemEnclosure enclosure) {
        for (ChannelItemEnclosure item : mEnclosures) {
            if (item.getId().equals(enclosure.getId()))
                return true;
        }

        return false;
    }

    // ////////////////
    //    HELPER    //
    // ////////////////
    @Root(strict = false)
    private static class LikedImages {

        /**
         * With inline, each item is written as a direct "enclosure" child of the root with no
         * wrapping list element. With required false, a file without such children still reads.
         * strict false on the class lets unknown elements be ignored.
         */
        @ElementList(entry = "enclosure", inline = true, required = false)
        public List<ChannelItemEnclosure> enclosures;
    }
}
