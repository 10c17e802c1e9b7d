// Stand-in for the minified pair class: a first value a and a second value b.
package y;

public final class b {
    public final Object a;
    public final Object b;

    public b(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
