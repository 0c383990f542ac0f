/*
 * Holds one gallery entry's type, file path, key, description, format and marked flag; only marked
 * can change after construction, through setMarked.
 */
package com.brineto.christiann.htlchatbot;

/**
 * One entry of the gallery grid. Type is "PICTURE" or "FOLDER", and a folder's format is "PDF" or
 * "IMG".
 */
public class GalleryItem {
    private String type;
    private String path;
    private String key;
    private String descript;
    /**
     * Boxed; the grid adapter unboxes it to choose the row background.
     */
    private Boolean marked;
    private String format;

    /**
     * Leaves format null; the adapters read format only after a type check finds FOLDER, so this
     * constructor suits pictures.
     */
    public GalleryItem(String type, String path, String key, String descript, Boolean marked) {
        this.type = type;
        this.path = path;
        this.key = key;
        this.descript = descript;
        this.marked = marked;
    }

    public GalleryItem(String type, String path, String key, String descript, Boolean marked, String format) {
        this.type = type;
        this.path = path;
        this.key = key;
        this.descript = descript;
        this.marked = marked;
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }

    public String getDescript() {
        return descript;
    }

    public Boolean getMarked() {
        return marked;
    }

    public String getFormat() {
        return format;
    }

    public void setMarked(Boolean marked) {
        this.marked = marked;
    }
}
