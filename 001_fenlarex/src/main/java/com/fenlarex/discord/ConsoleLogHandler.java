/*
 * A java.util.logging handler that batches log records at or above a configured level and sends
 * them to the Discord console channel through DiscordManager, wrapped in code blocks. publish adds
 * lines to an in-memory buffer. flushBuffer takes a copy of the buffer, clears it, and splits the
 * copy into messages. Flushes start from three places: an async timer started by the constructor,
 * publish once the buffer passes 50 lines, and flush() or close(). The buffer is reached from the
 * logging threads and the timer thread, so every access locks on the list itself.
 */
package com.fenlarex.discord;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitRunnable;

public class ConsoleLogHandler extends Handler {
    
    private final MCDC plugin;
    private final ConfigManager config;
    private final List<String> logBuffer;
    /**
     * A level name that Level.parse rejects, such as "WARN", raises an exception and falls back to
     * INFO.
     */
    private final Level minLevel;
    
    public ConsoleLogHandler(MCDC plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.logBuffer = new ArrayList<>();
        
        // Parse minimum log level from config
        String levelName = config.getConsoleLogFilter().toUpperCase();
        Level level;
        try {
            level = Level.parse(levelName);
        } catch (Exception e) {
            level = Level.INFO;
        }
        this.minLevel = level;
        
        // Start buffer task
        startBufferTask();
    }
    
    /**
     * Start task to periodically send buffered logs
     */
    private void startBufferTask() {
        // The configured delay is in seconds, and Bukkit counts 20 ticks per second, so a delay of
        // 5 gives an initial wait and a period of 100 ticks. The timer runs off the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                flushBuffer();
            }
        }.runTaskTimerAsynchronously(plugin, 
                config.getConsoleSendDelay() * 20L, 
                config.getConsoleSendDelay() * 20L);
    }
    
    @Override
    public void publish(LogRecord record) {
        if (!config.isConsoleSyncEnabled()) return;
        // Compares numeric level values; with a minimum of WARNING (900), an INFO record (800) is
        // dropped.
        if (record.getLevel().intValue() < minLevel.intValue()) return;
        
        // Skip null or empty messages
        String message = record.getMessage();
        if (message == null || message.isEmpty()) {
            return;
        }
        
        // Strip color codes for Discord
        message = ChatColor.stripColor(message);
        
        // Locking the buffer keeps the add and the size check atomic. The nested flushBuffer takes
        // the same lock again, which Java's reentrant monitors allow.
        synchronized (logBuffer) {
            logBuffer.add(String.format("[%s] %s", 
                    record.getLevel().getName(), 
                    message));
            
            // Check if buffer is getting too large
            if (logBuffer.size() > 50) {
                flushBuffer();
            }
        }
    }
    
    /**
     * Flush buffered logs to Discord
     */
    private void flushBuffer() {
        List<String> toSend;
        
        synchronized (logBuffer) {
            if (logBuffer.isEmpty()) {
                return;
            }
            
            // The buffer is copied and cleared under the lock, and sending happens outside it, so
            // logging threads are not held up by Discord calls.
            toSend = new ArrayList<>(logBuffer);
            logBuffer.clear();
        }
        
        // Build log messages in chunks of at most about 1900 characters
        StringBuilder sb = new StringBuilder();
        sb.append("```bash\n");
        
        for (String log : toSend) {
            // Check if adding this log would exceed limit
            if (sb.length() + log.length() > 1900) {
                sb.append("```");
                plugin.getDiscordManager().sendConsoleMessage(sb.toString());
                sb = new StringBuilder();
                sb.append("```bash\n");
            }
            
            sb.append(log).append("\n");
        }
        
        sb.append("```");
        
        plugin.getDiscordManager().sendConsoleMessage(sb.toString());
    }
    
    @Override
    public void flush() {
        flushBuffer();
    }
    
    @Override
    public void close() throws SecurityException {
        flushBuffer();
    }
}
