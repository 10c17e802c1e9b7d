// Stand-in for AppCompat's listener that sets up its view delegate when the activity is created;
// this stand-in has no delegate, so there is nothing to set up.
package e;

public final class i_2 implements Runnable {
    public i_2(j_2 activity) {
    }

    @Override
    public void run() {
    }
}
