/*
 * Decides, for each link a WebView tries to open, whether to load it in place, route it to an
 * in-app module, open it in a new web or PDF screen, or hand it to an outside app. Routing uses a
 * WebBundle that gives the main domain, the internal domains and the known module names, and hosts
 * are matched as whole tokens by containsHost. For module links an optional Listener decides
 * first, and the NavigationController is told after it. onPageFinished keeps the cookies of the
 * last finished page so that PDFs on internal domains can be opened with them.
 */
package ch.nth.android.apload.common.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.nth.android.apload.common.NavigationController;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;

import java.util.List;

public class WebAploadClient extends WebViewClient {

    private static final String TAG = WebAploadClient.class.getSimpleName();

    private WebBundle mBundle;
    private Listener  mListener;

    private NavigationController mNavigationController;

    private final Context mContext;

    /**
     * Replaced after each finished page; until then, internal-domain PDF links pass an empty
     * cookie string.
     */
    private String mCookies = "";

    public WebAploadClient(Context context) {
        this.mContext = context;
    }

    public WebAploadClient(Context context, WebBundle bundle) {
        this.mContext = context;
        mBundle = bundle;
    }

    public WebAploadClient(Context context, WebBundle bundle, Listener listener) {
        this.mContext = context;
        mBundle = bundle;
        mListener = listener;
    }

