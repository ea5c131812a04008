/*
 * Root of a parsed feed: an optional title plus item elements listed inline, each mapped to a
 * ChannelItem. Both fields start non-null, so an absent title reads as "" and absent items as an
 * empty list.
 */
package ch.nth.android.apload.common.data.blog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Channel implements Serializable {

	private static final long serialVersionUID = -3511722507856572180L;
	@Element(required=false)
	public String title = "";
	@ElementList(inline=true, required=false)
	public List<ChannelItem> items = new ArrayList<ChannelItem>();
	
	public List<ChannelItem> getItems() {
		return items;
	}
	
	/**
	 * Index of the first item whose guid matches ignoring case, for example "B2" against guids
	 * "a1" and "b2" gives 1; gives -1 when nothing matches or items is null.
	 */
	public int getPositionForGuid(String itemGuid) {
		if(items != null) {
			for(int i=0; i<items.size(); i++) {
				if(items.get(i).guid.equalsIgnoreCase(itemGuid)) {
					return i;
				}
			}
		}
		return -1;
	}

	public String getTitle() {
		return title;
	}

	public void setItems(List<ChannelItem> items) {
		this.items = items;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
