/*
 * Holds integer constants for layouts, key resources and styleable attributes. Each StyleableIds
 * array lists attribute ids. The int constants beside it are positions in that array, used to
 * index the TypedArray obtained with it, as KeyboardRow does with Keyboard_Row. Several arrays
 * repeat the same ids, so one attribute can be read at keyboard, panel, row and key level. Nothing
 * here holds state or runs code.
 */
package us.evveno.android.keyboard;

public final class KeyboardIds {

    public static final class LayoutIds {
        /**
         * Each value is distinct, and the values rise in declaration order.
         */
        public static final int kbd_greek = 0x7f070002;
        public static final int kbd_latin = 0x7f070003;
        public static final int kbd_panels = 0x7f070004;
        public static final int math_color = 0x7f070005;
        public static final int math_nofunc = 0x7f070006;
        public static final int math_number = 0x7f070007;
        public static final int panel_func = 0x7f070009;
        public static final int panel_hyper = 0x7f07000a;
        public static final int panel_trig = 0x7f07000b;
        public static final int popup_1 = 0x7f07000c;
        public static final int popup_2 = 0x7f07000d;
        public static final int popup_3 = 0x7f07000e;
        public static final int popup_4 = 0x7f07000f;
        public static final int popup_5 = 0x7f070010;
        public static final int popup_6 = 0x7f070011;
        public static final int popup_a = 0x7f070012;
        public static final int popup_abs = 0x7f070013;
        public static final int popup_alpha = 0x7f070014;
        public static final int popup_beta = 0x7f070015;
        public static final int popup_comma = 0x7f070016;
        public static final int popup_cos = 0x7f070017;
        public static final int popup_cosh = 0x7f070018;
        public static final int popup_d = 0x7f070019;
        public static final int popup_degree = 0x7f07001a;
        public static final int popup_delta = 0x7f07001b;
        public static final int popup_div = 0x7f07001c;
        public static final int popup_dot = 0x7f07001d;
        public static final int popup_e = 0x7f07001e;
        public static final int popup_epsilon = 0x7f07001f;
        public static final int popup_equals = 0x7f070020;
        public static final int popup_eta = 0x7f070021;
        public static final int popup_f = 0x7f070022;
        public static final int popup_fact = 0x7f070023;
        public static final int popup_g = 0x7f070024;
        public static final int popup_gamma = 0x7f070025;
        public static final int popup_h = 0x7f070026;
        public static final int popup_i = 0x7f070027;
        public static final int popup_img = 0x7f070028;
        public static final int popup_iota = 0x7f070029;
        public static final int popup_j = 0x7f07002a;
        public static final int popup_k = 0x7f07002b;
        public static final int popup_kappa = 0x7f07002c;
        public static final int popup_l = 0x7f07002d;
        public static final int popup_lambda = 0x7f07002e;
        public static final int popup_leftp = 0x7f07002f;
        public static final int popup_ln = 0x7f070030;
        public static final int popup_mu = 0x7f070031;
        public static final int popup_mult = 0x7f070032;
        public static final int popup_nu = 0x7f070033;
        public static final int popup_o = 0x7f070034;
        public static final int popup_omicron = 0x7f070035;
        public static final int popup_p = 0x7f070036;
        public static final int popup_pi = 0x7f070037;
        public static final int popup_power = 0x7f070038;
        public static final int popup_q = 0x7f070039;
        public static final int popup_r = 0x7f07003a;
        public static final int popup_rho = 0x7f07003b;
        public static final int popup_rightp = 0x7f07003c;
        public static final int popup_root = 0x7f07003d;
        public static final int popup_s = 0x7f07003e;
        public static final int popup_sin = 0x7f07003f;
        public static final int popup_sinh = 0x7f070040;
        public static final int popup_t = 0x7f070041;
        public static final int popup_tan = 0x7f070042;
        public static final int popup_tanh = 0x7f070043;
        public static final int popup_theta = 0x7f070044;
        public static final int popup_u = 0x7f070045;
        public static final int popup_w = 0x7f070046;
        public static final int popup_xi = 0x7f070047;
        public static final int popup_xyz = 0x7f070048;
        public static final int popup_y = 0x7f070049;
        public static final int popup_zeta = 0x7f07004a;
    }
    public static final class KeyIds {
        /**
         * Three consecutive ids; none of the code shown reads them.
         */
        public static final int keyDrawables = 0x7f0f000b;
        public static final int keyStyles = 0x7f0f000c;
        public static final int keyTints = 0x7f0f000d;
    }

