/*
 * Shows one contact and can copy it into the device contacts. onCreate reads the contact, config
 * and config item back from the arguments. onCreateView binds the views, and setupLayouts fills
 * them once the photo load ends, or at once when there is no photo. Saving starts in
 * onOptionsItemSelected, which either calls insertContact directly or asks for permissions. The
 * permission answer comes back through onRequestPermissionsResult, which then calls insertContact.
 * insertContact builds one batch of provider operations, applies it, and opens the new contact in
 * the contacts app.
 */
package ch.nth.android.apload.contact.fragments;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.data.contact.ContactProperty;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.fragment.OnDialogClickListener;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.PermissionUtils;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.contact.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one contact: empty fields are hidden, taps dial, mail, open a map or open the web address,
 * and the menu saves the contact to the system contacts. Every field read here comes from the
 * Contact passed to newInstance, so a null contact closes the host activity in onCreate.
 */
public class ContactDetailsFragment extends AploadBaseFragment implements View.OnClickListener {

    private static final String TAG = ContactDetailsFragment.class.getSimpleName();
    /**
     * URI scheme prefix for ACTION_DIAL; for example "tel:" + "123 456" opens the dialer with 123
     * 456 already typed.
     */
    private static final String TEL = "tel:";
    /**
     * Set in onAttach, before onCreateView reads it to decide whether the action bar is styled.
     */
    private boolean isTablet;
    private ProgressBar mProgressBar;
    private Translation mTranslations;
    private ImageView mContactPhoto;
    private TextView mPhonePrivate;
    private TextView mPhoneMobile;
    private TextView mEmail;
    private TextView mWebsite;
    private TextView mAddress;
    private TextView mCity;
    private ImageView mAddressMapIcon;
    private TextView mPhoneBusiness;
    /**
     * Not null once onCreate returns normally; every other method reads its fields without a null
     * check.
     */
    private Contact mContact;
    /**
     * Supplies the label, icon and drawer icon colours used for the menu, toolbar and map icon.
     */
    private Config mConfig;
    private ConfigItem mConfigItem;
    private TextView mLabelPhonePrivate;
    private TextView mLabelPhoneMobile;
    private TextView mLabelPhoneBusiness;
    private TextView mLabelEmail;
    private TextView mLabelWebsite;
    private TextView mLabelAddress;
    private View mContainerPhonePrivate;
    private View mContainerPhoneMobile;
    private View mContainerPhoneBusiness;
    private View mContainerEmail;
    private View mContainerWebsite;
    private View mContainerAddress;
    private View mContainerCity;
    /**
     * Gets one inflated row for each additional property of type TEXT or COMPANY; it is hidden
     * when the contact has no additional properties.
     */
    private LinearLayout mAdditionalPropertiesContainer;

    /**
     * The three values are stored as Serializable arguments so they survive re-creation of the
     * fragment; onCreate reads them back under the same Extras keys.
     */
    public static ContactDetailsFragment newInstance(Config config, ConfigItem configItem, Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(Extras.EXTRA_CONTACT, contact);
        bundle.putSerializable(Extras.EXTRA_CONFIG, config);
        bundle.putSerializable(Extras.EXTRA_CONFIG_ITEM, configItem);

        ContactDetailsFragment contactDetailsFragment = new ContactDetailsFragment();
        contactDetailsFragment.setArguments(bundle);
        return contactDetailsFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because onCreateView needs it and runs after onAttach.
        isTablet = Utils.isTablet(context);
    }

