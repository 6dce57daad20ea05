package com.sonyericsson.advancedwidget.notewidget;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int textColor = 0x7f030000;
    }
    public static final class dimen {
        public static final int buttonSize = 0x7f050001;
        public static final int defaultNoteTextSize = 0x7f050000;
    }
    public static final class drawable {
        public static final int focus_highlight = 0x7f020000;
        public static final int ic_horiz = 0x7f020001;
        public static final int ic_horiz_div = 0x7f020002;
        public static final int ic_note_app_icn = 0x7f020003;
        public static final int ic_note_app_pressed = 0x7f020004;
        public static final int ic_note_bg = 0x7f020005;
        public static final int ic_note_compose_icn = 0x7f020006;
        public static final int ic_note_compose_pressed = 0x7f020007;
        public static final int ic_sound = 0x7f020008;
        public static final int ic_vert = 0x7f020009;
        public static final int ic_vert_div = 0x7f02000a;
        public static final int note_shadow = 0x7f02000b;
        public static final int note_tickbox = 0x7f02000c;
        public static final int note_tickbox_check = 0x7f02000d;
        public static final int notes_launcher = 0x7f02000e;
        public static final int notes_preview = 0x7f02000f;
        public static final int plate = 0x7f020010;
    }
    public static final class integer {
        public static final int noteMaxTextLines = 0x7f060000;
        public static final int tickedTextLengthFactor = 0x7f060001;
    }
    public static final class string {
        public static final int note_app_name_txt = 0x7f040001;
        public static final int note_app_not_available = 0x7f040004;
        public static final int note_create_note_txt = 0x7f040002;
        public static final int note_max_nbr_txt = 0x7f040003;
        public static final int resourceQualifier = 0x7f040000;
    }
}
