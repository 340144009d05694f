/*
 * Minimal sender identity with an id, a display name and an avatar string; Author implements it.
 */
package com.evdato.chatkit;

public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
