/*
 * Turns shared contact cards into one Markdown text: a count header, then one block per contact
 * with its name and phone lines, with a horizontal rule between blocks. Every name, number and
 * type goes through trimOrEmpty and then escapeMd, so nulls become empty text and Markdown symbols
 * print literally.
 */
package com.lanvedor.tws2.utils;

import com.lanvedor.tws2.data.events.contact.Contact;
import com.lanvedor.tws2.data.events.contact.Phone;

import java.util.List;
import java.util.stream.Collectors;

public class MarkdownContactFormatter {

    /**
     * Devuelve una cadena Markdown con todos los contactos y sus teléfonos.
     */
    public static String formatContactMessageMD(List<Contact> contacts) {
        // A null list and an empty list give the same fixed "(0)" message with no contact blocks.
        if (contacts == null || contacts.isEmpty()) {
            return "**📇 Contactos (0)**\n\n_(sin registros)_";
        }

        String body = contacts.stream()
                .map(MarkdownContactFormatter::buildContactBlock)
                .collect(Collectors.joining("\n\n---\n\n"));

        return "**📇 Contactos (" + contacts.size() + ")**\n\n" + body;
    }

    private static String buildContactBlock(Contact c) {
        String name = escapeMd(trimOrEmpty(c.getName() != null ? c.getName().getFormattedName() : ""));

        StringBuilder phoneLines = new StringBuilder();
        if (c.getPhones() != null && !c.getPhones().isEmpty()) {
            for (Phone p : c.getPhones()) {
                String number = escapeMd(trimOrEmpty(p.getPhone()));
                String type   = escapeMd(trimOrEmpty(p.getType()));
                // Each phone line ends with two spaces and a newline, which is a Markdown hard
                // break. For number "123" and type "CELL" the line reads "- **Número:** 123
                // (**CELL**)".
                phoneLines.append("- **Número:** ").append(number)
                        .append(" (**").append(type).append("**)  \n");
            }
        } else {
            phoneLines.append("- **Número:** _no disponible_  \n");
        }

        // The trim removes the trailing break of the last phone line, so a block never ends in a
        // stray hard break before the separator.
        return "- **Nombre:** " + name + "  \n" +
                phoneLines.toString().trim();
    }

    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Escapa caracteres especiales del Markdown para que se vean exactamente como se quiere.
     */
    private static String escapeMd(String s) {
        // The backslash is escaped first, because doing it later would double the backslashes that
        // the other replacements add; for example, "a_b" becomes "a\_b".
        return s.replace("\\", "\\\\")
                .replace("*",  "\\*")
                .replace("_",  "\\_")
                .replace("`",  "\\`")
                .replace("|",  "\\|")
                .replace("~",  "\\~")
                .replace(">",  "\\>")
                .replace("<",  "\\<");
    }

}
