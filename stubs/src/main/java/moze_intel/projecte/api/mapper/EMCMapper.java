// Stand-in for ProjectE's annotation of EMC mappers that it loads.
package moze_intel.projecte.api.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EMCMapper {
    int priority() default 0;

    String[] requiredMods() default {};
}
