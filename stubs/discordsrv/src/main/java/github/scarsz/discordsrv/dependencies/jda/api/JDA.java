package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

import standin.discord.Discord;

/** Stand-in for DiscordSRV's relocated JDA: finds users among the stand-in guild's members. */
public class JDA {
    public User getUserById(String id) {
        String name = id == null ? null : Discord.start().userName(id);
        return name == null ? null : new User(id);
    }
}
