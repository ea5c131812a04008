/*
 * One reader comment, read under the nthrss namespace prefix, with author, author email, author
 * web, text and publication date, all optional. The two constructors differ in what they leave
 * unset.
 */
package ch.nth.android.apload.common.data.blog;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(prefix="nthrss")
@Root(name="comment")
public class ChannelItemComment implements Serializable {

	private static final long serialVersionUID = -4850063963159674099L;
	
	@Element(required=false)
	public String author;
	@Element(required=false)
	public String authorEmail;
	@Element(required=false)
	public String authorWeb;
	@Element(required=false)
	public String text;
	@Element(required=false)
	public String pubdate;
	
	/**
	 * Sets every field to "", so the getters of a default-built comment return "" rather than
	 * null.
	 */
	public ChannelItemComment() {
		author = "";
		authorEmail = "";
		authorWeb = "";
		text = "";
		pubdate = "";
	}
	
	/**
	 * Leaves authorEmail and authorWeb null, unlike the no-arg constructor, so callers of
	 * getAuthorEmail or getAuthorWeb must allow for null.
	 */
	public ChannelItemComment(String author, String text, String pubdate) {
		this.author = author;
		this.text = text;
		this.pubdate = pubdate;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getAuthorEmail() {
		return authorEmail;
	}
	
	public String getAuthorWeb() {
		return authorWeb;
	}
	
	public String getPubdate() {
		return pubdate;
	}
	
	public String getText() {
		return text;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}
	
	public void setAuthorWeb(String authorWeb) {
		this.authorWeb = authorWeb;
	}
	
	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
