/*
 * Drives the Spellcheck dialog through Swing as a user would: each test points user.home at a
 * scratch directory, puts text into fields of a frame, starts the check on the event thread and
 * then polls from the test thread for the dialog, the selected word and each message box, clicking
 * buttons found by their text. Dictionary loading and target setup run before startSpellChecking,
 * which is posted with invokeLater so the test thread stays free to poll and click while the check
 * runs.
 */
package obnotia.administration.spellyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SpellcheckTest
{
    /**
     * Scratch home directory; setUp creates it and deletes any custom dictionary file left there,
     * so words added by an earlier run never pass as correct.
     */
    private final File home = new File("target/spellhome");
    private String oldHome;
    /**
     * JUnit 4 creates a new instance for each test, so this starts null in every test and start()
     * builds the frame once, reusing it for later calls in the same test.
     */
    private JFrame frame;

    @Before
    public void setUp()
    {
        home.mkdirs();
        new File(home, "spellyxcustom.dict").delete();
        // setProperty returns the previous value, which tearDown puts back.
        oldHome = System.setProperty("user.home", home.getAbsolutePath());
        // The shared static word list is cleared so words added in another test are not carried
        // over.
        Spellcheck.customDictionaryValues = null;
    }

    @After
    public void tearDown() throws Exception
    {
        System.setProperty("user.home", oldHome);
        // Every window still open, message boxes included, is disposed on the event thread so the
        // next test finds none showing.
        for (Window w : Window.getWindows())
            SwingUtilities.invokeAndWait(w::dispose);
    }

    @Test
    public void mainOpensTheDialog() throws Exception
    {
        // The test expects main to return once Close is clicked, which the join with a 10 s limit
        // then checks.
        Thread main = new Thread(() -> Spellcheck.main(new String[0]));
        main.start();
        Spellcheck dialog = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Spellcheck && w.isShowing())
                    return (Spellcheck) w;
            return null;
        });
        assertEquals("SpellChecker", dialog.getTitle());
        // The click is posted with invokeLater because a click that opens a modal message box does
        // not return until that box is closed.
        SwingUtilities.invokeLater(button(dialog, "Close")::doClick);
        main.join(10000);
        assertFalse(main.isAlive());
    }

    @Test
    public void flagsSuggestsAndChanges() throws Exception
    {
        JTextField field = new JTextField();
        Spellcheck dialog = start(field, "This speling is wrong");
        assertEquals("speling", field.getSelectedText());
        assertEquals("speling", ((JTextField) find(dialog, JTextField.class, 1)).getText());
        JList<?> suggestions = (JList<?>) find(dialog, JList.class, 0);
        SwingUtilities.invokeAndWait(() -> suggestions.setSelectedValue("spelling", false));
        assertEquals("spelling", suggestions.getSelectedValue());
        SwingUtilities.invokeLater(button(dialog, "Change")::doClick);
        // With its only misspelling changed, the check ends with this message.
        assertEquals("Spelling Check reached the end of the document", closeMessage());
        assertEquals("This spelling is wrong", field.getText());
    }

    @Test
    public void ignoreAllAndAddToDictionarySkipLaterOccurrences() throws Exception
    {
        JTextField field = new JTextField();
        Spellcheck dialog = start(field, "Teh cat and teh dog");
        assertEquals("Teh", field.getSelectedText());
        // Ignore all on "Teh" must also skip the lowercase "teh", since the end message comes
        // next.
        SwingUtilities.invokeLater(button(dialog, "Ignore all")::doClick);
        assertEquals("Spelling Check reached the end of the document", closeMessage());

        dialog = start(field, "Zorb is zorb");
        assertEquals("Zorb", field.getSelectedText());
        SwingUtilities.invokeLater(button(dialog, "Add to Dictionary")::doClick);
        assertEquals("Spelling Check reached the end of the document", closeMessage());
        Properties custom = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "spellyxcustom.dict")))
        {
            custom.load(in);
        }
        // The added word is saved lowercase under custom_words, wrapped in semicolons, and the
        // same string is shared through SilentSpell.
        assertEquals(";zorb;", custom.getProperty("custom_words"));
        assertEquals(";zorb;", SilentSpell.customDictionaryValues);
    }

    @Test
    public void ignoreAllAndChangeAllTakeTheWordAsFoundAndKeepThePlace() throws Exception
    {
        JTextField field = new JTextField();
        Spellcheck dialog = start(field, "Zorbaxes spelings and spelings");
        // Ignore skips "Zorbaxes"; the wait lasts until the next flagged word, "spelings", is
        // selected.
        SwingUtilities.invokeLater(button(dialog, "Ignore")::doClick);
        waitFor(() -> "spelings".equals(field.getSelectedText()) ? field : null);
        SwingUtilities.invokeAndWait(() -> ((JTextField) find(dialog, JTextField.class, 0)).setText("spellings"));
        SwingUtilities.invokeLater(button(dialog, "Change all")::doClick);
        // Change all replaces both occurrences and reports with its own message, after which the
        // check resumes and Ignore ends it.
        assertEquals("Search reached the end of the document", closeMessage());
        assertEquals("Zorbaxes spellings and spellings", field.getText());
        SwingUtilities.invokeLater(button(dialog, "Ignore")::doClick);
        assertEquals("Spelling Check reached the end of the document", closeMessage());

        // Ignore all on "Zorbaxes" must also skip "zorbaxes".
        SwingUtilities.invokeLater(button(start(field, "Zorbaxes and zorbaxes"), "Ignore all")::doClick);
        assertEquals("Spelling Check reached the end of the document", closeMessage());
    }

    @Test
    public void everyComponentIsChecked() throws Exception
    {
        JTextField first = new JTextField("Teh"), second = new JTextField("Zorb");
        Spellcheck[] dialog = new Spellcheck[1];
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(first);
            frame.add(second, java.awt.BorderLayout.SOUTH);
            frame.setSize(300, 80);
            frame.setVisible(true);
            dialog[0] = new Spellcheck(frame, true);
            dialog[0].loadDictionary("en");
            dialog[0].setTargetTextComponents(new JTextComponent[] {first, second});
        });
        // After the first field ends and Close is clicked, the check goes on to the second field
        // and shows the dialog again with "Zorb" selected.
        SwingUtilities.invokeLater(dialog[0]::startSpellChecking);
        waitFor(() -> "Teh".equals(first.getSelectedText()) && dialog[0].isShowing() ? dialog : null);
        SwingUtilities.invokeLater(button(dialog[0], "Ignore")::doClick);
        assertEquals("Spelling Check reached the end of the document", closeMessage());
        SwingUtilities.invokeLater(button(dialog[0], "Close")::doClick);
        waitFor(() -> "Zorb".equals(second.getSelectedText()) && dialog[0].isShowing() ? dialog : null);
    }

    @Test
    public void unknownLanguageLeavesTheDictionaryToLoad() throws Exception
    {
        // The static dictionary is cleared so a failed "xx" load is not hidden by one already
        // loaded; a later start with "en" must still flag words.
        Spellcheck.dictionary = null;
        SwingUtilities.invokeAndWait(() -> new Spellcheck(new JFrame(), true).loadDictionary("xx"));
        JTextField field = new JTextField();
        start(field, "This speling is wrong");
        assertEquals("speling", field.getSelectedText());
    }

    /** Shows the text in a frame and starts the check; returns once the dialog is showing. */
    private Spellcheck start(JTextField field, String text) throws Exception
    {
        // One-element array lets the lambda on the event thread hand the dialog back.
        Spellcheck[] dialog = new Spellcheck[1];
        SwingUtilities.invokeAndWait(() -> {
            if (frame == null)
            {
                frame = new JFrame();
                frame.add(field);
                frame.setSize(300, 60);
                frame.setVisible(true);
            }
            field.setText(text);
            dialog[0] = new Spellcheck(frame, true);
            dialog[0].loadDictionary("en");
            dialog[0].setTargetTextComponent(field);
        });
        SwingUtilities.invokeLater(dialog[0]::startSpellChecking);
        waitFor(() -> dialog[0].isShowing() ? dialog[0] : null);
        return dialog[0];
    }

    /** Closes the message box that the check shows and returns its text. */
    private static String closeMessage() throws Exception
    {
        JOptionPane pane = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            return null;
        });
        SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
        // The message is read after disposal; the pane object still holds it.
        return String.valueOf(pane.getMessage());
    }

    private static AbstractButton button(Spellcheck dialog, String text)
    {
        for (Component c : dialog.getContentPane().getComponents())
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
        throw new AssertionError("no button " + text);
    }

    private static Component find(Spellcheck dialog, Class<?> type, int index)
    {
        for (Component c : dialog.getContentPane().getComponents())
        {
            // Components inside a scroll pane are unwrapped so the suggestion JList can be
            // matched.
            Component inner = c instanceof javax.swing.JScrollPane ? ((javax.swing.JScrollPane) c).getViewport().getView() : c;
            // The post-decrement counts matches from 0, so index 1 skips the first JTextField and
            // returns the second.
            if (type.isInstance(inner) && index-- == 0)
                return inner;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static <T> T waitFor(Callable<T> probe) throws Exception
    {
        // 200 tries 50 ms apart give about 10 s before the test fails.
        for (int i = 0; i < 200; i++)
        {
            T value = probe.call();
            if (value != null)
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
