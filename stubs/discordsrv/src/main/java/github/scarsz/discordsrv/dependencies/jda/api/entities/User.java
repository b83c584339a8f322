package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** Stand-in for a user of DiscordSRV's relocated JDA. */
public class User {
    private final String id;
    private final String name;

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAsMention() {
        return "<@" + id + ">";
    }
}
