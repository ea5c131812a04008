/*
 * Holds a module's create element: a required url plus an optional list of Post.Field descriptors.
 * Those descriptors are read from field entries wrapped in a post element.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "create")
public class Create
      implements Serializable
{
   private static final long serialVersionUID = 327972005257685571L;

   /**
    * With inline set to false the field entries must sit inside a post wrapper. The list is null
    * when that wrapper is missing.
    */
   @ElementList(name = "post", entry = "field", inline = false, required = false)
   public List<Post.Field> post;

   @Element
   public String url;

   public List<Post.Field> getPost() {
      return post;
   }

   public String getUrl() {
      return url;
   }
}
