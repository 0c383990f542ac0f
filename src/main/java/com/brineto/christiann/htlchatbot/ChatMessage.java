/*
 * Data holder for one chat message: a Content payload plus a media type and string-typed
 * timestamp, timezone, user id and key. There are no setters, so code here fills the fields only
 * through the constructors.
 */
package com.brineto.christiann.htlchatbot;

public class ChatMessage {
    private com.brineto.christiann.htlchatbot.Content content;
    private String mediaType;
    private String timestamp;
    private String timezone;
    private String userId;
    private String key;

    // Klasse für die Objekte in der Datenbank
    public ChatMessage() {
    }

    /**
     * Short form for locally built messages; timestamp, timezone, userId and key stay null.
     */
    public ChatMessage(com.brineto.christiann.htlchatbot.Content content, String mediaType) {
        this.content = content;
        this.mediaType = mediaType;
    }

    /**
     * Sets every field at once, storing each argument as given, null included.
     */
    public ChatMessage(com.brineto.christiann.htlchatbot.Content content, String mediaType, String timestamp, String timezone, String userId, String key) {
        this.content = content;
        this.mediaType = mediaType;
        this.timestamp = timestamp;
        this.timezone = timezone;
        this.userId = userId;
        this.key = key;
    }

    public com.brineto.christiann.htlchatbot.Content getContent() {
        return content;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUserId() {
        return userId;
    }

    public String getKey() {
        return key;
    }
}
