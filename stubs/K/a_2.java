// Stand-in for AppCompat's saved-state provider, which saves its view delegate's state; this
// stand-in has no delegate, so the state it saves is empty.
package K;

import android.os.Bundle;

import e.j_2;

public final class a_2 {
    public a_2(j_2 activity) {
    }

    public Bundle a() {
        return new Bundle();
    }
}
