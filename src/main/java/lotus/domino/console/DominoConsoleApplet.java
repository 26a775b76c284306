/*
 * Embeds a DominoConsole component in a Swing applet, configures it from the applet's HTML
 * parameters, and links it to JavaScript on the hosting page. init creates the console (passing it
 * this applet), runs every parameter through the public setters, then calls console.init and puts
 * the console in the content pane. Most setters skip null or empty values, so the console keeps
 * its own setting for anything the page leaves out. start fires the page's onLoad callback and
 * then connects to the controller unless autoConnect is "false". Callback names are stored by
 * event id in htmlCallbacks and called on the page window's JSObject by callAppletMethod.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * An Applet wrapper around DominoConsole that provides a "command-line" type
 * interface to the server.
 * 
 */
public class DominoConsoleApplet extends JApplet {
    /**
     * Reference to the console component
     */
    private DominoConsole console;

    /**
     * Callback method IDs for callAppletMethod
     */
    public static final int onLoadMethod = 0;
    public static final int onErrorLoginMethod = 1;
    public static final int onErrorNetworkMethod = 2;
    public static final int onErrorNoControllerMethod = 3;
    public static final int onErrorOtherMethod = 4;
    public static final int onFilterPanelMethod = 5;
    public static final int onResponseMethod = 6;
    public static final int onResponseDecodedMethod = 7;
    /**
     * numOfMethods sets the size of htmlCallbacks, so the ids above must stay in the range 0 to
     * numOfMethods-1; adding a callback means adding an id below it and raising this count.
     */
    public static final int numOfMethods = 8;

    /**
     * Callback methods set in the HTML
     */
    private String[] htmlCallbacks;

    /**
     * Auto connect to controller
     */
    private boolean autoConnectOn = true;

    /**
     * Print debug messages
     */
    private boolean debugOn = false;

    /**
     * Reference to JSObject for window of the web page
     */
    private JSObject winJSObject = null;

    /**
     * The console must be created before readAppletParameters, because every setter forwards to
     * it; console.init runs only after all parameters have been applied.
     */
    public void init() {
        console = new DominoConsole(this);

        // Read applet parameters and initialize/configure the DominoConsole.
        readAppletParameters();

        console.init();

        // Add the DominoConsole to the applet's UI
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(console, BorderLayout.CENTER);
    }

    /**
     * The order matters: debug is read first so later DebugMsg calls print, and the callback array
     * is allocated before setCallback, which ignores calls while it is null. The hostname is
     * always taken from the codebase host, not from a parameter, and the window JSObject is looked
     * up last and cached.
     */
    private void readAppletParameters() {
        String val = null;
        String s = getParameter("debug");
        if (s != null && s.equalsIgnoreCase("true")) {
            debugOn = true;
        }
        // One slot per callback method
        htmlCallbacks = new String[numOfMethods];

        // A missing port leaves p at 0, which setPort ignores; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException out of init.
        s = getParameter("port");
        int p = 0;
        if (s != null) {
            p = Integer.valueOf(s).intValue();
        }
        this.setPort(p);

        this.setBGColor(getParameter("bgcolor"));
        this.setUserAddress(getParameter("useraddress"));
        this.setUserName(getParameter("username"));
        this.setPassword(getParameter("password"));
        this.setCookieValue(getParameter("cookievalue"));
        this.setCookieFile(getParameter("cookiefile"));
        this.setLabelFontName(getParameter("labelfontname"));
        this.setLabelFontSize(getParameter("labelfontsize"));
        this.setConsoleFontName(getParameter("consolefontname"));
        this.setConsoleFontSize(getParameter("consolefontsize"));

        this.setFilterPanel(getParameter("filterpanel"));
        // Unlike the other string setters, setConsoleOutput forwards its value even when it is
        // null or empty.
        this.setConsoleOutput(getParameter("consoleOutput"));

        // Set user defined callback methods
        this.setCallback(onLoadMethod, getParameter("onLoad"));
        this.setCallback(onErrorLoginMethod, getParameter("onErrorLogin"));
        this.setCallback(onErrorNetworkMethod, getParameter("onErrorNetwork"));
        this.setCallback(onErrorNoControllerMethod, getParameter("onErrorNoController"));
        this.setCallback(onErrorOtherMethod, getParameter("onErrorOther"));
        this.setCallback(onFilterPanelMethod, getParameter("onFilterPanel"));
        // These two parameter names keep the "Method" suffix ("onResponseMethod",
        // "onResponseDecodedMethod"), unlike the other callback parameters.
        this.setCallback(onResponseMethod, getParameter("onResponseMethod"));
        this.setCallback(onResponseDecodedMethod, getParameter("onResponseDecodedMethod"));

        // Auto-connect is on by default; only the value "false", in any letter case, turns it off,
        // and any other value leaves it on.
        val = getParameter("autoConnect");
        if (val != null && val.equalsIgnoreCase("false")) {
            autoConnectOn = false;
        }

        // Final step, set hostname to codebase host
        this.setHostname(getCodeBase().getHost());

        // Create JSObject for subsequent method calls
        getWinJSObject();

    }

