/*
 * Builds crate-key items. Each crate type carries a color and display name, and every key is a
 * tripwire hook. The type's enum name is stored in the item's persistent data under this plug-in's
 * crate_key key, so the type can be read back from the item.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Crate keys: one tier of key per crate type, tagged with its type so a crate can recognize it.
 */
public class CrateManager {

    public enum CrateType {
        VOTO(ChatColor.GREEN, "Chave Voto"),
        MEMBRO(ChatColor.WHITE, "Chave Membro"),
        BRONZE(ChatColor.GOLD, "Chave Bronze"),
        OURO(ChatColor.YELLOW, "Chave Ouro"),
        DIAMANTE(ChatColor.AQUA, "Chave Diamante");

        private final ChatColor color;
        private final String keyName;

        CrateType(ChatColor color, String keyName) {
            this.color = color;
            this.keyName = keyName;
        }

        public Material keyMaterial() {
            return Material.TRIPWIRE_HOOK;
        }

        public ChatColor color() {
            return color;
        }

        public String keyName() {
            return keyName;
        }
    }

    private final NamespacedKey crateKey;

    public CrateManager(Main plugin) {
        this.crateKey = new NamespacedKey(plugin, "crate_key");
    }

    public ItemStack createKey(CrateType type, int amount) {
        ItemStack key = new ItemStack(type.keyMaterial(), amount);
        ItemMeta meta = key.getItemMeta();
        meta.setDisplayName(type.color() + type.keyName());
        // The lore names the crate by stripping "Chave " from the key name, so for OURO it ends
        // with "Ouro.".
        meta.setLore(List.of(ChatColor.GRAY + "Use em uma caixa " + type.keyName().replace("Chave ", "") + "."));
        // Stores the constant name, such as OURO, which CrateType.valueOf can turn back into the
        // type, rather than the colored display name.
        meta.getPersistentDataContainer().set(crateKey, PersistentDataType.STRING, type.name());
        key.setItemMeta(meta);
        return key;
    }
}
