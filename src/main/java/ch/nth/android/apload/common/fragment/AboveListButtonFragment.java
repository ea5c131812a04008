/*
 * Base fragment that fills a view placed above a list with a button from the configuration and
 * makes it open either a web page or a screen of the main activity. addAboveListButton styles the
 * view from the button's colors and wires a click handler. The handler uses the button URL when
 * one is set, otherwise the link, which is split into a module id and an optional guid and handed
 * to navigate. navigate loads the main activity class by name at runtime and starts it with those
 * ids as extras.
 */
package ch.nth.android.apload.common.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.data.config.Button;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.web.WebActivity;
import ch.nth.android.apload.common.web.WebBundle;

/**
 * Fragment that can show a configured button above a list
 */
public class AboveListButtonFragment extends AploadBaseFragment {

    /**
     * Navigates to the given module
     *
     * @param moduleId
     * @param guid
     */
    private void navigate(String moduleId, String guid) {
        // The main activity is resolved by name at runtime; if the class is not present, the
        // exception is printed and no navigation happens.
        Class mainActivityClass = null;
        try {
            mainActivityClass = Class.forName("ch.nth.android.apload.main.activity.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Navigation is also skipped when the fragment is no longer attached to an activity.
        if (mainActivityClass != null
                && getActivity() != null) {
            Intent intent = new Intent(getActivity(), mainActivityClass);
            intent.putExtra(Extras.EXTRA_MODULE_ID, moduleId);
            intent.putExtra(Extras.EXTRA_GUID, guid);
            // If the main activity is already in the task, the activities above it are finished
            // and the existing instance receives this intent, rather than a new instance being
            // stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            getActivity().startActivity(intent);
        }
    }

    /**
     * Adds the configured button above the list
     */
    protected void addAboveListButton(View aboveListView, ConfigItem configItem, final Config config) {
        TextView text = (TextView) aboveListView.findViewById(R.id.above_list_text);
        // If any of these is missing, the view is left exactly as it was, so it stays in whatever
        // visibility the layout gave it.
        if (text != null
                && configItem != null
                && configItem.getButton() != null
                && configItem.getButton().getLabel() != null
                && getActivity() != null) {
            boolean loginRequired = configItem.getButton().isLoginRequired();
            boolean isAuthorized = Prefs.isAuthorized();
            // A button that needs login stays hidden until Prefs reports the user as authorized;
            // the view's visibility is not touched in that case.
            if (loginRequired && !isAuthorized) {
                // Login is required but the user is not authorized yet
                return;
            }
            final Button button = configItem.getButton();
            aboveListView.setVisibility(View.VISIBLE);
            // Both colors must be strings that Color.parseColor accepts, such as #RRGGBB or
            // #AARRGGBB; other strings throw IllegalArgumentException.
            aboveListView.setBackgroundColor(Color.parseColor(configItem.getButton().getBgColor()));
            text.setText(configItem.getButton().getLabel());
            text.setTextColor(Color.parseColor(configItem.getButton().getLabelColor()));

            // The border drawable is cast to GradientDrawable. Its outline takes the label color
            // and its fill takes the background color, so the button is outlined in its own text
            // color.
            GradientDrawable buttonShape = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.background_button_border);
            if (buttonShape != null) {
                // setStroke takes its width in pixels, so this is 2 px whatever the screen
                // density.
                final int strokeWidth = 2;
                buttonShape.setStroke(strokeWidth, Color.parseColor(button.getLabelColor()));
                buttonShape.setColor(Color.parseColor(button.getBgColor()));
                text.setBackground(buttonShape);
            }

            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-empty URL always wins over the link. When both are empty, the click
                    // does nothing.
                    if (!TextUtils.isEmpty(button.getUrl())) {
                        // The button URL is appended to the configured domain's path without
                        // re-encoding. For example, a domain path of /app and a url of news/1 give
                        // /app/news/1.
                        Uri uri = Uri.parse(config.getDomain())
                                .buildUpon()
                                .appendEncodedPath(button.getUrl())
                                .build();
                        WebBundle.Builder bundleBuilder = Utils.getDefaultWebBundleBuilder(config);
                        bundleBuilder.buildUpon()
                                .setTitle(button.getLabel())
                                .setDomain(config.getDomain())
                                .setUri(uri.toString());
                        Intent intent = WebActivity.getLaunchIntent(getActivity(),
                                config,
                                bundleBuilder.build());
                        startActivity(intent);
                    } else if (!TextUtils.isEmpty(button.getLink())) {
                        // The link is either "moduleId/guid" or "moduleId". For example, "news/42"
                        // opens item 42 of module news, and "news/" also opens the module because
                        // split drops trailing empty parts. "/42" yields an empty module id and
                        // does nothing, and links with more than one slash are ignored.
                        String[] responseLinks = button.getLink().split("/");
                        if (responseLinks.length == 2) {
                            // Navigate to item (detail page)
                            String moduleId = responseLinks[0];
                            String guid = responseLinks[1];
                            if (!TextUtils.isEmpty(moduleId) && !TextUtils.isEmpty(guid)) {
                                navigate(moduleId, guid);
                            }
                        } else if (responseLinks.length == 1) {
                            // Navigate to module
                            String moduleId = responseLinks[0];
                            if (!TextUtils.isEmpty(moduleId)) {
                                // An empty guid asks the main activity for the module itself
                                // rather than one of its items.
                                navigate(moduleId, "");
                            }
                        }
                    }
                }
            });
        }
    }
}
