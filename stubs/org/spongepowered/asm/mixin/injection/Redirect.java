// Stand-in for SpongePowered Mixin (not served here): annotation only, nothing weaves it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Redirect {
    String[] method();

    At at();

    int require() default -1;
}
