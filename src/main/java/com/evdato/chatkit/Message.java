/*
 * Concrete chat row behind IMessage, holding every field that any message kind needs as public
 * mutable state. Each constructor builds one kind: plain text, text with a chosen media flag,
 * truth rating, location, audio by local file or by bytes, image by bytes or by url, system or
 * load-earlier row, and typing indicator. Every constructor sets all five kind flags plus
 * shouldDisplayTail and isCustomTruthAsk, and leaves fields unrelated to its kind at null or zero.
 * The getters return fields as they are, except getId, which builds an id on its first call and
 * caches it.
 */
package com.evdato.chatkit;

import java.util.Date;

public class Message implements IMessage {

    /**
     * Filled lazily by getId, and once set it is returned unchanged; while it is null, getId
     * derives a new id.
     */
    public String messageId;
    /**
     * Built once in each constructor from senderId and senderDisplayName, so reassigning those
     * public fields later does not change what getUser returns.
     */
    public Author author;
    public String text;
    public Date date;
    public Boolean isMediaMessage;
    public Boolean isTruthRatingAndJustifications;
    public Boolean isSystemMessage;
    public Boolean isLoadMoreMessages;
    public Boolean hasRecipientReadTruth;
    public String justifications;
    public byte[] soundData;
    public String soundUrl;
    public String soundLocalUrl;
    public long audioDownloadID;
    public String locationCoordinate;

    public String receiverName;
    public String imageUrl;

    public Boolean showReadReceipt;
    public Boolean isBeingUploaded;
    public int indexPath;
    public Boolean showSearchIcon;
    public byte[] imageData;
    public String truthSentFromText;
    public float topLabelHeight;
    public float bottomLabelHeight;
    public String systemMessage;
    public String senderDisplayName;
    public int maxBubbleWidthPx;
    public Boolean loadingMoreHistoryMessages;
    public Boolean isTypingIndicator;
    public String bottomLabelText;
    public int bottomLabelColor;
    public String topLabelText;
    public Boolean showBlackSquare;
    public Boolean showExclamationIcon;
    /**
     * Read by getId as the first part of the id; no constructor assigns it, so it is 0.0 unless
     * the field is set before the first getId call.
     */
    public double t;
    public double t_t;
    public byte[] truthSignature;
    public Boolean isTruthReply;
    public Boolean agreed;
    public double tw;
    public String truthSenderName;
    public int truthBarWidth;
    public String senderId;
    /**
     * Boxed, unlike the double that getTruthRating returns, and null unless the truth constructor
     * receives a rating.
     */
    public Double truthRating;
    public Boolean isPlatonic;
    public int typingIndicatorViewHeight;
    public Boolean shouldDisplayTail;
    public Boolean isCustomTruthAsk;

