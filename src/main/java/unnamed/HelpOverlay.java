/*
 * Shows a full-screen help page. A text panel in the Overlay fills the screen above a bottom
 * strip. A back marker sits at the bottom-right: the /c.png image, or, if that image fails to
 * load, a framed box with a text label sized from the navigation font. One constructor picks one
 * of two texts from /help.bin, and the other takes a given string. The owner calls update each
 * frame and render to paint, and drops the overlay once finished is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpOverlay
{

    public HelpOverlay(Overlay overlay, InputState input, boolean firstPage)
    {
        textPanel = overlay;
        isFirstPage = firstPage;
        finished = false;
        // loadBackImage must run before setText, because backHeight sets the panel height passed
        // below.
        loadBackImage();
        try
        {
            // help.bin holds two UTF strings, the first for firstPage true and the second for
            // false. Read errors are ignored and leave them null.
            InputStream inputstream = getClass().getResourceAsStream("/help.bin");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            helpText = datainputstream.readUTF();
            altHelpText = datainputstream.readUTF();
            datainputstream.close();
        }
        catch(Exception exception) { }
        if(isFirstPage)
        {
            // The panel is the screen width minus 2 and the height minus 4 and the marker; at
            // 640x360 with a 30-pixel image that is 638 by 326.
            textPanel.setText(helpText, UiLayout.sScreenW - 2, (UiLayout.sScreenH - 4) - backHeight, 6);
            return;
        } else
        {
            textPanel.setText(altHelpText, UiLayout.sScreenW - 2, (UiLayout.sScreenH - 4) - backHeight, 6);
            return;
        }
    }

    public HelpOverlay(Overlay overlay, InputState input, String text)
    {
        textPanel = overlay;
        finished = false;
        loadBackImage();
        textPanel.setText(text, UiLayout.sScreenW - 2, (UiLayout.sScreenH - 4) - backHeight, 20);
    }

    private void loadBackImage()
    {
        try
        {
            backImage = Image.createImage("/c.png");
            backHeight = backImage.getHeight();
            backWidth = backImage.getWidth();
        }
        catch(Exception exception)
        {
            // Fallback size is two navigation characters plus 4 wide and one line plus 2 high, the
            // box that render draws when backImage is null.
            backHeight = UiLayout.sNavLineH + 2;
            backWidth = (UiLayout.sNavCharW << 1) + 4;
        }
    }

    public final void render(Graphics graphics)
    {
        graphics.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        graphics.setColor(0);
        graphics.fillRect(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        graphics.setColor(0xffffff);
        graphics.drawRect(0, 0, UiLayout.sScreenW - 1, UiLayout.sScreenH - 1);
        textPanel.paint(graphics);
        graphics.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
        if(backImage != null)
        {
            graphics.drawImage(backImage, (UiLayout.sScreenW - backImage.getWidth()) - 1, UiLayout.sScreenH - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.setColor(255, 255, 255);
            // The outline comes first, then a black fill inset by one pixel, then the label
            // starting one pixel in.
            graphics.drawRect((UiLayout.sScreenW - backWidth) - 1, (UiLayout.sScreenH - backHeight) - 2, backWidth, backHeight);
            graphics.setColor(0);
            graphics.fillRect(UiLayout.sScreenW - backWidth, (UiLayout.sScreenH - backHeight) - 1, backWidth - 2, backHeight - 2);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u8FD4\u56DE", (UiLayout.sScreenW - backWidth) + 1, UiLayout.sScreenH - backHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void update()
    {
        // Either exit check sets finished, and the panel is not updated on that frame.
        if(InputState.isHeld(InputState.SOFT_RIGHT) || InputState.hitButton(UiLayout.sScreenW - 98, UiLayout.sScreenH - 30))
        {
            finished = true;
        } else
        {
            textPanel.update();
        }
    }

    public final void onPointerPressed(int x, int y)
    {
        textPanel.pointerPressed(x, y);
    }

    private Overlay textPanel;
    private Image backImage;
    private int backWidth;
    private int backHeight;
    public boolean finished;
    private String helpText;
    private String altHelpText;
    private boolean isFirstPage;
}
