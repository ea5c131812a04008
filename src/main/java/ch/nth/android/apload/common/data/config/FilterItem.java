/*
 * Holds one filter definition. Its name, type, key and login come from XML attributes, and its
 * option elements are collected inline into a list. ConfigItem uses key and type to build its maps
 * and reads the first option as the default selection for "first" and "combo" items. Every
 * attribute is optional and defaults to an empty string, so a bare item still yields non-null
 * strings.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class FilterItem
     implements Serializable
{
   private static final long serialVersionUID = 35328071091962907L;

   @Attribute(name = "name", required = false)
   public String name = "";

   @Attribute(name = "type", required = false)
   public String type = "";

   @Attribute(name = "key", required = false)
   public String key = "";

   /**
    * The login attribute is stored under the name showFilter, and its getter and setter use that
    * name too.
    */
   @Attribute(name = "login", required = false)
   public String showFilter = "";

   @ElementList(entry = "option", inline = true, required = false)
   public List<String> option = new ArrayList<>();


   /**
    * Copies the given options into a new list, so later changes to the caller's list do not reach
    * this item. A null list throws NullPointerException.
    */
   public FilterItem(String name, String type, String key, String login, List<String> options) {
      this.name       = name;
      this.type       = type;
      this.key        = key;
      this.showFilter = login;
      option = new ArrayList<>(options);
   }

   public FilterItem() {
   }

   public String getKey() {
      return key;
   }

   public String getName() {
      return name;
   }

   public List<String> getOptions() {
      return option;
   }

   public String getShowFilter() {
      return showFilter;
   }

   public String getType() {
      return type;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * Replaces the contents of the existing list in place rather than swapping the reference. Any
    * list obtained earlier from getOptions therefore sees the new options.
    */
   public void setOptions(ArrayList<String> options) {
      option.clear();
      option.addAll(options);
   }

   public void setShowFilter(String showFilter) {
      this.showFilter = showFilter;
   }

   public void setType(String type) {
      this.type = type;
   }
}
