/*
 * Flat record of one incoming message, filled by one of three constructors: a general one for
 * text, media and button replies, a location one, or a copy. A field that the chosen constructor
 * does not take stays null, so which fields carry data depends on the constructor used, and type
 * tells the reader which kind of message it holds.
 */
package com.lanvedor.tws2.data;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The one message ResponseUtil takes out of a webhook payload. idConversation is the sender's
 * phone number.
 */
@Data
@NoArgsConstructor
public class ExtractData {
    private String idConversation;
    private String canal;
    private String nick;
    private String type;
    private String message;
    private String messageId;
    private String replyMessageId;
    private String file;
    private String fileName;
    private String buttonId;
    private String buttonTitle;
    private String latitude;
    private String longitude;

    /**
     * General form: latitude and longitude are not parameters here and stay null, so a location
     * message needs the seven-argument constructor.
     */
    public ExtractData(String idConversation, String canal, String nick, String type, String message, String messageId,
                       String replyMessageId, String file, String fileName, String buttonId, String buttonTitle) {
        this.idConversation = idConversation;
        this.canal = canal;
        this.nick = nick;
        this.type = type;
        this.message = message;
        this.messageId = messageId;
        this.replyMessageId = replyMessageId;
        this.file = file;
        this.fileName = fileName;
        this.buttonId = buttonId;
        this.buttonTitle = buttonTitle;
    }

    /**
     * Location message: latitude comes before longitude.
     */
    public ExtractData(String idConversation, String canal, String nick, String type, String latitude, String longitude,
                       String replyMessageId) {
        // message, messageId, file, fileName and both button fields are left null in this form.
        this.idConversation = idConversation;
        this.canal = canal;
        this.nick = nick;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.replyMessageId = replyMessageId;
    }

    /**
     * The eleven-argument call copies every field except the coordinates, which the next two lines
     * add, so all thirteen fields carry over; a null argument throws NullPointerException.
     */
    public ExtractData(ExtractData other) {
        this(other.idConversation, other.canal, other.nick, other.type, other.message, other.messageId,
                other.replyMessageId, other.file, other.fileName, other.buttonId, other.buttonTitle);
        this.latitude = other.latitude;
        this.longitude = other.longitude;
    }
}
