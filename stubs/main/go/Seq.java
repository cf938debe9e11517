// Stand-in for the runtime library's Java side (go.Seq). The real one loads the native library and
// counts the references that the native side holds on Java objects; here there is no native side,
// so there is nothing to load or count.
package go;

public class Seq {
    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public interface Proxy {
        int incRefnum();
    }
}
