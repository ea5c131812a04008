package ch.nth.android.apload.common.data.article;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The articles stored on the device (read or liked), written and read with Simple XML.
 */
@Root(name = "articles")
public class ArticleList implements Serializable {
    private static final long serialVersionUID = -1862735510384652218L;

    @ElementList(inline = true, entry = "article", required = false)
    private List<Article> articles = new ArrayList<>();

    public List<Article> getArticles() {
        return articles;
    }
}
