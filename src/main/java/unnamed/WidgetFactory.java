/*
 * Holds a singleton that getInstance creates on its first call, plus a static create that builds a
 * StateSelector from a registry and attributes without needing that instance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

public final class WidgetFactory {
   private static WidgetFactory instance;

   public static WidgetFactory getInstance() {
      WidgetFactory factory;
      if((factory = instance) == null) {
         factory = new WidgetFactory();
         instance = factory;
      }

      return factory;
   }

   private WidgetFactory() {
      new Hashtable();
      new Random(System.currentTimeMillis());
   }

   public static StateSelector create(StyleRegistry context, AttributeSet attributes) {
      return new StateSelector(context, attributes);
   }
}
