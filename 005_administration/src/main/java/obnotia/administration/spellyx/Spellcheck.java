/*
 * A modal Swing spell-check dialog walks a text component, or several in turn, token by token from
 * offset 0, and stops on the first word it cannot find. Lookups go to a static dictionary of
 * ';'-separated word lists keyed by uppercase first letter, to a per-user custom word list and to
 * a session ignore list. When it stops, it selects the word and lists prefix-based suggestions.
 * The buttons then resume the scan: Ignore and Change move the shared offset pos past the word,
 * Ignore all and Add to Dictionary widen the accepted words, and Change all runs a separate
 * find-and-replace loop (replaceAll and findNextWord) over the whole document. A caller must load
 * a dictionary with loadDictionary or an external loader (which on success also load the custom
 * list) and set a target component or array before startSpellChecking. Scan state in pos,
 * selectedText, finished and outOfRange is shared by the handlers and both search loops.
 */
package obnotia.administration.spellyx;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

public class Spellcheck extends JDialog{
	
	/**
	 * Creates new form Spellcheck
	 */
	public Spellcheck(Frame parent, boolean modal) {
		// Always created modal, so setVisible(true) in startSpellChecking blocks until Close or
		// the window's close box hides the dialog; the per-component loop depends on that wait.
		super(parent, true);
		initComponents();
		
		// The list needs a DefaultListModel because findSimilarWords, findStartingWords and
		// clearValues cast getModel() to it. Centring uses the current bounds: a parent at x 100
		// and width 800 with a dialog width of 200 gives x = 100 + 400 - 100 = 400, and y is
		// worked out the same way.
		suggestionsList.setModel(new DefaultListModel());
		
		// center this dialog in parent
		if (getParent()!=null)
			setLocation(
				(int) (getParent().getBounds().getX()+getParent().getBounds().getWidth()/2 - getBounds().getWidth()/2)
				,(int) (getParent().getBounds().getY()+getParent().getBounds().getHeight()/2 - getBounds().getHeight()/2)
			);		
	}
	
