package ch.nth.android.apload.common;

import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.CalendarListener;
import ch.nth.android.apload.common.data.ContactsListener;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.RegisterTokenListener;
import ch.nth.android.apload.common.data.ZipDownloadListener;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.data.config.Post;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.networking.hauler.Listener;
import ch.nth.oknet.ResponseCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

/**
 * Data access shared through AploadApp. Asynchronous calls report back through the listener or
 * callback passed in, not through a return value.
 */
public interface AploadProvider
{
    void addImage(Config config, String text, File file, ResponseCallback<Boolean> callback);

    void registerToken(Config config, String token, String language, RegisterTokenListener registerTokenListener);

    void requestTranslations(Listener<Translation> listener);

    void postBlogItem(Set<Post.ExtendedField<Object>> extendedFields, ResponseCallback<Boolean> callback);

    /**
     * Returns synchronously. ActivityFilter and AploadBaseActivity call get on the result without
     * a null check, so it must be non-null by the time activities start.
     */
    Translation getTranslations();

    /**
     * Synchronous accessor, separate from the listener-based overload below.
     */
    Config getConfig();

    void getConfig(boolean useApi, ConfigurationListener configurationListener);

    void getBlog(boolean useApi, BlogListener blogListener, ConfigItem configItem);

    void getEvents(boolean useApi, CalendarListener calendarListener, ConfigItem configItem);

    void postEventSubscribe(ConfigItem configItem, HashMap<String, String> map, ResponseCallback<String> callback);

    void postLoginData(Config config, String deviceId, String osVersion, PostLoginDataListener postLoginDataListener);

    void postArticleLiked(String location, Article article);

    void postNewComment(ConfigItem configItem, HashMap<String, String> map, ResponseCallback<String> callback);

    void getContacts(boolean useApi, ContactsListener contactsListener, ConfigItem configItem);

    void downloadZip(String s, ZipDownloadListener zipDownloadListener);

    void postGalleryImageLike(String filename, String galleryName, ResponseCallback<Boolean> callback);
}
