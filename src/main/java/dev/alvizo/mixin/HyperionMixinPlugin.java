/*
 * Decides at mixin load time which mixin classes apply, based on a safe-mode switch and the
 * detected game era. onLoad must run first: it records the mixin package that familyOf uses as a
 * prefix and refreshes the safe-mode flags from the system property and the config file.
 * shouldApplyMixin then sorts each mixin by its subpackage, and status() reports the counters that
 * it and postApply keep.
 */
package dev.alvizo.mixin;

import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.version.Era;
import dev.alvizo.version.GameVersion;
import dev.alvizo.version.GameVersionDetector;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Era Mixin Configuration Plugin with Safe Mode support.
 */
public final class HyperionMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("AlviZo/MixinRouter");
    private static final GameVersion GAME_VERSION = GameVersionDetector.detect();
    private static final Era ERA = GAME_VERSION.era();
    /**
     * ROUTED_IN and ROUTED_OUT are tallied in shouldApplyMixin, APPLIED in postApply.
     */
    private static final AtomicInteger ROUTED_IN = new AtomicInteger();
    private static final AtomicInteger ROUTED_OUT = new AtomicInteger();
    private static final AtomicInteger APPLIED = new AtomicInteger();

    /**
     * Until onLoad replaces it, no class name can start with this prefix, so every mixin would
     * count as UNCLASSIFIED.
     */
    private String configPackage = "<unknown>";

    private enum Family {
        CORE, LEGACY, MODERN, UNCLASSIFIED
    }

    @Override
    public void onLoad(final String mixinPackage) {
        this.configPackage = mixinPackage;

        // Re-read the safe mode property before routing any mixin
        ThoriumSafety.refreshPropertySafeMode();
        // The config key safeMode, read with false as its default, is handed over separately from
        // the property read above.
        ThoriumSafety.setConfigSafeMode(ThoriumConfig.get().getBoolean("safeMode", false));

        if (ThoriumSafety.isSafeMode()) {
            LOGGER.warn("Thorium safe mode active - ALL mixins will be skipped.");
        }

        LOGGER.info("Mixin router online | minecraft={} | era={} | names={} | package={}",
                GAME_VERSION, ERA.name().toLowerCase(Locale.ROOT), ERA.runtimeNamespace(), mixinPackage);
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null lets Mixin use the refmap named in the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Safe mode: skip everything
        if (ThoriumSafety.isSafeMode()) {
            ROUTED_OUT.incrementAndGet();
            LOGGER.debug("Safe mode active, skipping {}", mixinClassName);
            return false;
        }

        final Family family = familyOf(mixinClassName);
        final boolean apply = switch (family) {
            case CORE, UNCLASSIFIED -> true;
            case LEGACY -> ERA == Era.LEGACY;
            case MODERN -> ERA == Era.UNOBFUSCATED;
        };

        if (apply) {
            ROUTED_IN.incrementAndGet();
        } else {
            ROUTED_OUT.incrementAndGet();
            LOGGER.debug("Skipping {} ({} family not applicable to era {})",
                    mixinClassName, family, ERA.name().toLowerCase(Locale.ROOT));
        }

        return apply;
    }

    private Family familyOf(final String mixinClassName) {
        // With package dev.alvizo.mixin, the prefix is "dev.alvizo.mixin." and
        // dev.alvizo.mixin.core.WeatherSplashMixin maps to CORE; a class outside the legacy,
        // modern and core subpackages falls through to UNCLASSIFIED.
        final String prefix = configPackage == null ? "" : configPackage + ".";
        if (mixinClassName.startsWith(prefix + "legacy.")) {
            return Family.LEGACY;
        }
        if (mixinClassName.startsWith(prefix + "modern.")) {
            return Family.MODERN;
        }
        if (mixinClassName.startsWith(prefix + "core.")) {
            return Family.CORE;
        }
        return Family.UNCLASSIFIED;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
        // no-op
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass,
            final String mixinClassName, final IMixinInfo mixinInfo) {
        // no-op
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass,
            final String mixinClassName, final IMixinInfo mixinInfo) {
        APPLIED.incrementAndGet();
        LOGGER.debug("Applied {} -> {}", mixinClassName, targetClassName);
    }

    public static String status() {
        // Concatenating an AtomicInteger prints its current value. The three counters are read one
        // after another, so together they need not form a consistent snapshot.
        return "minecraft=" + GAME_VERSION +
                " era=" + ERA.name().toLowerCase(Locale.ROOT) +
                " safeMode=" + ThoriumSafety.isSafeMode() +
                " eligible=" + ROUTED_IN +
                " skipped=" + ROUTED_OUT +
                " applied=" + APPLIED;
    }
}
