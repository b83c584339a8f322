package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the LuckPerms plug-in: registers a LuckPerms API whose users are the online
 * players, each in their group, with the weight and prefix config.yml gives that group. Only the
 * API members the project calls answer; any other throws UnsupportedOperationException.
 */
public class LuckPermsStandIn extends JavaPlugin {

    @Override
    public void onLoad() {
        saveDefaultConfig();
        QueryOptions options = api(QueryOptions.class, Map.of());
        QueryOptionsRegistry registry = api(QueryOptionsRegistry.class, Map.of("defaultContextualOptions", a -> options));
        UserManager users = api(UserManager.class, Map.of("getUser", a -> user((UUID) a[0])));
        register(api(LuckPerms.class, Map.of("getUserManager", a -> users, "getQueryOptionsRegistry", a -> registry)));
    }

    @Override
    public void onDisable() {
        try {
            Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void register(LuckPerms api) {
        try {
            // The reflection and setAccessible are needed because register and unregister are not
            // public on LuckPermsProvider. Any failure becomes IllegalStateException.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(UUID id) {
        Player player = Bukkit.getPlayer(id);
        if (player == null) return null;
        String name = player.getGroup();
        int weight = getConfig().getInt("groups." + name + ".weight", 0);
        String prefix = getConfig().getString("groups." + name + ".prefix", null);
        // A group with no configured weight gets OptionalInt.of(0), where LuckPerms gives an empty
        // OptionalInt.
        Group group = api(Group.class, Map.of("getWeight", a -> OptionalInt.of(weight)));
        CachedMetaData meta = api(CachedMetaData.class, Map.of("getPrefix", a -> prefix));
        CachedDataManager data = api(CachedDataManager.class, Map.of("getMetaData", a -> meta));
        // getInheritedGroups ignores its QueryOptions and gives only the player's one group, with
        // no parent groups.
        return api(User.class, Map.of("getInheritedGroups", a -> Set.of(group), "getCachedData", a -> data));
    }

    interface Answer {
        Object apply(Object[] args);
    }

    private static <T> T api(Class<T> type, Map<String, Answer> answers) {
        InvocationHandler handler = (proxy, method, args) -> {
            Answer answer = answers.get(method.getName());
            if (answer != null) return answer.apply(args);
            if (method.getName().equals("toString")) return type.getSimpleName() + answers.keySet();
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method.getName());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
