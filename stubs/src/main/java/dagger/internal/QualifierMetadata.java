// Replacement for Dagger's dagger.internal.QualifierMetadata, which Dagger 2.38.1 (the served
// version) lacks: the marker annotation that the first commit's generated code
// (MainActivity_MembersInjector) carries. No member is read.
package dagger.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface QualifierMetadata {
}
