/*
 * Stand-in for the content and push servers: the feeds (data/*.xml) held as DOM documents in
 * memory; comments, likes, new items, uploaded images and event subscriptions change them.
 */
package ch.nth.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Feeds {

    /** Feed names: data/<name>.xml, served at xml/feeds/<name>.xml. Blog feeds are named after their module id. */
    static final String[] NAMES = {"news", "members", "gallery", "events", "contacts"};

    private final String base;
    private final Map<String, Document> docs = new LinkedHashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private int counter;

    Feeds(String base) throws Exception {
        this.base = base;
        for (String name : NAMES) {
            byte[] xml = ServerStandIn.data(name + ".xml").replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            docs.put(name, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)));
        }
        for (Element item : items(docs.get("events"))) {
            Element subscribers = child(item, "subscribers");
            if (subscribers != null) {
                for (String user : subscribers.getTextContent().trim().split("[,\\s]+")) {
                    if (!user.isEmpty()) {
                        subscribers(user).add(guid(item));
                    }
                }
                item.removeChild(subscribers);
            }
        }
    }

    synchronized boolean has(String name) {
        return docs.containsKey(name);
    }

    /** The feed as XML; a logged-in user also gets eventSubscribed on events that take registrations. */
    synchronized String xml(String name, String user) throws Exception {
        Document doc = docs.get(name);
        if ("events".equals(name) && user != null) {
            doc = (Document) doc.cloneNode(true);
            for (Element item : items(doc)) {
                Element uploader = child(item, "uploader");
                if (uploader != null && !uploader.getTextContent().isBlank()) {
                    add(item, "nthrss:eventSubscribed", String.valueOf(subscribers(user).contains(guid(item))));
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    synchronized boolean addComment(String guid, String author, String email, String web, String text) {
        Element item = item(guid);
        if (item == null) {
            return false;
        }
        Element comments = child(item, "nthrss:comments");
        if (comments == null) {
            comments = add(item, "nthrss:comments", null);
        }
        Element comment = add(comments, "nthrss:comment", null);
        String[] fields = {"author", author, "authorEmail", email, "authorWeb", web, "text", text, "pubdate", now()};
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null && !fields[i + 1].isEmpty()) {
                add(comment, fields[i], fields[i + 1]); // empty elements would read as null
            }
        }
        return true;
    }

    /** Raises the item's likes, or with an image id that enclosure's "likes" property. */
    synchronized boolean like(String guid, String imageId) {
        Element item = item(guid);
        if (item == null) {
            return false;
        }
        if (imageId == null || imageId.isEmpty()) {
            Element likes = child(item, "likes");
            if (likes == null) {
                likes = add(item, "likes", "0");
            }
            likes.setTextContent(String.valueOf(number(likes) + 1));
            return true;
        }
        Element likes = imageLikes(item, imageId, true);
        if (likes == null) {
            return false;
        }
        likes.setTextContent(String.valueOf(number(likes) + 1));
        return true;
    }

    /** Adds an item at the top of a blog feed and returns its guid. */
    synchronized String addItem(String feed, String title, String text, String region, String author, List<String> images) {
        Document doc = docs.get(feed);
        String guid = feed + "-new-" + (++counter);
        Element item = doc.createElement("item");
        Element channel = child(doc.getDocumentElement(), "channel");
        List<Element> existing = items(doc);
        channel.insertBefore(item, existing.isEmpty() ? null : existing.get(0));
        add(item, "guid", guid);
        add(item, "title", title);
        add(item, "subtitle", author);
        add(item, "pubDate", now());
        add(item, "link", base + feed + "/" + guid);
        add(item, "public", "True");
        add(item, "likes", "0");
        add(item, "likeEnabled", "True");
        add(item, "upload", "True");
        add(item, "confirm", "False");
        add(item, "description", null).appendChild(doc.createCDATASection("<p>" + text + "</p>"));
        for (String url : images) {
            addEnclosure(item, url, "image/jpeg");
        }
        if (region != null && !region.isEmpty()) {
            Element property = add(add(item, "additional", null), "property", null);
            add(property, "key", "region");
            add(property, "display", "True");
            add(property, "type", "text");
            add(property, "value", region);
        }
        return guid;
    }

    synchronized boolean addImage(String guid, String url, String type) {
        Element item = item(guid);
        if (item == null) {
            return false;
        }
        addEnclosure(item, url, type);
        return true;
    }

    synchronized boolean isEvent(String guid) {
        for (Element item : items(docs.get("events"))) {
            if (guid.equals(guid(item))) {
                return true;
            }
        }
        return false;
    }

    synchronized void subscribe(String user, String guid, boolean on) {
        if (on) {
            subscribers(user).add(guid);
        } else {
            subscribers(user).remove(guid);
        }
    }

    synchronized Set<String> subscriptions(String user) {
        return Set.copyOf(subscribers(user));
    }

    private Set<String> subscribers(String user) {
        return subscriptions.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    synchronized List<String> comments(String guid) {
        List<String> texts = new ArrayList<>();
        Element item = item(guid);
        Element comments = item == null ? null : child(item, "nthrss:comments");
        if (comments != null) {
            NodeList list = comments.getElementsByTagName("text");
            for (int i = 0; i < list.getLength(); i++) {
                texts.add(list.item(i).getTextContent());
            }
        }
        return texts;
    }

    /** Likes of the item, or of one of its images; -1 when unknown. */
    synchronized int likes(String guid, String imageId) {
        Element item = item(guid);
        if (item == null) {
            return -1;
        }
        Element likes = imageId == null ? child(item, "likes") : imageLikes(item, imageId, false);
        return likes == null ? -1 : number(likes);
    }

    private void addEnclosure(Element item, String url, String type) {
        Element enclosure = add(item, "enclosure", null);
        enclosure.setAttribute("type", type);
        enclosure.setAttribute("url", url);
        enclosure.setAttribute("id", "up-" + (++counter));
        property(enclosure, "thumburl").setTextContent(url);
        property(enclosure, "title").setTextContent("Upload");
        property(enclosure, "likes").setTextContent("0");
    }

    private Element imageLikes(Element item, String imageId, boolean create) {
        for (Element enclosure : children(item, "enclosure")) {
            if (imageId.equals(enclosure.getAttribute("id"))) {
                for (Element property : children(enclosure, "nthrss:property")) {
                    if ("likes".equals(property.getAttribute("key"))) {
                        return property;
                    }
                }
                return create ? property(enclosure, "likes") : null;
            }
        }
        return null;
    }

    private static Element property(Element enclosure, String key) {
        Element property = add(enclosure, "nthrss:property", "0");
        property.setAttribute("key", key);
        return property;
    }

    /** The item with this guid in any feed, or null. */
    private Element item(String guid) {
        for (Document doc : docs.values()) {
            for (Element item : items(doc)) {
                if (guid != null && guid.equals(guid(item))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static List<Element> items(Document doc) {
        List<Element> items = new ArrayList<>();
        NodeList list = doc.getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            items.add((Element) list.item(i));
        }
        return items;
    }

    private static String guid(Element item) {
        Element guid = child(item, "guid");
        return guid == null ? null : guid.getTextContent().trim();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static Element add(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static int number(Element element) {
        try {
            return Integer.parseInt(element.getTextContent().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