    /**
     * Compares the clicked view by identity against the views wired in onCreateView and builds at
     * most one intent; a view that matches none leaves the intent null, so nothing starts.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view == mPhonePrivate) {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(TEL + mContact.phonePrivate));
        } else if (view == mPhoneMobile) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(TEL + mContact.phoneMobile));
        } else if (view == mPhoneBusiness) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(TEL + mContact.phoneBusiness));
        } else if (view == mEmail) {
            // A plain-text send with the address in EXTRA_EMAIL, wrapped in a chooser titled
            // "E-Mail" so the user picks the app.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mContact.email});
            intent = Intent.createChooser(email, "E-Mail");
        } else if (view == mAddressMapIcon) {
            // Spaces become '+' in the geo query; for example, address "Main Street 5" gives
            // "geo:0,0?q=Main+Street+5". The icon is made visible only when the address is
            // non-empty, so the address is set by the time it is tapped.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + mContact.address.replace(" ", "+")));
        } else if (view == mWebsite) {
            // The web value is parsed exactly as stored in the contact.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mContact.web));
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On phones the screen may rotate with the sensor; on tablets the activity's orientation
        // is left as it is.
        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        Bundle args = getArguments();
        // With no arguments every field stays null, which leads to the finish below.
        if (args != null) {
            mContact = (Contact) args.getSerializable(Extras.EXTRA_CONTACT);
            mConfig = (Config) args.getSerializable(Extras.EXTRA_CONFIG);
            mConfigItem = (ConfigItem) args.getSerializable(Extras.EXTRA_CONFIG_ITEM);
        }

        // Returns before the translations are loaded and the menu is enabled, so no menu is built
        // for a screen that is closing.
        if (mContact == null) {
            getActivity().finish();
            return;
        }

        // The translations supply every label, the menu title and the permission dialog text.
        mTranslations = getProvider().getTranslations();
        // Without this call onCreateOptionsMenu is never invoked and the save item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_details_menu, menu);

        // translations
        MenuItem item = menu.findItem(R.id.menu_contact_details_save);
        // The title comes from the translation for the key "contact_details_save", not from the
        // menu XML.
        item.setTitle(mTranslations.get("contact_details_save"));

        // The colour stays 0 when no activity is attached, and that value is passed to the tint.
        int color = 0;
        if (getActivity() != null) {
            // Phones use the label colour. Tablets use the drawer icon colour when it is non-empty
            // and otherwise keep the label colour. For example, a tablet with an empty drawer
            // colour is tinted with the label colour.
            String colorString = mConfig.getLabelColor(); // for phones
            if (Utils.isTablet(getActivity()) && !TextUtils.isEmpty(mConfig.getDrawerIconColor())) {
                colorString = mConfig.getDrawerIconColor(); // for tablets
            }

            color = Utils.parseColor(colorString);
        }
        Display.tintMenuItems(item.getIcon(), color);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a contact onCreate has closed the host, and there is nothing to show.
        if (mContact == null) {
            return null;
        }
        // Inflated with attachToRoot false; the fragment framework attaches the returned view to
        // the container.
        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.contact_details_progress_bar);
        mContactPhoto = (ImageView) view.findViewById(R.id.contact_details_photo);
        mPhonePrivate = (TextView) view.findViewById(R.id.contact_details_phone_private);
        mPhoneMobile = (TextView) view.findViewById(R.id.contact_details_phone_mobile);
        mPhoneBusiness = (TextView) view.findViewById(R.id.contact_details_phone_business);
        mEmail = (TextView) view.findViewById(R.id.contact_details_email);
        mWebsite = (TextView) view.findViewById(R.id.contact_details_web);
        mAddress = (TextView) view.findViewById(R.id.contact_details_address_text);
        mCity = (TextView) view.findViewById(R.id.contact_details_city_text);

        mAddressMapIcon = (ImageView) view.findViewById(R.id.contact_details_address_map_icon);
        // The map icon takes the configured icon colour and starts hidden; setupLayouts shows it
        // only when the contact has an address.
        mAddressMapIcon.setColorFilter(Utils.parseColor(mConfig.getIconColor()));
        mAddressMapIcon.setVisibility(View.GONE);
        mAddressMapIcon.setOnClickListener(this);

        // The text views themselves are the tap targets for dialing, mail and web; for the address
        // only the map icon is a tap target.
        mPhonePrivate.setOnClickListener(this);
        mPhoneMobile.setOnClickListener(this);
        mPhoneBusiness.setOnClickListener(this);
        mEmail.setOnClickListener(this);
        mWebsite.setOnClickListener(this);

        mLabelPhonePrivate = (TextView) view.findViewById(R.id.contact_details_phone_private_label);
        mLabelPhoneMobile = (TextView) view.findViewById(R.id.contact_details_phone_mobile_label);
        mLabelPhoneBusiness = (TextView) view.findViewById(R.id.contact_details_phone_business_label);
        mLabelEmail = (TextView) view.findViewById(R.id.contact_details_email_label);
        mLabelWebsite = (TextView) view.findViewById(R.id.contact_details_web_label);
        mLabelAddress = (TextView) view.findViewById(R.id.contact_details_address_label);

        mContainerPhonePrivate = view.findViewById(R.id.contact_details_phone_private_container);
        mContainerPhoneMobile = view.findViewById(R.id.contact_details_phone_mobile_container);
        mContainerPhoneBusiness = view.findViewById(R.id.contact_details_phone_business_container);
        mContainerEmail = view.findViewById(R.id.contact_details_phone_email_container);
        mContainerWebsite = view.findViewById(R.id.contact_details_web_url_container);
        mContainerAddress = view.findViewById(R.id.contact_details_address_container);
        mContainerCity = view.findViewById(R.id.contact_details_city_container);

        mAdditionalPropertiesContainer = (LinearLayout) view.findViewById(R.id.contact_details_additional_properties_container);

        // Only on phones do the title, back icon and toolbar colours change; on tablets the action
        // bar is not touched here.
        if (!isTablet) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mContact.getFullName());
                Display.tintBackIconAndTitle((AppCompatActivity) getActivity(), mConfig);
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                if (toolbar != null) {
                    // Sets the toolbar title to the configured label colour.
                    toolbar.setTitleTextColor(Utils.parseColor(mConfig.getLabelColor()));
                }
            }

        }

        // With a photo URL, filling the fields waits until Glide reports success or failure, and
        // the progress bar stays visible until then.
        if (!TextUtils.isEmpty(mContact.photo)) {
            Glide.with(getActivity())
                    .load(mContact.photo)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // On failure the photo view is hidden as well, so no empty image area
                            // remains above the fields.
                            mProgressBar.setVisibility(View.GONE);
                            mContactPhoto.setVisibility(View.GONE);
                            setupLayouts();
                            // Returning false leaves Glide's own handling of the result in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            mProgressBar.setVisibility(View.GONE);
                            setupLayouts();
                            // Returning false lets Glide put the loaded drawable into
                            // mContactPhoto.
                            return false;
                        }
                    })
                    .into(mContactPhoto);
        } else {
            // Without a photo, both the progress bar and the image are hidden and the fields are
            // filled at once.
            mProgressBar.setVisibility(View.GONE);
            mContactPhoto.setVisibility(View.GONE);
            setupLayouts();
        }

        // When a photo is loading, the view is returned before setupLayouts runs, so its fields
        // are still empty.
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_contact_details_save) {

            // Check if we have the contact permissions
            int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
            // All three permissions must be granted before inserting; if any one is missing, all
            // are requested again through requestPermissions.
            int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            int accountPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);

            if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED && accountPermission == PackageManager.PERMISSION_GRANTED) {
                insertContact();
            } else {
                requestPermissions();
            }

            // The save item is consumed in both branches; other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code matches the one used by both requestPermissions calls below.
        if (requestCode == PermissionUtils.CONTACT_PERMISSION_RESULT) {
            // Any denial in grantResults only logs, so the save is dropped without telling the
            // user.
            boolean hasContactPermissions = PermissionUtils.verifyPermissions(grantResults);
            if (hasContactPermissions) {
                insertContact();
            } else {
                Log.d(TAG, "Contacts permission denied");
            }
        }
    }

    /**
     * Insert contact to system contacts
     */

