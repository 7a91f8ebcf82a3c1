import javax.microedition.lcdui.Font;

public class Config {

    // Game.drawText uses the default font, so the text height is that font's.
    public static final int TEXT_HEIGHT = Font.getDefaultFont().getHeight();

    public static final int TEXT_GAP = 4;

    // When true, the * key wins the level at once.
    public static final boolean CHEATS = true;

}
