// Stand-in for the outside class utilities: the name of the class that called the method
// which asks.
package com.hp.mw.common.util;

public class ClassUtils
{
    private static final StackWalker s_walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public static String getCallingClass() {
        // Frame 0 is this method, 1 the method that asks, 2 its caller.
        return s_walker.walk(frames -> frames.skip(2).findFirst())
            .map(frame -> frame.getDeclaringClass().getName()).orElse("");
    }
}
