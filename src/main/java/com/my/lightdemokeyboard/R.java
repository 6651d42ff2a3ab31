package com.my.lightdemokeyboard;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131035058;
        public static int purple_500 = 2131035059;
        public static int purple_700 = 2131035060;
        public static int switch_thumb_tint = 2131035073;
        public static int switch_track_tint = 2131035074;
        public static int teal_200 = 2131035075;
        public static int teal_700 = 2131035076;
        public static int white = 2131035079;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_clipboard = 2131165327;
        public static int ic_emoji = 2131165329;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_mic = 2131165338;
        public static int ic_number = 2131165344;
        public static int ic_shift = 2131165346;
        public static int ic_shift_clear = 2131165347;
        public static int ic_switch = 2131165348;
        public static int key_bg = 2131165349;
        public static int key_preview_bg = 2131165350;
        public static int utility_button_bg = 2131165486;
    }
    public static final class id {
        private id() {}
        public static int btnSetDefault = 2131230825;
        public static int capitalSwitch = 2131230830;
        public static int clipboardAdd = 2131230847;
        public static int clipboardButton = 2131230848;
        public static int clipboardCancel = 2131230849;
        public static int clipboardEditText = 2131230850;
        public static int clipboardEditorBar = 2131230851;
        public static int clipboardItems = 2131230852;
        public static int clipboardSave = 2131230853;
        public static int clipboardScroll = 2131230854;
        public static int copiedTextChip = 2131230867;
        public static int dialer_keyboard = 2131230887;
        public static int emojiButton = 2131230915;
        public static int emoji_grid = 2131230916;
        public static int emoji_panel = 2131230917;
        public static int emoji_recent_grid = 2131230918;
        public static int enterKeyDialer = 2131230923;
        public static int enterKeyMain = 2131230924;
        public static int enterKeyNumeric = 2131230925;
        public static int enterKeySymbol1 = 2131230926;
        public static int enterKeySymbol2 = 2131230927;
        public static int key_preview_layout = 2131230985;
        public static int main_keyboard_container = 2131230997;
        public static int main_symbol_1 = 2131230998;
        public static int menuButton = 2131231025;
        public static int num_row_1 = 2131231084;
        public static int num_row_2 = 2131231085;
        public static int num_row_3 = 2131231086;
        public static int num_row_4 = 2131231087;
        public static int numeric_1 = 2131231088;
        public static int popupSwitch = 2131231126;
        public static int previewText = 2131231130;
        public static int row_1 = 2131231145;
        public static int row_2 = 2131231146;
        public static int row_3 = 2131231147;
        public static int row_4 = 2131231148;
        public static int row_asdf = 2131231149;
        public static int row_letter_bottom = 2131231151;
        public static int row_numbers = 2131231152;
        public static int row_qwerty = 2131231153;
        public static int row_symbol_bottom = 2131231154;
        public static int row_symbols_1 = 2131231155;
        public static int row_symbols_2 = 2131231156;
        public static int row_zxcv = 2131231157;
        public static int shiftKey = 2131231183;
        public static int soundSwitch = 2131231196;
        public static int suggestion1 = 2131231221;
        public static int suggestion2 = 2131231222;
        public static int suggestion3 = 2131231223;
        public static int suggestionSwitch = 2131231224;
        public static int suggestion_container = 2131231225;
        public static int utility_bar = 2131231284;
        public static int utility_icons_container = 2131231285;
        public static int utility_space = 2131231286;
        public static int vibrationSwitch = 2131231289;
        public static int voiceButton = 2131231299;
        public static int voiceStatusText = 2131231300;
        public static int voice_container = 2131231301;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int key_preview = 2131427375;
        public static int keyboard_view = 2131427376;
        public static int test = 2131427444;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class raw {
        private raw() {}
        public static int key_click = 2131689472;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }
    public static final class style {
        private style() {}
        public static int KeyboardKey = 2131820846;
        public static int Theme_LightDemoKeyboard = 2131821230;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int method = 2131951623;
    }
}
