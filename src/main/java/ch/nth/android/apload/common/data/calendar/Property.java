/*
 * Maps one property element of an item's additional list: key, display label, type, value, and two
 * colours read from bg_color and label_color. Each field is optional and stays null when absent.
 */
package ch.nth.android.apload.common.data.calendar;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name="property")
public class Property implements Serializable {

	@Element(required = false)
	public String key;
	
	@Element(required = false)
	public String display;
	
	@Element(required = false)
	public String type;
	
	@Element(required = false)
	public String value;

	@Element(name = "bg_color", required = false)
	public String backgroundColor;

	@Element(name = "label_color", required = false)
	public String labelColor;
}