    /**
     * 
     * @return Reference to JSObject for window of current web page.
     */
    public JSObject getWinJSObject() {
        // Create winJSObject for later reference
        if (winJSObject == null) {
            // A failed lookup leaves winJSObject null, so the lookup is tried again on every later
            // call; callers must handle a null result.
            try {
                winJSObject = JSObject.getWindow(this);
            } catch (Exception e) {
                DebugMsg("DominoConsoleApplet", "JSObject.getWindow(this) gave exception error: " + e.getMessage());
            }
        }
        return winJSObject;
    }

    public void setFilterPanel(String p_str) {
        DebugMsg("DominoConsoleApplet", "filterpanel=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setFilterPanel(p_str);
        }
    }

    public void setLabelFontName(String p_str) {
        DebugMsg("DominoConsoleApplet", "labelfontname=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setLabelFontName(p_str);
        }
    }

    /**
     * "12" is forwarded as 12; "0" or a negative number is ignored; text that is not a number
     * throws NumberFormatException.
     */
    public void setLabelFontSize(String p_str) {
        DebugMsg("DominoConsoleApplet", "labelfontsize=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            int p = Integer.valueOf(p_str);
            if (p > 0) {
                console.setLabelFontSize(p);
            }
        }
    }

    public void setConsoleFontName(String p_str) {
        DebugMsg("DominoConsoleApplet", "consolefontname=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setConsoleFontName(p_str);
        }
    }

    public void setConsoleFontSize(String p_str) {
        DebugMsg("DominoConsoleApplet", "consolefontsize=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            int p = Integer.valueOf(p_str);
            if (p > 0) {
                console.setConsoleFontSize(p);
            }
        }
    }

    /**
     * The string must be exactly 6 hex digits or 8 characters starting with 0x (in any case);
     * "#0000FF" (7 characters) or "FFF" are silently ignored.
     */
    public void setBGColor(String aStr) {
        // Sample color="0x0000FF" or "0000FF" (only hex is supported currently)
        if (aStr == null || aStr.length() == 0) {
            return;
        }
        int length = 6;
        Color aColor;
        DebugMsg("DominoConsoleApplet", "Color=" + aStr);

        // a "0x" prefix adds two characters to RRGGBB
        if ((aStr != null) && aStr.regionMatches(true, 0, "0x", 0, 2))
            length = 8;

        // accept only RRGGBB or 0xRRGGBB
        if (aStr.length() == length) {
            // Color.decode needs the 0x prefix
            if (length == 6)
                aStr = "0x" + aStr;
            // For example "0000FF" has length 6, becomes "0x0000FF" and decodes to pure blue
            // (0,0,255); "0xFF0000" is decoded as it is, giving red. Non-hex digits of the right
            // length make Color.decode throw NumberFormatException.
            aColor = Color.decode(aStr);
            console.setBGColor(aColor);
        }
    }

    public void setHostname(String p_str) {
        DebugMsg("DominoConsoleApplet", "hostname=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setHostname(p_str);
        }
    }

    /**
     * Zero or a negative port is not forwarded, so the console keeps whatever port it already has.
     */
    public void setPort(int p_port) {
        DebugMsg("DominoConsoleApplet", "port=" + p_port);
        if (p_port > 0) {
            console.setPort(p_port);
        }
    }

    public void setUserAddress(String p_str) {
        DebugMsg("DominoConsoleApplet", "useraddress=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setUserAddress(p_str);
        }
    }

    public void setUserName(String p_str) {
        DebugMsg("DominoConsoleApplet", "uname=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setUserName(p_str);
        }
    }

    public void setPassword(String p_str) {
        // The password and cookie are masked in debug output; a null value prints as "null", so
        // the log shows whether a value was given.
        DebugMsg("DominoConsoleApplet", "password=" + (p_str == null ? null : "****"));
        if (p_str != null && p_str.length() > 0) {
            console.setPassword(p_str);
        }
    }

    public void setCookieFile(String p_str) {
        DebugMsg("DominoConsoleApplet", "cookiefile=" + p_str);
        if (p_str != null && p_str.length() > 0) {
            console.setCookieFile(p_str);
        }
    }

    public void setCookieValue(String p_str) {
        DebugMsg("DominoConsoleApplet", "cookie=" + (p_str == null ? null : "****"));
        if (p_str != null && p_str.length() > 0) {
            console.setCookieValue(p_str);
        }
    }

