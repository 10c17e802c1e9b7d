// Stand-in for the minified AndroidX asset loader's route: a path prefix a and its handler b.
package P;

public final class b {
    public final String a;
    public final a_2 b;

    public b(String a, a_2 b) {
        this.a = a;
        this.b = b;
    }
}
