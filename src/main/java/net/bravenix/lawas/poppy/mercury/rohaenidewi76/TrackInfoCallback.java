/*
 * Receives the tags that TrackInfo.read extracts, always on the main thread.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * Receives the tags read from a track, on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
