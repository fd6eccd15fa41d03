/*
 * Drives the Slider Puzzle frame and its boards through the same entry points a user reaches:
 * main(), menu actions, cell clicks, file choosers and option dialogs. Each action is queued on
 * the event thread, and the test waits until the queue has drained or a modal dialog is showing,
 * then reads private fields by reflection to check cells, labels and menu items. Exceptions thrown
 * on the event thread are gathered in a shared static list, and after every test all windows are
 * closed and the list must be empty. Activation is checked against a local HTTP server launched as
 * a separate process.
 */
package com.zaldelix.slider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The jobs of Slider Puzzle, run on the real frame and board under a display. */
public class SliderPuzzleTest {
    /**
     * Set by start() in each test that needs the frame; tests that build a SliderPanel directly
     * leave it unset.
     */
    private SliderPuzzleApplication app;

    /** What the event thread threw while a test ran. */
    private static final List<Throwable> crashes = new ArrayList<>();

    static {
        // Event-thread exceptions never reach the test thread, so this default handler records
        // them for closeWindows() to report.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    /** Closes every window a test opened, and fails if the event thread threw meanwhile. */
    @After
    public void closeWindows() throws Exception {
        // Disposing makes the frames non-displayable, so start() in the next test skips them even
        // though Frame.getFrames() still lists them.
        SwingUtilities.invokeAndWait(() -> {
            for (Window win : Window.getWindows())
                win.dispose();
        });
        List<Throwable> thrown = new ArrayList<>(crashes);
        crashes.clear();
        // Comparing against "[]" puts every recorded throwable into the failure message instead of
        // just a count.
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void startShowsAJumbledNumberBoardWithTheLockedItemsDisabled() throws Exception {
        app = start();
        assertTrue(app.isShowing());
        assertEquals("Slider Puzzle", app.getTitle());
        // The expected frame size is fixed, so any change to the frame's layout or packing shows
        // up here.
        assertEquals(new Dimension(596, 498), app.getSize());
        assertNumbers(board(), 4, 4);
        assertFalse(board().isWinner());
        assertEquals("Moves: 0", label("moves"));
        assertLocked();
    }

    @Test
    public void timeCountsUpFromTheStart() throws Exception {
        app = start();
        // Polls for up to about 2.5 s (25 tries of 100 ms) until the clock leaves zero, so the
        // next check allows 1 to 3 seconds.
        for (int tries = 0; tries < 25 && label("time").equals("Time: 0:00:00"); tries++)
            Thread.sleep(100);
        assertTrue(label("time"), label("time").matches("Time: 0:00:0[1-3]"));
    }

    @Test
    public void aClickSlidesTheTilesBetweenTheBlankAndTheCellInItsRowOrColumn() throws Exception {
        app = start();
        JLabel[][] p = cells(board());
        Point blank = blank(p);
        // Adding 2 mod 4 puts x exactly two columns from the blank (blank.x 1 gives x 3), so the
        // row click always slides two tiles. Adding 3 mod 4 always gives a different row, at
        // distance 3 when blank.y is 0 and 1 otherwise.
        int x = (blank.x + 2) % 4, y = (blank.y + 3) % 4;
        List<String> row = tiles(p, -1, blank.y);
        click(p[x][blank.y]);
        assertEquals(new Point(x, blank.y), blank(p));
        assertEquals(row, tiles(p, -1, blank.y));
        // The count grows by the number of tiles slid, not by the number of clicks.
        assertEquals("Moves: 2", label("moves"));

        List<String> column = tiles(p, x, -1);
        click(p[x][y]);
        assertEquals(new Point(x, y), blank(p));
        assertEquals(column, tiles(p, x, -1));
        // For example, with blank.y 0 then y is 3, so the total is 2 + 3 = 5.
        String moves = "Moves: " + (2 + Math.abs(y - blank.y));
        assertEquals(moves, label("moves"));

        List<String> before = texts(p);
        // (x+1, y+1) shares neither row nor column with the blank at (x, y), and the next click
        // hits the blank itself, so neither changes the cells or the count.
        click(p[(x + 1) % 4][(y + 1) % 4]);
        click(p[x][y]);
        assertEquals(before, texts(p));
        assertEquals(moves, label("moves"));
    }

    @Test
    public void theClickThatCompletesTheBoardShowsWinnerAndStopsTheTime() throws Exception {
        app = start();
        JLabel[][] p = cells(board());
        // Writes a solved board in row-major order (column i, row j holds j*4+i+1), then swaps the
        // last two cells so that one click on (3,3) slides 15 left and finishes the board.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < 4; j++)
                    p[i][j].setText(Integer.toString(j * 4 + i + 1));
            p[2][3].setText("");
            p[3][3].setText("15");
        });
        click(p[3][3]);
        assertEquals("Winner!", answer(null));
        String stopped = label("time");
        // Waiting more than a second would show a change if the clock were still running.
        Thread.sleep(1200);
        assertEquals(stopped, label("time"));
        // The cell clicked is now the blank, so the count stays at the single winning move.
        click(p[3][3]);
        assertEquals("Moves: 1", label("moves"));

        fire("jmiJumble");
        assertEquals("Moves: 0", label("moves"));
    }

