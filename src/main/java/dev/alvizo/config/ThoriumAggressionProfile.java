/*
 * Maps a tier name to a fixed set of setting values and renders two text views of those values: a
 * player-facing summary and a per-setting comparison between two tiers. String input goes through
 * normalise (trimmed, upper-cased, with null or unknown names becoming BALANCED), then
 * profile(Preset) switches to one of three factory methods, each of which builds a new Settings
 * record on every call. describe and diff read only from the Settings values, so a new setting has
 * to be added to the record, to all three factories, and to any text line that should report it.
 * Nothing is cached or shared between calls.
 */
package dev.alvizo.config;

import dev.alvizo.core.ThoriumFeatureToggles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the aggression presets (Potato / Balanced / Nuclear) actually change.
 *
 * <p>Pure data: no Minecraft or OpenGL types. Each preset is a named,
 * enumerable set of lever settings, not a formula.</p>
 */
public final class ThoriumAggressionProfile {

	/**
	 * The three tiers; profile's switch sends POTATO and NUCLEAR to their own factories and lets
	 * its default arm handle BALANCED.
	 */
	public enum Preset { POTATO, BALANCED, NUCLEAR }

	/** One user-facing knob, with its display label and unit. */
	public enum Lever {
		/**
		 * Constructor arguments are the display label, the unit text and the direction flag; the
		 * unit strings are free text for display ("1/2/4/8", "offset from NORM") rather than
		 * anything parsed.
		 */
		EXTREME_FPS("Extreme FPS Mode", "bool", true),
		ENTITY_CULL_DISTANCE("Entity cull distance", "blocks", false),
		BLOCK_ENTITY_CULL_DISTANCE("Block-entity cull distance", "blocks", false),
		PARTICLE_BUDGET("Particle budget", "/ window", false),
		SECTION_CULLING("Section culling", "bool", true),
		ENTITY_VIEW_SCALE("Entity view scale", "% of vanilla", false),
		WEATHER_MODE("Weather mode", "enum", false),
		CLEAN_WATER_FOG("Clean water / fast fog", "bool", true),
		TEXTURE_DIVIDER("Animated-texture divider", "1/2/4/8", false),
		FAST_MATH("Fast math overrides", "bool", true),
		REFLEX("Same-frame input (Reflex)", "bool", true),
		STUTTER_ALERT("Stutter diagnostics", "bool", true),
		AFK_TIMEOUT("AFK idle timeout", "seconds", true),
		ADAPTIVE_DISTANCE("Adaptive render distance", "bool", true),
		CHUNK_UPLOAD_BUDGET_MS("Chunk upload budget (time)", "ms", false),
		CHUNK_UPLOAD_BUDGET_SECTIONS("Chunk upload budget (sections)", "count", false),
		CHUNK_WORKER_PRIORITY("Chunk worker priority", "offset from NORM", false),
		/**
		 * Unit text records that 0 means no cap, which is the value all three presets use.
		 */
		TARGET_FPS("Frame cap", "fps (0 = uncapped)", true),
		HUD("Nuclear Performance HUD", "bool", true);

		private final String label;
		private final String unit;
		/**
		 * Fixed per constant at construction; the enum has no setters, so labels and directions
		 * cannot change at runtime.
		 */
		private final boolean moreAggressiveIsHigher;

		Lever(String label, String unit, boolean moreAggressiveIsHigher) {
			this.label = label;
			this.unit = unit;
			this.moreAggressiveIsHigher = moreAggressiveIsHigher;
		}

		public String label() {
			return label;
		}

		public String unit() {
			return unit;
		}

		/** True when a higher value of this lever is the more aggressive setting. */
		public boolean moreAggressiveIsHigher() {
			return moreAggressiveIsHigher;
		}
	}

	/**
	 * The resolved settings a preset applies.
	 */
	public record Settings(boolean extremeFps,
						   int entityCullDistance,
						   int blockEntityCullDistance,
						   int particleBudget,
						   boolean sectionCulling,
						   int entityViewScalePercent,
						   ThoriumFeatureToggles.WeatherMode weatherMode,
						   boolean cleanWaterFog,
						   int textureDivider,
						   boolean fastMath,
						   boolean reflex,
						   boolean stutterAlert,
						   int afkTimeoutSeconds,
						   boolean adaptiveDistance,
						   double chunkUploadBudgetMs,
						   int chunkUploadBudgetSections,
						   int chunkWorkerPriorityOffset,
						   int targetFps,
						   boolean hud) {
	}

