/*
 * Mutable data for one message attachment: a URL fixed at construction, plus optional sound, image
 * byte, GIF and photo index values set later.
 */
package com.evdato.imageviewer.common.model;

public class Attachment {
    private String url;
    private String soundLocalUrl;
    /**
     * This is 0 until set, as photoIndex is; the reference fields start as null.
     */
    private long soundDownloadID;
    /**
     * The getter hands back the stored array itself, so changes made to it show here.
     */
    private byte[] imageData;
    private boolean isGif;
    private String gifUrlString;
    private int photoIndex;

    /**
     * Only url is required, and it has no setter.
     */
    public Attachment(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }

    public String getSoundLocalUrl() { return soundLocalUrl; }

    public void setSoundLocalUrl(String soundLocalUrl) { this.soundLocalUrl = soundLocalUrl; }

    public long getSoundDownloadID() { return soundDownloadID; }

    public void setSoundDownloadID(long soundDownloadID) { this.soundDownloadID = soundDownloadID; }

    public byte[] getImageData() { return imageData; }

    public void setImageData(byte[] imageData) { this.imageData = imageData; }

    public boolean isGif() { return isGif; }

    public void setGif(boolean isGif) { this.isGif = isGif; }

    public String getGifUrlString() { return gifUrlString; }

    public void setGifUrlString(String gifUrlString) { this.gifUrlString = gifUrlString; }

    public int getPhotoIndex() { return photoIndex; }

    public void setPhotoIndex(int photoIndex) { this.photoIndex = photoIndex; }
}
