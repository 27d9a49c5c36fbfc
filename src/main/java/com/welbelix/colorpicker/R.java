package com.welbelix.colorpicker;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int default_rainbow = 2130903040;
        public static final int default_rainbow_name = 2130903041;
    }

    public static final class attr {
        private attr() {}

        public static final int backwardsOrder = 2130968660;
        public static final int colors = 2130968884;
        public static final int columns = 2130968885;
        public static final int dialogTitle = 2130968986;
        public static final int material = 2130969324;
        public static final int strokeColor2 = 2130969575;
        public static final int strokeWidth2 = 2130969577;
    }

    public static final class color {
        private color() {}

        public static final int azure = 2131099678;
        public static final int banana = 2131099685;
        public static final int basil = 2131099686;
        public static final int black = 2131099688;
        public static final int blue = 2131099690;
        public static final int blue_light = 2131099691;
        public static final int blueberry = 2131099692;
        public static final int bright_pink = 2131099699;
        public static final int cyan = 2131099713;
        public static final int flamingo = 2131099783;
        public static final int grape = 2131099786;
        public static final int graphite = 2131099787;
        public static final int green = 2131099789;
        public static final int lavender = 2131099797;
        public static final int magenta = 2131100120;
        public static final int orange = 2131100279;
        public static final int orange_dark = 2131100280;
        public static final int peacock = 2131100281;
        public static final int red = 2131100299;
        public static final int red_light = 2131100300;
        public static final int sage = 2131100304;
        public static final int tangerine = 2131100320;
        public static final int tomato = 2131100363;
        public static final int violet = 2131100381;
        public static final int white = 2131100382;
        public static final int yellow = 2131100384;
    }

    public static final class dimen {
        private dimen() {}

        public static final int color_swatch_large = 2131165285;
        public static final int color_swatch_margins_large = 2131165286;
        public static final int color_swatch_margins_small = 2131165287;
        public static final int color_swatch_small = 2131165288;
    }

    public static final class drawable {
        private drawable() {}

        public static final int color_picker_swatch = 2131230912;
        public static final int ic_colorpicker_swatch_selected = 2131230942;
    }

    public static final class id {
        private id() {}

        public static final int color_picker = 2131296491;
        public static final int color_picker_checkmark = 2131296492;
        public static final int color_picker_swatch = 2131296493;
    }

    public static final class layout {
        private layout() {}

        public static final int color_picker_dialog = 2131492938;
        public static final int color_picker_swatch = 2131492939;
    }

    public static final class string {
        private string() {}

        public static final int banana = 2131755091;
        public static final int basil = 2131755094;
        public static final int blueberry = 2131755096;
        public static final int color_picker_default_title = 2131755138;
        public static final int color_swatch_description = 2131755139;
        public static final int color_swatch_description_selected = 2131755140;
        public static final int default_color = 2131755150;
        public static final int flamingo = 2131755169;
        public static final int grape = 2131755172;
        public static final int graphite = 2131755173;
        public static final int lavender = 2131755186;
        public static final int peacock = 2131755294;
        public static final int sage = 2131755355;
        public static final int tangerine = 2131755366;
        public static final int tomato = 2131755381;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ColorPreference = {2130968660, 2130968884,
                2130968885, 2130968986, 2130969324, 2130969575, 2130969577};
        public static final int ColorPreference_backwardsOrder = 0;
        public static final int ColorPreference_colors = 1;
        public static final int ColorPreference_columns = 2;
        public static final int ColorPreference_dialogTitle = 3;
        public static final int ColorPreference_material = 4;
        public static final int ColorPreference_strokeColor2 = 5;
        public static final int ColorPreference_strokeWidth2 = 6;
    }
}
