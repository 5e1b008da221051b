/*
 * Holds one feed entry: its text, publication date, read, star and deleted flags, and its podcast
 * enclosure, plus download and playback fields kept alongside them. getImages pulls image
 * addresses out of the description HTML. compare and applyChange work as a pair over the same four
 * fields, so a shown copy can be checked against a stored one and then brought in line with it.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedItem {
    public enum FlagEnum { None }

    /**
     * Matches the src attribute of an img tag, in any letter case, with either quote style; group
     * 1 is the address up to the closing quote. Example: <IMG alt=x src='a.png'> gives a.png.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

    Long FeedItemId;
    Feed feed;
    String Guid, Title, Link, Description, Thumbnail;
    Date PubDate;
    boolean IsRead, IsStar, IsDeleted;
    String EnclosureLink, EnclosureType;
    Long EnclosureLength;
    Integer EnclosureDuration, EnclosureCurrentPosition; // seconds
    /**
     * None is the enum's only value.
     */
    FlagEnum Flag = FlagEnum.None;

    /** Download state of the enclosure: -2 unknown, -1 none, else an ExoPlayer Download state. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /** The image addresses of the description, in order. */
    public List<String> getImages() {
        List<String> list = new ArrayList<String>();
        if (Description != null) {
            Matcher m = IMAGE.matcher(Description);
            // find resumes after the previous match, so each img tag adds one address in document
            // order; a null description gives an empty list.
            while (m.find()) {
                list.add(m.group(1));
            }
        }
        return list;
    }

    /**
     * Null until an id is set. MediaController turns this id into the download request id with
     * toString, so it must be set before the enclosure is paused, resumed or removed.
     */
    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(long id) { FeedItemId = id; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }
    public String getThumbnail() { return Thumbnail; }
    public void setThumbnail(String thumbnail) { Thumbnail = thumbnail; }
    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date pubDate) { PubDate = pubDate; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String link) { EnclosureLink = link; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String type) { EnclosureType = type; }
    public Long getEnclosureLength() { return EnclosureLength; }
    public void setEnclosureLength(Long length) { EnclosureLength = length; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer duration) { EnclosureDuration = duration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public void setFlag(FlagEnum flag) { Flag = flag; }

    /**
     * Null when there is no enclosure; DownloadTracker.getDownload returns null for a null
     * address, so such an item finds no download.
     */
    public Uri getMediaUrl() {
        return EnclosureLink == null ? null : Uri.parse(EnclosureLink);
    }

    /** True when this stored copy equals item in what the list shows (read, star, deleted, position). */
    public boolean compare(FeedItem item, ApplicationContext appContext) {
        // Positions compare by value, with null equal only to null: 30 and 30 match, but null and
        // 0 differ.
        return IsRead == item.IsRead && IsStar == item.IsStar && IsDeleted == item.IsDeleted
                && (EnclosureCurrentPosition == null ? item.EnclosureCurrentPosition == null
                : EnclosureCurrentPosition.equals(item.EnclosureCurrentPosition));
    }

    /** Copies the fields compare() checks from the stored copy. */
    public void applyChange(FeedItem stored) {
        // Copies exactly the four fields compare checks, so after applyChange(stored),
        // compare(stored, ...) returns true.
        IsRead = stored.IsRead;
        IsStar = stored.IsStar;
        IsDeleted = stored.IsDeleted;
        EnclosureCurrentPosition = stored.EnclosureCurrentPosition;
    }
}
