/*
 * Sets or clears the status bar dark-mode extra flag on an activity's window, reaching the
 * MIUI-specific class and method only through reflection.
 */
package com.welbelix.lib;

import android.app.Activity;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MIUIHelper {
    public boolean setStatusBarLightMode(Activity activity,boolean lightMode){
        boolean changed = false;
        Window window = activity.getWindow();
        if(null != window){
            Class<? extends Window> clazz = window.getClass();
            try{
                int darkModeFlag = 0;
                // Any lookup failure, such as the class, field or method being absent, lands in
                // the catch and leaves changed false.
                Class<?> layoutPrams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutPrams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutPrams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags",int.class,int.class);
                if(lightMode){
                    setExtraFlags.invoke(window,darkModeFlag,darkModeFlag);
                }else {
                    // Only the first argument differs between the branches: the flag itself in the
                    // light branch, 0 here.
                    setExtraFlags.invoke(window,0,darkModeFlag);
                }
                changed = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return changed;
    }
}
