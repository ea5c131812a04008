/*
 * One attachment of an item: a required type attribute, an optional id, a url, and a map of named
 * properties. ChannelItem reads the type to classify the attachment and the properties to find
 * titles and thumbnails. The properties come from property entries listed inline under the nthrss
 * prefix.
 */
package ch.nth.android.apload.common.data.blog;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Namespace;

public class ChannelItemEnclosure implements Serializable {

	private static final long serialVersionUID = 2550831835046655111L;
	@Attribute(required=false)
	public String id;
	@Attribute
	public String type = "";
	@Attribute(required=false)
	public String url = "";
	/**
	 * Each property entry carries its key in a key attribute and its value as the entry text.
	 */
	@ElementMap(attribute=true, entry="property", key="key", inline=true, required=false)
	@Namespace(prefix="nthrss")
	public Map<String, String> properties = new HashMap<String, String>();
	
	/**
	 * Returns the text after the last slash, for example "docs/report.pdf" gives "report.pdf"; a
	 * url without a slash, or ending in one, gives "".
	 */
	public String getFileNameFromUrl() {
		String filename = "";
		int lastSlash = url.lastIndexOf("/");
		if(lastSlash >= 0 && lastSlash < url.length()) {
			filename = url.substring(lastSlash+1);
		}
		return filename;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Looks for an exact key match; a non-empty value goes through Html.fromHtml, so "a &amp; b"
	 * comes back as "a & b", while an empty value or a missing key gives null.
	 */
	public String getProperty(String keyString) {
		for(HashMap.Entry<String, String> currentEntry : properties.entrySet()) {
			if(currentEntry.getKey().equals(keyString)) {
				String value = currentEntry.getValue();
				if(!TextUtils.isEmpty(value)) {
					return Html.fromHtml(value).toString();
				} else {
					return null;
				}
			}
		}
		return null;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public String getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
