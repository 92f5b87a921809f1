package e.m.a.b.b;

import android.util.Log;

/**
 * The updater's log.
 */
public class a {
    private static final a instance = new a();

    public static a b() {
        return instance;
    }

    public void a(String s) {
        Log.d("Updater", s);
    }
}
