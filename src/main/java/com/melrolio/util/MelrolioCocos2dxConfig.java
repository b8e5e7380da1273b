/*
 * Mutable global switches; DEBUG enables the resource helper's path logging.
 */
package com.melrolio.util;

public class MelrolioCocos2dxConfig {
    
    public static boolean GL_RENDER_FPS_CONTROL = true;
    public static int GL_RENDER_FORCE_SLEEP = 0;
    public static boolean DEBUG = false;
    
}
