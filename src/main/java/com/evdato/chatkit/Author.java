/*
 * Pairs a sender id with a display name as an IUser, and the avatar is always null; both fields
 * are public and can be reassigned after construction.
 */
package com.evdato.chatkit;

public class Author implements IUser {

    public String senderId;
    public String senderName;

    public Author(String senderId, String senderName){
        this.senderId = senderId;
        this.senderName = senderName;
    }

    @Override
    public String getId() {
        return senderId;
    }

    @Override
    public String getName() {
        return senderName;
    }

    @Override
    public String getAvatar() {
        return null;
    }
}
