/*
 * Maps drawable names to integer resource identifiers for icons and backgrounds, including the
 * opt-out email input, its error variants, the search border and the tab button. The fields are
 * static but not final.
 */
package com.lansano.otpublishers.headless;

public abstract class R$drawable {
    public static int ic_ag = 2131231075;
    public static int ic_ot = 2131231094;
    public static int ot_optout_email_input_bg = 2131231216;
    public static int ot_optout_email_input_error_bg = 2131231217;
    public static int ot_optout_error_icon = 2131231218;
    public static int ot_search_border = 2131231219;
    public static int ot_tab_button_bg = 2131231220;
    public static int ot_tv_round_bg = 2131231223;
}
