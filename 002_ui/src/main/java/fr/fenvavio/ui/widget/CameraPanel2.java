/*
 * Shows a live MJPEG stream from an HTTP camera inside a widget. A background thread started by
 * start() connects, reads one frame at a time by parsing its Content-Length part header, decodes
 * the JPEG with ImageIO and passes it to setImage. setImage scales the frame to the panel width
 * and pushes it into a one-slot deque. paint() polls that deque on the Swing thread and draws the
 * latest frame clipped to the rounded body. stop() and start() steer the reader through the
 * running flag and the thread field, which the reader checks before every frame; after any failure
 * it retries every five seconds.
 */
package fr.fenvavio.ui.widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraPanel2 extends Widget implements Runnable {

    private static final long serialVersionUID = 2825756547447302378L;

    private static final Logger _log = LoggerFactory.getLogger(CameraPanel2.class);

    private static final String CONTENT_LENGTH = "content-length:";
    private static final int MAX_FRAME_SIZE = 20 * 1024 * 1024;

    /**
     * Capacity 1: push throws IllegalStateException while a frame is still waiting for paint(),
     * setImage swallows it, so the newer frame is dropped until the pending one is drawn.
     */
    private final BlockingDeque<Image> queue = new LinkedBlockingDeque<>(1);
    private Area clipArea = null;

    private DataInputStream dis;

    private boolean running = false;
    private Thread thread = null;
    private String address = null;
    private String username = null;
    private String password = null;

    private Rectangle bestBounds = null;

    public CameraPanel2(String addr, String username, String password) {
        super(1);
        this.address = addr;
        this.username = username;
        this.password = password;
        setFont(Font.decode("Arial-13"));
    }

    /**
     * Stops the reader thread and closes the stream when the panel is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }

    /**
     * Title without the " (Not connected)" suffix, so run() can add or remove the suffix without
     * stacking it.
     */
    private String originalText = "";

    @Override
    public void setTitleText(String text) {
        super.setTitleText(text);
        originalText = text;
    }

    @Override
    public void run() {

        // start() sets the flag before the thread begins, so a stop() right after it holds; only a
        // thread not made by start() sets it here.
        if (thread == null)
            running = true;
        super.setTitleText(originalText + " (Not connected)");

        // After any failure the panel disconnects, shows "(Not connected)", waits 5 s and
        // reconnects until stop() is called or start() has replaced this thread.
        while (running && (thread == null || thread == Thread.currentThread())) {

            try {
                connect();

                super.setTitleText(originalText);
                while (running) {
                    // Throws InterruptedException once stop() or a new start() has run. The inner
                    // loop then leaves through the same finally path.
                    testFin();
                    readMJPGStream();
                }

            } catch (InterruptedException ignore) {
                // expected
            } catch (MalformedURLException e) {
                _log.error("CameraPanel {}", address, e);
            } catch (IOException ex) {
                _log.error("I/O Exception for CameraPanel {}", address, ex);
                super.setTitleText(originalText + " (Not connected)");
            } catch (RuntimeException ex) {
                _log.error("Unexpected error for CameraPanel {}", address, ex);
            } finally {
                // Runs on every exit from the inner loop, including stop(), so the stream is
                // closed before the 5 s wait; an interrupt from stop() cuts that wait short.
                disconnect();
                super.setTitleText(originalText + " (Not connected)");

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignore) {
                    // expected
                }
            }
        }

        _log.info("CameraPanel {} stopped", address);
    }

    /**
     * Stops any earlier reader first; that reader then sees a different thread field and exits.
     */
    public synchronized void start() {
        if (thread != null)
            stop();

        thread = new Thread(this, "Camera IP=" + address);
        running = true;
        thread.start();
    }

    public synchronized void stop() {
        // stop() also closes the stream, so a reader blocked in a read fails with an IOException
        // instead of waiting for the 20 s read timeout.
        running = false;
        if (thread != null)
            thread.interrupt();
        disconnect();
    }

    private synchronized void testFin() throws InterruptedException {
        if (!running || (thread != null && thread != Thread.currentThread()))
            throw new InterruptedException();
    }

    private void connect() throws IOException {

        // The cookie handler is JVM-wide; the class lock keeps two panels connecting at once from
        // both installing one.
        synchronized (CookieHandler.class) {
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }
        }

        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (username != null && password != null) {
            // Credentials are only supplied when the server challenges; both username and password
            // must be set.
            connection.setAuthenticator(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password.toCharArray());
                }
            });
        }

        connection.setReadTimeout(20000);
        // This setter is static and applies to every HttpURLConnection in the JVM, not just this
        // one.
        HttpURLConnection.setFollowRedirects(true);
        connection.setConnectTimeout(5000);
        connection.setInstanceFollowRedirects(true);

        InputStream stream = connection.getInputStream();

        if (stream != null) {
            BufferedInputStream buffered = new BufferedInputStream(stream);
            dis = new DataInputStream(buffered);
        }

        if (dis == null) {
            throw new IOException("Invalid Input Stream");
        }
    }

    private void disconnect() {
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (IOException e) {
            _log.error("CameraPanel {}", address, e);
        }
    }

    public void setImage(BufferedImage aImage) {
        if (aImage == null) {
            return;
        }

        Rectangle inner = getInnerContentSize();

        // Recomputed only when the inner width changes. Example: a 640x480 frame in a 310 px inner
        // width gives 320 px width and height 480*310/640 = 232 (integer division); the extra 10
        // px overhang 5 px each side and are trimmed by the clip.
        if (bestBounds == null || inner.width + 10 != bestBounds.width) {
            int targetHeight = (aImage.getHeight(null) * inner.width) / aImage.getWidth(null);
            bestBounds = new Rectangle(inner.x - 5, inner.y, inner.width + 10, targetHeight);
        }

        try {
            Image temp = null;
            if (bestBounds != null) {
                temp = aImage.getScaledInstance(bestBounds.width, bestBounds.height, BufferedImage.SCALE_SMOOTH);
            }

            if (temp != null) {
                queue.push(temp);
            } else {
                queue.push(aImage);
            }

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    repaint();
                }
            });
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void updateBounds() {
        super.updateBounds();
        // Rounded rectangle covering the body below the title; the square rectangle added next
        // covers its top edge, so only the bottom corners stay rounded.
        Shape roundRectangle = new RoundRectangle2D.Float(1, titleSize + 1, getWidth() - 2, getHeight() - titleSize - 2, 2 * bottomSize - 4,
                2 * bottomSize - 4);

        Rectangle r = new Rectangle(1, titleSize + 1, getWidth() - 2, 2 * bottomSize + 1);

        clipArea = new Area(roundRectangle);

        clipArea.add(new Area(r));
    }

    private Image image = null;

    @Override
    public void paint(Graphics g) {
        paintNdsWidgetStyle1(g);
        super.paint(g);
        // The polled frame is kept in the image field, so repaints without a new frame redraw the
        // previous one.
        Image temp = queue.poll();

        if (temp != null) {
            image = temp;
        }

        if (clipArea != null) {
            g.setClip(clipArea);
        }

        if (bestBounds == null) {
            g.drawImage(image, 0, 0, null);
        } else {
            g.drawImage(image, bestBounds.x, bestBounds.y, null);
        }

        // Resets the clip so later painting with this Graphics is not confined to the body.
        g.setClip(null);
    }

    private void readMJPGStream() throws IOException {
        byte[] image = readFrame(dis);

        InputStream is = new ByteArrayInputStream(image);

        BufferedImage newImage = ImageIO.read(is);

        setImage(newImage);
    }

    /**
     * Reads one multipart part: header lines up to a Content-Length line, then lines up to the
     * blank separator, then exactly that many body bytes. Example: "Content-Length: 5120" yields a
     * 5120-byte array.
     */
    private byte[] readFrame(DataInputStream dis) throws IOException {
        // read the headers
        String retour = "";

        int length = -1;

        // Skip HTTP headers
        while (length < 0) {
            retour = dis.readLine();
            if (retour == null) {
                throw new EOFException("End of MJPEG stream");
            }

            // Matched case-insensitively anywhere in the line; the text after the colon is trimmed
            // and parsed.
            int idx = retour.toLowerCase(Locale.ROOT).indexOf(CONTENT_LENGTH);

            if (idx >= 0) {
                try {
                    length = Integer.parseInt(retour.substring(idx + CONTENT_LENGTH.length()).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid MJPEG header: " + retour, e);
                }

                // Rejects zero, negative and over-20 MiB sizes before the array is allocated.
                if (length <= 0 || length > MAX_FRAME_SIZE) {
                    throw new IOException("Invalid MJPEG frame size: " + length);
                }
            }
        }

        // Starts from the Content-Length line itself, which is never empty, so at least one more
        // line is read before the body.
        while (!retour.isEmpty()) {
            retour = dis.readLine();
            if (retour == null) {
                throw new EOFException("End of MJPEG stream");
            }
        }

        byte[] image = new byte[length];

        // Throws EOFException if the stream ends before the full frame, which run() treats as a
        // failure and reconnects.
        dis.readFully(image);

        return image;
    }

    public static final String cam_Axis2120 = "Axis2120";
    public static final String cam_Axis2xx = "Axis2xx";
    public static final String cam_DLinkDCS900 = "DLinkDCS900";

    /**
     * Demo: shows a 500x400 panel for a local stream in a 1000x1000 frame without credentials.
     */
    public static void main(String[] args) {
        JFrame jframe = new JFrame();
        jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jframe.setLayout(null);
        jframe.setBounds(0, 0, 1000, 1000);
        jframe.setVisible(true);
        jframe.setBackground(Color.black);

        String url = "http://127.0.0.1:10828/";
        String username = null;
        String password = null;

        CameraPanel2 axPanel = new CameraPanel2(url, username, password);

        axPanel.setBounds(0, 0, 500, 400);
        axPanel.setTitleText("test");
        axPanel.start();
        jframe.getContentPane().add(axPanel);
    }

    @Override
    public void componentShownListener() {
    }

    @Override
    public void componentHiddenListener() {
    }
}
