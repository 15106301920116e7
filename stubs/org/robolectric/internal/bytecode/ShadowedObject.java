// Stand-in for the instrumentation runtime's marker of an instrumented class, which can't be had
// here: it hands out the per-instance data that the init call site made.
package org.robolectric.internal.bytecode;

public interface ShadowedObject {
  Object $$robo$getData();
}
