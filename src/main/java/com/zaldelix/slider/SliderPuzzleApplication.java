/*
 * Builds the main window around a SliderPanel, starting with a 4x4 number puzzle, and sends every
 * menu action through actionPerformed, which replaces the panel whenever the size or puzzle kind
 * changes. Frame sizes come from two lookup tables indexed by board dimension minus 3, and picture
 * puzzles scale the chosen image to a size taken from those tables before handing it to
 * SliderPanel. Whether the size and picture menu items are enabled depends on the activated flag,
 * which is read from a local file at startup and set again when activate() gets a positive server
 * reply, after which the menu bar is rebuilt.
 */
package com.zaldelix.slider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * An application that allows the user to play sliding puzzle games,
 * and also has activation.
 */
public class SliderPuzzleApplication
extends JFrame
implements ActionListener {
    private SliderPanel puzzle;
    private JMenuBar menuBar;
    private JMenuItem jmiNew, jmiExit, jmiJumble, jmiPicture;
    private JMenuItem[] jmiWidth, jmiHeight;
    private JMenuItem jmiAbout, jmiActivate;
    private int w, h;
    /**
     * Entry k is used for a board dimension of k + 3, so indexes 0 to 7 cover sizes 3 to 10;
     * widths are looked up by w and heights by h, so a 5x4 board picks frameWidths[2] and
     * frameHeights[1].
     */
    private int[] frameWidths =  { 596, 596, 598, 596, 596, 600, 602, 598 };
    private int[] frameHeights = { 498, 498, 501, 498, 500, 498, 498, 506 };
    private BufferedImage picture;
    private boolean activated;

    /** Creates a new SliderPuzzleApplication object. */
    public SliderPuzzleApplication() {
        w = 4;
        h = 4;
        puzzle = new SliderPanel(w, h);
        add(puzzle);

        // Must run before setupMenu, which reads activated to decide which items to disable.
        activated = isActivated();

        // For the 4x4 default, w - 3 and h - 3 are both 1, giving a 596 by 498 frame.
        setBounds(0, 0, frameWidths[w - 3], frameHeights[h - 3]);
        setTitle("Slider Puzzle");
        setResizable(false);
        setupMenu();
        setVisible(true);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    /** Initializes all menu items and adds them in the correct order. */
    private void setupMenu() {
        menuBar = new JMenuBar();

        // Setup Game menu.
        JMenu gameMenu = new JMenu("Game");
        gameMenu.setMnemonic(KeyEvent.VK_G);

        jmiNew = new JMenuItem("New Number Puzzle");
        jmiNew.setMnemonic(KeyEvent.VK_N);
        jmiNew.addActionListener(this);
        gameMenu.add(jmiNew);

        jmiPicture = new JMenuItem("Open Picture...");
        jmiPicture.setMnemonic(KeyEvent.VK_O);
        jmiPicture.addActionListener(this);
        gameMenu.add(jmiPicture);

        jmiJumble = new JMenuItem("Jumble");
        jmiJumble.setMnemonic(KeyEvent.VK_J);
        jmiJumble.addActionListener(this);
        gameMenu.add(jmiJumble);

        gameMenu.addSeparator();

        jmiExit = new JMenuItem("Exit");
        jmiExit.setMnemonic(KeyEvent.VK_X);
        jmiExit.addActionListener(this);
        gameMenu.add(jmiExit);

        menuBar.add(gameMenu);

        // Setup Options menu.
        JMenu optionsMenu = new JMenu("Options");
        JMenu jmWidth = new JMenu("Width");
        jmWidth.setMnemonic(KeyEvent.VK_W);
        jmiWidth = new JMenuItem[8];
        // Item labels run from "3" to "10", and item i - 3 stands for size i; actionPerformed uses
        // the same mapping to turn a clicked item back into a size.
        for (int i = 3; i < 11; i++) {
            jmiWidth[i - 3] = new JMenuItem(Integer.toString(i));
            jmiWidth[i - 3].addActionListener(this);
            jmWidth.add(jmiWidth[i - 3]);
        }
        optionsMenu.add(jmWidth);

        JMenu jmHeight = new JMenu("Height");
        jmHeight.setMnemonic(KeyEvent.VK_H);
        jmiHeight = new JMenuItem[8];
        for (int i = 3; i < 11; i++) {
            jmiHeight[i - 3] = new JMenuItem(Integer.toString(i));
            jmiHeight[i - 3].addActionListener(this);
            jmHeight.add(jmiHeight[i - 3]);
        }
        optionsMenu.add(jmHeight);

        menuBar.add(optionsMenu);

        JMenu helpMenu = new JMenu("Help");

        jmiAbout = new JMenuItem("About");
        jmiAbout.setMnemonic(KeyEvent.VK_A);
        jmiAbout.addActionListener(this);
        helpMenu.add(jmiAbout);

        // Unactivated copies can only play the default number puzzle.
        if (!activated) {
            jmiActivate = new JMenuItem("Activate");
            jmiActivate.setMnemonic(KeyEvent.VK_C);
            jmiActivate.addActionListener(this);
            helpMenu.add(jmiActivate);
            for (int i = 3; i < 11; i++) {
                jmiHeight[i - 3].setEnabled(false);
                jmiWidth[i - 3].setEnabled(false);
            }
            jmiPicture.setEnabled(false);
        }

        menuBar.add(helpMenu);
        // Because activate() calls setupMenu again, a new JMenuBar is built each time, and
        // setJMenuBar replaces the old one rather than adding to it.
        setJMenuBar(menuBar);
    }

    /**
     * Reads a file that contains the activation mark and the time
     * the file was written from the disk.  If the file exists, and
     * the mark is correct, and it hasn't been tampered with, this
     * method returns true; otherwise it returns false.
     */
    private boolean isActivated() {
        // The file is expected to hold "Validated" on its first line and a millisecond time on its
        // second, read relative to the working directory.
        File f = new File("active.dat");
        String s1, s2;
        long l1;
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader("active.dat"));
                s1 = br.readLine();
                s2 = br.readLine();
                br.close();
                // If the file has fewer than two lines, s1 or s2 is null; the resulting exception
                // is caught below and gives false.
                if (!s1.equals("Validated"))
                    return false;
                l1 = Long.parseLong(s2);
                // Accepts only when lastModified - 2000 <= l1 <= lastModified; for example, a
                // lastModified of 10000 accepts stored values from 8000 to 10000.
                if (l1 > f.lastModified()) return false;
                if (l1 < f.lastModified() - 2000) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        } else return false;
    }

    /** Handles events for all Menu Bar items. */
    public void actionPerformed(ActionEvent evt) {
        // Sources are matched by identity against the item fields; anything else falls through to
        // the search of the width and height item arrays.
        Object o = evt.getSource();
        if (o == jmiNew) {
            // Clearing picture makes later width or height changes build number puzzles again
            // instead of picture puzzles.
            picture = null;
            remove(puzzle);
            puzzle = new SliderPanel(w, h);
            add(puzzle);
            validate();
        } else if (o == jmiExit) {
            // Sending WINDOW_CLOSING takes the same path as the close button, so EXIT_ON_CLOSE
            // ends the program.
            processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        } else if (o == jmiJumble) {
            puzzle.jumble();
        } else if (o == jmiPicture) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                try {
                    BufferedImage read = ImageIO.read(f);
                    // ImageIO.read returns null when no installed reader accepts the file; turning
                    // that into an IOException lets the one catch print the message and leave the
                    // current puzzle in place.
                    if (read == null)
                        throw new IOException(f + " is not an image that can be read.");
                    picture = read;
                    newPicturePuzzle();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        } else if (o == jmiAbout) {
            JOptionPane.showMessageDialog(this, "Slider Puzzle\n" +
            "Version 1.0\n" +
            "Copyright 2007.\n" +
            "All Rights Reserved.\n\n" +
            "http://www.puzzlemaker.example/slider/\n" +
            "support@puzzlemaker.example", "About Slider Puzzle", JOptionPane.PLAIN_MESSAGE);
        } else if (o == jmiActivate) {
            activate();
        } else {
            for (int i = 3; i < 11; i++)
                if (jmiWidth[i - 3] == o) {
                    w = i;
                    // With a picture loaded, the new size rebuilds the picture puzzle from the
                    // stored original image, so repeated resizing does not compound scaling.
                    if (picture != null) {
                        newPicturePuzzle();
                        return;
                    }
                    remove(puzzle);
                    puzzle = new SliderPanel(w, h);
                    add(puzzle);
                    // Resizes the frame from the tables for the new w and h before relaying out.
                    setSize(frameWidths[w - 3], frameHeights[h - 3]);
                    validate();
                    return;
                }
            for (int i = 3; i < 11; i++)
                if (jmiHeight[i - 3] == o) {
                    h = i;
                    if (picture != null) {
                        newPicturePuzzle();
                        return;
                    }
                    remove(puzzle);
                    puzzle = new SliderPanel(w, h);
                    add(puzzle);
                    setSize(frameWidths[w - 3], frameHeights[h - 3]);
                    validate();
                    return;
                }
        }
    }

    /**
     * Uses the current width, height, and BufferedImage to form
     * a new puzzle.  The image is scaled to the size of the board.
     */
    private void newPicturePuzzle() {
        // The target image size is the table entry less 8 pixels wide and 66 pixels high; a 4x4
        // board gives 596 - 8 = 588 by 498 - 66 = 432.
        double w1 = frameWidths[w - 3] - 8;
        double h1 = frameHeights[h - 3] - 66;
        AffineTransform at = new AffineTransform();
        // Separate x and y factors stretch the image to exactly that size, so its aspect ratio is
        // not kept.
        at.scale(w1 / picture.getWidth(), h1 / picture.getHeight());
        AffineTransformOp ato = new AffineTransformOp(at,
            AffineTransformOp.TYPE_BICUBIC);
        // The BufferedImage constructor rejects TYPE_CUSTOM, so such images are drawn into an ARGB
        // image instead.
        int type = picture.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : picture.getType();
        BufferedImage bi = new BufferedImage((int)w1, (int)h1, type);
        ato.filter(picture, bi);
        remove(puzzle);
        puzzle = new SliderPanel(w, h, bi);
        add(puzzle);
        validate();
    }

    /** Activates this copy of the software. */
    private void activate() {
        // A null result means the dialog was cancelled.
        String s = JOptionPane.showInputDialog(this, "Please enter the activation code.", "Activate", JOptionPane.QUESTION_MESSAGE);
        if (s == null)
            return;
        String alpha = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        boolean test = false;
        int i;
        // Accepts either 16 characters from alpha, or 19 characters with dashes at indexes 4, 9
        // and 14, which are removed to leave 16; the loop leaves i at 16 only if no character was
        // rejected.
        if (s.length() == 16) {
            for (i = 0; i < 16; i++) {
                if (alpha.indexOf(s.charAt(i)) == -1)
                    break;
            }
            if (i == 16)
                test = true;
        } else if (s.length() == 19 && s.charAt(4) == '-' &&
        s.charAt(9) == '-' && s.charAt(14) == '-') {
            s = s.substring(0, 4) + s.substring(5, 9) + s.substring(10, 14) + s.substring(15, 19);
            for (i = 0; i < 16; i++)
                if (alpha.indexOf(s.charAt(i)) == -1)
                    break;
            if (i == 16)
                test = true;
        }
        if (!test) {
            JOptionPane.showMessageDialog(this, "The code entered is not correct.", "Error Activating", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // sa sums the alpha positions (0 to 61) of characters at even indexes and sb those at odd
        // indexes; because Java's % keeps the sign of the left operand, a negative sb - sa can
        // never give 11.
        int sa = 0, sb = 0;
        for (i = 0; i < 16; i++) {
            if (i % 2 == 0)
                sa += alpha.indexOf(s.charAt(i));
            else
                sb += alpha.indexOf(s.charAt(i));
        }
        test = false;
        if ((sb - sa) % 15 == 11 && (sa + sb) % 20 == 8)
            test = true;
        if (!test) {
            JOptionPane.showMessageDialog(this, "The code entered is not correct.", "Error Activating", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // Ask the server to confirm the code.
            URL url = new URL(System.getProperty("slider.server", "http://www.puzzlemaker.example") + "/slider/activate.php?code=" + s);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Only the first response line is checked; an empty response makes line null, and the
            // exception is caught below with the same error message.
            line = rd.readLine();
            rd.close();
            // If Validated came back, it is correct, so activate.
            if (line.indexOf("Validated") != -1) {
                activated = true;
                // The file is written twice: the first write creates it, then it is rewritten with
                // "Validated" flushed before lastModified is read, so the stored time is taken
                // from the file itself and isActivated later compares it with the final
                // modification time.
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter("active.dat")));
                pw.println("Validated");
                pw.close();
                File f = new File("active.dat");
                pw = new PrintWriter(new BufferedWriter(new FileWriter("active.dat")));
                pw.println("Validated");
                pw.flush();
                pw.println(f.lastModified());
                pw.close();
                JOptionPane.showMessageDialog(this, "You have successfully activated Slider Puzzle");
                // Rebuilding the menus with activated now true leaves the size and picture items
                // enabled and omits the Activate item.
                setupMenu();
            } else {
                JOptionPane.showMessageDialog(this, "There was an error activating.\n" +
                    "Please make sure you are connected to the internet.\n" +
                    "If you see this message again, please contact " +
                    "support at support@puzzlemaker.example");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "There was an error activating.\n" +
                    "Please make sure you are connected to the internet.\n" +
                    "If you see this message again, please contact " +
                    "support at support@puzzlemaker.example");
        }

    }

    /** Creates a new SliderPuzzleApplication object. */
    public static void main(String[] args) {
        new SliderPuzzleApplication();
    }
}
