// Stand-in for Mob's ShareSDK one-key share (not served by any registry). The platforms' own apps and
// accounts can't be had here, so show() hands the text and the image to Android's share sheet, titled
// with the platform chosen.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {

    private String platform;
    private String text;
    private String imagePath;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Sign-in through the platform's app (SSO) is not used here either way.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        send.setType("image/jpeg");
        context.startActivity(Intent.createChooser(send, platform));
    }
}
