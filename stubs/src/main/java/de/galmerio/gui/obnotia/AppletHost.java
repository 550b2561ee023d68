/*
 * Runs SObnotiaEditorApplet in a frame with name=value arguments as its parameters; unlike a
 * browser, its stub returns null for getAppletContext.
 */
package de.galmerio.gui.obnotia;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Stand-in for the web browser that hosts SObnotiaEditorApplet: a frame, an AppletStub with the
 * page's parameters (arguments name=value, e.g. language=de), init() and start().
 */
@SuppressWarnings("removal")
public class AppletHost
{
  public static void main(String[] args) throws Exception
  {
    final Map<String, String> params = new HashMap<String, String>();
    for(String arg : args)
    {
      params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
    }
    final URL base = new URL("file:" + System.getProperty("user.dir") + "/");
    SObnotiaEditorApplet applet = new SObnotiaEditorApplet();
    applet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    JFrame frame = new JFrame("SObnotiaEditorApplet");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    applet.init();
    applet.start();
    frame.add(applet);
    frame.setSize(900, 600);
    frame.setVisible(true);
  }
}
