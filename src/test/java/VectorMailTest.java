/*
 * Tests drive VectorMail on the Swing event thread. Each test starts a window, picks a mailing
 * folder under get/ and clicks buttons by their index constants, then checks the table, tabs and
 * text, and the mails that the GreenMail SMTP server receives. The helpers share the fields vm and
 * made, and close disposes the window and deletes every made folder after each test. A click that
 * opens a dialog is queued with invokeLater, not run through on, so the test thread stays free to
 * answer the dialog with answer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/** VectorMail through a real window on get/example, with GreenMail as the SMTP server. */
class VectorMailTest {

  /**
   * the SMTP server on the ServerSetupTest port, with one user whose password the send tests
   * either keep beforehand or type into the dialog
   */
  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("someone@example.org", "secret"));

  /**
   * set by start on the event thread; it stays null when a test never starts, and then close skips
   * the dispose
   */
  VectorMail vm;
  /**
   * folders made by folder, to be deleted by close
   */
  List<File> made = new ArrayList<>();

  /**
   * lets a lambda throw checked exceptions, which Runnable does not allow
   */
  interface Step { void run() throws Exception; }

  /** runs a step on the event thread, as a person's click does */
  static void on(Step step) throws Exception {
    // a checked exception is rethrown unchecked so that invokeAndWait passes it on to the test,
    // which then fails
    SwingUtilities.invokeAndWait(() -> { try { step.run(); } catch (Exception x) { throw new RuntimeException(x); } });
  }

  /** a mailing folder under get/, made for one test: name, then file name and text pairs */
  File folder(String name, String... files) throws Exception {
    // relative to the working directory, next to get/example
    File dir = new File("get", name);
    made.add(dir);
    // files come in pairs, so ("mail.tex", "Hello") writes Hello to get/name/mail.tex; an odd
    // count makes files[i + 1] run past the end
    for (int i = 0; i < files.length; i += 2) {
      File f = new File(dir, files[i]);
      // also creates dir itself, and any subfolder named in the file name
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), files[i + 1]);
    }
    return dir;
  }

  void start() throws Exception { on(() -> vm = new VectorMail()); }

  /** starts with the sender's password already kept, so that no dialog waits */
  void startKnowingThePassword() throws Exception {
    start();
    // the map is keyed by the sender's address, so the send finds the password and asks for none
    vm.myHashMap.put("someone@example.org", "secret");
  }

  /**
   * selecting the folder in this list is what loads it; the tests check the table straight after
   */
  void choose(File folder) throws Exception { on(() -> vm.myJComboBox[VectorMail.TEX].setSelectedItem(folder)); }

  void click(int button) throws Exception { on(() -> vm.myJButton[button].doClick()); }

  @AfterEach
  void close() throws Exception {
    if (vm != null) on(() -> vm.myJFrame.dispose());
    // reverse order visits children before their parents, because a directory is deleted only once
    // it is empty
    for (File dir : made) try (var walk = Files.walk(dir.toPath())) {
      walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }
  }

  @Test
  void startOpensThePlacedWindowAndLoadsTheFirstFolder() throws Exception {
    start();
    assertEquals("VectorMail Quokka", vm.myJFrame.getTitle());
    assertEquals(new java.awt.Rectangle(50, 50, 700, 500), vm.myJFrame.getBounds());
    assertEquals("Vector", vm.myJTabbedPane.getTitleAt(VectorMail.TAB));
    assertEquals(4, vm.myJTable.getRowCount());
    assertEquals("alice@example.org", vm.myJComboBox[VectorMail.EML].getSelectedItem());
    assertEquals("Invitation for Alice", vm.myJTabbedPane.getTitleAt(VectorMail.TXT));
    assertTrue(vm.myJButton[VectorMail.SND].isEnabled());
  }

  @Test
  void folderWithoutRowsLeavesOnlyFolderListAndRefreshOn() throws Exception {
    File empty = folder("zz-empty", "mail.tex", "Hello", "vector.csv", "\n");
    start();
    choose(empty);
    assertEquals(0, vm.myJTable.getRowCount());
    assertTrue(vm.myJButton[VectorMail.REF].isEnabled() && vm.myJComboBox[VectorMail.TEX].isEnabled());
    // every button from GOL through SND by index, so the whole range stays off
    for (int i = VectorMail.GOL; i <= VectorMail.SND; i++) assertFalse(vm.myJButton[i].isEnabled());
    assertFalse(vm.myJComboBox[VectorMail.EML].isEnabled());
  }

  @Test
  void loadReadsTemplateAndRowsAndRefreshKeepsTheRow() throws Exception {
    start();
    choose(new File("get", "example"));
    assertEquals("#3", vm.myJTable.getColumnName(3));
    assertEquals("email", vm.myJTable.getColumnName(0));
    assertEquals("dave@example.org", vm.myJTable.getValueAt(3, 0));
    assertEquals("", vm.myJTable.getValueAt(3, 3));
    assertEquals(4, vm.myJComboBox[VectorMail.EML].getItemCount());
    assertFalse(vm.master.contains("%") || vm.master.contains("|"));
    // the Java literal holds two backslashes, the line break of the template
    assertTrue(vm.master.startsWith("Dear #1, \\\\ we meet"), vm.master);
    // two steps right from row 0 reach row 2, and refresh reloads the folder but keeps that row
    click(VectorMail.GOR);
    click(VectorMail.GOR);
    click(VectorMail.REF);
    assertEquals(2, vm.index);
    assertEquals("carol@example.org", vm.myJComboBox[VectorMail.EML].getSelectedItem());
    assertTrue(vm.myJTextArea.getText().startsWith("Dear Carol,"));
  }

  @Test
  void folderWithoutRowsFilePrintsTheErrorInsteadOfLoading() throws Exception {
    File broken = folder("zz-broken", "mail.tex", "Hello");
    start();
    choose(new File("get", "example"));
    // System.out is swapped to capture the printed exception and restored in finally, so later
    // tests print normally
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      choose(broken);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("FileNotFoundException"), printed.toString());
    assertEquals(0, vm.myJTable.getRowCount());
    assertFalse(vm.myJButton[VectorMail.SND].isEnabled());
  }

  @Test
  void browseWrapsAndPicksAndShowsTheRowsMail() throws Exception {
    start();
    // with four rows, left from row 0 wraps to 3 and right from 3 wraps back to 0
    click(VectorMail.GOL);
    assertEquals(3, vm.index);
    click(VectorMail.GOR);
    assertEquals(0, vm.index);
    on(() -> vm.myJComboBox[VectorMail.EML].setSelectedIndex(2));
    assertEquals(2, vm.index);
    assertEquals("Invitation for Carol", vm.myJTabbedPane.getTitleAt(VectorMail.TXT));
    assertTrue(vm.myJTextArea.getText().contains("5 guests are announced. Please bring the slides."));
    assertEquals("agenda.txt", vm.myJLabel.getText().trim());
    assertNotNull(vm.myJLabel.getIcon());
  }

  @Test
  void renderReplacesFieldsAndControlWords() throws Exception {
    // row A: #10 gives TEN, not A followed by 0; \# gives #; \emptyset prints "5 items" because #2
    // is 5, and \to adds "for a" because a|b.org is in its list; row B has an empty #2, so it gets
    // "none" and no "for a"
    File wide = folder("zz-wide",
        "mail.tex", "\\title{For #1}\n[#10] [#1]  \\# 4\\\\\n\n\\bigskip x\n"
            + "\\emptyset{#2}{none}{ items} \\to{a|b.org c|b.org}{for a}\\appendix{f.txt g.txt}\n",
        "vector.csv", "a|b.org;A;5;3;4;5;6;7;8;9;TEN\nz|b.org;B;;3;4;5;6;7;8;9;TEN2\n");
    start();
    choose(wide);
    on(() -> vm.index = 0);
    assertEquals("[TEN] [A] #4\n\nx 5 items for a", vm.callParse().trim());
    assertEquals("For A", vm.subject);
    assertEquals("f.txt g.txt", vm.attach.trim());
    on(() -> vm.index = 1);
    assertEquals("[TEN2] [B] #4\n\nx none", vm.callParse().trim());
  }

  @Test
  void testSendsTheShownMailToTheSender() throws Exception {
    startKnowingThePassword();
    click(VectorMail.GOR);
    click(VectorMail.TST);
    assertTrue(greenMail.waitForIncomingEmail(5000, 1));
    MimeMessage mail = greenMail.getReceivedMessages()[0];
    assertEquals("someone@example.org", mail.getAllRecipients()[0].toString());
    assertEquals("Invitation for Bob", mail.getSubject());
    Multipart parts = (Multipart) mail.getContent();
    assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).startsWith("Dear Bob,"));
    assertEquals("agenda.txt", parts.getBodyPart(1).getFileName());
    assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).startsWith("Agenda"));
  }

  @Test
  void sendAllSendsEachRowItsOwnMailAndReturns() throws Exception {
    startKnowingThePassword();
    click(VectorMail.GOR);
    click(VectorMail.SND);
    assertTrue(greenMail.waitForIncomingEmail(5000, 4));
    for (MimeMessage mail : greenMail.getReceivedMessages()) {
      String to = mail.getAllRecipients()[0].toString();
      String name = Character.toUpperCase(to.charAt(0)) + to.substring(1, to.indexOf('@'));
      assertEquals("Invitation for " + name, mail.getSubject());
      assertTrue(GreenMailUtil.getBody(((Multipart) mail.getContent()).getBodyPart(0)).startsWith("Dear " + name + ","));
    }
    // sending all ends back on row 1, the row shown before the click
    assertEquals(1, vm.index);
    assertEquals("Invitation for Bob", vm.myJTabbedPane.getTitleAt(VectorMail.TXT));
  }

  @Test
  void eachSendUsesTheSelectedFoldersServer() throws Exception {
    File other = folder("zz-other", "mail.tex", "Hi #1", "vector.csv", "x|y.org;X\n",
        "auth.properties", "user=someone|example.org\n",
        "server.properties", "mail.smtp.host=localhost\nmail.smtp.port=3026\n");
    // a second server on port 3026, the port that server.properties of zz-other names
    GreenMail second = new GreenMail(new ServerSetup(3026, null, ServerSetup.PROTOCOL_SMTP));
    second.start();
    try {
      startKnowingThePassword();
      choose(new File("get", "example"));
      click(VectorMail.TST);
      assertTrue(greenMail.waitForIncomingEmail(5000, 1));
      choose(other);
      click(VectorMail.TST);
      assertTrue(second.waitForIncomingEmail(5000, 1));
      // the first server still holds one mail, so the second test went only to the folder's own
      // server
      assertEquals(1, greenMail.getReceivedMessages().length);
      second.stop();
      SwingUtilities.invokeLater(() -> vm.myJButton[VectorMail.SND].doClick());
      assertTrue(answer(null).toString().startsWith("x@y.org: "));
    } finally {
      second.stop();
    }
  }

  /** waits for a dialog, then gives it the password, or cancels it when that is null; returns its message */
  Object answer(String password) throws Exception {
    JOptionPane pane = null;
    // polls every 50 ms for up to 100 rounds, about five seconds; the cast expects the JOptionPane
    // as the dialog's first child
    for (int i = 0; i < 100 && pane == null; i++, Thread.sleep(50)) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
    }
    assertNotNull(pane, "no dialog");
    JOptionPane asked = pane;
    on(() -> {
      if (password != null) asked.setInputValue(password);
      asked.setValue(password == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
    });
    // this empty step runs only after the event thread is done with the closed dialog
    on(() -> {}); // the send has ended, or waits in its next dialog
    return asked.getMessage();
  }

  @Test
  void passwordIsAskedOnceAndACancelSendsAndKeepsNothing() throws Exception {
    start();
    SwingUtilities.invokeLater(() -> vm.myJButton[VectorMail.TST].doClick());
    // the first cancel answers the password dialog; the second closes the error dialog, whose
    // message names the failed login
    answer(null);
    assertTrue(answer(null).toString().contains("AuthenticationFailedException"));
    assertEquals(0, greenMail.getReceivedMessages().length);
    // a cancelled password is not kept, so the next click asks again
    assertTrue(vm.myHashMap.isEmpty());
    SwingUtilities.invokeLater(() -> vm.myJButton[VectorMail.TST].doClick());
    answer("secret");
    assertTrue(greenMail.waitForIncomingEmail(5000, 1));
    assertEquals("secret", vm.myHashMap.get("someone@example.org"));
    // run with click, because the password is now kept and no dialog blocks the event thread
    click(VectorMail.TST);
    assertTrue(greenMail.waitForIncomingEmail(5000, 2));
  }
}
