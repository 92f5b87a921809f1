/*
 * Binds three static native logging functions, loading the logplugin native library when the class
 * initializes.
 */
package com.dralenex.vsprintlogplugin;

public class LogPluginJNI {
        static {
                 System.loadLibrary("logplugin");
        }
        public static native int EnablePrintLog(String path, int enable);
        public static native String LogTextEnc(String text);
        public static native int PrintLog(String text,int nGrade);
}
