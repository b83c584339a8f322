/*
 * Keeps a linked player's Discord roles in step with their Vault primary group. The constructor
 * turns sync on only when Vault is enabled, role sync is configured and a Permission provider is
 * registered. syncRoles finds the player's Discord id, then fetches the user, guild and member
 * through JDA callbacks. updateMemberRoles then adds the role mapped to the group and removes
 * every other mapped role the member holds.
 */
package com.fenlarex.discord;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import java.util.Map;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Manages synchronization of Minecraft groups (via Vault) to Discord roles.
 */
public class RoleSyncManager {

    private final MCDC plugin;
    private final ConfigManager config;
    private Permission perms;
    /**
     * Set to true only in setupPermissions, once a provider has been found.
     */
    private boolean enabled;

    public RoleSyncManager(MCDC plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.enabled = false;

        if (Bukkit.getPluginManager().isPluginEnabled("Vault") && config.isRoleSyncEnabled()) {
            setupPermissions();
        }
    }

    private void setupPermissions() {
        RegisteredServiceProvider<Permission> rsp = plugin.getServer().getServicesManager().getRegistration(Permission.class);
        // If no Permission service is registered, the manager stays disabled and logs nothing.
        if (rsp != null) {
            this.perms = rsp.getProvider();
            this.enabled = true;
            plugin.getLogger().info("✓ Vault permissions hook enabled for Role Sync");
        }
    }

    /**
     * Sync the Discord roles of a linked player with their primary group.
     */
    public void syncRoles(Player player) {
        if (!enabled || perms == null) return;

        try {
            Long discordId = plugin.getDatabaseManager().getLinkedDiscordId(player.getUniqueId().toString());
            // Players with no linked Discord account are skipped.
            if (discordId == null) return;

            // The callbacks run later on JDA threads, so exceptions thrown inside them are not
            // caught by this try block.
            plugin.getJDA().retrieveUserById(discordId).queue(user -> {
                Guild guild = plugin.getJDA().getGuildById(config.getGuildId());
                // If the bot cannot see the configured guild, nothing happens.
                if (guild == null) return;

                guild.retrieveMember(user).queue(member -> {
                    updateMemberRoles(player, member, guild);
                }, error -> {
                    // Member might not be in the guild anymore
                });
            });

        } catch (Exception e) {
            plugin.getLogger().warning("Error syncing roles for " + player.getName());
            e.printStackTrace();
        }
    }

    private void updateMemberRoles(Player player, Member member, Guild guild) {
        String primaryGroup = perms.getPrimaryGroup(player);
        // A player with no primary group has their roles left unchanged.
        if (primaryGroup == null) return;

        Map<String, Long> mappings = config.getRoleMappings();
        // The group name is lower-cased before lookup, so a group "Admin" only matches a mapping
        // key "admin".
        Long targetRoleId = mappings.get(primaryGroup.toLowerCase());

        // Add the correct role
        if (targetRoleId != null && targetRoleId != 0) {
            Role targetRole = guild.getRoleById(targetRoleId);
            // The member's current roles are checked first so that no request is queued for a role
            // they already hold.
            if (targetRole != null && !member.getRoles().contains(targetRole)) {
                guild.addRoleToMember(member, targetRole).queue(
                    success -> plugin.getLogger().info("✓ Added role " + targetRole.getName() + " to " + player.getName()),
                    error -> plugin.getLogger().warning("Failed to add role " + targetRole.getName() + " to " + player.getName() + ": " + error.getMessage())
                );
            }
        }

        // Remove other roles that are managed by MCDC
        for (Map.Entry<String, Long> entry : mappings.entrySet()) {
            Long mappedRoleId = entry.getValue();
            // A null or 0 id marks a group with no role and is skipped.
            if (mappedRoleId == null || mappedRoleId == 0) continue;
            // The match is by role id, so if two groups map to the same role, that role is kept.
            if (mappedRoleId.equals(targetRoleId)) continue; // Keep the current group role

            Role roleToRemove = guild.getRoleById(mappedRoleId);
            // If the primary group has no mapping, targetRoleId is null, and every mapped role the
            // member holds is removed; with {admin=111, vip=222} and group "guest", roles 111 and
            // 222 both go.
            if (roleToRemove != null && member.getRoles().contains(roleToRemove)) {
                guild.removeRoleFromMember(member, roleToRemove).queue(
                    success -> plugin.getLogger().info("✓ Removed old role " + roleToRemove.getName() + " from " + player.getName()),
                    error -> plugin.getLogger().warning("Failed to remove role " + roleToRemove.getName() + " from " + player.getName() + ": " + error.getMessage())
                );
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