	/**
	 * Holds only static methods, so the constructor is private to prevent instances.
	 */
	private ThoriumAggressionProfile() {
	}

	/** Lenient entry point: unknown tiers resolve to BALANCED. */
	public static Settings profile(String preset) {
		// Routed through normalise so that padded or mixed-case names still resolve, e.g. "
		// nuclear " gives NUCLEAR and "ultra" gives BALANCED.
		return profile(normalise(preset));
	}

	public static Settings profile(Preset preset) {
		// A null enum falls back the same way a null or unknown string does, so callers never get
		// a null Settings.
		if (preset == null) {
			preset = Preset.BALANCED;
		}
		// The default arm covers BALANCED, and it would also catch any Preset constant added later
		// without its own case.
		return switch (preset) {
			case POTATO -> potato();
			case NUCLEAR -> nuclear();
			default -> balanced();
		};
	}

	/** Integrated-GPU profile: every distance is short. */
	private static Settings potato() {
		// Arguments are positional and must follow the record's component order; the trailing
		// comments name each slot because the compiler cannot catch two swapped ints or booleans.
		return new Settings(
				true,  // extremeFps
				20,    // entityCullDistance
				12,    // blockEntityCullDistance
				64,    // particleBudget
				true,  // sectionCulling
				50,    // entityViewScalePercent
				ThoriumFeatureToggles.WeatherMode.OFF,
				true,  // cleanWaterFog
				4,     // textureDivider
				false, // fastMath
				false, // reflex
				false, // stutterAlert
				30,    // afkTimeoutSeconds
				true,  // adaptiveDistance
				1.0,   // chunkUploadBudgetMs
				4,     // chunkUploadBudgetSections
				-2,    // chunkWorkerPriorityOffset
				0,     // targetFps — uncapped
				true   // hud
		);
	}

	/** Default profile: smooth 1% lows with full vanilla fidelity. */
	private static Settings balanced() {
		// Keeps 100% entity view scale and both sections off, with longer cull distances and a
		// 1500 particle budget against 64 (potato) and 256 (nuclear).
		return new Settings(
				false, // extremeFps
				48,    // entityCullDistance
				40,    // blockEntityCullDistance
				1500,  // particleBudget
				false, // sectionCulling
				100,   // entityViewScalePercent
				ThoriumFeatureToggles.WeatherMode.MINIMAL,
				true,  // cleanWaterFog
				2,     // textureDivider
				false, // fastMath
				false, // reflex
				true,  // stutterAlert
				60,    // afkTimeoutSeconds
				false, // adaptiveDistance
				2.5,   // chunkUploadBudgetMs
				8,     // chunkUploadBudgetSections
				0,     // chunkWorkerPriorityOffset
				0,     // targetFps — uncapped
				true   // hud
		);
	}

	/** Maximum throughput: diagnostics off, same-frame input, fast math. */
	private static Settings nuclear() {
		// Only this tier turns on fastMath and reflex; it shares potato's -2 worker priority
		// offset but uses middle values for distances and upload budgets.
		return new Settings(
				true,  // extremeFps
				32,    // entityCullDistance
				24,    // blockEntityCullDistance
				256,   // particleBudget
				true,  // sectionCulling
				75,    // entityViewScalePercent
				ThoriumFeatureToggles.WeatherMode.OFF,
				true,  // cleanWaterFog
				1,     // textureDivider
				true,  // fastMath
				true,  // reflex
				false, // stutterAlert
				120,   // afkTimeoutSeconds
				true,  // adaptiveDistance
				1.5,   // chunkUploadBudgetMs
				6,     // chunkUploadBudgetSections
				-2,    // chunkWorkerPriorityOffset
				0,     // targetFps — uncapped
				true   // hud
		);
	}

