/*
 * Each method looks up a name within one resource type (layout, style, dimen or id) of the
 * context's own package. getIdentifier gives 0 when nothing matches, so callers must check for 0.
 */
package com.wellelor.parameter.http;

import android.content.Context;

/**
 * 该类提供根据资源名称找到对应ID方法
 */
public class ResourceIds {
    public static int getLayoutId(Context cxt, String name){
        return cxt.getResources().getIdentifier(name, "layout", cxt.getPackageName());
    }

    public static int getStyleId(Context cxt, String name){
        return cxt.getResources().getIdentifier(name, "style", cxt.getPackageName());
    }

    public static int getDimenId(Context cxt, String name){
        return cxt.getResources().getIdentifier(name, "dimen", cxt.getPackageName());
    }

    public static int getViewId(Context cxt, String name){
        return cxt.getResources().getIdentifier(name, "id", cxt.getPackageName());
    }
}
