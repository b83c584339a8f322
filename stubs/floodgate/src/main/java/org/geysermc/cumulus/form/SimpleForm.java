package org.geysermc.cumulus.form;

/** Stand-in for Cumulus' SimpleForm: a title and a text. */
public final class SimpleForm implements Form {
    private final String title;
    private final String content;

    private SimpleForm(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return title + ": " + content;
    }

    /** Builds a SimpleForm. */
    public static final class Builder {
        private String title = "";
        private String content = "";

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * Keeps only a title and content, unlike Cumulus, whose simple forms also hold buttons.
         */
        public SimpleForm build() {
            return new SimpleForm(title, content);
        }
    }
}
