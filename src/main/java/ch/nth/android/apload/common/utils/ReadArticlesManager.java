/*
 * Keeps a list of read articles across restarts as XML in the app's files directory, using the
 * Simple XML Persister. It follows the same pattern as the liked-articles store: one shared
 * instance loads the file once, each append rewrites the whole file, and lookups use contains on
 * the in-memory list.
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

public class ReadArticlesManager {

    private static final String TAG = ReadArticlesManager.class.getSimpleName();
    private static final String FILENAME = "read_articles.xml";

    private static ReadArticlesManager sInstance;

    private Context mContext;
    private ArticleList mArticles;

    private ReadArticlesManager(Context context){

        mContext = context;

        Serializer serializer = new Persister();
        File read = new File(mContext.getFilesDir(), FILENAME);
        try {
            mArticles = serializer.read(ArticleList.class, read);
        } catch (Exception e) {
            // A missing or unreadable file is logged and replaced by an empty ArticleList, so
            // nothing counts as read on the first run.
            mArticles = new ArticleList();
            Log.e(TAG, "ReadArticlesManager: " + e);
        }
    }

    public static ReadArticlesManager getInstance(Context context){

        if (sInstance == null) {
            // Keeps the context exactly as passed, not its application context, so the first
            // caller's context stays referenced for as long as the singleton lives.
            sInstance = new ReadArticlesManager(context);
        }
        return sInstance;
    }

    private void saveData(){

        File read = new File(mContext.getFilesDir(), FILENAME);

        if (mArticles == null) {
            read.delete();
        }
        else {
            try {
                Serializer serializer = new Persister();
                serializer.write(mArticles, read);
            } catch (Exception e) {
                Log.e(TAG, "SaveData: " + e.toString());
            }
        }
    }

    /**
     * There is no duplicate check, so reading the same article again appends it again, and each
     * call rewrites the full file.
     */
    public void appendReadArticle(Article article){

        mArticles.getArticles().add(article);
        saveData();
    }

    public List<Article> getArticles() {
        return mArticles.getArticles();
    }

    public boolean isArticleRead(Article article) {
        // Matching relies on Article.equals through contains.
        return (mArticles != null && mArticles.getArticles() != null)
                && mArticles.getArticles().contains(article);
    }
}