    /**
     * Plain text message with every kind flag false, so getId later takes its prefix from up to 20
     * characters of text.
     */
    public Message(String senderId, String senderDisplayName, String text, Date date, Boolean showReadReceipt, Boolean isBeingUploaded, Boolean showSearchIcon, int indexPath)
    {
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = false;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        this.text = text;
        author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    /**
     * Same result as the plain text constructor, but the caller chooses isMediaMessage; the Java
     * overloads are told apart by parameter order, and here Date is third and text is last.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Date date,
                   Boolean isMediaMessage,
                   Boolean showReadReceipt,
                   Boolean isBeingUploaded,
                   Boolean showSearchIcon,
                   int indexPath,
                   String text) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = isMediaMessage;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        this.text = text;
        this.author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    /**
     * Truth rating message, where isTruthRatingAndJustifications is the only kind flag set true.
     * Text stays null, so getId takes its prefix from justifications. showReadReceipt,
     * isBeingUploaded and showSearchIcon are never assigned here, so their getters return null for
     * this kind.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Double truthRating,
                   String justifications,
                   Boolean hasRecipientReadTruth,
                   String receiverName, //the name of the person who is receiving truth
                   String truthSentFromText,
                   int truthBarWidth,
                   Date date,
                   Boolean isPlatonic,
                   Boolean isTruthReply,
                   Boolean agreed,
                   String truthSenderName, //the name of the person who sent truth
                   byte[] truthSignature,
                   Boolean isCustomTruthAsk,
                   double tw) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.truthBarWidth = truthBarWidth;
        this.isTruthRatingAndJustifications = true;
        this.truthRating = truthRating;
        this.justifications = justifications;
        this.hasRecipientReadTruth = hasRecipientReadTruth;
        this.receiverName = receiverName;
        this.author = new Author(senderId, senderDisplayName);
        this.truthSentFromText = truthSentFromText;
        this.isPlatonic = isPlatonic;
        this.isTruthReply = isTruthReply;
        this.agreed = agreed;
        this.truthSenderName = truthSenderName;
        this.truthSignature = truthSignature;
        this.tw = tw;
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isMediaMessage = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        // Only this constructor takes isCustomTruthAsk from the caller, and passing null makes
        // isCustomTruthAsk() return null.
        this.isCustomTruthAsk = isCustomTruthAsk;
    }

    /**
     * Location message with the media flag true and the coordinate stored as given; no image or
     * sound fields are set.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Date date,
                   Boolean showReadReceipt,
                   Boolean isBeingUploaded,
                   String locationCoordinate,
                   Boolean showSearchIcon,
                   int indexPath) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = true;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        this.locationCoordinate = locationCoordinate;
        author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    /**
     * Audio message that points to a local file and a download id. The String soundLocalUrl in
     * seventh place is what separates this overload from the byte[] audio overload.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Date date,
                   Boolean showReadReceipt,
                   Boolean isBeingUploaded,
                   Boolean showSearchIcon,
                   String soundLocalUrl,
                   long audioDownloadID,
                   int indexPath) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = true;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        this.soundLocalUrl = soundLocalUrl;
        // soundUrl gets a single space rather than null, so getSoundUrl returns a non-null string
        // for audio built here or by the byte[] overload.
        this.soundUrl = " ";
        this.audioDownloadID = audioDownloadID;
        author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    /**
     * Audio message that carries the sound bytes directly. The array reference is stored as
     * passed, so later writes to it by the caller show through getSoundData.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Date date,
                   Boolean showReadReceipt,
                   Boolean isBeingUploaded,
                   Boolean showSearchIcon,
                   byte[] soundData,
                   int indexPath) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = true;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        this.soundData = soundData;
        this.soundUrl = " ";
        this.author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    /**
     * Image from bytes. Its signature differs from the image-url overload only in the fourth
     * parameter, so a literal null there matches both byte[] and String and will not compile
     * without a cast.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Date date,
                   byte[] imageData,
                   Boolean showReadReceipt,
                   Boolean isBeingUploaded,
                   Boolean showSearchIcon,
                   int indexPath) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = true;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        // imageUrl is set to a single space rather than left null, so getImageUrl is non-null for
        // images backed by bytes.
        this.imageUrl = " ";
        this.imageData = imageData;
        author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    /**
     * Image from a url string, stored unchanged, while imageData stays null.
     */
    public Message(String senderId,
                   String senderDisplayName,
                   Date date,
                   String imageUrl,
                   Boolean showReadReceipt,
                   Boolean isBeingUploaded,
                   Boolean showSearchIcon,
                   int indexPath) {

        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.date = date;
        this.isMediaMessage = true;
        this.showReadReceipt = showReadReceipt;
        this.isBeingUploaded = isBeingUploaded;
        this.showSearchIcon = showSearchIcon;
        this.indexPath = indexPath;
        this.imageUrl = imageUrl;
        author = new Author(senderId, senderDisplayName);
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = false;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    //system message init or load earlier messages message init
    public Message(int messageType, String systemMessage) {

        // Type 0 builds a system row that holds systemMessage. Any other value builds a
        // load-earlier row and ignores systemMessage, so getSystemMessage returns null. Both rows
        // get sender "systemId" and "System" and the construction time as their date.
        if(messageType == 0) {
            this.senderId = "systemId";
            this.senderDisplayName = "System";
            this.date = new Date();
            this.systemMessage = systemMessage;
            author = new Author(senderId, senderDisplayName);
            this.isSystemMessage = true;
            this.isLoadMoreMessages = false;
            this.isMediaMessage = false;
            this.isTruthRatingAndJustifications = false;
            this.isTypingIndicator = false;
        }
        else {
            this.senderId = "systemId";
            this.senderDisplayName = "System";
            this.date = new Date();
            author = new Author(senderId, senderDisplayName);
            this.isSystemMessage = false;
            this.isLoadMoreMessages = true;
            this.isMediaMessage = false;
            this.isTruthRatingAndJustifications = false;
            this.isTypingIndicator = false;
        }

        // Assigned after the branch so that both row types carry them.
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    //typing indicator init
    public Message(double t_t){
        // Typing indicator whose sender id and name are both "r", with the construction time as
        // its date and t_t stored as given; isTypingIndicator is the only kind flag that is true.
        senderId = "r";
        senderDisplayName = "r";
        this.date = new Date();
        this.t_t = t_t;
        author = new Author("r", "r");
        this.isSystemMessage = false;
        this.isLoadMoreMessages = false;
        this.isMediaMessage = false;
        this.isTruthRatingAndJustifications = false;
        this.isTypingIndicator = true;
        this.shouldDisplayTail = true;
        this.isCustomTruthAsk = false;
    }

    @Override
    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    /**
     * Returns messageId if it is already set; otherwise it derives an id and caches it, so the id
     * stays fixed after the first call even if t, text or senderId change later. Every system row
     * gets "0" and every load-earlier row gets "1", so several such rows share an id.
     */
    @Override
    public String getId() {
        if (messageId != null) {
            return messageId;
        }
        // These lines unbox Boolean fields, so isSystemMessage and isLoadMoreMessages must stay
        // non-null; each constructor assigns both of them.
        if (isSystemMessage) {
            messageId = "0";
            return messageId;
        }
        if (isLoadMoreMessages) {
            messageId = "1";
            return messageId;
        }
        // The prefix is up to 20 characters of text if text is non-null, otherwise of
        // justifications, and otherwise it is empty.
        String str = "";
        if (text != null) {
            str = text.substring(0, Math.min(text.length(), 20));
        }
        else if(justifications != null) {
            str = justifications.substring(0, Math.min(justifications.length(), 20));
        }

        // Example: with t unset (0.0), senderId "u7" and text "Hello there, how are you?", the id
        // is "0.0 u7 Hello there, how are". If both text and justifications are null, the id is
        // "0.0 u7 " and ends with a space.
        messageId = String.valueOf(t) + " " + senderId + " " + str;
        return messageId;
    }

    @Override
    public String getText() {return text;}

    @Override
    public Author getUser() {return author;}

    @Override
    public Date getDate() {return date;}

    @Override
    public Boolean getIsMediaMessage() {return isMediaMessage;}

    @Override
    public Boolean getIsTruthRatingAndJustifications() {return isTruthRatingAndJustifications;}

    @Override
    public Boolean getIsSystemMessage() {return isSystemMessage;}

    @Override
    public Boolean getIsLoadMoreMessages() {
        return isLoadMoreMessages;
    }

    /**
     * No constructor assigns showBlackSquare, so this returns null until the public field is set.
     */
    @Override
    public Boolean getShowBlackSquare() { return showBlackSquare; }

    @Override
    public Boolean getHasRecipientReadTruth() { return hasRecipientReadTruth; }

    /**
     * Unboxes the Double truthRating, so call it only on a message built by the truth constructor
     * with a non-null rating; on any other message the field is null and unboxing throws
     * NullPointerException.
     */
    @Override
    public double getTruthRating() {
        return truthRating;
    }

    @Override
    public String getJustifications() {
        return justifications;
    }

    @Override
    public Boolean getShowReadReceipt() {
        return showReadReceipt;
    }

    @Override
    public String getReceiverName() {return receiverName;}

    @Override
    public Boolean getIsBeingUploaded() {return isBeingUploaded;}

    @Override
    public int getIndexPath() {
        return indexPath;
    }

    @Override
    public Boolean getShowSearchIcon() {
        return showSearchIcon;
    }

    @Override
    public byte[] getSoundData() {
        return soundData;
    }

    @Override
    public String getSoundUrl() {
        return soundUrl;
    }

    @Override
    public String getSoundLocalUrl() { return soundLocalUrl;}

    @Override
    public String getLocationCoordinate() {
        return locationCoordinate;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getTruthSentFromText() {
        return truthSentFromText;
    }

    @Override
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Boxes the primitive topLabelHeight, so the result is never null; it is 0.0 unless the public
     * field is assigned.
     */
    @Override
    public Float getTopLabelHeight() { return topLabelHeight; }

    @Override
    public String getTopLabelText() {
        return topLabelText;
    }

    @Override
    public int getBottomLabelColor() {
        return bottomLabelColor;
    }

    @Override
    public String getBottomLabelText() {
        return bottomLabelText;
    }

    /**
     * No constructor sets bottomLabelHeight, bottomLabelColor or bottomLabelText, so these getters
     * return 0.0, 0 or null until the caller assigns them.
     */
    @Override
    public float getBottomLabelHeight() { return bottomLabelHeight; }

    @Override
    public String getSystemMessage() {
        return systemMessage;
    }

    /**
     * Returns 0 until the public field is set, since no constructor assigns it.
     */
    @Override
    public int getMaxBubbleWidthPx() {
        return maxBubbleWidthPx;
    }

    /**
     * No constructor assigns loadingMoreHistoryMessages, so this returns null until it is set,
     * independently of isLoadMoreMessages.
     */
    @Override
    public Boolean getLoadingMoreHistoryMessages() {return loadingMoreHistoryMessages;}

    @Override
    public Boolean getIsTypingIndicator() {
        return isTypingIndicator;
    }

    @Override
    public double getT() {
        return t;
    }

    @Override
    public double getT_t() {return t_t;}

    @Override
    public double getTw() {return tw;}

    @Override
    public long getAudioDownloadID() {return audioDownloadID;}

    /**
     * isTruthReply and agreed are set only by the truth constructor, so these getters return null
     * for other kinds.
     */
    @Override
    public Boolean getIsTruthReply() {
        return isTruthReply;
    }

    @Override
    public Boolean getAgreed() {
        return agreed;
    }

    @Override
    public String getTruthSenderName() { return truthSenderName; }

    @Override
    public byte[] getTruthSignature() {
        return truthSignature;
    }

    @Override
    public int getTruthBarWidth() {
        return truthBarWidth;
    }

    @Override
    public Boolean getIsPlatonic() {return isPlatonic;}

    @Override
    public Boolean shouldDisplayTail() {
        return shouldDisplayTail;
    }

    /**
     * Returns 0 unless the public field is assigned, including for typing indicator messages,
     * whose constructor does not set it.
     */
    @Override
    public int getTypingIndicatorViewHeight() {
        return typingIndicatorViewHeight;
    }

    @Override
    public Boolean isCustomTruthAsk() {
        return isCustomTruthAsk;
    }
}
