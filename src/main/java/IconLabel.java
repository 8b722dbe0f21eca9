/**
 * A text box entry: a sprite with a text to its right.
 */
public class IconLabel {
    short sprite;
    String text;

    /**
     * Both values are kept as given; neither is checked.
     */
    public IconLabel(short sprite, String text) {
        this.sprite = sprite;
        this.text = text;
    }
}
