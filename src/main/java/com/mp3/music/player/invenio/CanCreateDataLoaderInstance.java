package com.mp3.music.player.invenio;

/**
 * Marks an activity that may create the application's DataLoader.
 */
public interface CanCreateDataLoaderInstance {
}
