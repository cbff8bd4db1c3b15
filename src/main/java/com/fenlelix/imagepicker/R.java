package com.fenlelix.imagepicker;

public final class R {
    public static final class attr {
        public static final int matchHeightToWidth = 2130772143;
        public static final int matchWidthToHeight = 2130772144;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296293;
        public static final int activity_vertical_margin = 2131296294;
    }
    public static final class drawable {
        public static final int gallery_photo_selected = 2130838492;
        public static final int ic_action_accept = 2130838509;
        public static final int ic_action_cancel = 2130838510;
        public static final int ic_action_overflow = 2130838511;
        public static final int ic_launcher = 2130838564;
        public static final int photo_btn1 = 2130838664;
    }
    public static final class id {
        public static final int action_btn_cancel = 2131361924;
        public static final int action_btn_contianer = 2131361919;
        public static final int action_btn_done = 2131361925;
        public static final int action_settings = 2131362808;
        public static final int actionbar_cancel = 2131362496;
        public static final int actionbar_done = 2131362497;
        public static final int button_bar = 2131361923;
        public static final int fragment = 2131361918;
        public static final int gallery_grid = 2131362293;
        public static final int selected_photo = 2131362531;
        public static final int selected_photos_container = 2131361921;
        public static final int selected_photos_container_frame = 2131361920;
        public static final int selected_photos_empty = 2131361922;
        public static final int surfaceView = 2131362251;
        public static final int take_picture = 2131362252;
        public static final int thumbnail_image = 2131362464;
    }
    public static final class layout {
        public static final int actionbar_custom_view_done_cancel = 2130903063;
        public static final int activity_main = 2130903068;
        public static final int fragment_camera = 2130903134;
        public static final int fragment_gallery = 2130903148;
        public static final int grid_item_gallery_thumbnail = 2130903165;
        public static final int include_cancel_button = 2130903175;
        public static final int include_done_button = 2130903176;
        public static final int list_item_selected_thumbnail = 2130903184;
    }
    public static final class menu {
        public static final int main = 2131623942;
    }
    public static final class string {
        public static final int action_settings = 2131492901;
        public static final int app_name = 2131492916;
        public static final int cancel = 2131492947;
        public static final int done = 2131493018;
        public static final int hello_blank_fragment = 2131493099;
        public static final int hello_world = 2131493100;
    }
    public static final class styleable {
        public static final int CustomView_matchHeightToWidth = 0;
        public static final int CustomView_matchWidthToHeight = 1;
        public static final int[] CustomView = {
            0x7f0100af, 0x7f0100b0
        };
    }
}
