// Stand-in for the minified AndroidX ViewCompat: h(...) sets a view's window insets listener.
package z;

import android.view.View;

public final class x_2 {
    private x_2() {
    }

    public static void h(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
