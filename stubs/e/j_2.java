// Stand-in for the minified AppCompat base activity: e_3 holds the saved-state registry, f(...)
// adds a listener run on create, g is the back dispatcher.
package e;

import K.e_2;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class j_2 extends Activity {
    public final SavedState e_3 = new SavedState();
    public final BackDispatcher g = new BackDispatcher();
    private final List<Runnable> createListeners = new ArrayList<>();

    public final void f(Runnable listener) {
        createListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (Runnable listener : createListeners) listener.run();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((e_2) e_3.c).a(outState);
    }

    @Override
    public void onBackPressed() {
        Runnable callback = g.callbacks.peek();
        if (callback != null) {
            callback.run();
        } else {
            super.onBackPressed();
        }
    }

    public static final class SavedState {
        public final Object c = new e_2();
    }

    // The last callback registered handles back; its owner is this activity.
    public static final class BackDispatcher {
        private final Deque<Runnable> callbacks = new ArrayDeque<>();

        public void a(Activity owner, Runnable callback) {
            callbacks.push(callback);
        }
    }
}
