import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/** class VectorMail is main class of applikation VectorMail*/
public class VectorMail implements ActionListener{

  JFrame myJFrame = new JFrame("VectorMail Quokka");
  JComboBox[] myJComboBox = new JComboBox[2];
    static final int TEX = 0,
    EML = 1;
  JButton[] myJButton = new JButton[5];
    static final int REF = 0, //reffresh
    GOL = 1,  //goto left (previous)
    GOR = 2,  //goto right (next)
    TST = 3,  //test
    SND = 4;  //send
  JTabbedPane myJTabbedPane = new JTabbedPane();
  ClassLoader myClassLoader = getClass().getClassLoader();
    static final int TAB = 0,
    TXT = 1;
  JTable myJTable;
  JLabel myJLabel = new JLabel("",null,JLabel.LEFT);
  JTextArea myJTextArea = new JTextArea();
    
  String master = ""; //parser:  text in mail.tex  //import
  int index = 0;      //parser:  current row number      
  int ferry = -1;     //program: index saved before reload
  String subject = "Mail"; //diar: store the subject  
  String attach;      //diar: store the list of attached file names
    
  HashMap<String,String> myHashMap = new HashMap<String,String>();
  boolean hasNewline, hasSpacing;
    
  /**     main method */
  public static void main     (String[] args                            ){
    new VectorMail();
  }
    
  /**     basic constructor for applikation VectorMail */
  public VectorMail(){
        
    //----------------------------------------dia: menu
    Container contentPane = myJFrame.getContentPane(); 
    contentPane.setLayout(new BorderLayout());
    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
        
    //a: project selector
    myJComboBox[TEX] = new JComboBox(new File("get").listFiles(new FilenameFilter(){
      public boolean accept(File dir, String nam){return new File(dir+File.separator+nam).isDirectory();}}));
    myJComboBox[TEX].setPreferredSize(new Dimension(100,27));
    myJComboBox[TEX].addActionListener(this);
    myJComboBox[TEX].setToolTipText("Select a folder.");
    bar.add(myJComboBox[TEX]);
    bar.addSeparator();
        
    //b: refresh
    myJButton[REF] = new JButton("",new ImageIcon(myClassLoader.getResource("res/icon.rcy.gif")));
    myJButton[REF].addActionListener(this);
    myJButton[REF].setToolTipText("Refresh.");
    bar.add(myJButton[REF]);
    bar.addSeparator();
        
    //c: email selector
    myJButton[GOL] = new JButton("",new ImageIcon(myClassLoader.getResource("res/icon.arl.png")));
    myJButton[GOL].addActionListener(this);
    myJButton[GOL].setToolTipText("Loop to left.");
    bar.add(myJButton[GOL]);
    myJButton[GOR] = new JButton("",new ImageIcon(myClassLoader.getResource("res/icon.arr.png")));
    myJButton[GOR].addActionListener(this);
    myJButton[GOR].setToolTipText("Loop to right.");
    bar.add(myJButton[GOR]);
    myJComboBox[EML] = new JComboBox();
    myJComboBox[EML].setPreferredSize(new Dimension(250,27));
    myJComboBox[EML].addActionListener(this);
    myJComboBox[EML].setToolTipText("Select a recipient.");
    bar.add(myJComboBox[EML]);
    bar.addSeparator();
        
    //d: test
    myJButton[TST] = new JButton("",new ImageIcon(myClassLoader.getResource("res/icon.det.gif")));
    myJButton[TST].addActionListener(this);
    myJButton[TST].setToolTipText("Send this mail to yourself.");
    bar.add(myJButton[TST]);
    bar.addSeparator();
        
    //e: send all
    myJButton[SND] = new JButton("",new ImageIcon(myClassLoader.getResource("res/icon.ppl.gif")));
    myJButton[SND].addActionListener(this);
    myJButton[SND].setToolTipText("Send all emails.");
    bar.add(myJButton[SND]);
        
    //----------------------------------------tab: list and cat
    contentPane.add("North",bar);
    myJTable = new JTable();
    myJTabbedPane.add(new JScrollPane(myJTable),TAB);
    myJTabbedPane.setTitleAt(TAB,"Vector");
    myJTabbedPane.setIconAt(TAB,new ImageIcon(myClassLoader.getResource("res/icon.dte.gif")));
    JPanel panel = new JPanel(new BorderLayout());
    myJTextArea.setLineWrap(true);  
    myJTextArea.setWrapStyleWord(true); 
    panel.add("Center",new JScrollPane(myJTextArea));
    panel.add("South",myJLabel);
    myJTabbedPane.add(panel,TXT);
    myJTabbedPane.setTitleAt(TXT,"Mail");
    myJTabbedPane.setIconAt(TXT,new ImageIcon(myClassLoader.getResource("res/icon.ntp.gif")));
    contentPane.add("Center",myJTabbedPane);
        
    //----------------------------------------apply: properties and first refresh
    Properties properties = getProperties("get"+File.separator+"VectorMail.properties");
    myJFrame.setLocation(
      Integer.parseInt(properties.getProperty("frame.x","50")),
      Integer.parseInt(properties.getProperty("frame.y","50")));
    myJFrame.setSize(
      Integer.parseInt(properties.getProperty("frame.width","400")),
      Integer.parseInt(properties.getProperty("frame.height","500")));
    myJFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // The source is the refresh button, so the first folder is loaded as by Refresh. Without a
    // folder the table stays empty, so navigation and sending stay off.
    actionPerformed(new ActionEvent(myJButton[REF],0,""));
    myJFrame.setVisible(true);
  }
    
