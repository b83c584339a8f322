package org.bukkit.advancement;

/** Stand-in for a Bukkit advancement: a key and, unless it is hidden (a recipe), a display. */
public class Advancement {
    private final String key;
    private final Display display;

    public Advancement(String key, String title) {
        this.key = key;
        this.display = title == null ? null : new Display(title);
    }

    public String getKey() {
        return key;
    }

    public Display getDisplay() {
        return display;
    }

    /** What the client shows of an advancement. */
    public static class Display {
        private final String title;

        Display(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
