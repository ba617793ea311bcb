/*
 * Runs a console POP3 mail reader: a constructor prompts for a missing password and connects
 * through Pop3, then run() reads one command per line from standard input until 'q' or end of
 * input. The commands print help, recount messages, or fetch a message by number. Each session
 * ends by sending RSET and closing the connection, even if an IOException occurs.
 */
package org.tornedor.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PTTMailReader {
  static final String RELEASE="0.1.0";
  Pop3 pop;
  boolean stdout=false;
  boolean interactive=false;

  private static void usage(){
    System.out.println(
      "PTTMailReader v"+RELEASE+" (c)2004-2016 SampleAuthor\n"
      +"  POP3 commands:                                \n"
      +"    h|help      print help message              \n"
      +"    l|list      lists messages                  \n"
      +"    s|stat      stats messages                  \n"
      +"    r|retr #    read message number #           \n"
      +"    q|quit      exit PTT Mail Reader            \n"
    );
  }

  public PTTMailReader() { }

  public PTTMailReader( String server, String user, String password, String box) {
    this( server, user, password, box, false);
  }

  /**
   * A null box falls back to "/dev/stdout", which also sets the stdout flag; the connection is
   * opened before the constructor returns.
   */
  public PTTMailReader( String server, String user, String password, String box, boolean interactive) {
    if (box == null) {
      box = "/dev/stdout";
    }
    if (box.equals("/dev/stdout")) {
      this.stdout = true;
    }
    this.interactive = interactive;
    initialize( server, user, password, box);
  }

  public void run() {
    try {
      int messages = pop.getMessageCount();
      // The command loop starts only when messages exist, unless interactive mode forces it.
      if ( messages > 0 || this.interactive) {
        System.out.println("There are "+messages+" messages.\nWaiting for user Input: ('h' for help)");
        BufferedReader br=new BufferedReader( new InputStreamReader( System.in));
        String action = null;
        while (( action = br.readLine()) != null) {
          if (action.trim().length() > 0) {
            // Only a lowercase leading 'q' ends the loop.
            if (action.trim().charAt(0) == 'q') {
              break;
            }
            switch (action.trim().charAt(0)) {
              case 'h': case 'H':
                usage();
                break;
              // List and stat both just fetch and print a fresh message count.
              case 'l': case 'S': case 's': case 'L':
                messages = pop.getMessageCount();
                System.out.println("There are "+messages+" messages.");
                break;
              case 'r': case 'R':
                try {
                  // The number is the text after the first space, so "r 3" gives 3, while plain
                  // "r" has no space, parses "r", and reaches the error message.
                  int messageNumber = Integer.parseInt(action.substring( action.indexOf( ' ') + 1));
                  pop.getMessage( messageNumber);
                } catch ( NumberFormatException e) {
                  System.out.println("retr command requires an integer argument!!! (number of message to retrieve)");
                }
              break;
            }
          } else {
            System.out.println("Type h or help for help message...");
          }
        }
      } else {
        System.out.println("There are no messages.");
      }
      // Reached after 'q' or end of input; POP3 RSET asks the server to clear any deletion marks
      // from this session before closing.
      pop.sendCommand("RSET", false);
      pop.close();
    } catch (IOException ioe) {
      System.err.println(ioe);
      try {
        pop.close();
      } catch (IOException ioe2) {
        System.err.println(ioe2);
      }
    }
  }

  /**
   * Any connection failure ends the process with status 1.
   */
  void initialize(String server, String user, String password, String box) {
    if ( password == null) {
      // Only reached when no password is passed; System.console() returns null when there is no
      // attached terminal (for example with redirected input), and the reader then ends.
      if (System.console() == null) {
        System.err.println("No terminal to read the password for "+user+" from");
        System.exit(1);
      }
      // readPassword reads the password without echoing it to the terminal.
      char [] passArray = System.console().readPassword("Password for "+user+": ");
      password = new String( passArray);
    }
    try {
      System.out.println("Connecting to "+user.trim()+"@"+server.trim()+" mailbox...");
      pop = new Pop3( user, password, server, box);
    } catch (IOException ioe) {
      System.err.println(ioe);
      System.exit(1);
    }
  }
}
