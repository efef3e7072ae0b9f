/*
 * Keeps downloaded files in one fixed subdirectory of the app's internal files directory. A URL's
 * last path segment becomes the file name, which callers check with CheckFileExist, write with
 * SaveFile and turn into a full path with GetFullLocalPathLink. CheckFileExist and SaveFile both
 * create the directory first, so callers need no separate setup call.
 */
package com.welvolia.inhouseads;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtilities {

    public static final String TAG = "AmaCP";
    static public String GetFileNameFromURL(String url)
    {
        // Takes the text after the last '/', so "a/b/clip.mp4" gives "clip.mp4"; with no '/'
        // lastIndexOf is -1 and the whole string comes back.
        int pos = url.lastIndexOf('/');
        String data = url.substring(pos+1,url.length());
        return data;
    }

    static public String GetFullLocalPathLink(Context context, String fileNameFromURL)
    {
        return context.getFilesDir().getPath().toString() + "/AmaCP/" + fileNameFromURL;  //filepath
    }

    static public boolean CheckFileExist(Context context, String fileNameFromURL)
    {
        boolean isCached = false;

        MakeSureDirectoryExists(context);

        String filePath = context.getFilesDir().getPath().toString()+"/AmaCP/";
        File file = new File(filePath, fileNameFromURL);  //filepath

        if(file.exists())
        {
            isCached = true;
        }
        else
        {
            isCached = false;
        }
        return isCached;
    }

    public static boolean SaveFile(Context context, String fileNameToSave, byte[] data )
    {
        try {
            MakeSureDirectoryExists(context);

            String filePath = context.getFilesDir().getPath().toString() + "/AmaCP/";
            Log.d(TAG,"SaveFile->FilePath:"+filePath);
            File file = new File(filePath, fileNameToSave);  //filepath

            // The stream below is opened in append mode, so deleting first is what makes the write
            // replace old content instead of adding to it.
            if (file.exists()) {
                file.delete();
            }
            file = new File(filePath, fileNameToSave);  //filepath
            FileOutputStream wr = new FileOutputStream(file, true);
            wr.write(data);
            wr.flush();
            wr.close();
            return true;
        }
        catch (FileNotFoundException ex) {
            Log.d(TAG, "FileNotFoundException:"+ex.getMessage());
        }
        catch (IOException ex) {
            Log.d(TAG, "IOException:"+ex.getMessage());
        }
        // Reached only when the file cannot be opened or written; the error is logged and reported
        // as false rather than thrown.
        return false;
    }

    public static void MakeSureDirectoryExists(Context context)
    {
        File dir = new File(context.getFilesDir(),"AmaCP");      // directory
        if(!dir.exists()){

            dir.mkdir();
        }
    }

    public static String GetVideoCacheFile()
    {
        return "ama_cp_video";
    }
}
