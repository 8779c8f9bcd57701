/*
 * Turns an incoming WhatsApp webhook payload into a single ExtractData wrapped in a Mono.
 * getMessage walks entries, then their changes, then messages, and returns on the first message it
 * reaches. Text, contacts, location, interactive and button messages are built at once. Image,
 * sticker, audio, video and document messages first resolve their media id through
 * ApiWhatsAppService.downloadMediaFile, so their result arrives only when that call emits.
 */
package com.lanvedor.tws2.utils;

import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.events.UserResponse;
import com.lanvedor.tws2.data.events.contact.Contact;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ResponseUtil {

    private static final Logger log = LoggerFactory.getLogger(ResponseUtil.class);

    private final ApiWhatsAppService apiWhatsAppService;

    /**
     * An empty Mono results when object is null or is not "whatsapp_business_account", when a
     * reached change has a null messages list, or when no change yields a message.
     */
    public Mono<ExtractData> getMessage(UserResponse userResponse) {

        String object = userResponse.getObject();

        if (object == null) {
            return Mono.empty();
        }

        if (object.equals("whatsapp_business_account")) {

            // When object matches, the entry list and each change list are iterated directly, so
            // the payload must supply both lists.
            List<UserResponse.Entry> entry = userResponse.getEntry();

            for (UserResponse.Entry value : entry) {
                List<UserResponse.Change> changes = value.getChanges();
                for (UserResponse.Change change : changes) {

                    UserResponse.Value valueChange = change.getValue();
                    String messageProduct = valueChange.getMessaging_product();

                    // A change whose messaging_product differs is skipped, and the search
                    // continues with the next change.
                    if (messageProduct.equals("whatsapp")) {

                        List<UserResponse.Message> messages = valueChange.getMessages();
                        List<Contact> contacts = valueChange.getContacts();
                        // A null messages list ends the whole search at once, so later changes and
                        // entries are not examined.
                        if (messages == null) return Mono.empty();

                        // The nickname is the first contact's profile name, falling back to
                        // "DEFAULT" when contacts is null or that contact has no profile.
                        String nickname = (contacts != null && contacts.get(0).getProfile() != null)
                                ? contacts.get(0).getProfile().getName() : "DEFAULT";

                        // Solo se procesa el primer mensaje: cada rama retorna
                        for (UserResponse.Message message : messages) {

                            String canal = messageProduct;
                            String from = message.getFrom();
                            String type = message.getType();
                            String messageId = message.getId();
                            UserResponse.Context context = message.getContext();
                            String messageReplyId = context == null ? null : context.getId();

                            // In the eleven-argument ExtractData form used below, positions five,
                            // eight, nine, ten and eleven carry the message text, media URL,
                            // stored file name, button id and button title.
                            switch (type) {
                                case "text" -> {
                                    String msg = message.getText().getBody();

                                    return Mono.just(
                                            new ExtractData(from, canal, nickname, type, msg, messageId, messageReplyId, null, null, null, null)
                                    );
                                }
                                // Contact cards become Markdown text, and the result's type is
                                // "text" rather than the incoming "contacts".
                                case "contacts" -> {
                                    List<Contact> contactsList = message.getContacts();
                                    // 👉 Generamos Markdown
                                    String msg = MarkdownContactFormatter.formatContactMessageMD(contactsList);

                                    return Mono.just(
                                            new ExtractData(
                                                    from,
                                                    canal,
                                                    nickname,
                                                    MessageTypeUtils.TYPE_TEXT,
                                                    msg,
                                                    messageId,
                                                    messageReplyId,
                                                    null,
                                                    null,
                                                    null,
                                                    null
                                            )
                                    );
                                }
                                case "image" -> {
                                       // Only images keep a caption as the message text; sticker,
                                       // audio and video pass null text and differ only in which
                                       // media getter supplies the id.
                                       String caption = message.getImage().getCaption();

                                    // The ExtractData is built only after downloadMediaFile emits;
                                    // if that Mono is empty or fails, map never runs and the
                                    // result is empty or fails the same way.
                                    return apiWhatsAppService.downloadMediaFile(message.getImage().getId())
                                            .map(file -> {
                                                return new ExtractData(from, canal, nickname, type, caption, messageId, messageReplyId, file.getUrl(), null, null, null);
                                            });
                                }
                                case "sticker" -> {
                                    return apiWhatsAppService.downloadMediaFile(message.getSticker().getId())
                                            .map(file -> {
                                                return new ExtractData(from, canal, nickname, type, null, messageId, messageReplyId, file.getUrl(), null, null, null);
                                            });
                                }
                                case "audio" -> {
                                    return apiWhatsAppService.downloadMediaFile(message.getAudio().getId())
                                            .map(file -> {
                                                return new ExtractData(from, canal, nickname, type, null, messageId, messageReplyId, file.getUrl(), null, null, null);
                                            });
                                }
                                case "video" -> {
                                    return apiWhatsAppService.downloadMediaFile(message.getVideo().getId())
                                            .map(file -> {
                                                return new ExtractData(from, canal, nickname, type, null, messageId, messageReplyId, file.getUrl(), null, null, null);
                                            });
                                }
                                case "document" -> {
                                    log.info("document {}",message.getDocument());
                                    String fileName = message.getDocument().getFilename();
                                    if (fileName==null) fileName = "file.pdf";
                                    // The stored name is a random UUID followed directly by the
                                    // filename, or by "file.pdf" when none is given, with no
                                    // separator: "a.pdf" becomes "<uuid>a.pdf", so repeated
                                    // filenames stay distinct.
                                    String fileNameCompletion = UUID.randomUUID().toString().concat(fileName);
                                    return apiWhatsAppService.downloadMediaFile(message.getDocument().getId())
                                            .map(file -> {
                                                return new ExtractData(from, canal, nickname, type, null, messageId, messageReplyId, file.getUrl(), fileNameCompletion, null, null);
                                            });
                                }
                                // Location uses the seven-argument constructor, passing latitude
                                // before longitude and no message id; both coordinates stay
                                // strings as received.
                                case "location" -> {
                                    String lon = message.getLocation().getLongitude();
                                    String lat = message.getLocation().getLatitude();
                                    return Mono.just(
                                            new ExtractData(from, canal, nickname, type, lat, lon, messageReplyId)
                                    );
                                }
                                case "interactive" -> {
                                    UserResponse.Interactive interactive = message.getInteractive();
                                    String msg = "";
                                    String buttonId = null, buttonTitle = null;
                                    // Only button_reply fills msg, buttonId and buttonTitle, using
                                    // the button title as the text; any other interactive type
                                    // returns empty text and null ids.
                                    if (interactive.getType().equals("button_reply")) {
                                        UserResponse.ButtonReply buttonReply = interactive.getButton_reply();
                                         msg = buttonReply.getTitle();
                                        buttonTitle = buttonReply.getTitle();
                                        buttonId = buttonReply.getId();
                                    }
                                    return Mono.just(
                                            new ExtractData(from, canal, nickname, type, msg, messageId, messageReplyId, null, null, buttonId, buttonTitle)
                                    );
                                }
                                case "button" -> {
                                    UserResponse.Button btn = message.getButton();
                                    // The payload becomes buttonId and the button text serves as
                                    // both title and message; when the button is absent, the text
                                    // is empty and both ids are null.
                                    String buttonId = btn != null ? btn.getPayload() : null;
                                    String buttonTitle = btn != null ? btn.getText() : null;
                                    String msg = buttonTitle != null ? buttonTitle : "";
                                    return Mono.just(
                                        new ExtractData(from, canal, nickname, type, msg, messageId, messageReplyId, null, null, buttonId, buttonTitle)
                                    );
                                }
                                // Any other type still produces a result, keeping the sender, type
                                // and ids but with null text and no media.
                                default -> {
                                    return Mono.just(new ExtractData(from, canal, nickname, type, null, messageId, messageReplyId, null, null, null, null));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when object does not match, or when every change was skipped or had an empty
        // messages list.
        return Mono.empty();
    }
}
