/*
 * Message type names as public static strings that are not final; ResponseUtil uses TYPE_TEXT to
 * label converted contact messages.
 */
package com.lanvedor.tws2.utils;

public class MessageTypeUtils {

    public static String TYPE_TEXT = "text";
    public static String TYPE_LOCATION = "location";
    public static String TYPE_MESSAGE = "message";
    public static String TYPE_MESSAGES = "messages";
    public static String TYPE_INTERACTIVE = "interactive";
    public static String TYPE_FILE = "file";
    public static String TYPE_AUDIO = "audio";
    public static String TYPE_IMAGE = "image";
    public static String TYPE_BUTTON = "button";

}
