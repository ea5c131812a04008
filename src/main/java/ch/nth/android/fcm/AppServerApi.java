/*
 * Turns each action's params object into a Hauler HurlRequest, with one static factory per server
 * action. Every factory reads the URL, headers, body and method from the params. When the params
 * carry no method, it substitutes a fixed default. It also switches off both cache-on-success and
 * cache fallback on the builder. The call classes obtain their request here and hand it to
 * Hauler.get.
 */
package ch.nth.android.fcm;

import android.text.TextUtils;

import ch.nth.networking.hauler.HurlRequest;
import ch.nth.networking.hauler.Request;

import java.util.Map;

class AppServerApi {

    static Request getAddCategoryRequest(CategoryParams params) {
        String url = params.getFinalUrl();
        Map<String, String> headers = params.getRequestHeaders();
        String body = params.getPostBody();
        String method = params.getRequestMethod();

        // A null or empty method falls back to POST, but a method set on the params always wins;
        // for example, setRequestMethod("PUT") produces a PUT here.
        if (TextUtils.isEmpty(method)) {
            method = "POST";
        }

        // The body passed on is null when the params hold no custom body parameters, since
        // getPostBody returns null in that case.
        return new HurlRequest.Builder()
                .setUrl(url)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .setRequestMethod(method)
                .addHeaders(headers)
                .setBody(body)
                .build();
    }

    static Request getBadgesRequest(BadgesInfoParams params) {
        String url = params.getFinalUrl();
        Map<String, String> headers = params.getRequestHeaders();
        String body = params.getPostBody();
        String method = params.getRequestMethod();

        // Defaults to GET for the badge lookup, yet a body is still attached if custom body
        // parameters were added.
        if (TextUtils.isEmpty(method)) {
            method = "GET";
        }

        return new HurlRequest.Builder()
                .setUrl(url)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .setRequestMethod(method)
                .addHeaders(headers)
                .setBody(body)
                .build();
    }

    static Request getChangeLanguageRequest(ChangeLanguageParams params) {
        String url = params.getFinalUrl();
        Map<String, String> headers = params.getRequestHeaders();
        String body = params.getPostBody();
        String method = params.getRequestMethod();

        // Defaults to PUT when the language params carry no method.
        if (TextUtils.isEmpty(method)) {
            method = "PUT";
        }

        return new HurlRequest.Builder()
                .setUrl(url)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .setRequestMethod(method)
                .addHeaders(headers)
                .setBody(body)
                .build();
    }

    static Request getDeleteCategoryRequest(CategoryParams params) {
        String url = params.getFinalUrl();
        Map<String, String> headers = params.getRequestHeaders();
        String body = params.getPostBody();
        String method = params.getRequestMethod();

        // Takes the same CategoryParams type as the add request and builds the same URL, so the
        // default DELETE method is the only thing telling the two apart unless the caller
        // overrides it.
        if (TextUtils.isEmpty(method)) {
            method = "DELETE";
        }

        return new HurlRequest.Builder()
                .setUrl(url)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .setRequestMethod(method)
                .addHeaders(headers)
                .setBody(body)
                .build();
    }

    static Request getRegisterRequest(RegisterParams params) {
        // Unlike the other factories, this one uses the raw app server URL, with no token or
        // category query parameters appended.
        String url = params.getAppServerUrl();
        Map<String, String> headers = params.getRequestHeaders();
        String body = params.getPostBody();
        String method = params.getRequestMethod();

        if (TextUtils.isEmpty(method)) {
            method = "POST";
        }

        return new HurlRequest.Builder()
                .setUrl(url)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .setRequestMethod(method)
                .addHeaders(headers)
                .setBody(body)
                .build();
    }

    static Request getResetBadgeRequest(ResetBadgeParams params) {
        String url = params.getFinalUrl();
        Map<String, String> headers = params.getRequestHeaders();
        String body = params.getPostBody();
        String method = params.getRequestMethod();

        // Defaults to PUT, the same default as the language change request.
        if (TextUtils.isEmpty(method)) {
            method = "PUT";
        }

        return new HurlRequest.Builder()
                .setUrl(url)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .setRequestMethod(method)
                .addHeaders(headers)
                .setBody(body)
                .build();
    }
}
