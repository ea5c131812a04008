/*
 * Maps a "post" element with Simple XML to describe the fields of a post-creation form: title, id,
 * name, message and image, each an optional child element. Every child is read into its own nested
 * class, and all five nested classes have the same shape: two string attributes, type and
 * mandatory, that default to empty and have only getters, so their values come from XML reading. A
 * new instance holds non-null id, name, message and image objects, while title stays null until it
 * is set or read, so callers of getTitle must allow for null.
 */
package ch.nth.android.apload.common.data.config;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "post")
public class PostCreate implements Serializable {

    /**
     * Fixed serial id; changing it stops earlier serialized instances from deserializing, and each
     * nested class keeps its own id for the same reason.
     */
    private static final long serialVersionUID = -2713404032881832307L;

    /**
     * Unlike the other four fields this one has no initializer, so it is the one child that can be
     * null on a fresh instance.
     */
    @Element(required = false)
    public Title title;

    @Element(required = false)
    public Id id = new Id();

    @Element(required = false)
    public Name name = new Name();

    @Element(required = false)
    public Message message = new Message();

    @Element(required = false)
    public Image image;

    public PostCreate(){
        this.name = new Name();
        this.image = new Image();
    }

    public Id getId() {
        return this.id;
    }

    public Image getImage() {
        return this.image;
    }

    public Message getMessage() {
        return this.message;
    }

    public Name getName() {
        return this.name;
    }

    public Title getTitle() {
        return this.title;
    }

    public void setId(Id id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    @Element(name = "name")
    public static class Name implements Serializable {

        private static final long serialVersionUID = -5707532696683127591L;

        @Attribute(name = "type")
        private String type = "";

        @Attribute(name = "mandatory")
        private String mandatory = "";

        public String getMandatory() {
            return this.mandatory;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * Same shape and reading rules as Name, bound to the message element.
     */
    @Element(name = "message")
    public static class Message implements Serializable {

        private static final long serialVersionUID = 1774793206230547299L;

        @Attribute(name = "type")
        private String type = "";

        @Attribute(name = "mandatory")
        private String mandatory = "";

        public String getMandatory() {
            return this.mandatory;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * Same shape and reading rules as Name, bound to the id element.
     */
    @Element(name = "id")
    public static class Id implements Serializable {

        private static final long serialVersionUID = 5675906429285670550L;

        @Attribute(name = "type")
        private String type = "";

        @Attribute(name = "mandatory")
        private String mandatory = "";

        public String getMandatory() {
            return this.mandatory;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * Same shape and reading rules as Name, bound to the image element.
     */
    @Element(name = "image")
    public static class Image implements Serializable {

        private static final long serialVersionUID = -4573659865827015096L;

        @Attribute(name = "type")
        private String type = "";

        @Attribute(name = "mandatory")
        private String mandatory = "";

        public String getMandatory() {
            return this.mandatory;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * Same shape and reading rules as Name, bound to the title element.
     */
    @Element(name = "title")
    public static class Title implements Serializable {

        private static final long serialVersionUID = 2037680555353470866L;

        @Attribute(name = "type")
        private String type = "";

        @Attribute(name = "mandatory")
        private String mandatory = "";

        public String getMandatory() {
            return this.mandatory;
        }

        public String getType() {
            return this.type;
        }
    }
}
