/*
 * Opens the system chooser to share a fixed plain-text invitation with a link to the app, through
 * any app that accepts ACTION_SEND.
 */
package com.obreren.gold.utils;

import android.app.Activity;
import android.content.Intent;

public class ShareUtils {

    public static void shareApp(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "金价网");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "金价网 - 随时查看最新金价: https://app.example");
        activity.startActivity(Intent.createChooser(shareIntent, "分享给朋友"));
    }
}
