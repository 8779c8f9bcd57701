/*
 * Models one conversation message stored in the MongoDB collection history_conversation_item, with
 * Lombok supplying accessors, a no-args constructor and a builder generated from the annotated
 * all-args constructor. Static factories fill in the fields for each message source, fixing
 * platform to whatsapp, stamping createdAt with the current time and taking rol and
 * messageTypeMode from StatusUtil constants. Each factory that receives a message type passes the
 * content through formatMessageByType. That method rewrites image content into a template and
 * returns every other type's content unchanged. The overloaded constructors set the same fields
 * directly and default type to text unless one is passed in.
 */
package com.lanvedor.tws2.Documents;

import com.lanvedor.tws2.tsa.utils.TemplateTsaMessages;
import com.lanvedor.tws2.utils.DateUtils;
import com.lanvedor.tws2.utils.StatusUtil;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.lang.Nullable;

@Document(collection = "history_conversation_item")
@Data
@NoArgsConstructor

public class HistoryConversationItem {
    /**
     * Document id; no factory or shorter constructor assigns it, so items are built with it null.
     */
    @Id
    private String conversationId;
    private String idPlatform;
    private String platform;
    private String nick;
    private String message;
    private String type;
    private String rol;
    private String messageMetaId;
    private String messageTypeMode;
    private LocalDateTime createdAt;
    /**
     * Set only by saveNewMessageToTsa, startConversation, the Boolean constructor and the builder;
     * every other path leaves it null rather than false.
     */
    private Boolean isOpenConversation;
    /**
     * Only the builder sets this, and among the factories only saveConversationFromTsa passes it,
     * when given a non-blank name.
     */
    private String agentUsername;

    /**
     * Same as the six-argument text constructor but also stores messageMetaId; createdAt is read
     * from the clock at construction.
     */
    public HistoryConversationItem(String idPlatform, String platform, String message, String messageMetaId, String rol, String messageTypeMode, String nick) {
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.message = message;
        this.type = "text";
        this.rol = rol;
        this.messageMetaId = messageMetaId;
        this.messageTypeMode = messageTypeMode;
        this.createdAt = LocalDateTime.now();
        this.nick = nick;
    }

    /**
     * Builds a user message with rol ROL_USER and messageTypeMode ROL_THINKAGENT; conversationId
     * goes into idPlatform, not the document id, and a null nick is stored as UNKNOWN. messageType
     * must be non-null because formatMessageByType switches on it.
     */
    public static HistoryConversationItem saveNewMessageToTsa(String conversationId, String content,
                                                              String messageId, String nick, String messageType, Boolean isOpenConversation) {
        return HistoryConversationItem.builder()
                .idPlatform(conversationId)
                .platform("whatsapp")
                .message(formatMessageByType(content, messageType))
                .type(messageType)
                .messageMetaId(messageId)
                .rol(StatusUtil.ROL_USER)
                .messageTypeMode(StatusUtil.ROL_THINKAGENT)
                .createdAt(LocalDateTime.now())
                .nick((nick == null) ? "UNKNOWN" : nick)
                .isOpenConversation(isOpenConversation)
                .build();
    }

    /**
     * Keeps the caller's createdAt instead of the current time and defaults type to text.
     */
    public HistoryConversationItem(String idPlatform,
                                   String platform,
                                   String message,
                                   String rol,
                                   String messageTypeMode,
                                   String nick,
                                   LocalDateTime createdAt) {
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.message = message;
        this.rol = rol;
        this.messageTypeMode = messageTypeMode;
        this.nick = nick;
        this.createdAt = createdAt;
        this.type = "text";
    }

    /**
     * Like the previous constructor but stores the given type as is; message is not run through
     * formatMessageByType here, unlike in the factories.
     */
    public HistoryConversationItem(String idPlatform,
                                   String platform,
                                   String message,
                                   String rol,
                                   String messageTypeMode,
                                   String nick,
                                   LocalDateTime createdAt,
                                   String type) {
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.message = message;
        this.rol = rol;
        this.messageTypeMode = messageTypeMode;
        this.nick = nick;
        this.createdAt = createdAt;
        this.type = type;
    }

    /**
     * Called by startConversation; createdAt is set to now and the open flag is recorded.
     */
    public HistoryConversationItem(String idPlatform, String platform, String message, String rol, String messageTypeMode, String nick,
                                   Boolean isOpenConversation) {
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.message = message;
        this.type = "text";
        this.rol = rol;
        this.messageTypeMode = messageTypeMode;
        this.createdAt = LocalDateTime.now();
        this.nick = nick;
        this.isOpenConversation = isOpenConversation;
    }

    public HistoryConversationItem(String idPlatform, String platform, String message, String rol, String messageTypeMode, String nick) {
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.message = message;
        this.type = "text";
        this.rol = rol;
        this.messageTypeMode = messageTypeMode;
        this.createdAt = LocalDateTime.now();
        this.nick = nick;
    }

