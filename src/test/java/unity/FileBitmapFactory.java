// Android's BitmapFactory under Robolectric, for its file part: Robolectric answers a blank bitmap for any path, where
// Android answers null for a file that does not exist (so the program takes a missing image as not cached). Registered
// in robolectric.properties.
package unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class FileBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        // The one-argument form goes through the checked two-argument form, so both answer null
        // for a missing file.
        return decodeFile(pathName, null);
    }

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        // isFile rather than exists, so a directory path also answers null instead of a blank
        // bitmap.
        return new File(pathName).isFile() ? ShadowBitmapFactory.decodeFile(pathName, options) : null;
    }
}
