/*
 * Plain serializable bean that Simple XML fills from a button element. The label and the two
 * colors are required, while the login flag, url and link are optional. Its getters and setters
 * only read and write the public fields, which stay directly accessible as well.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "button")
public class Button
      implements Serializable
{
   @Element
   public String label;

   @Element(name = "bg_color")
   public String bgColor;

   @Element(name = "label_color")
   public String labelColor;

   /**
    * When the element is absent the flag keeps the Java default false. A Button made by the no-arg
    * ConfigItem constructor starts with every string null.
    */
   @Element(name = "loginrequired", required = false)
   public boolean loginRequired;
   
   /**
    * The url and link elements are both optional and stay null when missing, so callers must check
    * before use.
    */
   @Element(required = false)
   public String url;

   @Element(required = false)
   public String link;


   public String getBgColor() {
      return bgColor;
   }

   public String getLabel() {
      return label;
   }

   public String getLabelColor() {
      return labelColor;
   }

   public String getLink() {
      return link;
   }

   public String getUrl() {
      return url;
   }

   public boolean isLoginRequired() {
      return loginRequired;
   }

   public void setBgColor(String bgColor) {
      this.bgColor = bgColor;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setLabelColor(String labelColor) {
      this.labelColor = labelColor;
   }

   public void setLink(String link) {
      this.link = link;
   }

   public void setLoginRequired(boolean loginRequired) {
      this.loginRequired = loginRequired;
   }

   public void setUrl(String url) {
      this.url = url;
   }
}
