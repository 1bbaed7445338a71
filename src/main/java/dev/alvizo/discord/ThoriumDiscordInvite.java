package dev.alvizo.discord;

import dev.alvizo.config.ThoriumConfig;

/**
 * Discord community invite — config access and the one-time-popup rule. The
 * toggle lives at {@code discord.invite.enabled} and defaults to enabled; the
 * key {@code discord.invite.shown} records that the first-launch popup has
 * been displayed.
 *
 * <p>Every read goes through {@code ThoriumConfig.get()} — fresh per access,
 * never cached.
 */
public final class ThoriumDiscordInvite {

    /** Community invite URL. */
    public static final String INVITE_URL = "https://discord.gg/exampleinvite";

    /** Clean label shown in the popup instead of the raw URL. */
    public static final String INVITE_LABEL = "discord.gg/exampleinvite";

    private ThoriumDiscordInvite() {}

    /** Invite setting; defaults to {@code true}. */
    public static boolean isEnabled() {
        return ThoriumConfig.get().getBoolean("discord.invite.enabled", true);
    }

    /** Persists the invite setting. */
    public static void setEnabled(boolean enabled) {
        ThoriumConfig config = ThoriumConfig.get();
        config.setBoolean("discord.invite.enabled", enabled);
        config.save();
    }

    /** {@code true} once the one-time first-launch popup has been displayed. */
    public static boolean isShown() {
        return ThoriumConfig.get().getBoolean("discord.invite.shown", false);
    }

    /** Records the popup as displayed — it will never auto-show again. */
    public static void markShown() {
        ThoriumConfig config = ThoriumConfig.get();
        config.setBoolean("discord.invite.shown", true);
        config.save();
    }

    /** The single consultation point of the one-time rule: enabled and never shown. */
    public static boolean shouldShow() {
        return isEnabled() && !isShown();
    }
}
