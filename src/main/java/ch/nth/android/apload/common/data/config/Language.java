/*
 * Holds one language entry parsed from an item element with required feed, id and title.
 * Config.getLanguage matches on id ignoring case and skips entries whose feed is null.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "item")
public class Language
      implements Serializable
{
   @Element
   private String feed;

   @Element
   private String id;

   @Element
   private String title;

   public String getFeed() {
      return feed;
   }

   public String getId() {
      return id;
   }

   public String getTitle() {
      return title;
   }
}
