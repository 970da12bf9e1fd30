package de.sydevia.mobile.android.smslib.util;

import java.lang.reflect.Method;

public final class ReflectedMethodInvocation implements MethodInvocation {

    private final Object myObject;
    private final Method myMethod;
    private final Object[] myArguments;

    public ReflectedMethodInvocation(final Object aObject, final String aMethodName, final Object[] aArguments) {

        myObject = aObject;
        // The lookup runs at construction, so an unknown name fails here on the caller's thread. A
        // null object throws NullPointerException.
        myMethod = findMethod(aObject, aMethodName);
        myArguments = aArguments;
    }

    private Method findMethod(final Object aObject, final String aMethodName) {

        final Class<?> targetClass = aObject.getClass();

        // Only public methods are searched, including inherited ones. The first name match wins
        // whatever its parameter types, so an overloaded name may resolve to the wrong overload.
        for (final Method method : targetClass.getMethods()) {
            if (method.getName().equals(aMethodName)) {
                return method;
            }
        }

        final String message = String.format("unknown method %s for class %s", aMethodName, targetClass);
        throw new IllegalArgumentException(message);
    }

    @Override
    public final void execute() throws Exception {
        // Exceptions from the target arrive wrapped in InvocationTargetException.
        myMethod.invoke(myObject, myArguments);
    }
}
