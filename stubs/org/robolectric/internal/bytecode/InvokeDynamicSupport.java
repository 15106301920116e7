// Stand-in for the instrumentation runtime's bootstrap methods, which can't be had here. The
// instrumented classes link their call sites through these two methods: a dispatch site runs the
// renamed private body that it is handed, and an init site makes new per-instance data.
package org.robolectric.internal.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class InvokeDynamicSupport {

  /** A call site of exactly {@code type} whose target runs {@code original}. */
  public static CallSite bootstrap(
      MethodHandles.Lookup lookup, String name, MethodType type, MethodHandle original) {
    // Always runs the original body, where Robolectric's bootstrap may dispatch to a shadow method
    // instead.
    return new ConstantCallSite(original.asType(type));
  }

  /** A call site of exactly {@code type}, (instance)Object, that makes a new data object a call. */
  public static CallSite bootstrapInit(MethodHandles.Lookup lookup, String name, MethodType type)
      throws ReflectiveOperationException {
    MethodHandle newData =
        MethodHandles.publicLookup().findConstructor(Object.class, MethodType.methodType(void.class));
    return new ConstantCallSite(
        MethodHandles.dropArguments(newData, 0, type.parameterList()).asType(type));
  }
}