	/** Creates new form Spellcheck */
	public Spellcheck(Dialog parent, boolean modal) {
		// Same set-up as the Frame constructor, for a dialog owned by another dialog.
		super(parent, true);
		initComponents();
		
		suggestionsList.setModel(new DefaultListModel());
		
		// center this dialog in parent
		if (getParent()!=null)
			setLocation(
				(int) (getParent().getBounds().getX()+getParent().getBounds().getWidth()/2 - getBounds().getWidth()/2)
				,(int) (getParent().getBounds().getY()+getParent().getBounds().getHeight()/2 - getBounds().getHeight()/2)
			);		
	}
	
	
	/**
	 * Every control is placed by absolute setBounds on a null layout, so moving one means editing
	 * its bounds by hand; Change and Change all start disabled until the caret listener sees
	 * replacement text.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
		changeToTextField = new JTextField();
		foundStringTextField = new JTextField();
		suggestionsLabel = new JLabel();
		jScrollPane1 = new JScrollPane();
		suggestionsList = new JList<>();
		notInDictionaryLabel = new JLabel();
		changeToLabel = new JLabel();
		ignoreButton = new JButton();
		ignoreAllButton = new JButton();
		changeButton = new JButton();
		changeAllButton = new JButton();
		closeButton = new JButton();
		jSeparator1 = new JSeparator();
		addToDictButton = new JButton();

		getContentPane().setLayout(null);

		setTitle("SpellChecker");
		setResizable(false);
		// The title-bar close goes through closeDialog and disposes the dialog, while Close only
		// hides it; either one ends the blocking setVisible(true).
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		changeToTextField.setFont(new Font("Dialog", 0, 11));
		// Caret events follow text changes, so the Change buttons track whatever the field holds,
		// including text put there by a suggestion click.
		changeToTextField.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent evt) {
				changeToTextFieldCaretUpdate(evt);
			}
		});

		getContentPane().add(changeToTextField);
		changeToTextField.setBounds(100, 50, 350, 19);

		foundStringTextField.setFont(new Font("Dialog", 0, 11));
		getContentPane().add(foundStringTextField);
		foundStringTextField.setBounds(100, 20, 350, 19);

		suggestionsLabel.setFont(new Font("Dialog", 0, 11));
		suggestionsLabel.setText("Suggestions:");
		getContentPane().add(suggestionsLabel);
		suggestionsLabel.setBounds(10, 80, 70, 15);

		suggestionsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				suggestionsListValueChanged(evt);
			}
		});

		jScrollPane1.setViewportView(suggestionsList);

		getContentPane().add(jScrollPane1);
		jScrollPane1.setBounds(100, 80, 150, 170);

		notInDictionaryLabel.setFont(new Font("Dialog", 0, 11));
		notInDictionaryLabel.setText("Not in dictionary:");
		getContentPane().add(notInDictionaryLabel);
		notInDictionaryLabel.setBounds(10, 20, 80, 15);

		changeToLabel.setFont(new Font("Dialog", 0, 11));
		changeToLabel.setText("Change to:");
		getContentPane().add(changeToLabel);
		changeToLabel.setBounds(10, 50, 60, 15);

		ignoreButton.setFont(new Font("Dialog", 0, 11));
		ignoreButton.setText("Ignore");
		ignoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ignoreButtonActionPerformed(evt);
			}
		});

		getContentPane().add(ignoreButton);
		ignoreButton.setBounds(260, 80, 90, 26);

		ignoreAllButton.setFont(new Font("Dialog", 0, 11));
		ignoreAllButton.setText("Ignore all");
		ignoreAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ignoreAllButtonActionPerformed(evt);
			}
		});

		getContentPane().add(ignoreAllButton);
		ignoreAllButton.setBounds(360, 80, 90, 26);

		changeButton.setFont(new Font("Dialog", 0, 11));
		changeButton.setText("Change");
		changeButton.setEnabled(false);
		changeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				changeButtonActionPerformed(evt);
			}
		});

		getContentPane().add(changeButton);
		changeButton.setBounds(260, 120, 90, 26);

		changeAllButton.setFont(new Font("Dialog", 0, 11));
		changeAllButton.setText("Change all");
		changeAllButton.setEnabled(false);
		changeAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				changeAllButtonActionPerformed(evt);
			}
		});

		getContentPane().add(changeAllButton);
		changeAllButton.setBounds(360, 120, 90, 26);

		closeButton.setFont(new Font("Dialog", 0, 11));
		closeButton.setText("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});

		getContentPane().add(closeButton);
		closeButton.setBounds(360, 280, 90, 26);

		getContentPane().add(jSeparator1);
		jSeparator1.setBounds(10, 270, 440, 2);

		addToDictButton.setFont(new Font("Dialog", 0, 11));
		addToDictButton.setText("Add to Dictionary");
		addToDictButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addToDictButtonActionPerformed(evt);
			}
		});

		getContentPane().add(addToDictButton);
		addToDictButton.setBounds(290, 160, 120, 26);

		pack();
		// </editor-fold>//GEN-END:initComponents
	}

	/**
	 * Adds the flagged word, lowercased, to the custom list and saves it under the custom_words
	 * key in customDictFile. It then rescans without moving pos, so the same word is looked up
	 * again and now passes through the custom-list check.
	 */
	private void addToDictButtonActionPerformed(ActionEvent evt) {
		try {
			if (customDictionaryValues!=null) {
				// Each entry needs a ';' on both sides because lookups search for ';word;': from
				// an empty list 'foo' gives ';foo;', and adding 'bar' then gives ';foo;bar;'.
				if (customDictionaryValues.equals(""))
					customDictionaryValues = ";"+selectedText.toLowerCase()+";";
				else
					customDictionaryValues += selectedText.toLowerCase()+";";
			}
			else
				customDictionaryValues = ";"+selectedText.toLowerCase()+";";
			// Storing the whole Properties object rewrites the file and keeps any other keys that
			// were loaded from it.
			customDictionary.put("custom_words", customDictionaryValues);
			// A failed write is reported; the word still stays in the in-memory list for this
			// run.
			FileOutputStream fos = new FileOutputStream(customDictFile);
			customDictionary.store(fos, null);
			fos.close();
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null,"Unable to save the custom dictionary - "+exc.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		// This assignment to SilentSpell's static field is outside the try, so it happens whether
		// or not the save worked.
		SilentSpell.customDictionaryValues = customDictionaryValues;
		moveToNextWord();
	}

	/**
	 * An empty Change to field disables both Change buttons, so a click cannot replace the word
	 * with nothing.
	 */
	private void changeToTextFieldCaretUpdate(CaretEvent evt) {
		if (changeToTextField.getText().equals("")) {
			changeButton.setEnabled(false);
			changeAllButton.setEnabled(false);
		}
		else {
			changeButton.setEnabled(true);
			changeAllButton.setEnabled(true);
		}
	}

	/**
	 * When the model is cleared while an item is selected, the selection becomes empty,
	 * getSelectedValue gives null, and setText(null) empties the field, which in turn disables the
	 * Change buttons.
	 */
	private void suggestionsListValueChanged(ListSelectionEvent evt) {
		changeToTextField.setText((String) suggestionsList.getSelectedValue());
	}

	/**
	 * Only hides the dialog; startSpellChecking then goes on with the next component, if any.
	 */
	private void closeButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		finished = true;
	}

	/**
	 * Restarts from offset 0 with an empty selection, so the first replaceAll searches from the
	 * top. Occurrences are matched case-insensitively against the flagged word as found. The scan
	 * position of the check is kept, so Ignore or Change goes on from the flagged word.
	 */
	private void changeAllButtonActionPerformed(ActionEvent evt) {
		int checkPos = pos;
		textComponent.setCaretPosition(0);
		replaceAllSearchedWord = selectedText;
		outOfRange = false;
		while (outOfRange==false) {	// replace in all document
			// Each replaceAll replaces the current selection and selects the next match.
			// replaceSelection leaves the caret after the inserted text, so the next search starts
			// past the replacement. The loop ends when findNextWord sets outOfRange at the
			// document end, which also shows its end-of-search message.
			replaceAll();
		}
		pos = checkPos;
	}

