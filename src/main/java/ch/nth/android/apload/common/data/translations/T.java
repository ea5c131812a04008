/*
 * Collects compile-time string constants whose values are lookup keys of the kind Translation.get
 * takes. The value, not the field name, is what gets matched, and the two often differ: some keys
 * are dotted, some use underscores, and some use a different prefix. Java copies constant values
 * into every class that uses them, so a changed value takes effect only once those classes are
 * recompiled too.
 */
package ch.nth.android.apload.common.data.translations;

/**
 * Holds only the nested constants; nothing here creates an instance.
 */
public final class T {
    /**
     * This is an inner class, not a static one, but its constants are static, so they are read as
     * T.string.name without any instance of T or string.
     */
    public final class string {

        /**
         * Two of these keys use a "PostComment.Success" prefix, so the field name does not predict
         * the key.
         */
        public static final String addComment_sendCommentButton = "addComment.sendCommentButton";
        public static final String addComment_success_confirm = "PostComment.Success.Confirm";
        public static final String addComment_success_no_confirm = "PostComment.Success.NoConfirm";
        public static final String addComment_title = "addComment.title";
        public static final String addComment_validation_invalidEmail = "addComment.validation.invalidEmail";
        public static final String addComment_validation_missingField = "addComment.validation.missingField";

        /**
         * Blog keys are lowercase dotted paths that mirror the field names, with underscores
         * turned into dots.
         */
        public static final String blog_details_add_comment_button = "blog.details.add.comment.button";
        public static final String blog_details_comments_label = "blog.details.comments.label";
        public static final String blog_details_like_title = "blog.details.like.title";
        public static final String blog_details_load_more_label_pull = "blog.details.load.more.label.pull";
        public static final String blog_details_load_more_label_release = "blog.details.load.more.label.release";
        public static final String blog_details_next_article = "blog.details.next.article";
        public static final String blog_details_open_pdf_button = "blog.details.open.pdf.button";
        public static final String blog_details_previous_article = "blog.details.previous.article";
        public static final String blog_details_share_title = "blog.details.share.title";
        public static final String blog_new_create = "blog.new.create";
        public static final String blog_new_mandatory = "blog.new.mandatory";
        public static final String blog_new_title = "blog.new.title";
        public static final String blog_new_upload_fail = "blog.new.upload.fail";
        public static final String blog_new_upload_success = "blog.new.upload.success";
        public static final String blog_new_uploading = "blog.new.uploading";

        /**
         * Most calendar keys mirror their field names, but the permission key ends in an extra
         * ".permission", and the subscribe message and title keys sit under "subscribeAlert".
         */
        public static final String calendar_details_start = "calendar.details.start";
        public static final String calendar_details_end = "calendar.details.end";
        public static final String calendar_details_load_more_label_pull = "calendar.details.load.more.label.pull";
        public static final String calendar_details_load_more_label_release = "calendar.details.load.more.label.release";
        public static final String calendar_details_next_event = "calendar.details.next.event";
        public static final String calendar_details_previous_event = "calendar.details.previous.event";
        public static final String calendar_permission_request_calendar_allow = "calendar.permission.request.calendar.allow.permission";
        public static final String calendar_permission_request_title = "calendar.permission.request.title";
        public static final String calendar_subscribe = "calendar.subscribe";
        public static final String calendar_subscribe_message = "calendar.subscribeAlert.message";
        public static final String calendar_subscribe_title = "calendar.subscribeAlert.title";
        public static final String calendar_subscribe_unsubscribe = "calendar.subscribeUnsubscribe";
        public static final String calendar_unsubscribe = "calendar.unsubscribe";

        /**
         * The key mirrors the field name, with the underscore turned into a dot.
         */
        public static final String configDownloadError_label =  "configDownloadError.label";

        /**
         * The field names carry "details" but most keys do not: contact_details_email maps to
         * "contact.email", contact_details_web to "contact.url", and contact_details_save keeps
         * underscores.
         */
        public static final String contact_details_address = "contact.address";
        public static final String contact_details_allow_permission = "contact.details.allow.permission";
        public static final String contact_details_email = "contact.email";
        public static final String contact_details_phone_business = "contact.phoneBusiness";
        public static final String contact_details_phone_mobile = "contact.phoneMobile";
        public static final String contact_details_phone_private = "contact.phonePrivate";
        public static final String contact_details_save = "contact_details_save";
        public static final String contact_details_web = "contact.url";
        public static final String contact_search = "contact.search";

