/*
 * Carries what a web screen needs: the start URL, a title, the main domain, internal domains,
 * in-app module names and a Config. It moves between components in two forms: a Parcel, which
 * keeps every field, and a flat Bundle of extras through toBundle and fromBundle, which leaves the
 * Config out. The Builder collects the same fields and passes them to the full constructor.
 */
package ch.nth.android.apload.common.web;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ch.nth.android.apload.common.data.config.Config;

import java.util.ArrayList;

public class WebBundle implements Parcelable {

    /**
     * These are the keys of the flat Bundle form; the single main domain is stored under the
     * "domains" key.
     */
    private static final String EXTRA_URI             = "uri";
    private static final String EXTRA_TITLE           = "title";
    private static final String EXTRA_DOMAINS         = "domains";
    private static final String EXTRA_INTERNAL_DOMAINS = "internalDomains";
    private static final String EXTRA_MODULES         = "modules";

    public static final Creator<WebBundle> CREATOR = new Creator<WebBundle>() {
        @Override
        public WebBundle createFromParcel(Parcel in) {
            return new WebBundle(in);
        }

        @Override
        public WebBundle[] newArray(int size) {
            return new WebBundle[size];
        }
    };

    private String            uri;
    private String            title;
    private String            domain;
    private ArrayList<String> internalDomains;
    private ArrayList<String> modules;
    private Config config;

    public WebBundle() {
        internalDomains = new ArrayList<>();
        modules = new ArrayList<>();
    }

    /**
     * Fields are read in the exact order writeToParcel wrote them. A list is read only when its
     * marker byte is 1, so a list written as null comes back null rather than empty.
     */
    protected WebBundle(Parcel in) {
        uri = in.readString();
        title = in.readString();
        domain = in.readString();
        if (in.readByte() == 0x01) {
            internalDomains = new ArrayList<>();
            in.readList(internalDomains, String.class.getClassLoader());
        } else {
            internalDomains = null;
        }
        if (in.readByte() == 0x01) {
            modules = new ArrayList<>();
            in.readList(modules, String.class.getClassLoader());
        } else {
            modules = null;
        }
        config = (Config) in.readSerializable();
    }

    /**
     * Leaves domain and config null and the lists empty, so a client using this bundle treats no
     * host as a main or internal domain.
     */
    public WebBundle(String uri, String title) {
        this.uri = uri;
        this.title = title;
        internalDomains = new ArrayList<>();
        modules = new ArrayList<>();
    }

    /**
     * The given modules list itself is kept, not a copy, so later changes by the caller show
     * through.
     */
    public WebBundle(String uri, String title, String domain, ArrayList<String> modules) {
        this.uri = uri;
        this.title = title;
        this.domain = domain;
        this.internalDomains = new ArrayList<>();
        this.modules = modules;
    }

    public WebBundle(String uri, String title, String domain, ArrayList<String> modules, Config config) {
        this.uri = uri;
        this.title = title;
        this.domain = domain;
        this.internalDomains = new ArrayList<>();
        this.modules = modules;
        this.config = config;
    }

    public WebBundle(String uri, String title, String domain, ArrayList<String> internalDomains, ArrayList<String> modules, Config config) {
        this.uri = uri;
        this.title = title;
        this.domain = domain;
        this.internalDomains = internalDomains;
        this.modules = modules;
        this.config = config;
    }

    /**
     * Rebuilds every field except config, which stays null. A list whose key is missing comes back
     * null from getStringArrayList.
     */
    public static WebBundle fromBundle(Bundle bundle) {
        WebBundle webBundle = new WebBundle();

        webBundle.uri = bundle.getString(EXTRA_URI);
        webBundle.title = bundle.getString(EXTRA_TITLE);
        webBundle.domain = bundle.getString(EXTRA_DOMAINS);
        webBundle.internalDomains = bundle.getStringArrayList(EXTRA_INTERNAL_DOMAINS);
        webBundle.modules = bundle.getStringArrayList(EXTRA_MODULES);

        return webBundle;
    }

    /**
     * Each argument goes under its own key, and null values are stored as null.
     */
    public static Bundle toBundle(String uri, String title, String domainsName, ArrayList<String> domainsInternal, ArrayList<String> modules) {
        Bundle bundle = new Bundle();

        bundle.putString(EXTRA_URI, uri);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_DOMAINS, domainsName);
        bundle.putStringArrayList(EXTRA_INTERNAL_DOMAINS, domainsInternal);
        bundle.putStringArrayList(EXTRA_MODULES, modules);

        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Config getConfig() {
        return config;
    }

    public String getDomain() {
        return domain;
    }

    public ArrayList<String> getInternalDomains() {
        return internalDomains;
    }

    public ArrayList<String> getModules() {
        return modules;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Flattens this bundle through the static overload; config is not included.
     */
    public Bundle toBundle() {
        return toBundle(uri, title, domain, internalDomains, modules);
    }

    /**
     * Writes a marker byte before each list, 0 for null and 1 for present, followed by the list.
     * The Parcel constructor relies on this order and on these markers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(domain);
        if (internalDomains == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(internalDomains);
        }
        if (modules == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(modules);
        }
        dest.writeSerializable(config);
    }

    /**
     * Both lists start empty, so bundles built without addInternalDomain or addModule get empty
     * lists rather than null.
     */
    public static class Builder {

        private String            uri;
        private String            title;
        private String            domain;
        private ArrayList<String> internalDomains = new ArrayList<>();
        private ArrayList<String> modules         = new ArrayList<>();
        private Config            config;

        public Builder addInternalDomain(String domain) {
            internalDomains.add(domain);
            return this;
        }

        public Builder addModule(String moduleName) {
            modules.add(moduleName);
            return this;
        }

        /**
         * The built bundle holds the builder's own list objects, so items added to the builder
         * later also appear in bundles already built.
         */
        public WebBundle build() {
            return new WebBundle(uri, title, domain, internalDomains, modules, config);
        }

        /**
         * Returns this same builder, not a copy.
         */
        public Builder buildUpon() {
            return this;
        }

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }
    }

}
