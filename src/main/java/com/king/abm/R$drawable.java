/*
 * Maps drawable resource names to integer identifiers; the fields are static but not final, so
 * their values can be reassigned at runtime.
 */
package com.king.abm;

public abstract class R$drawable {
    public static int ad_choices_icon = 2131230849;
    public static int indicator_active = 2131231102;
    public static int indicator_inactive = 2131231103;
    public static int king_pill_btn_bg = 2131231108;
    public static int player_close_btn = 2131231232;
    public static int player_prompt_dialog_bg = 2131231234;
    public static int selectable_item_background = 2131231239;
}