    private static boolean isHostChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.' || c == '-';
    }

    /**
     * True when host occurs in configured with no letter, digit, dot or dash directly before or
     * after it, so one string such as "example.com,other.org" can list several hosts. Example:
     * "example.com" inside "shop.example.com" matches at index 5, but the '.' before it rejects
     * the match; the scan resumes at 6, finds nothing and returns false. "other.org" in the list
     * above follows ',' and ends the string, so the result is true. A null configured or an empty
     * host gives false.
     */
    private static boolean containsHost(String configured, String host) {
        if (configured == null || TextUtils.isEmpty(host)) {
            return false;
        }
        int from = 0;
        int index;
        while ((index = configured.indexOf(host, from)) >= 0) {
            int end = index + host.length();
            if ((index == 0 || !isHostChar(configured.charAt(index - 1)))
                    && (end == configured.length() || !isHostChar(configured.charAt(end)))) {
                return true;
            }
            // Restarting one past the rejected match lets overlapping occurrences still be tried.
            from = index + 1;
        }
        return false;
    }

    /**
     * Stops at the first internal domain entry that contains the host as a whole token.
     */
    private boolean isInternalDomain(WebBundle bundle, String host) {
        boolean isInternalDomain = false;
        for (String domain : bundle.getInternalDomains()) {
            if (containsHost(domain, host)) {
                isInternalDomain = true;
                break;
            }
        }
        return isInternalDomain;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Keeps the cookies for this URL so that later internal-domain PDF links can pass them to
        // the PDF screen.
        mCookies = CookieManager.getInstance().getCookie(url);
        super.onPageFinished(view, url);
    }

    public void setBundle(WebBundle bundle) {
        mBundle = bundle;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setNavigationController(NavigationController navigationController) {
        this.mNavigationController = navigationController;
    }

    /**
     * The API 24 path routes links the same way as the string variant, except that main-domain and
     * internal-domain pages share one rule: redirects load in place and other links open a new
     * WebActivity.
     */
    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            String domain = uri.getHost();
            List<String> segments = uri.getPathSegments();
            if (segments != null && segments.contains("inapp")) {
                if (mBundle != null && containsHost(mBundle.getDomain(), domain)) {
                    String module = null;
                    String subAction = null;
                    if (segments.size() >= 2) {
                        module = segments.get(1);
                        if (segments.size() >= 3) {
                            subAction = segments.get(2);
                        }
                    }
                    if (mBundle.getModules().contains(module)) {
                        if (mListener != null) {
                            // A listener that returns true has handled the link, and the
                            // controller is skipped. Otherwise the controller gets the module and
                            // the sub-action, and the WebView loads nothing either way.
                            if (mListener.onAction(uri)) {
                                return true;
                            }
                        }
                        if (mNavigationController != null) {
                            mNavigationController.navigate(module, subAction);
                        }
                        return true;
                    }
                }
            }
            // PDFs on the main domain open in the PDF screen without cookies; the next check
            // passes mCookies for internal domains.
            if (mBundle != null
                    && !TextUtils.isEmpty(mBundle.getDomain())
                    && containsHost(mBundle.getDomain(), domain)
                    && url.endsWith(".pdf")) {
                Intent intent = AploadPdfActivity.getLaunchIntent(mContext, mBundle.getConfig(), "", url);
                mContext.startActivity(intent);
                return true;
            }

            if (mBundle != null
                    && isInternalDomain(mBundle, domain)
                    && url.endsWith(".pdf")) {
                Intent intent = AploadPdfActivity.getLaunchIntent(mContext, mBundle.getConfig(), "", url, mCookies);
                mContext.startActivity(intent);
                return true;
            }

            // sound is played in the browser
            if (mBundle != null && ((!TextUtils.isEmpty(mBundle.getDomain()) && containsHost(mBundle.getDomain(), domain)) || isInternalDomain(mBundle, domain)) && !url.endsWith(".mp3")) {
                // Returning false lets the WebView follow a server redirect within the same page
                // instead of stacking another WebActivity.
                if (request.isRedirect()) {
                    return false;
                } else {
                    // The new bundle carries only the URL; the new screen's WebFragment builds its
                    // own routing client from the Config passed here.
                    Intent intent = WebActivity.getLaunchIntent(mContext, mBundle.getConfig(), new WebBundle(uri.toString(), ""));
                    mContext.startActivity(intent);
                    return true;
                }
            } else {
                // sound is played in the browser
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Any other host, and every .mp3 link, goes to whichever outside app handles
                // ACTION_VIEW for the URI.
                mContext.startActivity(intent);
                return true;
            }
        } else if (url.startsWith("mail") || url.startsWith("tel") || url.startsWith("sms")) {
            // Only the prefixes "mail", "tel" and "sms" are checked; any other non-http URL falls
            // to WebViewClient's default handling.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * The older path has no redirect information. Main-domain pages other than .mp3 always open a
     * new WebActivity, while internal-domain pages return false and load in place.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            String domain = uri.getHost();
            List<String> segments = uri.getPathSegments();
            if (segments != null && segments.contains("inapp")) {
                if (mBundle != null && containsHost(mBundle.getDomain(), domain)) {
                    String module = null;
                    String subAction = null;
                    if (segments.size() >= 2) {
                        module = segments.get(1);
                        if (segments.size() >= 3) {
                            subAction = segments.get(2);
                        }
                    }
                    if (mBundle.getModules().contains(module)) {
                        if (mListener != null) {
                            if (mListener.onAction(uri)) {
                                return true;
                            }
                        }
                        if (mNavigationController != null) {
                            mNavigationController.navigate(module, subAction);
                        }
                        return true;
                    }
                }
            }

            if (mBundle != null
                    && !TextUtils.isEmpty(mBundle.getDomain())
                    && containsHost(mBundle.getDomain(), domain)
                    && url.endsWith(".pdf")) {
                Intent intent = AploadPdfActivity.getLaunchIntent(mContext, mBundle.getConfig(), "", url);
                mContext.startActivity(intent);
                return true;
            }

            if (mBundle != null
                    && isInternalDomain(mBundle, domain)
                    && url.endsWith(".pdf")) {
                Intent intent = AploadPdfActivity.getLaunchIntent(mContext, mBundle.getConfig(), "", url, mCookies);
                mContext.startActivity(intent);
                return true;
            }

            // sound is played in the browser
            if (mBundle != null && !TextUtils.isEmpty(mBundle.getDomain()) && containsHost(mBundle.getDomain(), domain) && !url.endsWith(".mp3")) {
                Intent intent = WebActivity.getLaunchIntent(mContext, mBundle.getConfig(), new WebBundle(uri.toString(), ""));
                mContext.startActivity(intent);
                return true;
            } else if (mBundle != null && isInternalDomain(mBundle, domain) && !url.endsWith(".mp3")) {
                return false;
            } else {
                // sound is played in the browser
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(intent);
                return true;
            }
        } else if (url.startsWith("mail") || url.startsWith("tel") || url.startsWith("sms")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * onAction returns true when it has handled an in-app module link itself, which stops the call
     * to the NavigationController.
     */
    public interface Listener {
        boolean onAction(Uri data);
    }

}
