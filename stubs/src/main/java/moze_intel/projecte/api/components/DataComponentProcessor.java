// Stand-in for ProjectE's annotation of component processors that it loads.
package moze_intel.projecte.api.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataComponentProcessor {
    int priority() default 0;

    String[] requiredMods() default {};
}
