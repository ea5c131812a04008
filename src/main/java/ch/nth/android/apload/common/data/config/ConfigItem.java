/*
 * Holds one module entry of the configuration, parsed from an item element with required id, tab,
 * type, feed and loginrequired and optional Upload, Create, Button and filter definitions. The
 * three filter map methods turn defaultFilterItems into maps keyed by FilterItem.key. filterDict
 * and filterIsFirstUseDict first return any non-empty map stored through Prefs under type plus
 * title. filterTypeDict always builds its map from the definitions. In all three maps a later item
 * with the same key overwrites an earlier one.
 */
package ch.nth.android.apload.common.data.config;

import android.text.TextUtils;

import ch.nth.android.apload.common.utils.Prefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "item")
public class ConfigItem
      implements Serializable
{
   private static final long serialVersionUID = -2618469841127325812L;

   /**
    * Sets only the four given fields. Every other field stays null, including defaultFilterItems,
    * which getDefaultFilterItems replaces with an empty list on demand.
    */
   public ConfigItem(String id, String type, String title, String icon) {
      this.id = id;
      this.type = type;
      this.title = title;
      this.icon = icon;
   }

   @Element
   public String id;

   @Element
   public String tab;

   @Element
   public String type;

   @Element(required = false)
   public String title;

   @Element(required = false)
   public String icon;

   @Element
   public String feed;

   /**
    * Kept as a string here, unlike the boolean flag in Button.
    */
   @Element
   public String loginrequired;

   @Element(required = false)
   public Upload upload;

   @Element(required = false)
   public Create create;

   @Element(required = false)
   public String like;

   @Element(required = false)
   public String search;

   @Element(required = false)
   public Button button;

   /**
    * Items come from item elements inside a filter wrapper. The no-arg constructor starts the list
    * empty.
    */
   @ElementList(name = "filter", entry = "item", required = false)
   public List<FilterItem> defaultFilterItems;

   /**
    * Without a stored map, only items of type "first" or "combo" get an entry, set to their first
    * option. For example, a "first" item with key "sort" and options relevant,desc and
    * created,desc plus a "single" region item give {sort=relevant,desc}. Each such item therefore
    * needs at least one option, because get(0) is read.
    */
   public HashMap<String, String> filterDict() {
      if(defaultFilterItems.size() == 0) {
         return new HashMap<>();
      }
      // The Prefs key is the plain concatenation of type and title, so type "blog" and title
      // "News" read the map stored under "blogNews".
      HashMap<String, String> filterDict = Prefs.getFilterDict(type + title);
      if(filterDict != null && filterDict.size() > 0) {
         return filterDict;
      }

      HashMap<String, String> filter = new HashMap<>();
      for(FilterItem filterItem : defaultFilterItems) {
         if(TextUtils.equals(filterItem.getType(), "first") || TextUtils.equals(filterItem.getType(), "combo")) {
            filter.put(filterItem.key, filterItem.getOptions().get(0));
         }
      }
      return filter;
   }

   public HashMap<String, String> filterIsFirstUseDict() {
      if(defaultFilterItems.size() == 0) {
         return new HashMap<>();
      }
      // Uses the same Prefs key as filterDict, so once a selection map has been stored, this
      // method returns that map instead of the all-"true" defaults.
      HashMap<String, String> filterDict = Prefs.getFilterDict(type + title);
      if(filterDict != null && filterDict.size() > 0) {
         return filterDict;
      }

      // With nothing stored, every filter key is marked "true", whatever the type of its item.
      filterDict = new HashMap<>();
      for(FilterItem filterItem : defaultFilterItems) {
         filterDict.put(filterItem.key, "true");
      }
      return filterDict;
   }

   /**
    * Does not consult Prefs, so the result depends only on the parsed definitions, for example
    * {sort=first, region=single}.
    */
   public HashMap<String, String> filterTypeDict() {
      if(defaultFilterItems.size() == 0) {
         return new HashMap<>();
      }
      HashMap<String, String> filterDict = new HashMap<>();
      for(FilterItem filterItem : defaultFilterItems) {
         filterDict.put(filterItem.key, filterItem.type);
      }
      return filterDict;
   }

   public Button getButton() {
      return button;
   }

   public Create getCreate() {
      return create;
   }

   /**
    * Stores the new empty list in the field, so later direct reads of defaultFilterItems also see
    * a non-null list.
    */
   public List<FilterItem> getDefaultFilterItems() {
      if(defaultFilterItems == null) {
         defaultFilterItems = new ArrayList<>();
      }
      return defaultFilterItems;
   }

   public String getFeed() {
      return feed;
   }

   public String getIcon() {
      return icon;
   }

   public String getId() {
      return id;
   }

   public String getLike() {
      return like;
   }

   public String getLoginrequired() {
      return loginrequired;
   }

   public String getSearch() {
      return search;
   }

   public String getTab() {
      return tab;
   }

   public String getTitle() {
      return title;
   }

   public String getType() {
      return type;
   }

   public Upload getUpload() {
      return upload;
   }

   public void setButton(Button button) {
      this.button = button;
   }

   public void setCreate(Create create) {
      this.create = create;
   }

   public void setFeed(String feed) {
      this.feed = feed;
   }

   public void setIcon(String icon) {
      this.icon = icon;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setLike(String like) {
      this.like = like;
   }

   public void setLoginrequired(String loginrequired) {
      this.loginrequired = loginrequired;
   }

   public void setSearch(String search) {
      this.search = search;
   }

   public void setTab(String tab) {
      this.tab = tab;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setType(String type) {
      this.type = type;
   }

   public void setUpload(Upload upload) {
      this.upload = upload;
   }

   /**
    * Gives every field a non-null starting value, with empty strings, fresh nested objects and an
    * empty filter list. Parsing then overwrites whatever elements are present.
    */
   public ConfigItem() {
      id = "";
      tab = "";
      type = "";
      title = "";
      icon = "";
      feed = "";
      loginrequired = "";
      upload = new Upload();
      create = new Create();
      like = "";
      search = "";
      button = new Button();
      defaultFilterItems = new ArrayList<>();
   }
}
