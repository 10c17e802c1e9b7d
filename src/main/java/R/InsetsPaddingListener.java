package R;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

// The system bars' insets become the view's padding, so content stays clear of them.
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
