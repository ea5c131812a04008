/*
 * Receives getBlog results: a BlogRss on success, or an exception.
 */
package ch.nth.android.apload.common.data;

import ch.nth.android.apload.common.data.blog.BlogRss;

public interface BlogListener
{
    void onBlogAvailable(BlogRss blog);

    void onBlogFailure(Exception exception);
}
