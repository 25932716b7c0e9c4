/*
 * JSObject: a stand-in for the browser plug-in's script bridge, the only host of isus.WebUIApplet.
 * getWindow(applet) gives the page's window; call(name, args) stands for calling the page
 * function of that name: it prints "JSObject.call: name(args)" to System.out and records
 * "name(args)" in CALLS, which an example or a test reads (and may clear). Nothing is run.
 * The JDK's own jdk.jsobject module must be left out (--limit-modules) for this class to be used.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JSObject {
    /** Every page function called, in order, as "name(arg, ...)". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private JSObject() {
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        String argList = Arrays.toString(args == null ? new Object[0] : args);
        String call = methodName + "(" + argList.substring(1, argList.length() - 1) + ")";
        CALLS.add(call);
        System.out.println("JSObject.call: " + call);
        return null;
    }
}
