/*
 * Provides one identifier string per installation, resolved once per process and cached in a
 * single instance. getOrGen() prefers the shared-preferences value, then the first line of the
 * file "uniId" under the external files directory "stuff", and only then generates one. The chosen
 * value is written to whichever store lacked it, so both agree afterwards.
 */
package com.obvelio.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.SharedPreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UniId {
    private static final String TAG = "UniId";

    /**
     * Only the context of the first getInstance call is used; later arguments are ignored.
     */
    private static volatile UniId mInstance;

    private final Context mContext;
    private final File externalFilesDir;
    private String mUniId;

    public static UniId getInstance(Context context){
        if(mInstance == null){
            synchronized (UniId.class){
                if(mInstance == null){
                    mInstance = new UniId(context);
                }
            }
        }
        return mInstance;
    }

    private UniId(Context context) {
        mContext = context.getApplicationContext();
        // Null here disables the file store, leaving preferences as the only persistence.
        externalFilesDir = mContext.getExternalFilesDir("stuff");
        if(externalFilesDir == null){
            Log.e(TAG, "Context.getExternalFilesDir(\"stuff\") \" return null");
        }
    }

    public String get(){
        // Checked twice so the lookup runs only once even when threads race; getOrGen never
        // returns an empty string.
        if(TextUtils.isEmpty(mUniId)){
            synchronized (this){
                if(TextUtils.isEmpty(mUniId)){
                    mUniId = getOrGen();
                }
            }
        }
        return mUniId;
    }

    private String getOrGen() {
        String uniId = null, fileId = null;

        uniId = SharedPreferencesUtils.getUniId(mContext);

        File externalFilesDir;
        final File uniIdFile = ((externalFilesDir = this.externalFilesDir) != null) && ((externalFilesDir = new File(externalFilesDir, "uniId")).getParentFile() != null)?externalFilesDir:null;
        if(uniIdFile != null && uniIdFile.exists()){
            try(BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(uniIdFile)))) {
                //只取第一行
                fileId = r.readLine();
                if(!TextUtils.isEmpty(fileId)){
                    // Stripping '=' keeps file values in the same form gen() produces.
                    fileId = fileId.trim().replace("=", "");
                }
            } catch (Exception e) {
                Log.e(TAG, "read \""+uniIdFile+"\" failure", e);
            }
        }

        String result;
        // Values under six characters count as absent, so the next source or a new id wins.
        if(uniId != null && uniId.length() >= 6){
            result = uniId;
        }else if(fileId != null && fileId.length() >= 6){
            result = fileId;
        }else{
            result = gen();
        }

        // Example: empty preferences and a valid file id copy that id into preferences; the file
        // is left untouched because it already matches.
        if(!result.equals(uniId)){
            SharedPreferencesUtils.setUniId(mContext, result);
        }
        if(!result.equals(fileId) && uniIdFile != null){
            try{
                File parent = uniIdFile.getParentFile();
                if(!parent.exists()){
                    if(!parent.mkdirs()){
                        Log.e(TAG, "mkdirs \""+parent+"\" failure");
                    }
                }
                try(FileOutputStream fos = new FileOutputStream(uniIdFile)){
                    fos.write((result+"\r\n").getBytes("UTF-8"));
                } catch (Throwable e) {
                    Log.e(TAG, "save to \""+uniIdFile+"\" failure: "+e, e);
                }
            } catch (Throwable e) {
                Log.e(TAG, "createNewFile \""+uniIdFile+"\" failure: "+e, e);
            }
        }

        return result;
    }

    /**
     * 16 bytes encode to 24 Base64 characters ending in "=="; trim drops the appended line break
     * and removing padding leaves 22 URL-safe characters.
     */
    private String gen(){
        UUID uuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(buffer.array(), Base64.URL_SAFE).trim().replace("=", "");
    }


    public static String get(Context context){
        return getInstance(context).get();
    }
}
