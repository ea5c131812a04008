/*
 * Maps an "upload" element with Simple XML to a url child and an optional post child, both
 * non-null on a fresh instance.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "upload")
public class Upload implements Serializable {

    private static final long serialVersionUID = -2618469841127325812L;

    /**
     * Declared required, so reading XML without a url element fails.
     */
    @Element
    public String url = "";

    @Element(required = false)
    public Post post = new Post();

    public Post getPost() {
        return this.post;
    }

    public String getUrl() {
        return this.url;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
