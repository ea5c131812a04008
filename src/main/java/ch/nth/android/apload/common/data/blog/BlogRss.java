package ch.nth.android.apload.common.data.blog;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root of a blog or gallery feed: <rss> with exactly one required <channel>.
 */
@Root(name = "rss")
public class BlogRss implements Serializable {
    private static final long serialVersionUID = 2137462198375617261L;

    @Element
    public Channel channel;

    public Channel getChannel() {
        return channel;
    }
}
