package lotus.domino.console;

import java.awt.Color;

/**
 * Maps message color attributes and severities to display colors.
 */
public class MapMetaInfo
{
    public static final int SEV_UNKNOWN = 0;
    public static final int SEV_FATAL = 1;
    public static final int SEV_FAILURE = 2;
    public static final int SEV_WARNINGH = 3;  //High priority warning message 
    public static final int SEV_WARNINGL = 4; //Low priority warning message
    public static final int SEV_NORMAL = 5;
    
    /**
     * get backgroud color 
     * @param attr	color attribute
     * @return the background color
     */
    public static Color getBGColor(int attr) 
    {
        int i = 0;
        Color c;
        if (MsgColorDialog.useServerSetColors()) {
            if (attr > 0) {
                i = (attr & 0xf0) >> 4;
            }
            c = getColor(i);
        } else {  // default
            c = MsgColorDialog.getBackground();
        }
        return c;
    }

    /**
     * get foreground color
     * @param attr		color attribute
     * @param severity	severity of the message
     * @return the foreground color
     */
    public static Color getFGColor(int attr, int severity) 
    {
        int i = 15;
        Color c;
        if (MsgColorDialog.useServerSetColors()) {
            if (attr > 0) {
                i = attr & 0x0f;
            }
            c = getColor(i);
        } else {  // default
            c = getSeverityColor(severity);
        }
        return c;
    }

	private static Color getColor(int i)
	{
		Color c;
		switch(i)
		{
		case 0: 
			c = Color.black;
			break;
		case 1: 
			c = Color.blue;
			break;
		case 2: 
			c = Color.green;
			break;
		case 3: 
			c = Color.cyan;
			break;
		case 4: 
			c = Color.red;
			break;
		case 5: 
			c = Color.magenta;
			break;
		case 6: 
			c = Color.yellow;
			break;
		case 7: 
			c = Color.lightGray.brighter();
			break;
		case 8: 
			c = Color.gray;
			break;
		case 9: 
			c = Color.blue.brighter();
			break;
		case 10: 
			c = Color.green.brighter();
			break;
		case 11: 
			c = Color.cyan.brighter();
			break;
		case 12: 
			c = Color.red.brighter();
			break;
		case 13: 
			c = Color.magenta.brighter();
			break;
		case 14: 
			c = Color.yellow.brighter();
			break;
		case 15: 
			c = Color.white;
			break;
		default:
			c = Color.white;
			break;
		}
		return c;
	}
    /**
     * get the color configured for a message severity
     * @param severity	severity of the message
     * @return the color for that severity
     */
    private static Color getSeverityColor(int severity) 
    {
        Color c;
        if (severity == SEV_FATAL) {
            c = MsgColorDialog.getFatalColor();
        } else if (severity == SEV_FAILURE) {
            c = MsgColorDialog.getFailColor();
        } else if (severity == SEV_WARNINGH) {
            c = MsgColorDialog.getWarnHColor();
        } else if (severity == SEV_WARNINGL) {
            c = MsgColorDialog.getWarnLColor();
        } else if (severity == SEV_NORMAL) {
            c = MsgColorDialog.getNormalColor();
        } else { // default
            c = MsgColorDialog.getForeground();
        }
        return c;
    }
}
