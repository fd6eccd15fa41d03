package com.zaldelix.slider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A class that encapsulates a slider puzzle into one JPanel.
 * <br><br>
 * This class uses JLabel objects instead of JButtons so that
 * the mouse can be used on the entire cell, not just the
 * text in the cell.<br><br>
 * This is part of Slider Puzzle.
 */
public class SliderPanel
extends JPanel
implements MouseListener, ActionListener {
    private JLabel[][] puzzle;
    private JButton jumble;
    private JLabel moves;
    private JLabel time;
    private int w, h;
    private int m;
    private GregorianCalendar startTime;
    private Timer timer;
    private BufferedImage bi;

    /** Creates a new SliderPanel with a given width and height. */
    public SliderPanel(int w, int h) {
        JPanel board = new JPanel();
        JPanel infoPanel = new JPanel();

        board.setBackground(Color.WHITE);
        board.setLayout(new GridLayout(h, w));
        this.w = w;
        this.h = h;
        // The array is indexed [column][row], but GridLayout fills row by row, so the column loop
        // must stay innermost for the labels to appear in reading order.
        puzzle = new JLabel[w][h];
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        Font font = new Font("Times New Roman", Font.PLAIN, 36);

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // A cell's home label is row * width + column + 1, so on a 4 wide board cell (1,
                // 2) reads 10.
                puzzle[i][j] = new JLabel(Integer.toString(j * w + i + 1));
                puzzle[i][j].addMouseListener(this);
                puzzle[i][j].setBorder(border);
                puzzle[i][j].setHorizontalAlignment(JLabel.CENTER);
                puzzle[i][j].setVerticalAlignment(JLabel.CENTER);
                puzzle[i][j].setFont(font);
                board.add(puzzle[i][j]);
            }
        }
        // The bottom-right cell starts blank; on number boards the blank is found by its empty
        // text.
        puzzle[w - 1][h - 1].setText("");
        setLayout(new BorderLayout());
        add(board, BorderLayout.CENTER);
        infoPanel.setLayout(new GridLayout(1, 2));
        moves = new JLabel("Moves: 0");
        infoPanel.add(moves);
        time = new JLabel("Time: 0:00:00");
        time.setHorizontalAlignment(JLabel.RIGHT);
        timer = null;
        infoPanel.add(time);
        add(infoPanel, BorderLayout.NORTH);
        infoPanel.setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        jumble();
    }

    /** Creates a new SliderPanel with a given width, height, and image. */
    public SliderPanel(int w, int h, BufferedImage bi) {
        JPanel board = new JPanel();
        JPanel infoPanel = new JPanel();

        board.setBackground(Color.WHITE);
        board.setLayout(new GridLayout(h, w));
        this.w = w;
        this.h = h;
        this.bi = bi;
        puzzle = new JLabel[w][h];
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        Font font = new Font("Times New Roman", Font.PLAIN, 36);

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Each icon keeps its home column and row, which moveSlides and isWinner read in
                // place of label text.
                puzzle[i][j] = new JLabel(new MyIcon(i, j, w, h, bi));
                puzzle[i][j].addMouseListener(this);
                puzzle[i][j].setBorder(border);
                puzzle[i][j].setHorizontalAlignment(JLabel.CENTER);
                puzzle[i][j].setVerticalAlignment(JLabel.CENTER);
                puzzle[i][j].setFont(font);
                board.add(puzzle[i][j]);
            }
        }
        setLayout(new BorderLayout());
        add(board, BorderLayout.CENTER);
        infoPanel.setLayout(new GridLayout(1, 2));
        moves = new JLabel("Moves: 0");
        infoPanel.add(moves);
        time = new JLabel("Time: 0:00:00");
        time.setHorizontalAlignment(JLabel.RIGHT);
        timer = null;
        infoPanel.add(time);
        add(infoPanel, BorderLayout.NORTH);
        infoPanel.setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        jumble();
    }

    /**
     * Swaps the contents of the two cells specified.
     * x1, y1 is the location of the first cell.
     * x2, y2 is the location of the second cell.
     */
    private void swap(int x1, int y1, int x2, int y2) {
        // Picture boards have an icon on every cell and number boards have none, so checking the
        // first cell is enough to choose between swapping icons and swapping text.
        if (puzzle[x1][y1].getIcon() != null) {
            Icon temp = puzzle[x1][y1].getIcon();
            puzzle[x1][y1].setIcon(puzzle[x2][y2].getIcon());
            puzzle[x2][y2].setIcon(temp);
        } else {
            String temp = puzzle[x1][y1].getText();
            puzzle[x1][y1].setText(puzzle[x2][y2].getText());
            puzzle[x2][y2].setText(temp);
        }
    }

    /** Deteremines what cell was clicked and makes sure the SliderPanel reacts properly. */
    public void mouseClicked(MouseEvent evt) {
        JLabel clicked = (JLabel)evt.getComponent();
        int x = 0, y = 0;

        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                if (clicked == puzzle[i][j]) {
                    x = i;
                    y = j;
                    // Setting both indexes past their limits ends both loops at the first match.
                    i = w;
                    j = h;
                }
        // Moves grow by the number of tiles shifted, not by the number of clicks.
        m += moveSlides(x, y);
        moves.setText("Moves: " + m);
        // The win check runs only while the timer is live. Clearing the timer here keeps a solved
        // board from reporting again until jumble starts a new game.
        if (timer != null && isWinner()) {
            timer.cancel();
            timer = null;
            showWin();
        }
    }

    /** This method must exist because of the MouseListener interface, but it does nothing. */
    public void mouseEntered(MouseEvent evt) {}

    /** This method must exist because of the MouseListener interface, but it does nothing. */
    public void mouseExited(MouseEvent evt) {}

    /** This method must exist because of the MouseListener interface, but it does nothing. */
    public void mousePressed(MouseEvent evt) {}

    /** This method must exist because of the MouseListener interface, but it does nothing. */
    public void mouseReleased(MouseEvent evt) {}

    /**
     * When the puzzle is solved correctly, this method is run to show a message box.
     * For a picture puzzle, the missing piece is revealed and the cell borders are removed.
     */
    public void showWin() {
        // An icon on the first cell marks a picture board.
        if (puzzle[0][0].getIcon() != null) {
            ((MyIcon)puzzle[w - 1][h - 1].getIcon()).showImage();
            for (int i = 0; i < w; i++)
                for (int j = 0; j < h; j++)
                    puzzle[i][j].setBorder(null);
        }
        JOptionPane.showMessageDialog(this, "Winner!");
    }

    /**
     * Handles moving pieces.  If the cell specified is in the same row
     * or column as the blank cell, the rows or columns are shifted so
     * that the blank cell is in the location clicked.  If the cell
     * specified is not in the same row or column of the blank cell,
     * nothing happens.  If the cell specified is the blank cell, nothing
     * happens.
     *
     * Additionally, the function returns the number of moves that were
     * made (0, 1, or more, as described above).
     */
    public int moveSlides(int x, int y) {
        // w and h are out-of-range starting values that the scan below replaces with the blank's
        // position.
        int x0 = w, y0 = h, blankMoves = 0;
        if (puzzle[0][0].getIcon() != null) {
            // On picture boards the blank is the piece whose home is the bottom-right cell.
            for (int i = 0; i < w; i++)
                for (int j = 0; j < h; j++)
                    if (((MyIcon)puzzle[i][j].getIcon()).getX() == w - 1 &&
                    ((MyIcon)puzzle[i][j].getIcon()).getY() == h - 1) {
                        x0 = i;
                        y0 = j;
                        i = w;
                        j = h;
                    }
            // A click in the blank's column is treated as a column shift even when it is also in
            // the blank's row, so clicking the blank itself returns 0 and changes nothing.
            if (x0 == x || y == y0) {
                if (x0 == x) {
                    // The return value counts tiles moved. With the blank at (3, 3), a click on
                    // (3, 0) gives 3 swaps, each moving the blank one step toward the click.
                    blankMoves = Math.abs(y - y0);
                    if (y < y0)
                        for (; y0 != y; y0--)
                            swap(x, y0, x, y0 - 1);
                    else
                        for (; y0 != y; y0++)
                            swap(x, y0, x, y0 + 1);
                } else {
                    blankMoves = Math.abs(x - x0);
                    if (x < x0)
                        for (; x0 != x; x0--)
                            swap(x0, y, x0 - 1, y);
                    else
                        for (; x0 != x; x0++)
                            swap(x0, y, x0 + 1, y);
                }
            }
        } else {
            for (int i = 0; i < w; i++)
                for (int j = 0; j < h; j++)
                    if (puzzle[i][j].getText().equals("")) {
                        x0 = i;
                        y0 = j;
                        i = w;
                        j = h;
                    }
            if (x0 == x || y == y0) {
                if (x0 == x) {
                    blankMoves = Math.abs(y - y0);
                    if (y < y0)
                        for (; y0 != y; y0--)
                            swap(x, y0, x, y0 - 1);
                    else
                        for (; y0 != y; y0++)
                            swap(x, y0, x, y0 + 1);
                } else {
                    blankMoves = Math.abs(x - x0);
                    if (x < x0)
                        for (; x0 != x; x0--)
                            swap(x0, y, x0 - 1, y);
                    else
                        for (; x0 != x; x0++)
                            swap(x0, y, x0 + 1, y);
                }
            }
        }
        return blankMoves;
    }

    /**
     * Looks at the numbers in the table and determines if the puzzle is solved.  Returns true
     * if the puzzle is solved.
     */
    public boolean isWinner() {
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++) {
                if (puzzle[i][j].getIcon() != null) {
                    MyIcon mi = (MyIcon)puzzle[i][j].getIcon();
                    if (mi.getX() != i || mi.getY() != j)
                        return false;
                } else
                    if (!puzzle[i][j].getText().equals("") &&
                    !puzzle[i][j].getText().equals(Integer.toString(j * w + i + 1)))
                        return false;
            }
        return true;
    }

    /** If the user clicks the jumble button, this method completely jumbles the puzzle.  */
    public void actionPerformed(ActionEvent evt) {
        if (jumble == evt.getSource())
            jumble();
    }

	/** Mixes up the puzzle so a fresh game is ready to go.  */
    public void jumble() {
        int count = 0;

        // Only moves that shift at least one tile are counted, w * h * 8 in all, which is 128 on a
        // 4 by 4 board. Every step is a legal slide, so the result can always be solved.
        while (count < w * h * 8) {

            // x and y are the selected cell
            int x = (int)(Math.random() * w);
            int y = (int)(Math.random() * h);

            // moveSlides will only return 0 if it is a useless move.
            if (moveSlides(x, y) != 0)
                count++;
        }
        // Jumbling mid-game leaves the move count and clock running. They reset only when no game
        // is being timed, as at construction or after a win.
        if (timer == null) {
            m = 0;
            moves.setText("Moves: 0");
            startTime = new GregorianCalendar();
            timer = new Timer();
            // The first tick comes after one second, then one every second.
            timer.schedule(new MyTimerTask(), 1000, 1000);
        }
    }

    class MyTimerTask extends TimerTask {
        public void run() {
            GregorianCalendar gc = new GregorianCalendar();
            int sec, min, hor, day;
            String s;

            // Elapsed time is taken field by field, with negative fields borrowing from the next
            // larger one. From 10:59:50 to 11:00:05 gives 1 hour, -59 minutes and -45 seconds,
            // which borrow down to 0:00:15.
            day = gc.get(Calendar.DAY_OF_MONTH) - startTime.get(Calendar.DAY_OF_MONTH);
            hor = gc.get(Calendar.HOUR_OF_DAY) - startTime.get(Calendar.HOUR_OF_DAY);
            min = gc.get(Calendar.MINUTE) - startTime.get(Calendar.MINUTE);
            sec = gc.get(Calendar.SECOND) - startTime.get(Calendar.SECOND);
            if (sec < 0) {
                sec += 60;
                min--;
            }
            if (min < 0) {
                min += 60;
                hor--;
            }
            if (hor < 0) {
                hor += 24;
                day--;
            }
            // Hours are not padded; minutes and seconds always show two digits.
            if (day >= 1)
                time.setText("Time: >1 Day");
            else {
                s = "Time: " + hor + ":";
                if (min < 10) s += "0";
                s += min + ":";
                if (sec < 10) s += "0";
                s += sec;
                time.setText(s);
            }
        }
    }

    class MyIcon implements Icon {
        private int w, h, x, y;
        private BufferedImage bi;
        private BufferedImage bi2;

        public MyIcon(int x, int y, int w, int h, BufferedImage bi) {
            // Piece size uses integer division, so leftover pixels at the right and bottom edges
            // are never shown. A 590 pixel wide image on 4 columns gives 147 pixel pieces.
            this.w = bi.getWidth() / w;
            this.h = bi.getHeight() / h;
            this.x = x;
            this.y = y;
            // The bottom-right piece is the blank. It paints as a white block and keeps its real
            // image in bi2 for showImage.
            if (x == w - 1 && y == h - 1) {
                this.bi = new BufferedImage(this.w, this.h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = this.bi.createGraphics();
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, this.w, this.h);
                this.bi2 = bi.getSubimage(this.w * x, this.h * y, this.w, this.h);
            } else
                this.bi = bi.getSubimage(this.w * x, this.h * y, this.w, this.h);
        }

        /**
         * bi2 is set only for the bottom-right piece.
         */
        public void showImage() { bi = bi2; }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getIconHeight() { return h; }
        public int getIconWidth() { return w; }
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.drawImage(bi, x, y, c);
        }
    }
}
