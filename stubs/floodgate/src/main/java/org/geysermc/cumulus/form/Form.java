package org.geysermc.cumulus.form;

/** Stand-in for a Cumulus form (Bedrock UI). */
public interface Form {
}
