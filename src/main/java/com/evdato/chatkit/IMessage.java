/*
 * Read-only view of one chat row, which Message implements. A row's kind comes from the Boolean
 * flags getIsMediaMessage, getIsTruthRatingAndJustifications, getIsSystemMessage,
 * getIsLoadMoreMessages and getIsTypingIndicator. The other getters carry content, sender, layout
 * and rating data for whichever kind applies. Boolean results are boxed and can be null, while
 * getTruthRating, getBottomLabelHeight and the int and long getters return primitives.
 */
package com.evdato.chatkit;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getDate();

    Boolean getIsMediaMessage();

    Boolean getIsTruthRatingAndJustifications();

    Boolean getIsSystemMessage();

    Boolean getIsLoadMoreMessages();

    Boolean getShowBlackSquare();

    Boolean getHasRecipientReadTruth();

    double getTruthRating();

    String getJustifications();

    Boolean getShowReadReceipt();

    String getReceiverName();

    Boolean getIsBeingUploaded();

    int getIndexPath();

    Boolean getShowSearchIcon();

    byte[] getSoundData();

    String getSoundUrl();

    String getSoundLocalUrl();

    String getLocationCoordinate();

    String getImageUrl();

    byte[] getImageData();

    String getTruthSentFromText();

    Float getTopLabelHeight();

    String getTopLabelText();

    int getBottomLabelColor();

    String getBottomLabelText();

    float getBottomLabelHeight();

    String getSystemMessage();

    String getSenderDisplayName();

    int getMaxBubbleWidthPx();

    Boolean getLoadingMoreHistoryMessages();

    Boolean getIsTypingIndicator();

    double getT();

    double getT_t();

    byte[] getTruthSignature();

    Boolean getAgreed();

    long getAudioDownloadID();

    Boolean getIsTruthReply();

    double getTw();

    String getTruthSenderName();

    int getTruthBarWidth();

    Boolean getIsPlatonic();

    Boolean shouldDisplayTail();

    int getTypingIndicatorViewHeight();

    Boolean isCustomTruthAsk();
}
