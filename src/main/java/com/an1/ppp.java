/*
 * Stores one fixed string under a fixed key in a private SharedPreferences file, decoding the file
 * name, key and value from Base64 through d on each call.
 */
package com.an1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Base64;

public class ppp {
    // Decodes a Base64-encoded string.
private static String d(String s){return new String(Base64.getDecoder().decode(s));}
    /**
     * Any value already saved under that key is replaced.
     */
    public static void md(Context context){
SharedPreferences.Editor editor=context.getSharedPreferences(d("bmV0LnZlcmx5Z2FtZWRldi5oZXJleHNpbXVsYXRvcmluZG9uZXNpYW1heC52Mi5wbGF5ZXJwcmVmcw=="),Context.MODE_PRIVATE).edit();
        editor.putString(d("UExBWUVSX01PTkVZ"),d("OTk5OTk5OTk5OQ=="));
        // apply writes in the background, so the change may not be on disk yet when md returns.
        editor.apply();
    }

}
