/*
 * Root of the app configuration that Simple XML builds from a config document: colors, branding
 * strings, a domain with a resource archive path, optional languages and internal domains, and the
 * list of modules as ConfigItem objects. Lookup helpers scan modules in list order and return the
 * first match ignoring case, or null. getLanguage picks a language by id and falls back to the
 * first listed one. getFullResourceArchiveUrl joins domain and resourceArchive so exactly one
 * slash sits at the join.
 */
package ch.nth.android.apload.common.data.config;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@SuppressLint("ParserError")
@Root(name = "config")
public class Config
      implements Serializable
{
   // MAIN CONSTANTS
   public static final String TYPE_LOGIN = "login";
   public static final String TYPE_SETTINGS = "settings";
   public static final String TYPE_STATIC = "static";

   // MODULE CONSTANTS
   public static final String TYPE_BLOG = "blog";
   public static final String TYPE_CALENDAR = "calendar";
   public static final String TYPE_CONTACT = "contact";
   public static final String TYPE_GALLERY = "gallery";

   /**
    * Optional and without an initializer, so it is null when the document has no counter_url.
    */
   @Element(name = "counter_url", required = false)
   private String counterUrl;

   @Element(required = false)
   public String customer = "";

   /**
    * Required element. It is the base that getFullResourceArchiveUrl prefixes to resourceArchive.
    */
   @Element
   public String domain = "";

   @Element(name = "drawer_icon_color", required = false)
   public String drawerIconColor = "";

   @Element(name = "status_bar_theme_light", required = false)
   public boolean statusBarThemeLight;

   @Element(required = false)
   public String header = "";

   @Element(required = false)
   public String icon = "";
   @Element(name = "icon_color")
   String iconColor = "";

   @ElementList(name = "languages", required = false)
   private List<Language> languages;

   @Element(name = "like_url", required = false)
   public String likeUrl = "";
   @Element(name = "label_color")
   String labelColor = "";

   /**
    * Required list of modules, searched by getModuleById and getModuleByType.
    */
   @ElementList
   public List<ConfigItem> modules = new ArrayList<>();

   @Element(name = "menu_push_number_color", required = false)
   public String menuPushNumberColor;

   @Element(name = "menu_push_badge_color", required = false)
   public String menuPushBadgeColor;

   @Element(name = "menu_auto_open", required = false)
   public boolean menuAutoOpen;

   /**
    * Required, and unlike most strings here it has no empty-string initializer.
    */
   @Element(name = "navbar_color")
   public String navBarColor;

   /**
    * Required archive path, which may be relative or start with a slash. getFullResourceArchiveUrl
    * handles both forms.
    */
   @Element(name = "resource_archive")
   public String resourceArchive = "";

   @Element(required = false)
   public String splash = "";

   @Element(required = false)
   public String title = "";

   /**
    * Each entry is read from a domain element inside internalDomains. The list is null when the
    * wrapper is absent, and the getter returns that null unchanged.
    */
   @ElementList(name = "internalDomains", entry = "domain", required = false)
   private List<String> internalDomains;

   /**
    * Matches on the module type "blog", while the calendar, contact and gallery helpers below
    * match on the module id.
    */
   public ConfigItem getBlogModule() {
      return getModuleByType(TYPE_BLOG);
   }

   public ConfigItem getCalendarModule() {
      return getModuleById(TYPE_CALENDAR);
   }

   public ConfigItem getContactsModule() {
      return getModuleById(TYPE_CONTACT);
   }

   public String getCounterUrl() {
      return counterUrl;
   }

   public String getDomain() {
      return domain;
   }

   public String getDrawerIconColor() {
      return drawerIconColor;
   }

   public String getFullResourceArchiveUrl() {
      String domain = getDomain();
      String resourceArchive = getResourceArchive();
      if(!domain.endsWith("/")) {
         domain += "/";
         if(resourceArchive.startsWith("/")) {
            resourceArchive = resourceArchive.substring(1);
         }
      } else if(resourceArchive.startsWith("/")) {
         resourceArchive = resourceArchive.substring(1);
      }
      return domain + resourceArchive;
   }

   public ConfigItem getGalleryModule() {
      return getModuleById(TYPE_GALLERY);
   }

   public String getHeader() {
      return header;
   }

   public String getIcon() {
      return icon;
   }

   public String getIconColor() {
      return iconColor;
   }

   public List<String> getInternalDomains() {
      return internalDomains;
   }

   public String getLabelColor() {
      return labelColor;
   }

   /**
    * Returns the first language whose id equals the argument ignoring case and whose feed is
    * non-null. If none matches, it returns the first entry. It returns null when the argument is
    * null or empty, or when the list is null or empty. For example, "DE" against ids en and de
    * yields de, and "fr" yields en.
    */
   public Language getLanguage(String language) {
      if(!TextUtils.isEmpty(language) && languages != null) {
         for(Language currentLanguage : languages) {
            if(currentLanguage.getFeed() != null && currentLanguage.getId()
                                                                   .equalsIgnoreCase(language)) {
               return currentLanguage;
            }
         }
         if(languages.size() > 0) {
            return languages.get(0);
         }
      }
      return null;
   }

   public List<Language> getLanguages() {
      return languages;
   }

   public String getLikeUrl() {
      return likeUrl;
   }

   public String getMenuPushBadgeColor() {
      return menuPushBadgeColor;
   }

   public String getMenuPushNumberColor() {
      return menuPushNumberColor;
   }

   /**
    * Compares each module id with equalsIgnoreCase, so a null argument matches nothing and the
    * method returns null.
    */
   public ConfigItem getModuleById(String id) {
      if(modules != null) {
         for(ConfigItem module : modules) {
            if(module.getId()
                     .equalsIgnoreCase(id)) {
               return module;
            }
         }
      }
      return null;
   }

   /**
    * Works like getModuleById but compares the type, returning the first module whose type matches
    * ignoring case.
    */
   public ConfigItem getModuleByType(String type) {
      if(modules != null) {
         for(ConfigItem module : modules) {
            if(module.getType()
                     .equalsIgnoreCase(type)) {
               return module;
            }
         }
      }
      return null;
   }

   public List<ConfigItem> getModules() {
      return modules;
   }

   public String getNavBarColor() {
      return navBarColor;
   }

   public String getResourceArchive() {
      return resourceArchive;
   }

   public String getSplash() {
      return splash;
   }

   public String getTitle() {
      return title;
   }

   public boolean isMenuAutoOpen() {
      return menuAutoOpen;
   }

   public boolean isStatusBarThemeLight() {
      return statusBarThemeLight;
   }

   public void setIcon(String icon) {
      this.icon = icon;
   }

   public void setIconColor(String iconColor) {
      this.iconColor = iconColor;
   }

   public void setTitle(String title) {
      this.title = title;
   }
}
