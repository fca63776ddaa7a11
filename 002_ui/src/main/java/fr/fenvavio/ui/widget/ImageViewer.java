/*
 * Periodically downloads an image from a URL and paints it stretched over the widget body. A
 * daemon Timer runs a task at once and then every period ms; each run reads the image with
 * ImageIO, optionally passes it through ImageFilter.removeColor, and hands it to the Swing thread,
 * which stores it and repaints. Any failure clears the image so a dark gray fill shows instead.
 * Every constructor starts the timer; removeNotify stops it and addNotify restarts it.
 */
package fr.fenvavio.ui.widget;

import fr.fenvavio.ui.ImageFilter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** 
 *  Periodically gets an image from the provided URL and displays it.
 */
public class ImageViewer extends Widget
{
    private Area clipArea = null;

    private static final long serialVersionUID = 1L;
    private static final String _name = "ImageViewer";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    private final static long DEFAULT_PERIOD = 3000;

    private URL _url = null;
    private volatile Image _image = null;

    private Timer _timer = null;
    private long _period = DEFAULT_PERIOD;
    private Color _removeColor = null;

    public ImageViewer(URL imageUrl)
    {
        super(7);
        _url = imageUrl;
        start();
    }

    public ImageViewer(URL imageUrl, long period)
    {
        super(7);
        _url = imageUrl;
        setPeriod(period);
        start();
    }

    public ImageViewer(URL imageUrl, Color removeFilter)
    {
        super(7);
        _url = imageUrl;
        _removeColor = removeFilter;
        start();
    }

    public ImageViewer(URL imageUrl, long period, Color removeFilter)
    {
        super(7);
        _url = imageUrl;
        setPeriod(period);
        _removeColor = removeFilter;
        start();
    }

    /**
     * Timer.schedule rejects a non-positive period, so such values fall back to 3000 ms.
     */
    private void setPeriod(long period)
    {
        if (period <= 0)
        {
            System.err.println("Invalid ImageViewer period : " + period + ", using " + DEFAULT_PERIOD);
            period = DEFAULT_PERIOD;
        }

        _period = period;
    }

    // throws IOException if the image can't be read from the URL
    private void updateImage() throws IOException
    {
        URLConnection connection = _url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        Image temp;

        try (InputStream in = connection.getInputStream())
        {
            // ImageIO.read returns null when no reader fits the data; the previous image then
            // stays on screen instead of being cleared.
            temp = ImageIO.read(in);
        }

        if (temp != null)
        {
            if (_removeColor != null)
            {
                temp = ImageFilter.removeColor(temp, _removeColor);
            }

            final Image image = temp;

            // The field is written on the Swing thread so painting sees the new image together
            // with the repaint it triggers.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    _image = image;
                    ImageViewer.this.repaint();
                }
            });
        }
    }

    private void clearImage()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                _image = null;
                ImageViewer.this.repaint();
            }
        });
    }

    public void start()
    {
        // Cancels any running timer first so only one timer ever fetches for this viewer.
        stop();
        _timer = new Timer(_name, true);
        _timer.schedule(getTask(), 0, _period);
    }

    /** 
     * Update Task
     */
    private TimerTask getTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    updateImage();
                }
                catch (Throwable e)
                {
                    clearImage();
                    System.err.println("Can't load image : " + e);
                }
            }
        };
    }

    public void stop()
    {
        if (_timer != null)
        {
            _timer.cancel();
        }
        _timer = null;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();

        // Only restarts if removeNotify (or stop) cleared the timer; the constructor's timer is
        // kept on the first attachment.
        if (_timer == null)
        {
            start();
        }
    }

    @Override
    public void removeNotify()
    {
        stop();
        super.removeNotify();
    }

    @Override
    protected void updateBounds()
    {
        super.updateBounds();

        Shape roundRectangle = new RoundRectangle2D.Float(1, titleSize + 1, getWidth() - 2,
                getHeight() - titleSize - 2, 2 * bottomSize - 4, 2 * bottomSize - 4);

        Rectangle r = new Rectangle(1, titleSize + 1, getWidth() - 2, 2 * bottomSize + 1);

        clipArea = new Area(roundRectangle);

        clipArea.add(new Area(r));
    }

    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;

        paintNdsWidgetStyle1(g2);

        // Works on a copy so the clip and rendering hints do not leak to later painting; it is
        // disposed in finally.
        Graphics2D gi = (Graphics2D) g2.create();
        try
        {

            if (clipArea != null)
            {
                gi.clip(clipArea);
            }

            if (_image != null)
            {
                gi.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gi.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                // Stretched to the full widget size without keeping the aspect ratio; the clip
                // keeps it out of the title area.
                gi.drawImage(_image, 0, 0, getWidth(), getHeight(), null);
            }
            else
            {
                gi.setBackground(Color.DARK_GRAY);
                gi.clearRect(0, 0, getWidth(), getHeight());
            }
        }
        finally
        {
            gi.dispose();
        }
    }

    @Override
    public void componentShownListener()
    {
    }

    @Override
    public void componentHiddenListener()
    {
    }
}
