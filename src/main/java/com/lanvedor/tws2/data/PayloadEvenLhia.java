/*
 * Holds a message payload: text, an optional call-to-action link with display text and URL, a
 * nullable event flag, an event title and a list of event strings. The nested CtaUrl is its own
 * value type, and the outer equals and hashCode reach into it through its methods. The events list
 * and CtaUrl are kept by reference, so later changes made through those objects show up here,
 * including in equality and hashing.
 */
package com.lanvedor.tws2.data;

import java.util.List;

/**
 * Mutable bean: setters and both constructors store exactly what they receive, with no checks or
 * copying.
 */
public class PayloadEvenLhia {
        private String message;
        private CtaUrl ctaUrl;
        /**
         * A Boolean rather than boolean, so it can be null as well as true or false; unboxing a
         * null result from getHasEvent into a boolean throws NullPointerException.
         */
        private Boolean hasEvent;
        private String titleEvent;
        /**
         * The caller's list instance is kept, so editing it afterwards changes this object's
         * equality and hash.
         */
        private List<String> events;

        public String getMessage() {
                return message;
        }

        public CtaUrl getCtaUrl() {
                return ctaUrl;
        }

        public Boolean getHasEvent() {
                return hasEvent;
        }

        public String getTitleEvent() {
                return titleEvent;
        }

        public List<String> getEvents() {
                return events;
        }

        public void setMessage(final String message) {
                this.message = message;
        }

        /**
         * Takes the nested type; passing null is allowed and simply clears the link.
         */
        public void setCtaUrl(final PayloadEvenLhia.CtaUrl ctaUrl) {
                this.ctaUrl = ctaUrl;
        }

        public void setHasEvent(final Boolean hasEvent) {
                this.hasEvent = hasEvent;
        }

        public void setTitleEvent(final String titleEvent) {
                this.titleEvent = titleEvent;
        }

        public void setEvents(final List<String> events) {
                this.events = events;
        }

