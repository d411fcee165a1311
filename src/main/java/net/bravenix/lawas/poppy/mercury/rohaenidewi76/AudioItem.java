/*
 * A value holder whose fields are set once by the constructor and read directly.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * One track of a playlist: the file or URL to play, its title and description, and the name of
 * its track type.
 */
public class AudioItem {
    /**
     * When null or empty, AudioLoader reports the track as having no path.
     */
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    @Override
    public String toString() {
        // ArrayAdapter lists the tracks by this text.
        return title;
    }
}
