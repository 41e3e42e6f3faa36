package com.devs.acr;

public final class R {
    public R() {
    }

    public static final class drawable {
        public static final int ic_warning_black_36dp = 2131165351;
        public static final int ic_warning_black_48dp = 2131165352;

        public drawable() {
        }
    }

    public static final class id {
        public static final int ll_layout = 2131230904;
        public static final int tv_cancel = 2131231119;
        public static final int tv_message = 2131231120;
        public static final int tv_report = 2131231121;
        public static final int tv_title = 2131231122;

        public id() {
        }
    }

    public static final class layout {
        public static final int activity_erroe_reporter = 2131427367;

        public layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755049;

        public string() {
        }
    }
}