        /**
         * Compares hasEvent first, then message, ctaUrl, titleEvent and events; ctaUrl uses
         * CtaUrl.equals and events uses List.equals, which also requires the same element order.
         */
        @Override
        public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof com.lanvedor.tws2.data.PayloadEvenLhia)) return false;
                final com.lanvedor.tws2.data.PayloadEvenLhia other = (com.lanvedor.tws2.data.PayloadEvenLhia) o;
                if (!other.canEqual(this)) return false;
                final Object this$hasEvent = this.getHasEvent();
                final Object other$hasEvent = other.getHasEvent();
                if (this$hasEvent == null ? other$hasEvent != null : !this$hasEvent.equals(other$hasEvent)) return false;
                final Object this$message = this.getMessage();
                final Object other$message = other.getMessage();
                if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
                final Object this$ctaUrl = this.getCtaUrl();
                final Object other$ctaUrl = other.getCtaUrl();
                if (this$ctaUrl == null ? other$ctaUrl != null : !this$ctaUrl.equals(other$ctaUrl)) return false;
                final Object this$titleEvent = this.getTitleEvent();
                final Object other$titleEvent = other.getTitleEvent();
                if (this$titleEvent == null ? other$titleEvent != null : !this$titleEvent.equals(other$titleEvent))
                        return false;
                final Object this$events = this.getEvents();
                final Object other$events = other.getEvents();
                if (this$events == null ? other$events != null : !this$events.equals(other$events)) return false;
                return true;
        }

        protected boolean canEqual(final Object other) {
                return other instanceof com.lanvedor.tws2.data.PayloadEvenLhia;
        }

        /**
         * Fields feed the hash in the same order equals checks them, 59 times the running value
         * plus the field hash or 43 for null. With hasEvent true (hash 1231) and the rest null:
         * 1290, 76153, 4493070, 265091173, then 15640379250, which wraps to -1539489934.
         */
        @Override
        public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $hasEvent = this.getHasEvent();
                result = result * PRIME + ($hasEvent == null ? 43 : $hasEvent.hashCode());
                final Object $message = this.getMessage();
                result = result * PRIME + ($message == null ? 43 : $message.hashCode());
                final Object $ctaUrl = this.getCtaUrl();
                result = result * PRIME + ($ctaUrl == null ? 43 : $ctaUrl.hashCode());
                final Object $titleEvent = this.getTitleEvent();
                result = result * PRIME + ($titleEvent == null ? 43 : $titleEvent.hashCode());
                final Object $events = this.getEvents();
                result = result * PRIME + ($events == null ? 43 : $events.hashCode());
                return result;
        }

        /**
         * The link is rendered through CtaUrl.toString and the list through its own toString, so
         * nested values appear in full.
         */
        @Override
        public String toString() {
                return "PayloadEvenLhia(message=" + this.getMessage() + ", ctaUrl=" + this.getCtaUrl() + ", hasEvent=" + this.getHasEvent() + ", titleEvent=" + this.getTitleEvent() + ", events=" + this.getEvents() + ")";
        }

        /**
         * Leaves all five fields null, so hasEvent is null rather than false.
         */
        public PayloadEvenLhia() {
        }

        /**
         * Parameter order differs from the order equals and hashCode use; match this order when
         * calling.
         */
        public PayloadEvenLhia(final String message, final PayloadEvenLhia.CtaUrl ctaUrl, final Boolean hasEvent, final String titleEvent, final List<String> events) {
                this.message = message;
                this.ctaUrl = ctaUrl;
                this.hasEvent = hasEvent;
                this.titleEvent = titleEvent;
                this.events = events;
        }

        /**
         * Static, so a link can exist without an outer payload; its two fields are stored as
         * given.
         */
        public static class CtaUrl {
                private String displayText;
                private String url;

                public String getDisplayText() {
                        return displayText;
                }

                public String getUrl() {
                        return url;
                }

                public void setDisplayText(final String displayText) {
                        this.displayText = displayText;
                }

                public void setUrl(final String url) {
                        this.url = url;
                }

                /**
                 * Equal only when both displayText and url match, each null-safe.
                 */
                @Override
                public boolean equals(final Object o) {
                        if (o == this) return true;
                        if (!(o instanceof PayloadEvenLhia.CtaUrl)) return false;
                        final PayloadEvenLhia.CtaUrl other = (PayloadEvenLhia.CtaUrl) o;
                        if (!other.canEqual(this)) return false;
                        final Object this$displayText = this.getDisplayText();
                        final Object other$displayText = other.getDisplayText();
                        if (this$displayText == null ? other$displayText != null : !this$displayText.equals(other$displayText))
                                return false;
                        final Object this$url = this.getUrl();
                        final Object other$url = other.getUrl();
                        if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
                        return true;
                }

                protected boolean canEqual(final Object other) {
                        return other instanceof PayloadEvenLhia.CtaUrl;
                }

                /**
                 * Same scheme as the outer class: with both fields null the result is 102 then
                 * 6061.
                 */
                @Override
                public int hashCode() {
                        final int PRIME = 59;
                        int result = 1;
                        final Object $displayText = this.getDisplayText();
                        result = result * PRIME + ($displayText == null ? 43 : $displayText.hashCode());
                        final Object $url = this.getUrl();
                        result = result * PRIME + ($url == null ? 43 : $url.hashCode());
                        return result;
                }

                /**
                 * The prefix names the outer class so logged payloads show where the link belongs.
                 */
                @Override
                public String toString() {
                        return "PayloadEvenLhia.CtaUrl(displayText=" + this.getDisplayText() + ", url=" + this.getUrl() + ")";
                }

                /**
                 * Leaves displayText and url null until set.
                 */
                public CtaUrl() {
                }

                /**
                 * Display text comes before the URL; both are Strings, so the compiler will not
                 * catch swapped arguments.
                 */
                public CtaUrl(final String displayText, final String url) {
                        this.displayText = displayText;
                        this.url = url;
                }
        }
}