    public static final class StyleableIds{

        /**
         * Attributes of the whole keyboard. The index constants below cover every position 0 to 6,
         * so Keyboard_keyHeight = 2 selects 0x7f0100f2.
         */
        public static final int[] Keyboard = {
                    0x7f0100f0,    0x7f0100f1,    0x7f0100f2,    0x7f0100f3,
                    0x7f0100f4,    0x7f0100f5,    0x7f0100f6
        };
        /**
         * Each index is only correct for the array it belongs to; using it on another array's
         * TypedArray reads a different attribute.
         */
        public static final int Keyboard_maxKeyHeight = 0;
        public static final int Keyboard_keyWidth = 1;
        public static final int Keyboard_keyHeight = 2;
        public static final int Keyboard_horizontalGap = 3;
        public static final int Keyboard_verticalGap = 4;
        public static final int Keyboard_style = 5;
        public static final int Keyboard_focus = 6;
        /**
         * Attributes of the view, indexed 0 to 11 by the constants that follow, one per position.
         */
        public static final int[] KeyboardView = {
                    0x7f0100f7,    0x7f0100f8,    0x7f0100f9,    0x7f0100fa,
                    0x7f0100fb,    0x7f0100fc,    0x7f0100fd,    0x7f0100fe,
                    0x7f0100ff,    0x7f010100,    0x7f010101,    0x7f010102
        };
        public static final int KeyboardView_keyBackground = 0;
        /**
         * Position 1 holds 0x7f0100f8, the same id that Keyboard_Key and Keyboard_Row carry for
         * their keyTextSize entries.
         */
        public static final int KeyboardView_keyTextSize = 1;
        public static final int KeyboardView_keyTextColor = 2;
        public static final int KeyboardView_keyPreviewLayout = 3;
        public static final int KeyboardView_keyPreviewOffset = 4;
        public static final int KeyboardView_keyPreviewHeight = 5;
        public static final int KeyboardView_verticalCorrection = 6;
        public static final int KeyboardView_popupLayout = 7;
        public static final int KeyboardView_shadowColor = 8;
        public static final int KeyboardView_shadowRadius = 9;
        public static final int KeyboardView_hintTextSize = 10;
        public static final int KeyboardView_hintTextColor = 11;
        /**
         * A single-entry array, so its only index is 0.
         */
        public static final int[] KeyboardViewPreviewState = {
            0x0101023c
        };
        public static final int KeyboardViewPreviewState_android_state_long_pressable = 0;

