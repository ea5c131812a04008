/*
 * Models one feed item: text fields that default to "", a button, enclosure attachments listed
 * inline, comments under the nthrss prefix and a list of extra properties. The helper methods scan
 * the enclosures in list order and classify each one by whether its type contains "pdf", "image"
 * or "video", so a type such as "application/pdf" or "image/jpeg" is enough. They drive counts,
 * media checks and lookups of the PDF url, PDF title and thumbnail.
 */
package ch.nth.android.apload.common.data.blog;

import ch.nth.android.apload.common.data.calendar.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name="item")
public class ChannelItem implements Serializable {

	private static final long serialVersionUID = -5272962729475982336L;
	@Element(required=false)
	public String guid = "";
	@Element(name="public", required=false)
	public String publicStr = "";
	@Element(required=false)
	public String pubDate = "";
	@Element(required=false)
	public String title = "";
	@Element(required=false)
	public String link = "";
	@Element(required=false)
	public String likes = "";
	@Element(required=false)
	public String subtitle = "";
	@Element(required=false)
	public String upload = "";
	@Element(required=false)
	public String confirm = "";
	@Element(required=false)
	public String description = "";
	@Element(required=false)
	public ChannelItemButton button = new ChannelItemButton();
	@ElementList(entry="enclosure", inline=true, required=false)
	public List<ChannelItemEnclosure> enclosure = new ArrayList<ChannelItemEnclosure>();
	@ElementList(required=false)
	@Namespace(prefix="nthrss")
	public List<ChannelItemComment> comments = new ArrayList<ChannelItemComment>();
	@Element(required=false)
	public String likeEnabled = "";
	@ElementList(required=false)
	public List<Property> additional;
	
	public boolean containsPdf() {
		if(enclosure != null) {
			for(int i=0; i<enclosure.size(); i++) {
				if(enclosure.get(i).getType().contains("pdf")) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean containsVideo() {
		if(enclosure != null) {
			for(int i=0; i<enclosure.size(); i++) {
				if(enclosure.get(i).getType().contains("video")) {
					return true;
				}
			}
		}
		return false;
	}
	
	public List<Property> getAdditional() {
		// Creates and keeps an empty list on first call, so callers may add to the returned list
		// and later calls see those additions.
		if(additional==null) {
			additional = new ArrayList<Property>();
		}
		return additional;
	}
	
	public ChannelItemButton getButton() {
		return button;
	}
	
	public List<ChannelItemComment> getComments() {
		return comments;
	}
	
	public String getConfirm() {
		return confirm;
	}
	
	public String getDescription() {
		return description;
	}
	
	public List<ChannelItemEnclosure> getEnclosure() {
		return enclosure;
	}
	
	public String getGuid() {
		return guid;
	}
	
	/**
	 * Each enclosure counts at most once, even if its type contains both words; types image/jpeg,
	 * video/mp4 and application/pdf give 2.
	 */
	public int getImageAndVideoCount() {
		int cnt = 0;
		if(enclosure != null) {
			for(int i=0; i<enclosure.size(); i++) {
				if(enclosure.get(i).getType().contains("image") || enclosure.get(i).getType().contains("video")) {
					cnt++;
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Counts enclosures whose type contains "image"; a null enclosure list gives 0.
	 */
	public int getImageCount() {
		int cnt = 0;
		if(enclosure != null) {
			for(int i=0; i<enclosure.size(); i++) {
				if(enclosure.get(i).getType().contains("image")) {
					cnt++;
				}
			}
		}
		return cnt;
	}
	
	public String getLikeEnabled() {
		return likeEnabled;
	}
	
	public String getLikes() {
		return likes;
	}

	public String getLink() {
		return link;
	}
	
	/**
	 * Returns the title property of the enclosure that getPdfUrl takes, or an empty string when
	 * it has none.
	 */
	public String getPdfTitle() {
		if(enclosure != null) {
			Iterator<ChannelItemEnclosure> itr = enclosure.iterator();
			while(itr.hasNext()) {
				ChannelItemEnclosure currentEnclosure = itr.next();
				if(!currentEnclosure.getType().contains("pdf")) {
					continue;
				}
				Map<String, String> props = currentEnclosure.getProperties();
				// Scans the entries for the exact key "title" and returns its raw value, without
				// the HTML conversion that ChannelItemEnclosure.getProperty applies.
				for(Map.Entry<String, String> currentEntry : props.entrySet()) {
					if(currentEntry.getKey().equals("title")) {
						return currentEntry.getValue();
					}
				}
				// Stops after the first pdf enclosure, so a title on a later pdf enclosure is
				// never returned and "" comes back instead.
				break;
			}
		}
		return "";
	}
	
	/**
	 * Takes the first enclosure whose type contains "pdf".
	 */
	public String getPdfUrl() {
		// Gives "" when enclosure is null or no type contains "pdf".
		if(enclosure != null) {
			for(int i=0; i<enclosure.size(); i++) {
				if(enclosure.get(i).getType().contains("pdf")) {
					return enclosure.get(i).getUrl();
				}
			}
		}
		return "";
	}
	
	public String getPubDate() {
		return pubDate;
	}
	
	public String getPublicStr() {
		return publicStr;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	/**
	 * Returns the first "thumburl" property found across all enclosures of any type, in list
	 * order, or null when none has one, unlike the "" fallbacks used for the PDF lookups.
	 */
	public String getThumbUrl() {
		if(enclosure != null) {
			Iterator<ChannelItemEnclosure> itr = enclosure.iterator();
			while(itr.hasNext()) {
				ChannelItemEnclosure currentEnclosure = itr.next();
				Map<String, String> props = currentEnclosure.getProperties();
				for(Map.Entry<String, String> currentEntry : props.entrySet()) {
					if(currentEntry.getKey().equals("thumburl")) {
						return currentEntry.getValue();
					}
				}
			}
		}
		return null;
	}
	
	public String getTitle() {
		return title;
	}

	public String getUpload() {
		return upload;
	}
	
	/**
	 * True only when at least one type contains "video" and none contains "image": video plus pdf
	 * gives true, video plus image gives false, and an empty or null list gives false.
	 */
	public boolean isOnlyVideo() {
		int cntImages = 0;
		boolean containsVideo = false;
		if(enclosure != null) {
			for(int i=0; i<enclosure.size(); i++) {
				if(enclosure.get(i).getType().contains("image")) {
					cntImages++;
				}
				if(enclosure.get(i).getType().contains("video")) {
					containsVideo = true;
				}
			}
		}
		return cntImages==0 && containsVideo;
	}
	
	public void setButton(ChannelItemButton button) {
		this.button = button;
	}
	
	public void setComments(List<ChannelItemComment> comments) {
		this.comments = comments;
	}

	public void setConfirm(String confirm) {
		this.confirm = confirm;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnclosure(List<ChannelItemEnclosure> enclosure) {
		this.enclosure = enclosure;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setLikeEnabled(String likeEnabled) {
		this.likeEnabled = likeEnabled;
	}
	
	public void setLikes(String likes) {
		this.likes = likes;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
	
	public void setPublicStr(String publicStr) {
		this.publicStr = publicStr;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpload(String upload) {
		this.upload = upload;
	}
}
