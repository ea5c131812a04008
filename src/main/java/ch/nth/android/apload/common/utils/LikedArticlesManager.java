/*
 * Keeps a list of liked articles across restarts by storing it as XML in the app's files directory
 * with the Simple XML Persister. getInstance creates one shared instance, which loads the file
 * once. appendLikedArticle adds to the in-memory list and rewrites the whole file, and
 * isArticleLiked checks membership in that same list.
 */
package ch.nth.android.apload.common.utils;

import android.content.Context;
import android.util.Log;

import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.article.ArticleList;

import java.io.File;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LikedArticlesManager {

    private static final String TAG = LikedArticlesManager.class.getSimpleName();
    private static final String FILENAME = "liked_articles.xml";

    private static LikedArticlesManager sInstance;

    private Context mContext;
    private ArticleList mArticles;

    private LikedArticlesManager(Context context){

        mContext = context;

        Serializer serializer = new Persister();
        File liked = new File(mContext.getFilesDir(), FILENAME);
        try {
            mArticles = serializer.read(ArticleList.class, liked);
        } catch (Exception e) {
            // A missing or unreadable file is only logged, and the null check below then starts an
            // empty list, so the first run begins with no likes.
            Log.e(TAG, "LikedArticlesManager: " + e);
        }
        if (mArticles == null) {
            mArticles = new ArticleList();
        }
    }

    public static LikedArticlesManager getInstance(Context context) {

        if (sInstance == null) {
            // Stores the application context rather than the caller's, so the singleton does not
            // keep an activity alive.
            sInstance = new LikedArticlesManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private void saveData(){

        File liked = new File(mContext.getFilesDir(), FILENAME);

        if (mArticles == null) {
            liked.delete();
        }
        else {
            try {
                Serializer serializer = new Persister();
                serializer.write(mArticles, liked);
            } catch (Exception e) {
                Log.d(TAG, "saveData: " + e);
            }
        }
    }

    /**
     * There is no duplicate check, so liking the same article twice stores it twice; every call
     * rewrites the full file.
     */
    public void appendLikedArticle(Article article){

        mArticles.getArticles().add(article);
        Log.i(TAG, "liked so far : " + mArticles.getArticles().size());
        saveData();
    }

    /**
     * Returns the live list, so changes made through it reach the file only on the next append.
     */
    public List<Article> getArticles() {
        return mArticles.getArticles();
    }

    /**
     * contains relies on Article.equals to decide whether two articles match.
     */
    public boolean isArticleLiked(Article article) {
        return (mArticles != null && mArticles.getArticles() != null)
                && mArticles.getArticles().contains(article);
    }

}