	/**
	 * Replaces the flagged selection with the Change to text and keeps styled-document formatting,
	 * then moves pos past the new text and scans on.
	 */
	private void changeButtonActionPerformed(ActionEvent evt) {
		synchronized (textComponent.getTreeLock()) { // Thread safety
			Document currDoc = textComponent.getDocument();
			if (currDoc instanceof DefaultStyledDocument) {
				DefaultStyledDocument doc = (DefaultStyledDocument) currDoc;
				int start = textComponent.getSelectionStart();
				Element e = doc.getCharacterElement(start); // get the Element at the selection start
				AttributeSet attribs = e.getAttributes(); // get the AttributeSet of the above Element. This will be applied to the replacement text.
				textComponent.replaceSelection(changeToTextField.getText());
				// The saved attributes are applied from start to e2's end offset, so if the
				// inserted text became part of a longer character element, the rest of that
				// element is restyled too.
				Element e2 = ((DefaultStyledDocument) textComponent.getDocument()).getCharacterElement(start); // get the newly created Element holding the replacement text.
				if (attribs.getAttributeCount()>1) {
					doc.setCharacterAttributes(start, e2.getEndOffset() - start, attribs, true); // reapply the original attributes to the replacement text.
				}
			}
			else
				textComponent.replaceSelection(changeToTextField.getText());
			// With pos at the word's start, changing 'teh' at 10 to 'the' resumes the scan at 13,
			// just past the replacement.
			pos += changeToTextField.getText().length();
			moveToNextWord();
		}
	}

	private void ignoreAllButtonActionPerformed(ActionEvent evt) {
		// Stores the lowercased word as found, which is what moveToNextWord tests ignoredWords
		// against.
		if (selectedText!=null && !ignoredWords.contains(selectedText))
			ignoredWords.addElement(selectedText);
		// Stepping by the word's length from its start puts pos on the next token.
		pos += selectedText.length();
		moveToNextWord();
	}

	private void ignoreButtonActionPerformed(ActionEvent evt) {
		// Leaves this occurrence unchanged and skips it: 'wrold' at 20 moves pos to 25, and later
		// occurrences are flagged again.
		pos += selectedText.length();
		moveToNextWord();
	}

