// Stand-in for MobSDK (not served by any registry): the shared start of Mob's SMS and share services.
// The stand-ins of those services in cn.smssdk and cn.sharesdk need no set-up, so it keeps nothing.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }
}
