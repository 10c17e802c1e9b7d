package R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionReader {
    // Every page carries its version as <meta name="bite-version" content="V1">.
    private static final Pattern MARKER =
            Pattern.compile("<meta\\s+name=\"bite-version\"\\s+content=\"([^\"]+)\"");

    private VersionReader() {
    }

    // The page's version string, or null when the file is missing, unreadable or carries none.
    public static String readBiteVersion(File file) {
        try {
            Matcher m = MARKER.matcher(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
