package com.mp3.music.player.invenio.musicplayer.utils;

import java.util.ArrayList;

/**
 * List of entities kept by the data loader and handed to the adapters and the music service.
 */
public class ListHolder<E> extends ArrayList<E> {
}
