package ch.nth.android.gcm;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int circleCrop = 2130903162;
        public static final int imageAspectRatio = 2130903335;
        public static final int imageAspectRatioAdjust = 2130903336;

        private attr() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131230757;
        public static final int adjust_width = 2131230758;
        public static final int none = 2131231051;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296264;

        private integer() {
        }
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131689535;

        private string() {
        }
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView =
                {2130903162, 2130903335, 2130903336};

        private styleable() {
        }
    }
}