        /**
         * These keys use underscores, and the download key is the single word "download".
         */
        public static final String dialog_no = "dialog_no";
        public static final String dialog_yes = "dialog_yes";
        public static final String download_button = "download";

        /**
         * Keys are matched exactly as written, so renaming a field is harmless, but editing a
         * key's text breaks lookups unless the translation data changes with it.
         */
        public static final String errorAlert_dismissButton = "errorAlert.dismissButton";
        public static final String errorAlert_dismissText = "errorAlert.dissmissText";
        public static final String errorAlert_title = "errorAlert.title";

        /**
         * Filter keys use camelCase after the dot, so filter_apply_filter maps to
         * "filter.applyFilter".
         */
        public static final String filter_apply_filter = "filter.applyFilter";
        public static final String filter_cancel = "filter.cancel";
        public static final String filter_menu = "filter.menu";
        public static final String filter_reset = "filter.reset";

        /**
         * Gallery keys mix three styles: bare underscore keys such as "upload" and "upload_error",
         * a "galleryDetails.Upload" prefix for the source picker, and dotted "gallery" keys for
         * the save and permission texts.
         */
        public static final String gallery_details_menu_upload_title = "upload";
        public static final String gallery_details_upload_cancel = "galleryDetails.Upload.Cancel";
        public static final String gallery_details_upload_from_camera = "galleryDetails.Upload.Camera";
        public static final String gallery_details_upload_from_gallery = "galleryDetails.Upload.Library";
        public static final String gallery_details_upload_select_source_title = "galleryDetails.Upload.SourceSelect.Title";
        public static final String gallery_image_save_error = "gallery.image.save.error";
        public static final String gallery_image_save_success = "gallery.image.save.success";
        public static final String gallery_image_uploaded = "upload_upload";
        public static final String gallery_permission_request_storage_message = "gallery.permission.request.storage.message";
        public static final String gallery_permission_request_storage_title = "gallery.permission.request.storage.title";
        public static final String gallery_upload_message = "gallery.upload.message";
        public static final String gallery_uploading_image_error = "upload_error";
        public static final String gallery_uploading_title = "upload_title";

        /**
         * The key "internet_connection_error" does not match the field name, so search by value to
         * trace its use.
         */
        public static final String no_internet_connection = "internet_connection_error";

        /**
         * save_to_gallery uses a "Sharing.Option" key rather than a save-prefixed one.
         */
        public static final String save_to_calendar = "save.to.calendar";
        public static final String save_to_gallery = "Sharing.Option.SaveToGallery";

        /**
         * Settings keys follow "settings." plus camelCase parts, except for the logoff pair: its
         * message key is "settings.logout.confirmation" and its title key is the underscore key
         * "logoff_title".
         */
        public static final String settings_headerTitle_languages = "settings.headerTitle.languages";
        public static final String settings_headerTitle_login = "settings.headerTitle.login";
        public static final String settings_headerTitle_pushNotifications = "settings.headerTitle.pushNotifications";
        public static final String settings_loginButton_title = "settings.loginButton.title";
        public static final String settings_loginFailed_authorizationFailed = "settings.loginFailed.authorizationFailed";
        public static final String settings_loginFailed_text = "settings.loginFailed.text";
        public static final String settings_loginFailed_title = "settings.loginFailed.title";
        public static final String settings_loginTextField_empty_fields_password_text = "settings.loginTextField.emptyFieldsPasswordText";
        public static final String settings_loginTextField_empty_fields_title = "settings.loginTextField.emptyFieldsTitle";
        public static final String settings_loginTextField_empty_fields_username_text = "settings.loginTextField.emptyFieldsUsernameText";
        public static final String settings_loginTextField_password = "settings.loginTextField.password";
        public static final String settings_loginTextField_username = "settings.loginTextField.username";
        public static final String settings_logoff_message = "settings.logout.confirmation";
        public static final String settings_logoff_title = "logoff_title";
        public static final String settings_logoutButton_title = "settings.logoutButton.title";
        public static final String settings_title = "settings.title";

        /**
         * A single dotted key that mirrors the field name.
         */
        public static final String splash_retry_button = "splash.retry.button";
    }
}
