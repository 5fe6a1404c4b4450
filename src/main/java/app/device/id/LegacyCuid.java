/*
 * Deprecated static accessor that returns the k() value of the record cached by
 * CuidManager.getCuidInfo.
 */
package app.device.id;

import android.content.Context;

/**
 * 该接口已弃用
 */
@Deprecated
public class LegacyCuid {

    /**
     * 获取 CUID
     * @param context Context
     */
    @Deprecated
    public static String getCuid(Context context) {
        return CuidManager.getCuidInfo(context).k();
    }

}