    @Test
    public void newNumberPuzzleAndJumbleMixAFreshBoard() throws Exception {
        app = start();
        SliderPanel first = board();
        fire("jmiNew");
        // New Number Puzzle replaces the panel in the frame, whereas Jumble is checked below only
        // through the cell texts.
        assertNotSame(first, board());
        assertNumbers(board(), 4, 4);
        assertFalse(board().isWinner());

        List<String> before = texts(cells(board()));
        fire("jmiJumble");
        assertNotEquals(before, texts(cells(board())));
        assertNumbers(board(), 4, 4);
    }

    @Test
    public void aboutShowsItsMessage() throws Exception {
        app = start();
        fire("jmiAbout");
        assertEquals("About Slider Puzzle", dialog().getTitle());
        assertTrue(answer(null).startsWith("Slider Puzzle\nVersion 1.0"));
    }

    @Test
    public void numberBoardsAreSolvableAndEachCellSitsAtItsColumnAndRow() throws Exception {
        for (int[] size : new int[][] {{3, 3}, {4, 4}, {5, 3}, {3, 5}}) {
            int w = size[0], h = size[1];
            // The panel is built without a frame, so the grid is given a size by hand before
            // layout: 10 pixels per cell puts cell (i, j) at (10i, 10j).
            JLabel[][] p = cells(new SliderPanel(w, h));
            Container grid = p[0][0].getParent();
            grid.setSize(10 * w, 10 * h);
            grid.doLayout();
            List<Integer> order = new ArrayList<>();
            int blankRow = 0, inversions = 0;
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) {
                    assertEquals(new Point(10 * i, 10 * j), p[i][j].getLocation());
                    if (p[i][j].getText().isEmpty())
                        blankRow = j;
                    else
                        order.add(Integer.parseInt(p[i][j].getText()));
                }
            // Counts inversions among the tiles read row by row, with the blank skipped.
            for (int a = 0; a < order.size(); a++)
                for (int b = a + 1; b < order.size(); b++)
                    if (order.get(a) > order.get(b))
                        inversions++;
            // On an even width a slide up or down passes an odd number of tiles, so the blank's row counts.
            assertEquals(w + "x" + h, 0, (inversions + (w % 2 == 0 ? blankRow + h - 1 : 0)) % 2);
        }
    }

    @Test(timeout = 10000)
    public void aPictureBoardOfAnyShapeIsWonWithItsPiecesInOrder() throws Exception {
        // A 5x3 board cut from a 50x30 image, so each piece is 10 by 10.
        SliderPanel panel = new SliderPanel(5, 3, new BufferedImage(50, 30, BufferedImage.TYPE_INT_RGB));
        JLabel[][] p = cells(panel);
        List<Icon> icons = new ArrayList<>();
        for (JLabel[] column : p)
            for (JLabel cell : column)
                icons.add(cell.getIcon());
        // Every cell's icon is cast to MyIcon and put back at its own column and row, which gives
        // the solved picture whatever the jumble was.
        for (Icon icon : icons)
            p[((SliderPanel.MyIcon) icon).getX()][((SliderPanel.MyIcon) icon).getY()].setIcon(icon);
        assertTrue(panel.isWinner());
        Icon first = p[0][0].getIcon();
        // Swapping just two pieces is enough to make isWinner() false.
        p[0][0].setIcon(p[0][1].getIcon());
        p[0][1].setIcon(first);
        assertFalse(panel.isWinner());
    }

    @Test(timeout = 30000)
    public void widthAndHeightGiveABoardOfThatSizeForNumbersAndPictures() throws Exception {
        app = start();
        // Width items start at size 3, so fire picks jmiWidth[2] here.
        fire("jmiWidth", 5);
        assertNumbers(board(), 5, 4);
        fire("jmiHeight", 3);
        assertNumbers(board(), 5, 3);

        File png = File.createTempFile("slider", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        open(png);
        assertPicture(5, 3);
        SliderPanel shown = board();
        // A file that is not an image leaves the current board in place.
        open(new File("pom.xml"));
        assertSame(shown, board());
        // Changing the height while a picture is shown cuts the same picture into a new 5x4 board.
        fire("jmiHeight", 4);
        assertPicture(5, 4);

        shown = board();
        open(new File("src/test/resources/sixteen-bit.png"));
        assertNotSame(shown, board());
        assertPicture(5, 4);
    }

    @Test
    public void activateRefusesAMalformedCodeOrABadChecksumAndCancelDoesNothing() throws Exception {
        app = start();
        // "abc" is too short to be a code; sixteen letters have the right length, so that case is
        // refused on its checksum.
        for (String code : new String[] {"abc", "aaaaaaaaaaaaaaaa"}) {
            fire("jmiActivate");
            answer(code);
            assertEquals("The code entered is not correct.", answer(null));
        }
        fire("jmiActivate");
        // Pressing OK with no input value set makes the input dialog return null, the same as
        // Cancel.
        answer(null);
        // Flushes the queue so any dialog opened after the cancel would already be showing.
        SwingUtilities.invokeAndWait(() -> { });
        for (Window win : Window.getWindows())
            assertFalse(win instanceof JDialog && win.isShowing());
    }

    @Test(timeout = 60000)
    public void aWellFormedCodeIsRefusedByTheStandInServerAndUnlocksNothing() throws Exception {
        int port;
        // Opening and closing a socket on port 0 gets a port that is free right now for the server
        // to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The java launcher runs the single source file directly, passing the port as its
        // argument.
        Process server = new ProcessBuilder(java, "stubs/ActivationServer.java", Integer.toString(port)).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Blocks until the server prints its start line, so the game never sends a request
            // before the server is listening.
            assertTrue(log.readLine().contains("listening"));
            // The game is pointed at the local server through this property, which the finally
            // block clears for later tests.
            System.setProperty("slider.server", "http://localhost:" + port);
            app = start();
            fire("jmiActivate");
            answer("bBaa-aaaa-aaaa-aaaa");
            assertTrue(answer(null).startsWith("There was an error activating"));
            // The server logs the request's query string, which shows the game sends the code as
            // the code parameter with its dashes removed.
            assertEquals("Refused code=bBaaaaaaaaaaaaaa", log.readLine());
            assertFalse(new File("active.dat").exists());
            assertLocked();
        } finally {
            // Stops the server process even when an assertion fails.
            server.destroy();
            System.clearProperty("slider.server");
        }
    }

    @Test
    public void anActiveDatNotWrittenAtItsOwnTimeLeavesTheCopyLocked() throws Exception {
        // Written in the working directory, where the game reads it, and deleted afterwards so
        // every other test starts locked.
        File dat = new File("active.dat");
        try (FileWriter out = new FileWriter(dat)) {
            out.write("Validated\n12345\n");
        }
        try {
            app = start();
            assertLocked();
        } finally {
            dat.delete();
        }
    }

    /** Starts the game as a user does, through main(), and returns its frame. */
    private static SliderPuzzleApplication start() throws Exception {
        SwingUtilities.invokeAndWait(() -> SliderPuzzleApplication.main(new String[0]));
        // Only the frame that is still displayable is the one main() has just opened.
        for (Frame frame : Frame.getFrames())
            if (frame instanceof SliderPuzzleApplication && frame.isDisplayable())
                return (SliderPuzzleApplication) frame;
        throw new AssertionError("no frame");
    }

    /** Reads a private field of the game's own classes. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field has to be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** The board the frame shows. */
    private SliderPanel board() {
        return (SliderPanel) app.getContentPane().getComponent(0);
    }

    /** The text of the board's label named moves or time. */
    private String label(String name) throws Exception {
        // The labels belong to the board, so after New the text comes from the new panel's labels.
        return ((JLabel) field(board(), name)).getText();
    }

    /** The board's cells, puzzle[column][row]. */
    private static JLabel[][] cells(SliderPanel panel) throws Exception {
        return field(panel, "puzzle");
    }

    /** The texts of all cells, column by column. */
    private static List<String> texts(JLabel[][] p) {
        List<String> texts = new ArrayList<>();
        for (JLabel[] column : p)
            for (JLabel cell : column)
                texts.add(cell.getText());
        return texts;
    }

    /** The tiles of column x, or where x is -1 of row y, in order, the blank left out. */
    private static List<String> tiles(JLabel[][] p, int x, int y) {
        List<String> tiles = new ArrayList<>();
        // For a row (x is -1) the loop runs over the columns, p.length of them; for a column it
        // runs over the rows, p[0].length.
        for (int k = 0; k < (x < 0 ? p.length : p[0].length); k++)
            tiles.add((x < 0 ? p[k][y] : p[x][k]).getText());
        // Removes the first empty text, which is the blank, so a slide leaves the list unchanged.
        tiles.remove("");
        return tiles;
    }

    /** The column and row of the blank cell. */
    private static Point blank(JLabel[][] p) {
        for (int i = 0; i < p.length; i++)
            for (int j = 0; j < p[i].length; j++)
                if (p[i][j].getText().isEmpty())
                    return new Point(i, j);
        throw new AssertionError("no blank");
    }

    /** Asserts the board is w by h and holds the numbers 1 to w*h-1 once each and one blank. */
    private static void assertNumbers(SliderPanel panel, int w, int h) throws Exception {
        assertEquals(panel.getParent().getSize(), panel.getSize());
        JLabel[][] p = cells(panel);
        assertEquals(w + "x" + h, p.length + "x" + p[0].length);
        List<String> texts = texts(p), expected = new ArrayList<>();
        // Both lists are sorted as strings ("10" before "2"), which is enough to show that every
        // number appears exactly once.
        for (int n = 0; n < w * h; n++)
            expected.add(n == 0 ? "" : Integer.toString(n));
        Collections.sort(texts);
        Collections.sort(expected);
        assertEquals(expected, texts);
    }

    /** Asserts the frame shows a jumbled picture board, w by h. */
    private void assertPicture(int w, int h) throws Exception {
        assertEquals(app.getContentPane().getSize(), board().getSize());
        JLabel[][] p = cells(board());
        assertEquals(w + "x" + h, p.length + "x" + p[0].length);
        assertTrue(p[0][0].getIcon() instanceof SliderPanel.MyIcon);
        assertFalse(board().isWinner());
    }

    /** Asserts Width, Height and Open Picture are disabled and Help offers Activate. */
    private void assertLocked() throws Exception {
        for (String name : new String[] {"jmiWidth", "jmiHeight"})
            for (JMenuItem item : (JMenuItem[]) field(app, name))
                assertFalse(item.isEnabled());
        assertFalse(((JMenuItem) field(app, "jmiPicture")).isEnabled());
        // Help is menu 2, and while the copy is locked its last item is Activate.
        JMenu help = app.getJMenuBar().getMenu(2);
        assertEquals("Activate", help.getItem(help.getItemCount() - 1).getText());
    }

    /** Runs r on the event thread and waits for it, or for the modal dialog it opens. */
    private static void later(Runnable r) throws Exception {
        // If r opens a modal dialog, that dialog's own event loop runs the empty task, so this
        // returns while the dialog is still open.
        SwingUtilities.invokeLater(r);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Fires a menu item at the frame, as choosing it does; a size picks that item of Width or Height. */
    private void fire(String name, int... size) throws Exception {
        Object o = field(app, name);
        JMenuItem item = size.length == 0 ? (JMenuItem) o : ((JMenuItem[]) o)[size[0] - 3];
        // Calls the frame's handler directly, so the action runs even for an item that is
        // disabled.
        later(() -> app.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getText())));
    }

    /** Fires Open Picture and approves f in the file chooser. */
    private void open(File f) throws Exception {
        fire("jmiPicture");
        // The chooser dialog holds the JFileChooser as its first component; approving the
        // selection closes the dialog and lets the game go on.
        JFileChooser chooser = (JFileChooser) dialog().getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
        // Waits for the game to finish loading the file, and rebuilding the board, before the
        // caller checks it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Clicks a cell of the board the frame shows. */
    private void click(JLabel cell) throws Exception {
        SliderPanel panel = board();
        // A single left-button click whose source is the cell, sent straight to the board's mouse
        // handler.
        later(() -> panel.mouseClicked(new MouseEvent(cell, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    }

    /** Waits for a dialog to show and returns it. */
    private static JDialog dialog() throws Exception {
        // Tries up to 100 times at 50 ms, about 5 seconds, before failing.
        for (int tries = 0; tries < 100; tries++, Thread.sleep(50))
            for (Window win : Window.getWindows())
                if (win instanceof JDialog && win.isShowing())
                    return (JDialog) win;
        throw new AssertionError("no dialog");
    }

    /** Types input (unless null) into the option dialog showing, presses OK, and returns its message. */
    private static String answer(String input) throws Exception {
        JOptionPane pane = (JOptionPane) dialog().getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            if (input != null)
                pane.setInputValue(input);
            // Setting the value closes the dialog; the message is still readable from the pane
            // afterwards.
            pane.setValue(JOptionPane.OK_OPTION);
        });
        return pane.getMessage().toString();
    }
}
