/*
 * Checks each instrumented class, built reflectively through a public no-arg constructor.
 * Construction must already leave per-instance data in place, and calling $$robo$init again must
 * keep that data. A second instance must hold a different object.
 */
package android.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.net.wifi.WifiConfiguration$1;
import android.net.wifi.WifiConfiguration$2;

import com.android.internal.app.AlertController$2;
import com.android.internal.app.AlertController$3;
import com.android.internal.app.AlertController$4;
import com.android.internal.app.AlertController$5;
import com.android.internal.app.AlertController$6;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InstanceDataTest {

  @Test
  public void eachInstanceGetsItsOwnDataOnceThroughItsInitSite() throws Exception {
    Class<?>[] instrumented = {
      ContextImpl$63.class, WifiConfiguration$1.class, WifiConfiguration$2.class,
      AlertController$2.class, AlertController$3.class, AlertController$4.class,
      AlertController$5.class, AlertController$6.class
    };
    for (Class<?> type : instrumented) {
      // getConstructor() needs a public no-arg constructor, else NoSuchMethodException fails the
      // test; a class not implementing ShadowedObject fails the cast.
      ShadowedObject first = (ShadowedObject) type.getConstructor().newInstance();
      ShadowedObject second = (ShadowedObject) type.getConstructor().newInstance();
      Object data = first.$$robo$getData();
      assertNotNull(type.getName(), data);

      Method init = type.getDeclaredMethod("$$robo$init");
      // setAccessible lets the reflective call through whatever access $$robo$init is declared
      // with.
      init.setAccessible(true);
      init.invoke(first);
      // A second init must not replace the data, so the object read before init is the one read
      // after.
      assertSame(type.getName(), data, first.$$robo$getData());
      assertNotSame(type.getName(), data, second.$$robo$getData());
    }
  }
}
