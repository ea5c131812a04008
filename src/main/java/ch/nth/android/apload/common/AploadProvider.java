/*
 * Declares the backend operations the app's screens call: configuration, translations, blog,
 * events, contacts, login, push-token registration, image uploads, likes, comments and zip
 * downloads. Most methods return nothing and hand their outcome to a listener or ResponseCallback
 * passed in by the caller, while getTranslations and the no-argument getConfig return a value
 * directly.
 */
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

public interface AploadProvider
{
    void addImage(Config config, String itemId, File file, ResponseCallback<Boolean> callback);

    void registerToken(Config config, String token, String deviceId, RegisterTokenListener registerTokenListener);

    void requestTranslations(Listener<Translation> listener);

    void postBlogItem(Set<Post.ExtendedField<Object>> extendedFields, ResponseCallback<Boolean> callback);

    /**
     * Returns translations directly; AploadBaseActivity.getString and ActivityFilter look labels
     * up on the result by key, such as "filter.reset".
     */
    Translation getTranslations();

    Config getConfig();

    /**
     * Listener-based counterpart of getConfig(); the result arrives through configurationListener
     * instead of a return value.
     */
    void getConfig(boolean allowCached, ConfigurationListener configurationListener);

    void getBlog(boolean allowCached, BlogListener blogListener, ConfigItem configItem);

    void getEvents(boolean allowCached, CalendarListener calendarListener, ConfigItem configItem);

    void postEventSubscribe(ConfigItem configItem, HashMap<String, String> map, ResponseCallback<String> callback);

    void postLoginData(Config config, String user, String password, PostLoginDataListener postLoginDataListener);

    void postArticleLiked(String location, Article article);

    void postNewComment(ConfigItem configItem, HashMap<String, String> map, ResponseCallback<String> callback);

    void getContacts(boolean allowCached, ContactsListener contactsListener, ConfigItem configItem);

    void downloadZip(String zipUrl, ZipDownloadListener zipDownloadListener);

    void postGalleryImageLike(String itemGuid, String imageId, ResponseCallback<Boolean> callback);
}
