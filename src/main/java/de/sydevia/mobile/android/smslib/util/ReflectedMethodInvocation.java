package de.sydevia.mobile.android.smslib.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public final class ReflectedMethodInvocation implements MethodInvocation {

    private final Object myObject;
    private final Method myMethod;
    private final Object[] myArguments;

    public ReflectedMethodInvocation(final Object aObject, final String aMethodName, final Object[] aArguments) {

        myObject = aObject;
        // The lookup runs at construction, so an unknown name fails here on the caller's thread. A
        // null object throws NullPointerException.
        myMethod = findMethod(aObject, aMethodName, aArguments);
        myArguments = aArguments;
    }

    private Method findMethod(final Object aObject, final String aMethodName, final Object[] aArguments) {

        final Class<?> targetClass = aObject.getClass();

        // Only public methods are searched, including inherited ones. The first name match whose
        // parameters take the arguments wins, so an overloaded name resolves by the arguments.
        for (final Method method : targetClass.getMethods()) {
            if (method.getName().equals(aMethodName) && accepts(method.getParameterTypes(), aArguments)) {
                return method;
            }
        }

        final String message = String.format("unknown method %s for class %s", aMethodName, targetClass);
        throw new IllegalArgumentException(message);
    }

    private static boolean accepts(final Class<?>[] aTypes, final Object[] aArguments) {
        if (aTypes.length != aArguments.length) {
            return false;
        }
        for (int i = 0; i < aTypes.length; i++) {
            // A primitive parameter takes its wrapper, the class of a primitive array's element.
            final Class<?> type = aTypes[i].isPrimitive() ? Array.get(Array.newInstance(aTypes[i], 1), 0).getClass() : aTypes[i];
            if (aArguments[i] == null ? aTypes[i].isPrimitive() : !type.isInstance(aArguments[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void execute() throws Exception {
        // Exceptions from the target arrive wrapped in InvocationTargetException.
        myMethod.invoke(myObject, myArguments);
    }
}
