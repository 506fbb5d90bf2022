/*
 * Plain mutable track holder. Its constructor takes path first, then title, description and type,
 * which is not the order the fields are declared in.
 */
package com.melledex.songs.ikhits;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public String title;
    public String path;
    public String description;
    public String trackType;

    public AudioItem(String path, String title, String description, String trackType)
    {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