	/**
	 * Scan offset shared by moveToNextWord and the button handlers. -1 means start from the caret,
	 * which startSpellChecking puts at 0. Because each token's length is added to it, pos normally
	 * sits on the start of the next token.
	 */
	int pos = -1;
	/**
	 * The last token examined, lowercased once it reaches the dictionary lookup; the handlers use
	 * its length to move pos, and Ignore all and Add to Dictionary store it.
	 */
	String selectedText;
	/**
	 * Walks tokens from pos until one fails every lookup, then selects it, shows it and fills the
	 * suggestions; reaching the end shows a message and sets finished instead.
	 */
	public void moveToNextWord() {
		textComponent.grabFocus();
		int index = -1;
		try {
			while (index==-1) {
				if (pos==-1)
					pos = textComponent.getCaretPosition();
				
				// At getLength() no word is left: a lookup there would give the last word again.
				if (pos>=textComponent.getDocument().getLength()) {
					JOptionPane.showMessageDialog(null, "Spelling Check reached the end of the document", "Spelling Check", JOptionPane.INFORMATION_MESSAGE);
					finished = true;
					return;
				}
				
				// Utilities returns the token around pos; whitespace and punctuation come back as
				// tokens of their own, and whitespace tokens are only stepped over below.
				int start = Utilities.getWordStart(textComponent, pos);
				int end = Utilities.getWordEnd(textComponent, pos);
				selectedText = textComponent.getText(start, end-start);
	
				if (selectedText==null)
					return;
				// A whitespace token that ends the document means no word is left.
				if ((end==textComponent.getDocument().getLength()) && (selectedText.trim().equals(""))) {
					JOptionPane.showMessageDialog(null, "Spelling Check reached the end of the document", "Spelling Check", JOptionPane.INFORMATION_MESSAGE);
					finished = true;
					return;
				}
				if (start==textComponent.getDocument().getLength()) {
					JOptionPane.showMessageDialog(null, "Spelling Check reached the end of the document", "Spelling Check", JOptionPane.INFORMATION_MESSAGE);
					finished = true;
					return;
				}
				if (textComponent.getDocument().getLength()>=textComponent.getCaretPosition()) {
					if (selectedText.trim().equals("")) {
						pos += selectedText.length();
						// getEndPosition() lies one past the last character, so this stops only
						// once pos has passed the whole text.
						if (pos>=textComponent.getDocument().getEndPosition().getOffset()) {
							JOptionPane.showMessageDialog(null, "Spelling Check reached the end of the document", "Spelling Check", JOptionPane.INFORMATION_MESSAGE);
							finished = true;
							return;
						}
					}
					else {
						if (selectedText.length()<1) {
							pos += selectedText.length();
							continue;
						}
						
						while (selectedText.endsWith(" ") || selectedText.startsWith(" "))
							selectedText = selectedText.trim();
							
						// Word lists are keyed by the uppercased first character, so a token with
						// no list, such as ',' or '42', is skipped unchecked.
						String letter = selectedText.substring(0,1);
						String currentLetterWordList = dictionary.getProperty(letter.toUpperCase());
						if (currentLetterWordList==null) {
							pos += selectedText.length();
							continue;
						}
						selectedText = selectedText.toLowerCase();
						// The stem, stem + 'e' and stem + 'y' are tried after the word itself:
						// 'baking' passes through 'bake' (stem 'bak'), and 'stories' through
						// 'story' (stem 'stor').
						currentWordFound = normalizeWord(selectedText);
						String additionalChecks_1 = currentWordFound+"e";	
						String additionalChecks_2 = currentWordFound+"y";
						// Wrapping each form in ';' lets only a whole entry match. The ignore and
						// custom tests use the word as written, not its stem. A word is flagged
						// only when all four forms are missing from the letter's list and it is
						// neither ignored nor in the custom list.
						if ((currentLetterWordList.indexOf(";"+selectedText+";")==-1) &&
								(!ignoredWords.contains(selectedText)) &&
								(customDictionaryValues.indexOf(";"+selectedText+";")==-1)) {
							if ((currentLetterWordList.indexOf(";"+currentWordFound+";")==-1) &&
									(!ignoredWords.contains(selectedText)) &&
									(customDictionaryValues.indexOf(";"+selectedText+";")==-1)) {
								if ((currentLetterWordList.indexOf(";"+additionalChecks_1+";")==-1) &&
										(!ignoredWords.contains(selectedText)) &&
										(customDictionaryValues.indexOf(";"+selectedText+";")==-1)) {
									if ((currentLetterWordList.indexOf(";"+additionalChecks_2+";")==-1) &&
											(!ignoredWords.contains(selectedText)) &&
											(customDictionaryValues.indexOf(";"+selectedText+";")==-1)) {
										// new misspelled word
										findSimilarWords(selectedText, currentLetterWordList);
										foundStringTextField.setText(selectedText);
										// pos stays on the flagged word, so Add to Dictionary can
										// look it up again; the selection covers the token's start
										// to end, which is what replaceSelection in the handlers
										// acts on.
										textComponent.select(Math.min(start,end), Math.max(start,end));
										index = 1;
									}
									else
										pos += selectedText.length();
								}
								else
									pos += selectedText.length();
							}
							else
								pos += selectedText.length();
						}			
						else {
							pos += selectedText.length();
						}
					}
				}
				
			}						
		} catch (Exception exc) {
			// Any exception, such as a null dictionary or custom list, ends the scan here without
			// setting finished.
			exc.printStackTrace();
		}
	}
	
	
	/**
	 * Strips one inflectional suffix from a lowercased word to get a stem; rules are tried top to
	 * bottom and only the first match applies, so specific endings sit before general ones. For
	 * example, 'watches' becomes 'watch', 'classes' becomes 'class', 'makes' becomes 'make',
	 * 'carried' becomes 'carry', 'preferred' becomes 'prefer', 'jammed' becomes 'jam', 'getting'
	 * becomes 'get', 'bigger' and 'biggest' become 'big', and 'happier' becomes 'happy'. A word
	 * that fits no rule is returned unchanged.
	 */
	public String normalizeWord(String selectedText) {
		String normalizedWord = selectedText;
		// Each branch tests endsWith first, so lastIndexOf of that suffix equals the length minus
		// the suffix length and substring cuts exactly the suffix; some branches cut less than
		// they test, as 'ches' removes only 'es'. The tests are case-sensitive, so callers pass
		// the lowercased word.
		if ((selectedText.endsWith("ches"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("es"));
		else if ((selectedText.endsWith("'s"))&&(selectedText.length()>2))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("'s"));
		else if ((selectedText.endsWith("'d"))&&(selectedText.length()>2))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("'d"));
		else if ((selectedText.endsWith("'ve"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("'ve"));
		else if ((selectedText.endsWith("ies"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ies"));
		else if ((selectedText.endsWith("xes"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("es"));
		else if ((selectedText.endsWith("sses"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("es"));
		else if ((!selectedText.endsWith("ss"))&&(selectedText.endsWith("s"))&&(selectedText.length()>2))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("s"));
		else if ((selectedText.endsWith("ied"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ied"))+"y";
		else if ((selectedText.endsWith("uted"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("ated"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("ced"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("bled"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("uted"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((!selectedText.endsWith("ssed"))&&(selectedText.endsWith("sed"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("ued"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("rred"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("red"));
		else if ((selectedText.endsWith("mmed"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("med"));
		else if ((selectedText.endsWith("red"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("ned"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("ked"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if ((selectedText.endsWith("ed"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ed"));
		else if (((selectedText.endsWith("eeting")) || (selectedText.endsWith("eating")))&& (selectedText.length()>6))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ing"));
		else if (((!selectedText.endsWith("eaking"))&&(selectedText.endsWith("aking")))||
								(((selectedText.endsWith("iring")) || (selectedText.endsWith("uring")) ||
								(selectedText.endsWith("eting")) || (selectedText.endsWith("pling")) || 
								(selectedText.endsWith("izing")) || (selectedText.endsWith("ibing")) || 
								(selectedText.endsWith("osing")) || (selectedText.endsWith("using")) || 
								(selectedText.endsWith("ving")) || (selectedText.endsWith("iting")) || 
								(selectedText.endsWith("uting")) || (selectedText.endsWith("ating")) ||
								(selectedText.endsWith("dling")) || (selectedText.endsWith("aging")))
								&& (selectedText.length()>5)))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ing"));
		else if ((selectedText.endsWith("tting")))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ting"));
		else if ((selectedText.endsWith("rring")))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ring"));
		else if ((selectedText.endsWith("ing")))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ing"));
		else if ((selectedText.endsWith("ier"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ier"))+"y";
		else if ((selectedText.endsWith("gger"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("ger"));
		else if ((selectedText.endsWith("er"))&&(selectedText.length()>2))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("er"));
		else if ((selectedText.endsWith("iest"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("iest"))+"y";
		else if ((selectedText.endsWith("gest"))&&(selectedText.length()>4))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("gest"));
		else if ((selectedText.endsWith("est"))&&(selectedText.length()>3))
			normalizedWord = selectedText.substring(0,selectedText.lastIndexOf("est"));
		
		return normalizedWord;
	}
	
	/**
	 * Single-step variant: selects the token at the caret and passes it to prepareSpellCheck, or
	 * on whitespace hands over to moveToNextWord; it returns without checking when exactly one
	 * character follows the token.
	 */
	public void moveToNextWord_old() {
		int modifiers = 0;
		try {
			int start = Utilities.getWordStart(textComponent, textComponent.getCaretPosition());
			int end = Utilities.getWordEnd(textComponent, textComponent.getCaretPosition());
			if (start!=end) {
				if ((textComponent.getDocument().getLength()-end)==1)
					return;
				textComponent.select(Math.min(start,end), Math.max(start,end));
			}
			
			String selectedText = textComponent.getSelectedText();
			if (selectedText==null)
				return;
			if ((end==textComponent.getDocument().getLength()) && (selectedText.trim().equals("")))
				return;
			if (start==textComponent.getDocument().getLength())
				return;
			if (textComponent.getDocument().getLength()>=textComponent.getCaretPosition()) {
				if (selectedText.trim().equals("")) {
   					moveToNextWord();
				}
				else
					prepareSpellCheck(selectedText);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
    		
	}
    	
	/** Closes the dialog */
	final void closeDialog(WindowEvent evt) {
		// Used for the title-bar close; unlike Close, it leaves finished unchanged.
		setVisible(false);
		dispose();
	}

	/**
	 * Emptying Change to also disables the Change buttons through the caret listener.
	 */
	void clearValues() {
		DefaultListModel listModel = (DefaultListModel) suggestionsList.getModel();
		listModel.clear();
		foundStringTextField.setText("");
		changeToTextField.setText("");
	}
	

	/**
	 * With an array, each component is checked in turn from offset 0, the next one once the dialog
	 * is hidden. With one component,
	 * the dialog is disposed without showing when the scan reaches the end at once.
	 */
	public void startSpellChecking()  {
		clearValues();
		finished = false;

		if (textComponentArray!=null) {
			for (int i=0; i<textComponentArray.length; i++) {
			    if (i==textComponentArray.length-1) {}
			    setTargetTextComponent(textComponentArray[i]);
			    textComponent.grabFocus();
			    textComponent.setCaretPosition(0);
			    // Ignore all lasts for one component only.
			    ignoredWords.removeAllElements();
			    // pos at -1 makes moveToNextWord start from the caret that was just put at 0.
			    pos = -1;
			    moveToNextWord();
			    // Blocks until the modal dialog is hidden; the dialog is shown even when the scan
			    // has already reached the end and shown its message.
			    setVisible(true);
			    // The end of a component, or Close, goes on with the next one.
			    if (finished)
			    	finished = false;
			}			
		}
		else {	
			textComponent.grabFocus();
			textComponent.setCaretPosition(0);
			ignoredWords.removeAllElements();
			pos = -1;
			moveToNextWord();
			if (!finished)
				setVisible(true);
			else
				dispose();
		} 
	}
	
	/**
	 * Checks a single word without stemming. The lookups here are plain substring searches without
	 * ';', so the word counts as known if it appears anywhere in the letter's list, for example
	 * 'cat' inside 'concatenate'.
	 */
	public void prepareSpellCheck(String selectedText) {
		
		if (selectedText.length()<1)
			return;

		while (selectedText.endsWith(" ") || selectedText.startsWith(" "))
			selectedText = selectedText.trim();
			
		String letter = selectedText.substring(0,1);
		String currentLetterWordList = dictionary.getProperty(letter.toUpperCase());
		if (currentLetterWordList==null)
			return;
		selectedText = selectedText.toLowerCase();
		
		if ((currentLetterWordList.indexOf(selectedText)==-1) && (!ignoredWords.contains(selectedText))) {
			if (customDictionaryValues.indexOf(selectedText)!=-1)
				moveToNextWord();
			currentWordFound = selectedText;
			findSimilarWords(selectedText, currentLetterWordList);
			foundStringTextField.setText(selectedText);
		}
		else
			moveToNextWord();
	}
	/**
	 * Replaces the suggestions with entries from the flagged word's letter list, or with a single
	 * '(No suggestions)' line when none qualify.
	 */
	public void findSimilarWords(String searchedWord, String currentLetterWordList) {	
		DefaultListModel listModel = (DefaultListModel) suggestionsList.getModel();
		listModel.clear();
		boolean foundSimilarWords = false;
					
		foundSimilarWords = findStartingWords(searchedWord, currentLetterWordList, listModel, foundSimilarWords);
			
		if (!foundSimilarWords)
			listModel.addElement("(No suggestions)");	
	}

	/**
	 * Tries prefixes from the word's full length down to one letter. It adds each entry that
	 * starts with the prefix, is not listed yet and is within two letters of the word's length, so
	 * closer matches come first. For 'teh' the prefixes are 'teh', then 'te' (which can add 'tea'
	 * or 'tell'), then 't' (which adds 'the'), always keeping only entries of length 1 to 5. The
	 * result is true once any entry is added, otherwise the value passed in.
	 */
	public boolean findStartingWords(String searchedWord, String currentLetterWordList, DefaultListModel listModel, boolean foundSimilarWords) {
		int startSubstringIndex = 0;
		int wordLength = searchedWord.length();
		if (wordLength>=2)
			startSubstringIndex=0;
		// try ever shorter prefixes of the word, collecting dictionary words of similar length
		for (int i=wordLength; i>startSubstringIndex; i--) {
			int newWordIndex = 0;
			int wordEndIndex = 0;
			String newSubstring = searchedWord.substring(0,i);
			// The list is tokenized again for every prefix, so the work grows with word length
			// times list size.
			StringTokenizer st = new StringTokenizer(currentLetterWordList,";");
			while (st.hasMoreTokens()) {
			    String nextToken = st.nextToken();
			    if (nextToken.startsWith(newSubstring))
			    	if ((!listModel.contains(nextToken)) && (nextToken.length()<=wordLength+2) && (nextToken.length()>=wordLength-2)) {
			    		listModel.addElement(nextToken);
			    		if (!foundSimilarWords)
			    			foundSimilarWords = true;
					}
				// The cap is checked after each token and the break leaves only this prefix's
				// token loop, so each shorter prefix still examines its first token before
				// stopping.
				if (listModel.size()>=100)
				    break;
			}
		}
	    return foundSimilarWords;
	}
	
	/**
	 * @param args the command line arguments
	 */
    public static void main(String args[]) {
        // Opens the dialog on a new frame with no target component or dictionary, which is enough
        // to see the layout.
        Spellcheck spellCheck = new Spellcheck(new JFrame(),true);
        spellCheck.setSize(470,360);
        spellCheck.show();
    }
    
    /**
     * Set when a scan reaches the end or Close is pressed; startSpellChecking reads it to decide
     * whether to show or dispose the dialog.
     */
    boolean finished = false;
    /**
     * Contents of the per-user file; only its custom_words key is read or written here.
     */
    Properties customDictionary = new Properties();
    String currentVerifiedString;
    /**
     * Component being checked; the handlers, the scans and setVisible all act on it, so it must be
     * set before the dialog is shown.
     */
    JTextComponent textComponent;
    /**
     * When non-null, startSpellChecking checks these in order instead of textComponent alone.
     */
    JTextComponent[] textComponentArray;
    String currentLanguage;
    /**
     * Shared by all instances: maps an uppercased first letter to a ';'-separated word list. Every
     * loader replaces it, so a load in one dialog changes the lookups in all of them.
     */
    static Properties dictionary;
    /**
     * When set, external dictionaries are read as text lines in this charset instead of as
     * Properties: the first character is the key and everything from the third character on is the
     * list.
     */
    String externalDictionaryEncoding;

    /**
     * Showing always resets the size to 470x350 and focuses the target component, so textComponent
     * must already be set.
     */
    public void setVisible(boolean b) {
    	if (b) {
    		setSize(470,350);
    		textComponent.grabFocus();
    	}
		super.setVisible(b);
	}
    
    public void setVerifiedText(String currentString) {
    	currentVerifiedString = currentString;
    }

    public void setTargetTextComponents(JTextComponent[] textComponents) {
		textComponentArray = textComponents;
    }
    
    /**
     * Before switching, the old component's selection is collapsed to its start, so its flagged
     * word no longer shows as selected.
     */
    public void setTargetTextComponent(JTextComponent textComponent) {
    	if (this.textComponent!=null)
    		this.textComponent.setSelectionEnd(this.textComponent.getSelectionStart());
    	this.textComponent = textComponent;
    }
    
    /**
     * Because dictionary is static and loaded only while null or empty, a dictionary already loaded
     * by any instance stays in use whatever language is asked. The resource is read relative to
     * this class's package and must be zlib-compressed. A load error, such as a language with no
     * resource, leaves an empty dictionary, so every word is skipped and the custom list is not
     * loaded, until a later call loads one.
     */
    public void loadDictionary(String language) {
    	if ((currentLanguage!=null) && (currentLanguage.equals(language))) {
    		return;
    	}
    	if ((dictionary==null) || dictionary.isEmpty()) {
	    	InputStream is = getClass().getResourceAsStream("dictionaries/"+language+".dict");
	    	dictionary = new Properties();
	    	
	    	try {
	    		InflaterInputStream zipStream = new InflaterInputStream(is);
	    		dictionary.load(zipStream);
	    		zipStream.close();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return;
	        }
    	}
    	
    	//load the custom dictionary
    	loadCustomDictionary();
    }
    
    /**
     * Reads a zlib-compressed dictionary from a URL. If opening or reading it fails, the same
     * string is used as a class-loader resource name (no leading '/') and read as compressed
     * Properties, and failures there propagate to the caller. Both paths load the custom list
     * afterwards.
     */
    public void loadCompressedExternalDictionary(String dictionaryURL) throws Exception {
	try {
	    	URL url = new URL(dictionaryURL);
	    	URLConnection conn = url.openConnection();
	    	dictionary = new Properties();

		InflaterInputStream zipStream = new InflaterInputStream(conn.getInputStream());
		if (externalDictionaryEncoding!=null) {
			String line = null;
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(zipStream,externalDictionaryEncoding));
			while ((line = bufReader.readLine())!=null) {
				// For example, the line 'B:;bat;ball;' gives key 'B' and list ';bat;ball;',
				// because the second character is dropped. An empty line makes charAt throw, which
				// sends the whole load to the catch branch.
				char ch = line.charAt(0);
				dictionary.setProperty(ch+"", line.substring(2));
			}
		}
		else
			dictionary.load(zipStream);
		zipStream.close();
	    	
	    	//load the custom dictionary
	    	loadCustomDictionary();
	}
	catch (Exception ex) {
		InflaterInputStream zipStream = new InflaterInputStream(getClass().getClassLoader().getResourceAsStream(dictionaryURL));
	    	dictionary = new Properties();
	    	dictionary.load(zipStream);
	    	zipStream.close();
	    	
	    	//load the custom dictionary
	    	loadCustomDictionary();
	}
    }
    
    /**
     * Tries the compressed reader first; on any Throwable, including one from its resource
     * fallback, it reads the source again as plain text.
     */
    public void loadExternalDictionary(String dictionaryURL) {
    	try {
    		loadCompressedExternalDictionary(dictionaryURL);
    	}
    	catch (Throwable ex) {
		loadPlainExternalDictionary(dictionaryURL);
    	}
    }    
    
    public void setExternalDictionaryEncoding(String externalDictionaryEncoding) {
    	this.externalDictionaryEncoding = externalDictionaryEncoding;
    }
    
    /**
     * Takes the same sources and line format as loadCompressedExternalDictionary but reads them
     * uncompressed. If both the URL and the class-loader resource fail, the message shown is the
     * one from the URL failure.
     */
    public void loadPlainExternalDictionary(String dictionaryURL) {
	try {
	    	URL url = new URL(dictionaryURL);
	    	URLConnection conn = url.openConnection();
	    	dictionary = new Properties();
		if (externalDictionaryEncoding!=null) {
			String line = null;
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),externalDictionaryEncoding));
			while ((line = bufReader.readLine())!=null) {
				char ch = line.charAt(0);
				dictionary.setProperty(ch+"", line.substring(2));
			}
			bufReader.close();
		}
		else {
			InputStream in = conn.getInputStream();
			dictionary.load(in);
			in.close();
		}
	    	
	    	//load the custom dictionary
	    	loadCustomDictionary();
	}
	catch (Exception ex) {
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(dictionaryURL);
		    	dictionary = new Properties();
		    	dictionary.load(is);
		    	is.close();
		    	
		    	//load the custom dictionary
		    	loadCustomDictionary();		
		}
		catch (Throwable thr2) {
			JOptionPane.showMessageDialog(null,"Unable to load external dictionary - "+ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}
    }
    
    /**
     * Reads the per-user list from spellyxcustom.dict in the user's home directory and creates the
     * file when it is missing. Unless user.home is unset, customDictionaryValues ends non-null,
     * which the indexOf lookups need. For a new file it keeps whatever the static field already
     * held.
     */
    public void loadCustomDictionary() {
    	try {
 	    	String userHome = System.getProperty("user.home");
 	    	if (userHome!=null) {
 	    		customDictFile = new File(userHome,"spellyxcustom.dict");
 	    			
 	    		if (customDictFile.exists()) {
			    	FileInputStream fis = new FileInputStream(customDictFile);
			    	customDictionary.load(fis);
			    	fis.close();
			    	customDictionaryValues = customDictionary.getProperty("custom_words");
 	    		}
 	    		else {
 	    			customDictFile.createNewFile();
 	    		}
 	    		if (customDictionaryValues==null)
 	    			customDictionaryValues = "";
 	    	}
	} catch (Exception e) {
		customDictionaryValues = "";
		e.printStackTrace();
		// A failure leaves an empty list and turns off Add to Dictionary for this dialog.
		addToDictButton.setEnabled(false);
	  } 
    }
    
    /**
     * Replaces one occurrence per call. With nothing selected it first searches from the caret;
     * after replacing, it searches again and leaves the next match selected for the following
     * call.
     */
    public void replaceAll() {
    	if ((textComponent.getSelectedText()==null) || (textComponent.getSelectedText().equals(""))) {
    		// findNextWord keeps its own local pos starting at the caret, so this field reset does
    		// not steer the search; changeAllButtonActionPerformed restores the field afterwards.
    		pos = -1; 
    		findNext();
    	}
    	if (outOfRange)
    		return;
    	
    		// Replace starts here
    	if (textComponent.getDocument() instanceof DefaultStyledDocument) {
			DefaultStyledDocument doc = (DefaultStyledDocument) textComponent.getDocument();
			int start = textComponent.getSelectionStart();
			Element e = doc.getCharacterElement(start); // get the Element at the selection start
			AttributeSet attribs = e.getAttributes(); // get the AttributeSet of the above Element. This will be applied to the replacement text.
			textComponent.replaceSelection(changeToTextField.getText());
			Element e2 = ((DefaultStyledDocument) textComponent.getDocument()).getCharacterElement(start); // get the newly created Element holding the replacement text.
			if (attribs.getAttributeCount()>1) {
				doc.setCharacterAttributes(start, e2.getEndOffset() - start, attribs, true); // reapply the original attributes to the replacement text.
			}
	    }
	    else
	    	textComponent.replaceSelection(changeToTextField.getText());
	    	// replace finished
	    pos = -1;
    	findNext();
    }

    public void findNext() {
    	if (textComponent!=null)
    		textComponent.grabFocus();
    	findNextWord();
    }
    
    /**
     * Same token walk as moveToNextWord, but it looks for a token equal to replaceAllSearchedWord
     * ignoring case, and it reports the end through outOfRange and a 'Search' message instead of
     * finished. Its pos is a local variable that starts at the caret, separate from the field.
     */
    public void findNextWord()  {
		int index = -1;
	    int pos = -1;
		try {
			while (index==-1) {
			    // outOfRange is cleared on each pass, so only a return that ends the search leaves
			    // it true.
			    outOfRange = false;
			    if (pos==-1)
			    	pos = textComponent.getCaretPosition();
			    
				if (pos>=textComponent.getDocument().getEndPosition().getOffset()) {
		    			JOptionPane.showMessageDialog(null , "Search reached the end of the document", "Search", JOptionPane.INFORMATION_MESSAGE);	
		    			outOfRange = true;
		    			return;
		    	}			    

			    int start = Utilities.getWordStart(textComponent, pos);
				int end = Utilities.getWordEnd(textComponent, pos);
			
				String selectedText = textComponent.getText(start, end-start);
				if (selectedText==null) {
				    return;
			    }
			    if (( end==textComponent.getDocument().getLength()) && ( selectedText.trim().equals("") ) ) {
			    	JOptionPane.showMessageDialog(null, "Search reached the end of the document", "Search", JOptionPane.INFORMATION_MESSAGE);
			    	outOfRange = true;
			    	return;
		    	}	
		    	if (start==textComponent.getDocument().getLength()) {
				    JOptionPane.showMessageDialog(null, "Search reached the end of the document", "Search", JOptionPane.INFORMATION_MESSAGE);
				    outOfRange = true;
				    return;
		    	}	
			    if( textComponent.getDocument().getLength()>=textComponent.getCaretPosition())  {
					if( selectedText.trim().equals("")) {
					    pos += selectedText.length();
			            	if (pos>=textComponent.getDocument().getEndPosition().getOffset()) {
			            			JOptionPane.showMessageDialog(null, "Search reached the end of the document", "Search", JOptionPane.INFORMATION_MESSAGE);
			            			outOfRange = true;
			            			return;
			            	}
					}
					else if (!selectedText.equalsIgnoreCase(replaceAllSearchedWord)) {
						pos += selectedText.length();
				            	if (pos>=textComponent.getDocument().getEndPosition().getOffset()) {
			            			JOptionPane.showMessageDialog(null, "Search reached the end of the document", "Search", JOptionPane.INFORMATION_MESSAGE);
			            			outOfRange = true;
				            		return;
				            	}					
					}
					else {
						// The match is selected so that replaceAll's replaceSelection acts on it;
						// index 1 ends the walk.
						textComponent.select(Math.min(start,end), Math.max(start,end));
						pos += selectedText.length();
				    	index = 1;
 			            	if (pos>=textComponent.getDocument().getEndPosition().getOffset()) {
			            			JOptionPane.showMessageDialog(null, "Search reached the end of the document", "Search", JOptionPane.INFORMATION_MESSAGE);
			            			outOfRange = true;
			            			return;
			            	}
					} 	    
				} 		
			}							
		}
		catch (Exception exc) { exc.printStackTrace(); }
    } 	

    /**
     * Set by findNextWord when the search runs off the end; replaceAll and the Change all loop
     * stop on it.
     */
    boolean outOfRange = false;
    /**
     * Set by loadCustomDictionary; Add to Dictionary writes to it.
     */
    File customDictFile;
    /**
     * Lowercased words from Ignore all; cleared for every component checked.
     */
    Vector ignoredWords = new Vector();
    /**
     * Stem of the last word looked up by moveToNextWord, or the word itself in prepareSpellCheck.
     */
    String currentWordFound = null;
    /**
     * Word that Change all searches for, compared case-insensitively by findNextWord.
     */
    String replaceAllSearchedWord = null;
    /**
     * ';'-wrapped custom word list; it is static and so shared by all instances, and the lookups
     * need it non-null.
     */
    public static String customDictionaryValues;
    private JSeparator jSeparator1;
    private JScrollPane jScrollPane1;
    private JList suggestionsList;
    private JLabel changeToLabel;
    private JButton addToDictButton;
    private JButton ignoreButton;
    private JButton changeAllButton;
    private JTextField foundStringTextField;
    private JButton closeButton;
    private JLabel notInDictionaryLabel;
    private JLabel suggestionsLabel;
    private JButton changeButton;
    private JTextField changeToTextField;
    private JButton ignoreAllButton;
    
}
