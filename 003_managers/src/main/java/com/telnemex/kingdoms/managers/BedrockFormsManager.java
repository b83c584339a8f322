/*
 * Sends Floodgate players simple forms for the main and admin menus. Title and content come from
 * the messages section through tr, with built-in text used whenever a key has no translation.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Bedrock players (through Floodgate) get their menus as forms.
 */
public class BedrockFormsManager {

    private final Main plugin;

    public BedrockFormsManager(Main plugin) {
        this.plugin = plugin;
    }

    public boolean isBedrockPlayer(Player player) {
        // False for a null player or while Floodgate is disabled. The plug-in check runs before
        // FloodgateApi is touched.
        return player != null && plugin.getServer().getPluginManager().isPluginEnabled("floodgate")
                && FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
    }

    public void openMainMenu(Player player) {
        sendForm(player, "bedrock.main_menu_title", "Menu", "bedrock.main_menu_content", "Escolha uma opcao.");
    }

    public void openAdminMenu(Player player) {
        sendForm(player, "bedrock.admin_menu_title", "Menu Admin", "bedrock.admin_menu_content", "Ferramentas de administracao.");
    }

    private void sendForm(Player player, String titleKey, String title, String contentKey, String content) {
        FloodgateApi.getInstance().sendForm(player.getUniqueId(), SimpleForm.builder()
                .title(translateOr(titleKey, title))
                .content(translateOr(contentKey, content))
                .build());
    }

    private String translateOr(String key, String fallback) {
        String value = plugin.tr(key);
        // tr returns the key itself when messages.KEY is missing, so a result equal to the key
        // means untranslated and selects the fallback.
        return value == null || value.equals(key) ? fallback : value;
    }
}
