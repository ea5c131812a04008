/*
 * Describes a button attached to an item: its label, background and label colors, a position, an
 * optional link and url, and a status. Label, bg_color, label_color, position and status are
 * required by the Simple XML annotations, so an item whose button lacks one of them fails to
 * parse. Only link and url may be absent.
 */
package ch.nth.android.apload.common.data.blog;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name="button")
public class ChannelItemButton implements Serializable {

	/**
	 * Named string values for position; nothing in this class checks the position field against
	 * them.
	 */
	public static final String POSITION_NONE = "none";
	public static final String POSITION_TOP = "top";
	public static final String POSITION_BOTTOM = "bottom";
	public static final String POSITION_BOTH = "both";
	/**
	 * Named string codes for status, stored as strings rather than numbers and never checked
	 * against the status field in this class.
	 */
	public static final String STATUS_TIME = "0";
	public static final String STATUS_OK = "1";
	public static final String STATUS_NOK = "2";
	public static final String NO_STATUS = "";
	
	@Element
	public String label;
	@Element(name="bg_color")
	public String bgColor;
	@Element(name="label_color")
	public String labelColor;
	@Element(name="position")
	public String position;
	@Element(required=false)
	public String link;
	/**
	 * Optional, like link, so it stays null when the element is absent.
	 */
	@Element(required=false)
	public String url;
	@Element
	public String status;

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
	
	public String getPosition() {
		return position;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getUrl() {
		return url;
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
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
