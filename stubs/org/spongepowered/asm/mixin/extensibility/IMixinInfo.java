// Stand-in for SpongePowered Mixin (not served here): annotation only, nothing weaves it.
package org.spongepowered.asm.mixin.extensibility;

public interface IMixinInfo {
}
