package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {
    
    public static GameMIDlet instance;
    // The display for the MIDlet
    private Display display;
    
    private GameCanvas canvas;

    
    public GameMIDlet() {
        display = Display.getDisplay(this);
    }
    
    /**
     * Called when the MIDlet is started. If it is the first time we start it,
     * it creates the GameCanvas. Otherwise the existing canvas is resumed
     * using GameCanvas.showNotify. 
     */
    public void startApp() {
        // The canvas is built only on the first start; later starts resume the existing one, so
        // state survives a pause.
        if (canvas == null) {
            // The static instance is set before the canvas is built, so openUrl can reach this
            // MIDlet once the canvas exists.
            instance = this;
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    /**
     * Called when the MIDlet is paused. The GameCanvas.hideNotify method
     * is called to switch GameCanvas to a paused state.
     */
    public void pauseApp() { 
        if(canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * Called when the MIDlet is terminated. 
     */
    public void destroyApp(boolean unconditional) {
        if(canvas != null)
            GameCanvas.shutdownResources();
        notifyDestroyed();
    }
    
    
    /**
   * Resolves a "jad:" request against the JAD properties.
   * Format: "jad:PropName" or "jad:PropName|Fallback". When a fallback is given
   * and the property exists, the encoded property value is appended to the
   * fallback as "&amp;url="; if that result is longer than 128 characters the
   * raw property value is returned instead.
   * Requests without the "jad:" prefix are returned unchanged.
   *
   * @param propertyRequest property identifier, optionally followed by '|' fallback
   * @return resolved property value or fallback; may be null if the property is missing
   */
  public final String resolveProperty(String propertyRequest)
  {
    // Requests without the prefix are returned as they are
    if (!propertyRequest.startsWith("jad:"))
    {
        return propertyRequest;
    }

    // Strip leading marker and attempt to locate the '|' delimiter
    String spec = propertyRequest.substring(4);
    int separatorIndex = spec.lastIndexOf('|');
    boolean hasFallbackOperand = separatorIndex != -1
        && spec.substring(separatorIndex + 1).trim().length() != 0;

    String propertyName;
    String fallbackTemplate = null;
    String propertyValue = null;

    if (hasFallbackOperand)
    {
        propertyName = spec.substring(0, separatorIndex);
        fallbackTemplate = spec.substring(separatorIndex + 1);
        propertyValue = getAppProperty(propertyName);
        if (propertyValue == null)
        {
            // A separator followed only by whitespace is not a fallback, so a request such as
            // "jad:Name| " reads the property "Name" further down.
            return fallbackTemplate;
        }

        StringBuffer combined = new StringBuffer(fallbackTemplate)
            .append("&url=")
            .append(urlEncode(propertyValue));
        // The 128-character limit is checked on the encoded result, so an encoded value can push
        // past it even when the raw value is short.
        if (combined.length() > 128)
        {
            return propertyValue;
        }
        return combined.toString();
    }

    // Reached when there is no '|' or the text after it is blank; in the second case the name
    // still stops at the separator.
    propertyName = separatorIndex == -1
        ? spec
        : spec.substring(0, separatorIndex);
    propertyValue = getAppProperty(propertyName);
    return propertyValue;
  }

   /**
   * Simple ASCII URL encoder for values appended as a query parameter.
   *
   * @param raw clear-text value read from the JAD
   * @return percent-encoded representation safe to append as a query parameter
   */
  private static String urlEncode(String raw)
  {
    StringBuffer encoded = new StringBuffer();
    for (int index = 0; index < raw.length(); index++)
    {
      char currentChar = raw.charAt(index);
      if (currentChar == ' ')
      {
        encoded.append("+");
        continue;
      }
      // Letters, digits, '-', '_' and '.' pass through; a space has already become '+'.
      if ((currentChar >= '0' && currentChar <= '9')
          || (currentChar >= 'A' && currentChar <= 'Z')
          || (currentChar >= 'a' && currentChar <= 'z')
          || currentChar == '-'
          || currentChar == '_'
          || currentChar == '.')
      {
        encoded.append(currentChar);
        continue;
      }

      encoded.append("%");
      // No zero padding and no multi-byte encoding: a newline gives "%A" and '/' gives "%2F", so a
      // char below 0x10 yields a single hex digit.
      encoded.append(Integer.toHexString(currentChar).toUpperCase());
    }

    return encoded.toString();
  }

  /**
   * Opens a URL through the platform and then asks the canvas to exit.
   *
   * @param url target location; empty or null values use the default URL
   */
  public static void openUrl(String url)
  {
    try
    {
      // The state is saved once, before the platform request, so that a later exit does not lose
      // progress.
      if (!GameCanvas.hideComplete)
      {
        GameCanvas.savedSound = Bootstrap.currentIndex;
        Bootstrap.stopAll();
      }
      try
      {
        if (url == null || url.length() == 0)
        {
          url = GameCanvas.moreGamesUrl;
        }
        System.gc();
        // Any failure of the request is swallowed so that the exit request below still runs.
        instance.platformRequest(url);
      }
      catch (Exception _ex)
      {
      }
      // The exit is requested even when the platform request failed, which ends the game after
      // every call.
      GameCanvas.instance.requestExit();
    }
    catch (Exception _ex) { }
  }

}
