// Stand-in for the minified AndroidX internal-storage path handler: a file under its folder, typed
// by its name; null for a missing file or a path that leaves the folder.
package P;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

public final class a_2 {
    private final File dir;

    public a_2(Context context, File dir) {
        this.dir = dir;
    }

    public WebResourceResponse a(String path) {
        try {
            File file = new File(dir, path).getCanonicalFile();
            if (!file.getPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
                return null;
            }
            return new WebResourceResponse(
                    URLConnection.guessContentTypeFromName(file.getName()), null, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
