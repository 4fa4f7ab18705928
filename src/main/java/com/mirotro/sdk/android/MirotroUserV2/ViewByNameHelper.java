package com.mirotro.sdk.android.MirotroUserV2;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name: the host app's package first, so a host can override an SDK
 * resource with one of the same name, then the SDK's own package. 0 or null means neither has it.
 */
public final class ViewByNameHelper {
    private static final String SDK_RES_PACKAGE = "com.mirotro.sdk.android";

    private ViewByNameHelper() {
    }

    public static int getIdByName(Context context, String name, String defType) {
        if (context == null || name == null || name.isEmpty()) {
            return 0;
        }
        int id = context.getResources().getIdentifier(name, defType, context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, defType, SDK_RES_PACKAGE);
    }

    public static int getLayoutIdByName(Context context, String name) {
        return getIdByName(context, name, "layout");
    }

    public static View findViewByName(View root, String name) {
        int id = root == null ? 0 : getIdByName(root.getContext(), name, "id");
        return id == 0 ? null : root.findViewById(id);
    }

    /** The formatted string, or "" when it is missing. */
    public static String getStringByName(Context context, String name, Object... formatArgs) {
        int id = getIdByName(context, name, "string");
        return id == 0 ? "" : context.getString(id, formatArgs);
    }
}