    /**
     * Builds an agent reply with rol and messageTypeMode both ROL_THINKAGENT; a null nick becomes
     * UNKNOWN and the builder is kept in a variable so agentUsername can be added conditionally.
     */
    public static HistoryConversationItem saveConversationFromTsa(String conversationId,
                                                                  String message, String nick, String messageType, @Nullable String agentUsername) {
        HistoryConversationItem.HistoryConversationItemBuilder builder = HistoryConversationItem.builder()
                .idPlatform(conversationId)
                .platform("whatsapp")
                .message(formatMessageByType(message, messageType))
                .type(messageType)
                .rol(StatusUtil.ROL_THINKAGENT)
                .messageTypeMode(StatusUtil.ROL_THINKAGENT)
                .createdAt(LocalDateTime.now())
                .nick((nick == null) ? "UNKNOWN" : nick);

        // Agregar username del agente si está presente
        if (agentUsername != null && !agentUsername.trim().isEmpty()) {
            // A blank value such as three spaces fails the trim check, leaving agentUsername null.
            builder.agentUsername(agentUsername);
        }

        return builder.build();
    }

    /**
     * Both rol and messageTypeMode are ST_ASESOR; neither nick nor messageMetaId is set, so both
     * stay null.
     */
    public static HistoryConversationItem saveConversationFromHyper(String conversationId,
                                                                    String message,
                                                                    String messageType) {
        return HistoryConversationItem.builder()
                .idPlatform(conversationId)
                .platform("whatsapp")
                .message(formatMessageByType(message, messageType))
                .type(messageType)
                .rol(StatusUtil.ST_ASESOR)
                .messageTypeMode(StatusUtil.ST_ASESOR)
                .createdAt(LocalDateTime.now())
                .build();
    }

    /**
     * Uses rol ROL_USER with messageTypeMode ST_ASESOR; unlike the other factories, nick is stored
     * without the UNKNOWN fallback, so null stays null.
     */
    public static HistoryConversationItem saveConversationFromMeta(String idPlatform,
                                                                   String message, String messageType, String nick) {
        return HistoryConversationItem.builder()
                .idPlatform(idPlatform)
                .platform("whatsapp")
                .message(formatMessageByType(message, messageType))
                .type(messageType)
                .rol(StatusUtil.ROL_USER)
                .messageTypeMode(StatusUtil.ST_ASESOR)
                .createdAt(LocalDateTime.now())
                .nick(nick)
                .build();
    }

    /**
     * Creates the system entry with rol and messageTypeMode ROL_SYSTEM, type text and
     * isOpenConversation true, going through the Boolean constructor rather than the builder.
     */
    public static HistoryConversationItem startConversation(String conversationId, String nick) {
        return new HistoryConversationItem(conversationId,
                "whatsapp",
                "EL CHAT FUE ACEPTADO",
                StatusUtil.ROL_SYSTEM,
                StatusUtil.ROL_SYSTEM,
                (nick == null ? "UNKNOWN" : nick),
                true);
    }

    private static String formatMessageByType(String content, String type) {
        // Computed on every call, although only the image branch uses it.
        String stringDateFormatted = DateUtils.getDateStringDDMMYYYY_HHMMSS(LocalDateTime.now());
        // A switch on a null String throws NullPointerException, so every caller must pass a type.
        switch (type) {
            case "text" -> {
                return content;
            }
            case "image" -> {
                // Example: content img-1 yields TEMPLATE_MD_IMAGE with every {image_url} replaced
                // by img-1 and every {date} replaced by the current date string, since
                // String.replace substitutes all occurrences.
                return TemplateTsaMessages.TEMPLATE_MD_IMAGE.replace("{image_url}", content).replace("{date}", stringDateFormatted);
            }
            case "video" -> {
                return content;
            }
            case "document" -> {
                return content;
            }
            case "audio" -> {
                return content;
            }
            // Any other type, like video, document and audio above, gets the raw content back.
            default -> {
                return content;
            }

        }
    }

 /**
  * Lombok generates builder() from this constructor, so each factory's builder chain maps onto
  * these parameters; a new field is only settable through the builder if it is added here too.
  */
 @lombok.Builder
    public HistoryConversationItem(String conversationId, String idPlatform, String platform, String nick, String message, String type, String rol, String messageMetaId, String messageTypeMode,
                                   LocalDateTime createdAt, Boolean isOpenConversation, String agentUsername) {
        this.conversationId = conversationId;
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.nick = nick;
        this.message = message;
        this.type = type;
        this.rol = rol;
        this.messageMetaId = messageMetaId;
        this.messageTypeMode = messageTypeMode;
        this.createdAt = createdAt;
        this.isOpenConversation = isOpenConversation;
        this.agentUsername = agentUsername;
    }

}
