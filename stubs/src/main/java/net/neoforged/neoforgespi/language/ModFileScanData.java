// Stand-in for NeoForge's scan data of one mod file: the annotations found in its classes.
package net.neoforged.neoforgespi.language;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

public final class ModFileScanData {
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    /** memberName is the annotated class's name; annotationData holds the members set on it. */
    public record AnnotationData(Type annotationType, String memberName, Map<String, Object> annotationData) {
    }
}
