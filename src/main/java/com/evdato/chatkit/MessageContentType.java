/*
 * Sub-interfaces that tag message kinds, each extending IMessage and naming the getter for its
 * content. Audio adds soundUrl() and soundLocalUrl(), which IMessage lacks. Inside this interface
 * the simple name System refers to the nested interface, not java.lang.System.
 */
package com.evdato.chatkit;

public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }

    interface Location extends IMessage {
        String getLocationCoordinate();
    }

    interface Audio extends IMessage {
        String soundUrl();
        String soundLocalUrl();
        byte[] getSoundData();
    }

    interface Truth extends IMessage {
        String getJustifications();
    }

    interface System extends IMessage {
        Boolean getIsSystemMessage();
    }

    interface LoadEarlierMessages extends IMessage {
        Boolean getIsLoadMoreMessages();
    }
}