	/** Tier strings outside the three presets are treated as BALANCED. */
	private static Preset normalise(String preset) {
		if (preset == null) {
			return Preset.BALANCED;
		}
		// Locale.ROOT keeps upper-casing independent of the JVM's default locale, so matching
		// against the fixed case labels behaves the same on every system.
		return switch (preset.trim().toUpperCase(Locale.ROOT)) {
			case "POTATO" -> Preset.POTATO;
			case "NUCLEAR" -> Preset.NUCLEAR;
			default -> Preset.BALANCED;
		};
	}

	/**
	 * One-screen summary of a tier: what it changes, and what it costs the
	 * player.
	 */
	public static String describe(String preset) {
		// Normalises once and uses the result for both the header and the settings, so the header
		// shows the resolved tier, e.g. describe("foo") starts with "BALANCED".
		Preset p = normalise(preset);
		Settings s = profile(p);
		StringBuilder out = new StringBuilder();
		out.append(p.name()).append(" - ").append(oneLineSummary(p)).append('\n');
		out.append('\n');
		out.append("What you get:\n");
		for (String bullet : whatYouGet(s)) {
			out.append("  - ").append(bullet).append('\n');
		}
		out.append('\n');
		out.append("What you lose:\n");
		for (String bullet : whatYouLose(s)) {
			out.append("  - ").append(bullet).append('\n');
		}
		// Trimming drops the newline left after the final bullet of the "What you lose" list.
		return out.toString().trim();
	}

	private static String oneLineSummary(Preset p) {
		return switch (p) {
			case POTATO -> "Aggressive profile for integrated GPUs and low-spec laptops.";
			case NUCLEAR -> "Maximum throughput. Every distance is at its minimum, diagnostics are off, "
					+ "the frame is uncapped and the input is same-frame.";
			default -> "The default profile: smooth 1% lows with full vanilla fidelity.";
		};
	}

	private static List<String> whatYouGet(Settings s) {
		List<String> out = new ArrayList<>();
		// The first three bullets appear for every tier; every later bullet depends on one
		// setting.
		out.add("Entities beyond " + s.entityCullDistance() + " blocks are not drawn");
		out.add("Block entities beyond " + s.blockEntityCullDistance() + " blocks are not drawn");
		out.add("Particle budget " + s.particleBudget() + " per window");
		if (s.extremeFps()) {
			out.add("Extreme FPS Mode on: fog, weather, shadows and clouds suppressed");
		}
		if (s.sectionCulling()) {
			out.add("Chunk sections are occlusion-culled");
		}
		if (s.reflex()) {
			out.add("Reflex: the mouse is sampled in the same frame");
		}
		if (s.adaptiveDistance()) {
			out.add("Adaptive render distance sheds load when a frame runs long");
		}
		if (s.fastMath()) {
			out.add("Fast math overrides for sin/cos/invSqrt");
		}
		// Negated check: a disabled diagnostic is presented as a gain because it removes per-frame
		// timing work.
		if (!s.stutterAlert()) {
			out.add("Stutter diagnostics are off - no per-frame timing overhead");
		}
		if (s.weatherMode() == ThoriumFeatureToggles.WeatherMode.OFF) {
			out.add("No weather on screen");
		}
		return out;
	}

	private static List<String> whatYouLose(Settings s) {
		List<String> out = new ArrayList<>();
		if (s.extremeFps()) {
			out.add("Distant entities and particles are not drawn");
		}
		if (s.weatherMode() == ThoriumFeatureToggles.WeatherMode.OFF) {
			out.add("No precipitation on screen");
		}
		if (!s.stutterAlert()) {
			out.add("No stutter attribution toasts");
		}
		// Divider 1 adds no line; potato's 4 gives "1/4 rate" and balanced's 2 gives "1/2 rate".
		if (s.textureDivider() > 1) {
			out.add("Animated textures update at 1/" + s.textureDivider() + " rate");
		}
		// The fallback bullet is used only when none of the four checks above added a line, so
		// this list is never empty.
		if (out.isEmpty()) {
			out.add("Nothing - this profile keeps full vanilla fidelity");
		}
		return out;
	}

