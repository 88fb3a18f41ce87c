/*
 * A plain mutable holder for one support-conversation message, filled through setters and read
 * back through getters. It does no checking or conversion, so each field stays null until it is
 * set.
 */
package com.cyvotor.android.api;

/**
 * A message of the member's support conversation. postDate is epoch milliseconds; fileUrl and
 * fileType are empty when the message has no attachment.
 */
public class MessageBean {
    /**
     * Boxed rather than primitive, so an unset date reads as null instead of zero, and callers
     * must check it before unboxing.
     */
    private Long postDate;
    private String subject;
    private String message;
    private String username;
    private String avatar;
    private String fileUrl;
    private String fileType;

    public Long getPostDate() {
        return postDate;
    }

    public void setPostDate(Long postDate) {
        this.postDate = postDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