    private void insertContact() {
        // The list is empty here, so the raw contact insert gets index 0.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Every data row below uses withValueBackReference to this index. This fills
        // RAW_CONTACT_ID with the id created by operation 0 when the batch runs, so the raw
        // contact insert must stay first.
        int rawContactInsertIndex = ops.size();
        // No account: the contact is stored on the device itself.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // The display-name row is always added, even when every other field is empty.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mContact.getFullName())
                .build());

        // Each phone row is added only when its number is non-empty. It uses TYPE_CUSTOM with the
        // translated label, so the contacts app shows the same label as this screen.
        if (!TextUtils.isEmpty(mContact.phoneMobile)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mContact.phoneMobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mTranslations.get("contact.phoneMobile"))
                    .build());
        }

        if (!TextUtils.isEmpty(mContact.phonePrivate)) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mContact.phonePrivate)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mTranslations.get("contact.phonePrivate"))
                    .build());
        }

        if (!TextUtils.isEmpty(mContact.phoneBusiness)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mContact.phoneBusiness)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mTranslations.get("contact.phoneBusiness"))
                    .build());
        }


        // An email is stored as a work address when present.
        if (!TextUtils.isEmpty(mContact.email)) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, mContact.email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }

        // Add company
        List<ContactProperty> contactProperties = mContact.getAdditionalPropertiesByType(ContactProperty.Type.COMPANY);
        // Only the first COMPANY property is saved; for example, with two company properties only
        // the value of the first becomes the organization.
        if (!contactProperties.isEmpty()) {
            String company = contactProperties.get(0).value;
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        // Add address
        if (!TextUtils.isEmpty(mContact.city)) {
            // City alone, or city then address; for example, city "Bern" and address "Main Street
            // 5" give "Bern, Main Street 5". An address without a city is not saved.
            String addresses = mContact.city;

            if (!TextUtils.isEmpty(mContact.address)) {
                addresses = mContact.city + ", " + mContact.address;
            }

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, addresses)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
        }

        // Any exception from the batch or the lookup is only logged, and no contact screen opens.
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            // Applies all operations in one batch; the results come back in the same order as ops,
            // so results[0] belongs to the raw contact insert.
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);

            // return a URI that points directly to the newly created person
            Uri uri = ContactsContract.RawContacts.getContactLookupUri(resolver, results[0].uri);

            // Opens the new contact with ACTION_VIEW so the user sees the saved entry.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);

            // Writes each inserted row's URI to the debug log.
            for (ContentProviderResult r : results) {
                Log.d("address", r.uri.toString() + " ");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error inserting contact", e);
        }
    }

    /**
     * Does nothing below Android M. From M on, when the system asks for a rationale for
     * WRITE_CONTACTS, a translated yes/no dialog comes first. Only yes goes on to the system
     * request; no and the neutral button do nothing.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS);

            if (shouldProvideRationale) {
                showAlertDialog(getActivity(),"", mTranslations.get("contact.details.allow.permission"),
                        mTranslations.get("dialog_yes"), mTranslations.get("dialog_no"), "", new OnDialogClickListener() {
                            @Override
                            public void onPositiveBtnClicked() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The answer arrives in onRequestPermissionsResult under
                                    // CONTACT_PERMISSION_RESULT.
                                    requestPermissions(PermissionUtils.CONTACT_PERMISSIONS, PermissionUtils.CONTACT_PERMISSION_RESULT);
                                }
                            }

                            @Override
                            public void onNegativeBtnClicked() {

                            }

                            @Override
                            public void onNeutralBtnClicked() {

                            }
                        });
            } else {
                // With no rationale needed, the system request is made directly.
                requestPermissions(PermissionUtils.CONTACT_PERMISSIONS, PermissionUtils.CONTACT_PERMISSION_RESULT);
            }
        }
    }

    /**
     * Called once per created view, either from a Glide callback or directly in onCreateView. Each
     * standard field hides its whole container when empty; otherwise it sets the translated label
     * and the value.
     */
    private void setupLayouts() {
        // Setup contact properties
        if (TextUtils.isEmpty(mContact.phonePrivate)) {
            mContainerPhonePrivate.setVisibility(View.GONE);
        } else {
            mLabelPhonePrivate.setText(mTranslations.get("contact.phonePrivate"));
            mPhonePrivate.setText(mContact.phonePrivate);
        }

        if (TextUtils.isEmpty(mContact.phoneMobile)) {
            mContainerPhoneMobile.setVisibility(View.GONE);
        } else {
            mLabelPhoneMobile.setText(mTranslations.get("contact.phoneMobile"));
            mPhoneMobile.setText(mContact.phoneMobile);
        }

        if (TextUtils.isEmpty(mContact.phoneBusiness)) {
            mContainerPhoneBusiness.setVisibility(View.GONE);
        } else {
            mLabelPhoneBusiness.setText(mTranslations.get("contact.phoneBusiness"));
            mPhoneBusiness.setText(mContact.phoneBusiness);
        }

        if (TextUtils.isEmpty(mContact.email)) {
            mContainerEmail.setVisibility(View.GONE);
        } else {
            mLabelEmail.setText(mTranslations.get("contact.email"));
            mEmail.setText(mContact.email);
        }

        if (TextUtils.isEmpty(mContact.web)) {
            mContainerWebsite.setVisibility(View.GONE);
        } else {
            mLabelWebsite.setText(mTranslations.get("contact.url"));
            mWebsite.setText(mContact.web);
        }

        if (TextUtils.isEmpty(mContact.address)) {
            mContainerAddress.setVisibility(View.GONE);
        } else {
            mLabelAddress.setText(mTranslations.get("contact.address"));
            mAddress.setText(mContact.address);
            // The map icon becomes visible only here, so onClick can build a geo intent only when
            // an address exists.
            mAddressMapIcon.setVisibility(View.VISIBLE);
        }

        // The city row has no label of its own and shows only the value.
        if (TextUtils.isEmpty(mContact.city)) {
            mContainerCity.setVisibility(View.GONE);
        } else {
            mCity.setText(mContact.city);
        }


        // Add additional properties
        if (mContact.getAdditional().size() == 0) {
            // Hides the additional section when there are no additional properties, so no empty
            // block is shown.
            mAdditionalPropertiesContainer.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < mContact.getAdditional().size(); i++) {
                ContactProperty contactProperty = mContact.getAdditional().get(i);
                // Only TEXT and COMPANY properties are shown, compared without case against the
                // enum names; for example, type "company" matches COMPANY, and any other type is
                // skipped.
                if (ContactProperty.Type.TEXT.toString().equalsIgnoreCase(contactProperty.type)
                        || ContactProperty.Type.COMPANY.toString().equalsIgnoreCase(contactProperty.type)) {
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each row is inflated without a parent and then added to the container in
                    // list order.
                    View additionalContactPropertyView = layoutInflater.inflate(R.layout.contact_details_additional_item, null);
                    TextView labelTextView = (TextView) additionalContactPropertyView.findViewById(R.id.contact_details_additional_label);
                    TextView propertyTextView = (TextView) additionalContactPropertyView.findViewById(R.id.contact_details_additional_value);

                    // The property key is shown as the label and the value as the text.
                    labelTextView.setText(contactProperty.key);
                    propertyTextView.setText(contactProperty.value);

                    mAdditionalPropertiesContainer.addView(additionalContactPropertyView);
                }
            }
        }
    }
}