	/**
	 * Field-by-field deltas from one tier to another, one line per lever that
	 * moves.
	 */
	public static List<String> diff(String from, String to) {
		// Both sides use the lenient string entry, so an unknown name compares as BALANCED, e.g.
		// diff("balanced", "nonsense") returns an empty list.
		Settings a = profile(from);
		Settings b = profile(to);
		List<String> out = new ArrayList<>();
		// Each block compares one component and adds a line only when the value differs, in record
		// order; e.g. potato to nuclear gives "Entity cull distance: 20 -> 32 blocks".
		if (a.extremeFps() != b.extremeFps()) {
			out.add("Extreme FPS Mode: " + a.extremeFps() + " -> " + b.extremeFps());
		}
		if (a.entityCullDistance() != b.entityCullDistance()) {
			out.add("Entity cull distance: " + a.entityCullDistance() + " -> "
					+ b.entityCullDistance() + " blocks");
		}
		if (a.blockEntityCullDistance() != b.blockEntityCullDistance()) {
			out.add("Block-entity cull distance: " + a.blockEntityCullDistance() + " -> "
					+ b.blockEntityCullDistance() + " blocks");
		}
		if (a.particleBudget() != b.particleBudget()) {
			out.add("Particle budget: " + a.particleBudget() + " -> " + b.particleBudget() + " / window");
		}
		if (a.sectionCulling() != b.sectionCulling()) {
			out.add("Section culling: " + a.sectionCulling() + " -> " + b.sectionCulling());
		}
		if (a.entityViewScalePercent() != b.entityViewScalePercent()) {
			out.add("Entity view scale: " + a.entityViewScalePercent() + "% -> "
					+ b.entityViewScalePercent() + "%");
		}
		if (a.weatherMode() != b.weatherMode()) {
			out.add("Weather mode: " + a.weatherMode() + " -> " + b.weatherMode());
		}
		if (a.cleanWaterFog() != b.cleanWaterFog()) {
			out.add("Clean water / fast fog: " + a.cleanWaterFog() + " -> " + b.cleanWaterFog());
		}
		if (a.textureDivider() != b.textureDivider()) {
			// Printed with an "x" suffix, e.g. balanced to nuclear gives "2x -> 1x".
			out.add("Animated-texture divider: " + a.textureDivider() + "x -> "
					+ b.textureDivider() + "x");
		}
		if (a.fastMath() != b.fastMath()) {
			out.add("Fast math: " + a.fastMath() + " -> " + b.fastMath());
		}
		if (a.reflex() != b.reflex()) {
			out.add("Reflex: " + a.reflex() + " -> " + b.reflex());
		}
		if (a.stutterAlert() != b.stutterAlert()) {
			out.add("Stutter alert: " + a.stutterAlert() + " -> " + b.stutterAlert());
		}
		if (a.afkTimeoutSeconds() != b.afkTimeoutSeconds()) {
			out.add("AFK timeout: " + a.afkTimeoutSeconds() + "s -> " + b.afkTimeoutSeconds() + "s");
		}
		if (a.adaptiveDistance() != b.adaptiveDistance()) {
			out.add("Adaptive render distance: " + a.adaptiveDistance() + " -> " + b.adaptiveDistance());
		}
		// Double.compare handles the double component. The time and section budgets share one line
		// that appears if either one moves, e.g. balanced to nuclear gives "Chunk upload budget:
		// 2.5ms/8 -> 1.5ms/6".
		if (Double.compare(a.chunkUploadBudgetMs(), b.chunkUploadBudgetMs()) != 0
				|| a.chunkUploadBudgetSections() != b.chunkUploadBudgetSections()) {
			out.add("Chunk upload budget: " + a.chunkUploadBudgetMs() + "ms/" + a.chunkUploadBudgetSections()
					+ " -> " + b.chunkUploadBudgetMs() + "ms/" + b.chunkUploadBudgetSections());
		}
		if (a.chunkWorkerPriorityOffset() != b.chunkWorkerPriorityOffset()) {
			out.add("Chunk worker priority offset: " + a.chunkWorkerPriorityOffset()
					+ " -> " + b.chunkWorkerPriorityOffset());
		}
		if (a.targetFps() != b.targetFps()) {
			out.add("Frame cap: " + a.targetFps() + " -> " + b.targetFps() + " (0 = uncapped)");
		}
		if (a.hud() != b.hud()) {
			out.add("HUD: " + a.hud() + " -> " + b.hud());
		}
		// The list is empty when both names resolve to the same tier.
		return out;
	}
}
