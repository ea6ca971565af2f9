package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 0x7f0f00cb;
        public static final int action_divider = 0x7f0f00d2;
        public static final int action_image = 0x7f0f00cc;
        public static final int action_text = 0x7f0f00cd;
        public static final int actions = 0x7f0f00da;
        public static final int async = 0x7f0f004c;
        public static final int blocking = 0x7f0f004d;
        public static final int chronometer = 0x7f0f00c3;
        public static final int forever = 0x7f0f004e;
        public static final int ghost_view = 0x7f0f0009;
        public static final int icon = 0x7f0f006e;
        public static final int icon_group = 0x7f0f00db;
        public static final int info = 0x7f0f00d7;
        public static final int italic = 0x7f0f004f;
        public static final int line1 = 0x7f0f000c;
        public static final int line3 = 0x7f0f000d;
        public static final int normal = 0x7f0f0023;
        public static final int notification_background = 0x7f0f00d8;
        public static final int notification_main_column = 0x7f0f00d4;
        public static final int notification_main_column_container = 0x7f0f00d3;
        public static final int parent_matrix = 0x7f0f000e;
        public static final int right_icon = 0x7f0f00d9;
        public static final int right_side = 0x7f0f00d5;
        public static final int save_image_matrix = 0x7f0f0011;
        public static final int save_non_transition_alpha;
        public static final int save_scale_type = 0x7f0f0013;
        public static final int tag_transition_group = 0x7f0f0015;
        public static final int text = 0x7f0f0016;
        public static final int text2 = 0x7f0f0017;
        public static final int time = 0x7f0f00d6;
        public static final int title = 0x7f0f001a;
        public static final int transition_current_scene;
        public static final int transition_layout_save;
        public static final int transition_position = 0x7f0f001d;
        public static final int transition_scene_layoutid_cache = 0x7f0f001e;
        public static final int transition_transform = 0x7f0f001f;

        static {
            save_non_transition_alpha = 0x7f0f0012;
            transition_current_scene = 0x7f0f001b;
            transition_layout_save = 0x7f0f001c;
        }

        public id() {
        }
    }

    public R() {
    }
}
