/*
 * Mipmap resource identifiers; EdenActivity decodes both of them for its splash screen.
 */
package com.king.farmheroessupersaga;

public abstract class R$mipmap {
   public static int loading_logo = 2131755011;
   public static int orange_gradient_background = 2131755013;
}
