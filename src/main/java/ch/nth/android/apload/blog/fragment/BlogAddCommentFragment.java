/*
 * Builds a comment form from the post fields of the configuration item it is given, checks the
 * input and sends it through the provider. newInstance packs the config, config item and channel
 * item into arguments, and onCreate reads them back. onCreateView styles the send button and calls
 * createViews, which inflates one labelled input per visible field and records in mValidatorMap
 * whether each one is mandatory. The map's keys double as view tags, so isValidForm and
 * getFormParams find each input again with findViewWithTag. Tapping send shows progress, validates
 * the form and posts the collected params; a non-empty reply shows a translated toast and finishes
 * the activity with RESULT_OK.
 */
package ch.nth.android.apload.blog.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.Post;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.oknet.ResponseCallback;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class BlogAddCommentFragment extends AploadBaseFragment {

    private final static String TAG = "BlogAddCommentFragment";

    /**
     * KEY_ID and KEY_SESSION are set by getFormParams rather than typed; KEY_EMAIL and KEY_MESSAGE
     * pick special input setup in createViews, and KEY_NAME gets a fallback for signed-in users.
     */
    private static final String KEY_SESSION = "hast";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MESSAGE = "message";

    /**
     * Serves both as the character counter's maximum and as a hard LengthFilter on the message
     * input, so typing cannot push past the counter.
     */
    private static final int COMMENT_MESSAGE_MAX_LENGTH = 200;
    private static final int COMMENT_MESSAGE_EDITTEXT_MIN_HEIGHT_DP = 100;

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Maps each displayed field key to whether it is mandatory. Its key set is the list of inputs
     * present in mFormContainer, so validation and parameter collection only see fields that
     * createViews actually added.
     */
    private HashMap<String, Boolean> mValidatorMap = new HashMap<>();

    private LinearLayout mFormContainer;
    private ProgressBar mProgressBar;

    //UI Elements
    private Button mButtonSubmit;

    private Config mConfig;
    private ConfigItem mConfigItem;
    private ChannelItem mChannelItem;

    public static BlogAddCommentFragment newInstance(@NonNull Config config,
                                                     @NonNull ConfigItem configItem,
                                                     @NonNull ChannelItem channelItem) {

        final Bundle args = new Bundle();
        args.putSerializable("extra_config", config);
        args.putSerializable("extra_config_item", configItem);
        args.putSerializable("extra_channel_item", channelItem);
        final BlogAddCommentFragment fragment = new BlogAddCommentFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive configuration changes, while onCreateView still
        // rebuilds the views each time.
        setRetainInstance(true);

        // onCreateView reads mConfig without a null check, so this fragment has to be created
        // through newInstance.
        Bundle arguments = getArguments();
        if(arguments != null) {
            mConfig = (Config) arguments.getSerializable("extra_config");
            mConfigItem = (ConfigItem) arguments.getSerializable("extra_config_item");
            mChannelItem = (ChannelItem) arguments.getSerializable("extra_channel_item");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_comment, container, false);
        mFormContainer = (LinearLayout) view.findViewById(R.id.form_container);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mButtonSubmit = (Button) view.findViewById(R.id.add_comment_fragment_send_button);

        // The background must be a GradientDrawable; mutate() gives this button its own drawable
        // state, so tinting it with the nav bar color leaves other views that share the resource
        // untouched.
        GradientDrawable sendButtonDrawable = (GradientDrawable) mButtonSubmit.getBackground();
        sendButtonDrawable.mutate();
        sendButtonDrawable.setColor(Utils.parseColor(mConfig.getNavBarColor()));
        mButtonSubmit.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
        mButtonSubmit.setText(getProvider().getTranslations().get("addComment.sendCommentButton"));

        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before validation, so each branch below has to hide it again:
                // invalid input, network failure and any response.
                showProgress(true);
                if (isValidForm(mFormContainer)) {
                    getProvider().postNewComment(mConfigItem, getFormParams(), new ResponseCallback<String>() {
                        @Override
                        public void onFailure(Request request, Exception exception) {
                            showProgress(false);
                            Log.e(TAG, "failed adding comment", exception);
                        }

                        @Override
                        public void onResponse(Response response, String body) {
                            showProgress(false);
                            // An empty body leaves the form open with no message; the activity
                            // check covers a callback that arrives after the fragment has
                            // detached.
                            if (!TextUtils.isEmpty(body) && getActivity() != null) {
                                String translationKey = "PostComment.Success.NoConfirm";
                                // A confirm flag of "True" in any letter case selects the Confirm
                                // translation key; any other value keeps NoConfirm.
                                if (mChannelItem.getConfirm().equalsIgnoreCase("True")) {
                                    translationKey = "PostComment.Success.Confirm";
                                }
                                Toast.makeText(getContext(),
                                        getProvider().getTranslations().get(translationKey),
                                        Toast.LENGTH_SHORT).show();

                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        }
                    });
                } else {
                    showProgress(false);
                }
            }
        });

        // A null result means the config defines no fields, so no inputs are built and
        // mValidatorMap keeps its earlier contents.
        if (getFormFields(mConfigItem) != null) {
            createViews(inflater, getFormFields(mConfigItem), mFormContainer);
        }
        return view;
    }

    /**
     * Hides the soft keyboard whenever the fragment pauses, including when the activity finishes
     * after a successful post.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            Utils.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * Inflates one TextInputLayout per field in configuration order and registers each in a fresh
     * mValidatorMap. The field key becomes the view's tag, which is how the other methods find it.
     */
    private void createViews(LayoutInflater inflater, List<Post.Field> fields, LinearLayout container) {
        final int itemLayoutId = R.layout.add_comment_item;
        mValidatorMap = new HashMap<>();
        for (Post.Field field : fields) {
            // A field with a non-empty login flag is shown only when the flag matches the sign-in
            // state. A signed-in user skips fields whose flag is not "true", and a signed-out user
            // skips fields whose flag is "true". Fields with an empty flag always appear.
            if (!TextUtils.isEmpty(field.getLogin()) &&
                    (  (Prefs.isAuthorized() && !field.getLogin().equalsIgnoreCase("true")) ||
                       (!Prefs.isAuthorized() && field.getLogin().equalsIgnoreCase("true")) ) ){
                continue;
            }

            // The id is never typed; getFormParams fills it from the channel item's guid.
            if (field.getKey().equalsIgnoreCase(KEY_ID)) {
                continue;
            }

            TextInputLayout itemView = (TextInputLayout) inflater.inflate(itemLayoutId, container, false);
            itemView.setTag(field.getKey());
            itemView.setHint(field.getName());
            // An id of its own per field lets the typed text be saved and restored on recreation.
            if (itemView.getEditText() != null) {
                itemView.getEditText().setId(field.getKey().hashCode());
            }
            // Only a mandatory value of "True" in any case makes the field required;
            // equalsIgnoreCase yields a primitive, so the later unboxing in isValidForm never
            // meets null.
            mValidatorMap.put(field.getKey(), field.getMandatory().equalsIgnoreCase("True"));

            if (field.getKey().equalsIgnoreCase(KEY_EMAIL) && itemView.getEditText() != null) {
                // The class flag is needed alongside the email variation for the email keyboard to
                // apply, and suggestions are switched off.
                itemView.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|
                        InputType.TYPE_CLASS_TEXT);
            }

            if (field.getKey().equalsIgnoreCase(KEY_MESSAGE)) {
                itemView.setCounterEnabled(true);
                itemView.setCounterMaxLength(COMMENT_MESSAGE_MAX_LENGTH);
                if (itemView.getEditText() != null) {
                    // Four lines plus a minimum height converted from 100 dp to pixels keep the
                    // message box the same physical size across screen densities.
                    itemView.getEditText().setLines(4);
                    itemView.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(COMMENT_MESSAGE_MAX_LENGTH)});
                    itemView.getEditText().setMinimumHeight((int) (Utils.dpToPx(getActivity(), COMMENT_MESSAGE_EDITTEXT_MIN_HEIGHT_DP)));
                }
            }
            container.addView(itemView);
        }
    }

    @Nullable
    private List<Post.Field> getFormFields(ConfigItem configItem) {
        if (configItem != null && configItem.getUpload() != null &&
                configItem.getUpload().getPost() != null &&
                configItem.getUpload().getPost().getFields() != null &&
                !configItem.getUpload().getPost().getFields().isEmpty()) {
            return  configItem.getUpload().getPost().getFields();
        }
        return null;
    }

    /**
     * Collects the text of every displayed input and skips empty ones, so blank optional fields
     * are not sent at all.
     */
    private HashMap<String, String> getFormParams() {
        HashMap<String, String> params = new HashMap<>();
        for (String key : mValidatorMap.keySet()) {
            TextInputLayout itemView = (TextInputLayout) mFormContainer.findViewWithTag(key);
            if (itemView != null && itemView.getEditText() != null &&
                    !TextUtils.isEmpty(itemView.getEditText().getText())) {
                params.put(key, itemView.getEditText().getText().toString());
            }
        }
        // The channel item's guid is always sent as the id.
        params.put(KEY_ID, mChannelItem.guid);

        // Signed-in users send their stored access token under KEY_SESSION. Their stored full name
        // fills the name when it was left blank or hidden by the login filter.
        if (Prefs.isAuthorized()) {
            if (!params.containsKey(KEY_NAME)) {
                params.put(KEY_NAME, Prefs.getUserFullName());
            }
            params.put(KEY_SESSION, Prefs.getAccessToken());
        }
        return params;
    }

    /**
     * Checks every input in mValidatorMap and marks each failing one with a translated error. It
     * keeps going after a failure so that all problems show at once, and returns false if any
     * field failed.
     */
    private boolean isValidForm(LinearLayout container) {
        boolean isValid = true;
        Set<String> keys = mValidatorMap.keySet();
        for (String key : keys) {
            TextInputLayout item = (TextInputLayout) container.findViewWithTag(key);
            if (item != null) {
                // Clears the previous attempt's error so that corrected fields lose their message.
                item.setError(null);
                if (mValidatorMap.get(key) && item.getEditText() != null &&
                        TextUtils.isEmpty(item.getEditText().getText())) {
                    item.setError(getProvider().getTranslations().get("addComment.validation.missingField"));
                    isValid = false;
                }

                // Runs only on non-empty text, so it never overlaps the missing-field check: an
                // empty mandatory email gets the missing message, and a non-empty malformed one
                // gets the invalid message.
                if (key.equalsIgnoreCase(KEY_EMAIL) && !TextUtils.isEmpty(item.getEditText().getText()) &&
                        !Pattern.compile(EMAIL_PATTERN).matcher(item.getEditText().getText()).matches()) {
                    item.setError(getProvider().getTranslations().get("addComment.validation.invalidEmail"));
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    private void showProgress(boolean show) {
        // The null check covers calls made before the view has been created.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