    /**
     * Called by start when auto-connect is on; it is public so the page's script can connect
     * manually when autoConnect is "false".
     */
    public void connectController() {
        DebugMsg("DominoConsoleApplet", "connectController");
        console.connectController();
    }

    /**
     * @requires type >= 0
     * @param type
     *            The index into the htmlCallbacks array.
     * @param name
     *            The name of the method in the HTML that the applet should call
     *            (ie. onErrorLogin)
     */
    public void setCallback(int type, String name) {
        // Ids at or above the array length are dropped silently, and a negative id throws
        // ArrayIndexOutOfBoundsException. A null name clears the slot, which turns that callback
        // off.
        DebugMsg("DominoConsoleApplet", "type=" + type + ",method=" + name);
        if (htmlCallbacks == null)
            return;
        if (type >= htmlCallbacks.length)
            return;
        htmlCallbacks[type] = name;
    }

    /**
     * Returns true only if the window JSObject exists, the id is in range and a name is set for
     * it. For example, with onErrorLogin="loginFailed", callAppletMethod(onErrorLoginMethod, "bad
     * password") calls window.loginFailed("bad password") and returns true.
     */
    public boolean callAppletMethod(int type, String p_errMsg) {
        DebugMsg("DominoConsoleApplet", "callAppletMethod");
        // Process user defined onFooMethod method
        if (getWinJSObject() == null)
            return false;
        if (htmlCallbacks == null)
            return false;
        if (type >= htmlCallbacks.length)
            return false;

        // Execute method defined in HTML page
        if (htmlCallbacks[type] == null)
            return false;
        DebugMsg("DominoConsoleApplet", "calling method " + htmlCallbacks[type]);
        // The page function always gets exactly one string argument; a null message is sent as the
        // empty string.
        Object argv[] = new Object[1];
        if (p_errMsg != null)
            argv[0] = p_errMsg;
        else
            argv[0] = "";
        // winJSObject is used directly here because getWinJSObject above has already returned it
        // non-null.
        winJSObject.call(htmlCallbacks[type], argv);
        return true;
    }

    /**
     * The page's onLoad callback runs before any connection attempt, so the page is told the
     * applet is loaded before any connection result.
     */
    public void start() {
        super.start();

        // Run the start callback method
        DebugMsg("DominoConsoleApplet", "applet start calling onLoadMethod");
        callAppletMethod(onLoadMethod, null);

        DebugMsg("DominoConsoleApplet", "autoConnectOn=" + autoConnectOn);
        if (autoConnectOn) {
            // Initiate connect to controller
            connectController();
        }
    }

    public void stop() {
        DebugMsg("DominoConsoleApplet", "stop called");
        super.stop();
    }

    /**
     * Only destroy is passed on to the console; stop just logs, so the console keeps running while
     * the applet is stopped.
     */
    public void destroy() {
        DebugMsg("DominoConsoleApplet", "destroy called");
        console.destroy();
    }

    /**
     * This setter and the ones below relay calls from the page's script to the console with no
     * checks on the value.
     */
    public void setPaused(boolean p_paused) {
        DebugMsg("DominoConsoleApplet", "paused=" + p_paused);
        console.setPaused(p_paused);
    }

    public void setEventFatal(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "eventFatal=" + p_show);
        console.setEventFatal(p_show);
    }

    public void setEventFailure(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "eventFailure=" + p_show);
        console.setEventFailure(p_show);
    }

    public void setEventWarningHigh(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "eventWarningHigh=" + p_show);
        console.setEventWarningHigh(p_show);
    }

    public void setEventWarningLow(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "eventWarningLow=" + p_show);
        console.setEventWarningLow(p_show);
    }

    public void setEventNormal(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "eventNormal=" + p_show);
        console.setEventNormal(p_show);
    }

    public void setEventUnknown(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "eventUnknown=" + p_show);
        console.setEventUnknown(p_show);
    }

    public void setInputPanel(boolean p_show) {
        DebugMsg("DominoConsoleApplet", "showInputPanel=" + p_show);
        console.setInputPanel(p_show);
    }

    public void setConsoleOutput(String p_str) {
        DebugMsg("DominoConsoleApplet", "consoleOutput=" + p_str);
        console.setConsoleOutput(p_str);
    }

    public void sendConsoleCommand(String p_cmd) {
        DebugMsg("DominoConsoleApplet", "consoleCommand=" + p_cmd);
        console.sendConsoleCommand(p_cmd);
    }

    /**
     * Output goes to System.out only when the "debug" parameter was "true" (in any letter case).
     */
    private void DebugMsg(String className, String msg) {
        if (debugOn) {
            System.out.println(className + ": " + msg);
        }
    }

}