        /**
         * Attributes of one key. Entries 0 to 10 are the ones the android_* constants index.
         * Entries 11 to 14 repeat Keyboard[1], Keyboard[2], Keyboard[3] and Keyboard[5]. Entry 15
         * repeats KeyboardView[1]. All values are in ascending order, which Android's attribute
         * lookup relies on.
         */
        public static final int[] Keyboard_Key = {
                    0x01010242,    0x01010243,    0x01010244,    0x01010245,
                    0x01010246,    0x01010247,    0x01010248,    0x01010249,
                    0x0101024a,    0x0101024b,    0x0101024c,    0x7f0100f1,
                    0x7f0100f2,    0x7f0100f3,    0x7f0100f5,    0x7f0100f8,
                    0x7f010103,    0x7f010104,    0x7f010105,    0x7f010106,
                    0x7f010107
        };
        /**
         * These constants are not declared in index order, but together they cover each position 0
         * to 20 exactly once.
         */
        public static final int Keyboard_Key_android_keyEdgeFlags = 3;
        public static final int Keyboard_Key_android_isModifier = 4;
        public static final int Keyboard_Key_android_isRepeatable = 6;
        public static final int Keyboard_Key_android_isSticky = 5;
        /**
         * Example: index 9 picks 0x0101024b from Keyboard_Key, the tenth entry.
         */
        public static final int Keyboard_Key_android_keyLabel = 9;
        public static final int Keyboard_Key_android_keyOutputText = 8;
        public static final int Keyboard_Key_android_keyIcon = 10;
        /**
         * Index 18 picks 0x7f010105. Entries 16 to 20 appear in no other array here, so only keys
         * have these attributes.
         */
        public static final int Keyboard_Key_isSwitch = 18;
        public static final int Keyboard_Key_keyHeight = 12;
        public static final int Keyboard_Key_scale = 17;
        public static final int Keyboard_Key_keyHint = 19;
        public static final int Keyboard_Key_horizontalGap = 13;
        /**
         * Index 11 picks 0x7f0100f1, the same id as Keyboard[Keyboard_keyWidth], so a key can set
         * its own width under the same attribute.
         */
        public static final int Keyboard_Key_keyWidth = 11;
        public static final int Keyboard_Key_style = 14;
        public static final int Keyboard_Key_android_iconPreview = 7;
        public static final int Keyboard_Key_android_popupKeyboard = 1;
        public static final int Keyboard_Key_android_codes = 0;
        public static final int Keyboard_Key_android_popupCharacters = 2;
        public static final int Keyboard_Key_keyAfterText = 16;
        public static final int Keyboard_Key_multiTap = 20;
        public static final int Keyboard_Key_keyTextSize = 15;
        /**
         * Attributes of a panel. The first five entries equal Keyboard[1] to Keyboard[5], and the
         * last three appear only here.
         */
        public static final int[] Keyboard_Panel = {
                    0x7f0100f1,    0x7f0100f2,    0x7f0100f3,    0x7f0100f4,
                    0x7f0100f5,    0x7f010108,    0x7f010109,    0x7f01010a
        };
        /**
         * Index 0 picks 0x7f0100f1, the id Keyboard_keyWidth selects from Keyboard. Index 4
         * likewise picks 0x7f0100f5, the keyboard-level style id.
         */
        public static final int Keyboard_Panel_keyWidth = 0;
        public static final int Keyboard_Panel_horizontalGap = 2;
        public static final int Keyboard_Panel_keyHeight = 1;
        public static final int Keyboard_Panel_style = 4;
        public static final int Keyboard_Panel_position = 7;
        public static final int Keyboard_Panel_verticalGap = 3;
        public static final int Keyboard_Panel_panelWidth = 5;
        public static final int Keyboard_Panel_panelLayout = 6;
        /**
         * Attributes of a row. Entries 1 to 4 equal Keyboard[1] to Keyboard[4]. KeyboardRow reads
         * them with the panel's own values as defaults, so a row without the attribute falls back
         * to the panel size.
         */
        public static final int[] Keyboard_Row = {
                    0x01010241,    0x7f0100f1,    0x7f0100f2,    0x7f0100f3,
                    0x7f0100f4,    0x7f0100f8
        };
        public static final int Keyboard_Row_horizontalGap = 3;
        /**
         * KeyboardRow passes this index with the panel's displayWidth, defaultPanelWidth and
         * keyWidth to KeyboardLayout.readPixelAttr.
         */
        public static final int Keyboard_Row_keyWidth = 1;
        public static final int Keyboard_Row_keyHeight = 2;
        /**
         * Index 0 holds 0x01010241, the only entry outside the 0x7f01 range. KeyboardRow reads it
         * with getInt, defaulting to 0.
         */
        public static final int Keyboard_Row_android_rowEdgeFlags=0;
        public static final int Keyboard_Row_verticalGap = 4;
        /**
         * Index 5 holds 0x7f0100f8, the same id as KeyboardView_keyTextSize. KeyboardRow does not
         * read it.
         */
        public static final int Keyboard_Row_keyTextSize = 5;
    };
}
