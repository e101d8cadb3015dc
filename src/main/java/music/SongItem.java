/*
 * Holds one MediaStore song: its id, album id, title and artist. Title and artist can be changed
 * later, while the two ids are fixed by the constructor. Both URIs are built from the ids on each
 * call.
 */
package music;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One song of the device's music: its MediaStore id, title, artist and album.
 */
public class SongItem {

    private long id;
    private long albumId;
    private String title;
    private String artist;

    /**
     * The argument order is id, title, artist, albumId, with the album id last. SongLoadTask
     * passes its cursor columns in this same order.
     */
    public SongItem(long id, String title, String artist, long albumId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Uri getSongUri() {
        // For id 42 this returns the external audio media URI with "/42" appended.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    public Uri getAlbumArtUri() {
        // The album art URI is the fixed albumart content path with albumId appended.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }
}
