/*
 * Deserialized webhook JSON, nested from entry to changes to value, where value holds either
 * messages or statuses. Every nested class ignores unknown keys, so fields added by the API do not
 * break parsing, and leaves null fields out when written back. A Message keeps one optional member
 * per message kind, and its type string tells which of them carries the content.
 */
package com.lanvedor.tws2.data.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvedor.tws2.data.events.contact.Contact;

import java.util.List;
import java.util.Map;

import lombok.Data;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * Webhook payload of the WhatsApp Cloud API: messages from users and statuses of sent messages.
 * Statuses are kept as they arrive, since they are forwarded whole to the campaigns API.
 */
@JsonInclude(NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class UserResponse {
    private String object;
    /**
     * One entry per account id; each holds its own list of changes.
     */
    private List<Entry> entry;

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Entry {
        private String id;
        private List<Change> changes;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Change {
        private String field;
        /**
         * Holds the actual content of the change; the field value names what kind of change it is.
         */
        private Value value;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Value {
        private String messaging_product;
        /**
         * Kept as a raw map, so its keys are read by name rather than through typed getters.
         */
        private Map<String, Object> metadata;
        private List<Contact> contacts;
        private List<Message> messages;
        private List<Map<String, Object>> statuses;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Message {
        /**
         * Sender's phone number as the Cloud API gives it.
         */
        private String from;
        private String id;
        private String type;
        /**
         * Present only on replies; its id is the id of the message being answered.
         */
        private Context context;
        private Text text;
        /**
         * The five Media fields share one class, so media of any kind is read the same way, by id,
         * caption and filename.
         */
        private Media image;
        private Media sticker;
        private Media audio;
        private Media video;
        private Media document;
        private Location location;
        private Interactive interactive;
        private Button button;
        /**
         * Contact cards shared inside the message, separate from the sender contacts listed in
         * Value.
         */
        private List<Contact> contacts;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Context {
        private String id;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Text {
        private String body;
    }

    /**
     * Image, sticker, audio, video and document all carry the media id to look up.
     */
    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Media {
        private String id;
        private String caption;
        private String filename;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Location {
        private String latitude;
        private String longitude;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Interactive {
        private String type;
        /**
         * The snake_case field name matches the JSON key directly, so no JsonProperty mapping is
         * needed.
         */
        private ButtonReply button_reply;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class ButtonReply {
        private String id;
        private String title;
    }

    @JsonInclude(NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Button {
        private String payload;
        private String text;
    }
}
