/*
 * Holds one carousel card as six mutable String fields: an image link, body text and two buttons,
 * each an id with a title. Value equality and hashing cover all six fields null-safely, and a
 * canEqual check keeps equals symmetric if a subclass narrows it.
 */
package com.lanvedor.tws2.data;

/**
 * Carries no validation: any field may be null or empty and is stored as given.
 */
public class CarouselCard {
    private String imageLink;
    private String bodyText;
    /**
     * The first button is described by buttonId and buttonTitle, the second by the detailButton
     * pair; each pair is set and compared independently.
     */
    private String buttonId;
    private String buttonTitle;
    private String detailButtonId;
    private String detailButtonTitle;

    public String getImageLink() {
        return imageLink;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getDetailButtonId() {
        return detailButtonId;
    }

    public String getDetailButtonTitle() {
        return detailButtonTitle;
    }

    public void setImageLink(final String imageLink) {
        this.imageLink = imageLink;
    }

    public void setBodyText(final String bodyText) {
        this.bodyText = bodyText;
    }

    public void setButtonId(final String buttonId) {
        this.buttonId = buttonId;
    }

    public void setButtonTitle(final String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public void setDetailButtonId(final String detailButtonId) {
        this.detailButtonId = detailButtonId;
    }

    public void setDetailButtonTitle(final String detailButtonTitle) {
        this.detailButtonTitle = detailButtonTitle;
    }

    /**
     * Two cards are equal only when all six fields match in declaration order, with null equal
     * only to null; the first mismatch returns false without checking the rest.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof com.lanvedor.tws2.data.CarouselCard)) return false;
        final com.lanvedor.tws2.data.CarouselCard other = (com.lanvedor.tws2.data.CarouselCard) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // can refuse equality in both directions.
        if (!other.canEqual(this)) return false;
        final Object this$imageLink = this.getImageLink();
        final Object other$imageLink = other.getImageLink();
        if (this$imageLink == null ? other$imageLink != null : !this$imageLink.equals(other$imageLink)) return false;
        final Object this$bodyText = this.getBodyText();
        final Object other$bodyText = other.getBodyText();
        if (this$bodyText == null ? other$bodyText != null : !this$bodyText.equals(other$bodyText)) return false;
        final Object this$buttonId = this.getButtonId();
        final Object other$buttonId = other.getButtonId();
        if (this$buttonId == null ? other$buttonId != null : !this$buttonId.equals(other$buttonId)) return false;
        final Object this$buttonTitle = this.getButtonTitle();
        final Object other$buttonTitle = other.getButtonTitle();
        if (this$buttonTitle == null ? other$buttonTitle != null : !this$buttonTitle.equals(other$buttonTitle))
            return false;
        final Object this$detailButtonId = this.getDetailButtonId();
        final Object other$detailButtonId = other.getDetailButtonId();
        if (this$detailButtonId == null ? other$detailButtonId != null : !this$detailButtonId.equals(other$detailButtonId))
            return false;
        final Object this$detailButtonTitle = this.getDetailButtonTitle();
        final Object other$detailButtonTitle = other.getDetailButtonTitle();
        if (this$detailButtonTitle == null ? other$detailButtonTitle != null : !this$detailButtonTitle.equals(other$detailButtonTitle))
            return false;
        return true;
    }

    /**
     * A subclass that adds state should override this so base cards do not compare equal to it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof com.lanvedor.tws2.data.CarouselCard;
    }

    /**
     * Each field multiplies the running value by 59 and adds its hash, or 43 when null. With all
     * six null: 102, 6061, 357642, 21100921, 1244954382, then 73452308581, which wraps in int
     * arithmetic to 437864549. Equal cards hash alike because the same six fields feed both
     * methods.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $imageLink = this.getImageLink();
        result = result * PRIME + ($imageLink == null ? 43 : $imageLink.hashCode());
        final Object $bodyText = this.getBodyText();
        result = result * PRIME + ($bodyText == null ? 43 : $bodyText.hashCode());
        final Object $buttonId = this.getButtonId();
        result = result * PRIME + ($buttonId == null ? 43 : $buttonId.hashCode());
        final Object $buttonTitle = this.getButtonTitle();
        result = result * PRIME + ($buttonTitle == null ? 43 : $buttonTitle.hashCode());
        final Object $detailButtonId = this.getDetailButtonId();
        result = result * PRIME + ($detailButtonId == null ? 43 : $detailButtonId.hashCode());
        final Object $detailButtonTitle = this.getDetailButtonTitle();
        result = result * PRIME + ($detailButtonTitle == null ? 43 : $detailButtonTitle.hashCode());
        return result;
    }

    /**
     * Null fields print as the text "null".
     */
    @Override
    public String toString() {
        return "CarouselCard(imageLink=" + this.getImageLink() + ", bodyText=" + this.getBodyText() + ", buttonId=" + this.getButtonId() + ", buttonTitle=" + this.getButtonTitle() + ", detailButtonId=" + this.getDetailButtonId() + ", detailButtonTitle=" + this.getDetailButtonTitle() + ")";
    }

    /**
     * All six parameters are Strings in field order, so swapped arguments still compile; keep call
     * sites in this order.
     */
    public CarouselCard(final String imageLink, final String bodyText, final String buttonId, final String buttonTitle, final String detailButtonId, final String detailButtonTitle) {
        this.imageLink = imageLink;
        this.bodyText = bodyText;
        this.buttonId = buttonId;
        this.buttonTitle = buttonTitle;
        this.detailButtonId = detailButtonId;
        this.detailButtonTitle = detailButtonTitle;
    }

    /**
     * Leaves every field null until setters run.
     */
    public CarouselCard() {
    }
}
