package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** Stand-in for a user of DiscordSRV's relocated JDA. */
public class User {
    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getAsMention() {
        return "<@" + id + ">";
    }
}
