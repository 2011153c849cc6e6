package com.ixtenix.pvmake;

/**
 * One song of the device: its title, its time as shown (m:ss), its file path, and whether it is
 * the row the user picked.
 */
public class MusicItem {
    private String songTitle;
    private String songTime;
    private String songPath;
    private boolean selected;

    public MusicItem(String songTitle, String songTime, String songPath, boolean selected) {
        this.songTitle = songTitle;
        this.songTime = songTime;
        this.songPath = songPath;
        this.selected = selected;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getSongTime() {
        return songTime;
    }

    public String getSongPath() {
        return songPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
