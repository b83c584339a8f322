package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;

/** Stand-in for DiscordSRV's DiscordUtil: its own JDA. */
public final class DiscordUtil {
    private static final JDA JDA = new JDA();

    private DiscordUtil() {
    }

    public static JDA getJda() {
        return JDA;
    }
}