  /**     action pereformed for applikation VectorMail */ 
  public void actionPerformed(ActionEvent event){
        
    //a: load master when apply, refresh or select arguments 
    if( (event.getSource()==myJComboBox[TEX] || event.getSource()==myJButton[REF]) && 0<myJComboBox[TEX].getItemCount() ){
      // Refilling the recipient combo fires an action event on this listener. ferry lets that
      // nested call restore the old row instead of jumping to row 0.
      ferry = index; //save where we are
      master = "";
      // The old folder's rows are dropped first, so a folder that fails to load leaves none to send.
      myJTable = new JTable();
      myJTabbedPane.setComponentAt(TAB,new JScrollPane(myJTable));
            
      //b: import global template
      try{
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(getDirectory()+"mail.tex")));
        String lin;
        while((lin=in.readLine())!=null){
          String string = lin.trim();
          // The two backslashes added for an empty line are read by parse as a newline. Other
          // lines are joined with one space.
          if(0<string.length()){  //an empty line becomes a double back slash
            if(string.charAt(0)!='%')master += string+" "; //lines starting with % are comments
          }else{  master+="\\\\ ";  }
        }
        in.close();
        // Both the template and the csv get the same replacement, so addresses compare equal in
        // the to test whichever way they were written.
        master = master.replace("|","@");
        
        //c: import all data inside csv and put first colum into combo box  
        try{
          myJComboBox[EML].removeAllItems();
          List list = new LinkedList(); 
          in = new DataInputStream(new BufferedInputStream(new FileInputStream(getDirectory()+"vector.csv")));
          int w=0, h=0;
          while((lin = in.readLine())!=null){
            if( 0<lin.trim().length() ){
              lin = lin.replace("|","@");
              list.add(lin);
              h++;
              String [] t = lin.split(";");
              myJComboBox[EML].addItem(t[0]);
              w = Math.max(w,t.length);
            }
          }
          in.close();
                    
          //d: now we know number of rows and columns and now we can set table model
          String[][] dat = new String[h][w+1];
          int z=0;
          for(Object obj: list){
            int s=0;
            String[] t=((String)obj).split(";");
            for(String string: t)dat[z][s++]=string;
            for(;s<w;s++){ dat[z][s]=""; }
            z++;
          }
          String[] column = new String[w];
          if(0<w)column[0] = "email";
          for(int u=1; u<w; u++)column[u] = "#"+u;
          myJTable = new JTable(dat,column);
          myJTable.setRowHeight(20);
          myJTable.setIntercellSpacing(new Dimension(2,2));
          myJTabbedPane.setComponentAt(TAB,new JScrollPane(myJTable));
        }catch(IOException x){ System.out.println(x); }
      }catch(IOException x){ System.out.println(x); }
    }
        
    //a: send test
    if(event.getSource()==myJButton[TST] ){
      // auth.properties must define user. This sends the current row's text to that address.
      sendMessage(getProperties(getDirectory()+"auth.properties").getProperty("user").replace("|","@"));
    }
        
    //a: send all
    if(event.getSource()==myJButton[SND] ){
      // sendMessage reads the field index through callParse, so the loop moves index row by row
      // and restores it afterwards.
      int j = index;
      for(index=0; index<myJTable.getRowCount(); index++){
        sendMessage((String) myJTable.getValueAt(index,0));
      }
      index = j;  
    }
        
    //b: just select the rows in the row 
    if(event.getSource()==myJButton[GOL])index--;
    if(event.getSource()==myJButton[GOR])index++;
    if(event.getSource()==myJComboBox[EML] && 0<myJComboBox[EML].getItemCount()){
      if(ferry<0){  index = myJComboBox[EML].getSelectedIndex();
      }else{         index = ferry; ferry=-1;  }
    }
    boolean more = 0<myJTable.getRowCount();
    if(more){
      // Adding the row count before the modulo wraps -1 to the last row. With 5 rows, -1 becomes 4
      // and 5 becomes 0.
      index += myJTable.getRowCount();
      index %= myJTable.getRowCount();
      // The inequality check stops the event fired by setSelectedIndex from selecting again in a
      // loop.
      if(index<myJComboBox[EML].getItemCount() && index!=myJComboBox[EML].getSelectedIndex() )myJComboBox[EML].setSelectedIndex(index);
      myJTextArea.setText(callParse());
      myJTabbedPane.setTitleAt(TXT,subject);
      myJLabel.setText(attach);
      if(0<attach.length()){  myJLabel.setIcon(new ImageIcon(myClassLoader.getResource("res/icon.cli.gif")));
      }else{          myJLabel.setIcon(null); 
      }
    }
    myJComboBox[EML].setEnabled(more);
    // REF stays enabled so a folder can always be reloaded.
    for(int i=GOL; i<=SND; i++){  //skip idx=REF!
      myJButton[i].setEnabled(more);
    }
  }
    
  /**     sends message using given recipient (the value in first colom) */ 
  void sendMessage(String recipient){
    try{
      String sender = getProperties(getDirectory()+"auth.properties").getProperty("user").replace("|","@");
      System.out.println(sender+" > "+recipient);
      SMTPAuthenticator authenticator = new SMTPAuthenticator();
      javax.mail.Session session = javax.mail.Session.getInstance(getProperties(getDirectory()+"server.properties"),authenticator);
      session.setDebug(true);
      Message message = new MimeMessage(session);
      message.setFrom(new InternetAddress(sender));
      message.setRecipient(Message.RecipientType.TO,new InternetAddress(recipient));
      Multipart multipart = new MimeMultipart();
      BodyPart body = new MimeBodyPart();
      // Parsing here rebuilds subject and attach for this row before they are used below.
      body.setText(callParse());
      message.setSubject(subject);
      multipart.addBodyPart(body);
      StringTokenizer stringTokenizer = new StringTokenizer(attach," ",false);
      while(stringTokenizer.hasMoreTokens()){
        String name = stringTokenizer.nextToken();
        body = new MimeBodyPart();
        // Attachments are looked up in the files folder of the selected project.
        DataSource source = new FileDataSource(getDirectory()+"files"+File.separator+name);
        body.setDataHandler(new DataHandler(source));
        body.setFileName(name);
        multipart.addBodyPart(body);
      }
      message.setContent(multipart);
      Transport.send(message);
      System.out.println(" done.");
    }catch(MessagingException x){
      System.out.println(x);
      JOptionPane.showMessageDialog(myJFrame, recipient+": "+x, "not sent", JOptionPane.ERROR_MESSAGE);
    }
  }
    
  /**     auth to set user and password for SMTP server */   
  private class SMTPAuthenticator extends javax.mail.Authenticator {
    public PasswordAuthentication getPasswordAuthentication(){
      String user = getProperties(getDirectory()+"auth.properties").getProperty("user").replace("|","@");
      // Passwords are kept in memory per user for the run of the program. A cancelled prompt
      // returns null and is not stored, so the user is asked again.
      String pswd = myHashMap.get(user) ;
      if(pswd==null)pswd=JOptionPane.showInputDialog(myJFrame, "authenticate "+user,"enter password for this session",JOptionPane.QUESTION_MESSAGE);
      if(pswd==null)return null;
      myHashMap.put(user,pswd);
      return new PasswordAuthentication(user,pswd);
    }
  }
    
  //----------------------------------------------------------------------parser
    
  /** call parse method with oaded index will use master, table, and other global variable */     
  public String callParse(){
    hasNewline=true;
    hasSpacing=true;
    attach="";
    String cat = master;
    // Placeholders are replaced from the last column down, so #10 is gone before #1 is replaced.
    // #0 is the email column.
    for(int i=myJTable.getColumnCount()-1; 0<=i; i--){
      String heo = "#"+i;
      String app = (String)myJTable.getValueAt(index,i);
      cat = cat.replace(heo,app);
    }
    return parse(cat);
  }
    
  /** parse user entered text and bettern it  */   
  public String parse(String text){
    // i counts the characters consumed so far, so text.substring(i) starts right after the current
    // control word.
    int i=0;
    String result = "";
    StringTokenizer stringTokenizer = new StringTokenizer(text, " \\{}", true);
    while(stringTokenizer.hasMoreTokens()){
      String string = stringTokenizer.nextToken();
      i += string.length();
      if(string.equals("\\")){
        string = stringTokenizer.nextToken();
        i += string.length();
        //a: double back slash: as a newline
        if(string.equals("\\")){
          // hasNewline and hasSpacing are fields, so nested parse calls share them and blank lines
          // or spaces never repeat across an argument boundary.
          if(!hasNewline){
            result += "\n";
            hasNewline=true;
            hasSpacing=true;
          }
        }
        //b: escaped hash: a literal #
        if(string.equals("#")){
          result += "#";
          hasSpacing=true;
        }
        //c: bigskip: skip big one
        if(string.equals("bigskip")){
          if(!hasNewline){
            result += "\n\n";
          }else{    result += "\n";
          }
          hasNewline=true;
          hasSpacing=true;
        }
        //d: to: text only for recipients whose first column appears in the first argument
        if(string.equals("to")){
          // Each control word with arguments replaces text with what follows its last group and
          // restarts the tokenizer, so its arguments are not read a second time.
          String[] ahh = arguments(text.substring(i),2);
          text = ahh[2]; stringTokenizer = new StringTokenizer(text, " \\{}", true);
          i = 0;
          // This is a substring test, so the first argument may list several addresses, and any
          // one containing the row's first column matches.
          if(0<= ahh[0].indexOf(""+myJTable.getValueAt(index,0))) result += parse(ahh[1]);
        }
        if(string.equals("title")){
          String[] ahh = arguments(text.substring(i),1);
          text = ahh[1]; stringTokenizer = new StringTokenizer(text, " \\{}", true);
          i = 0;
          // The subject is a field, so the last title seen in the template applies to both the tab
          // title and the sent mail.
          subject = parse(ahh[0]);
        }
        if(string.equals("emptyset")){
          String[] ahh = arguments(text.substring(i),3);
          text = ahh[3]; stringTokenizer = new StringTokenizer(text, " \\{}", true);
          i = 0;
          String sfh = parse(ahh[0]);
          // Example: emptyset{#2}{none}{ items}. A blank second column gives "none"; otherwise it
          // gives the column value followed by " items".
          if(sfh.trim().isEmpty()){
            result += parse(ahh[1]);
          }else{
            result += sfh + parse(ahh[2]);
          }
        }
        if(string.equals("appendix")){
          String[] ahh = arguments(text.substring(i),1);
          text = ahh[1]; stringTokenizer = new StringTokenizer(text, " \\{}", true);
          i = 0;
          // The names are joined with spaces, so a file name containing a space is split into two
          // attachments when sending.
          attach += ahh[0]+"    ";
        }
      }else if(string.equals(" ")){
        if(!hasSpacing){
          result += " ";
          hasSpacing=true;
        }
      }else{
        result += string;
        hasNewline=false;
        hasSpacing=false;
      }
    }
    return result;
  }
    
  /** get all arguments of the control words appear in argumnt method   */ 
  public static String[] arguments(String text, int deep){
    int k=0, j=-1, d=0;
    String[] ahh = new String[deep+1];
    for(int i=0; i<deep+1; i++)ahh[i]="";
    for(k=0; k<text.length(); k++){
      // The depth drops before the append and rises after it, so the outer braces of a group are
      // never copied.
      if(text.charAt(k)=='}')d=Math.max(0,d-1);
      if( 0<=j && 0<d ){
        ahh[j]=ahh[j]+text.charAt(k);
      }
      // Stops on the closing brace of the last group. If fewer groups are present, k reaches
      // text.length() and the substring below throws.
      if( j==deep-1 && d==0 )break; 
      if(text.charAt(k)=='{'){
        d++;
        if(d==1)j++;
      }
    }
    ahh[deep] = text.substring(k+1);
    return ahh;
  }
    
  //----------------------------------------------------------------------tools
    
  /**     method to get directory name  */
  String getDirectory(){
    // The selected item is a File under the relative folder get, so the result is a path relative
    // to the working directory.
    return myJComboBox[TEX].getSelectedItem()+File.separator;
  }
    
  /**     method to load  properties file  */
  static Properties getProperties(String fileNamePath){
    // On any failure the error is printed and an empty Properties is returned, so callers fall
    // back to their defaults.
    Properties properties = new Properties();
    try{
      FileInputStream fileInputStream = new FileInputStream(fileNamePath);
      properties.load(fileInputStream);
      fileInputStream.close();
    }catch(Exception exception){
      System.out.println(exception);
    }
    return properties;
  }
}
