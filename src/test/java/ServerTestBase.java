/*
 * Test base that runs OthelloServer in a child JVM and talks to it over loopback sockets. start
 * picks a port and launches the process with the scratch folder as working directory and HOME, so
 * score files and out.txt land there. Player objects then connect to that port, and pair sorts two
 * of them into BLACK and WHITE. The server writes its files on its own schedule, so tests read
 * them by polling with await and assertScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as its users do, a child JVM in a scratch folder on a free port, and connects
 * players to it as loopback sockets.
 */
abstract class ServerTestBase {
   /**
    * Each test gets a new folder, deleted after it.
    */
   @Rule public TemporaryFolder scratch = new TemporaryFolder();
   Process server;
   int port;

   void start(String... options) throws Exception {
      // Binding port 0 and closing the socket yields a port that was free a moment ago; the child
      // binds it later.
      try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = free.getLocalPort();
      }
      List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
         "-Dfile.encoding=UTF-8", "-cp",
         new File(OthelloServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
         "OthelloServer", "-port", "" + port));
      command.addAll(List.of(options));
      ProcessBuilder builder = new ProcessBuilder(command).directory(scratch.getRoot())
         .redirectErrorStream(true).redirectOutput(file("out.txt"));
      builder.environment().put("HOME", scratch.getRoot().getPath());
      server = builder.start();
   }

   @After
   public void stop() {
      // Ends the child JVM so it does not outlive the test.
      if (server != null) server.destroy();
   }

   File file(String name) {
      return new File(scratch.getRoot(), name);
   }

   /** The first label of the host name, which names the score file and the HTML page. */
   static String host() throws IOException {
      // With limit 0, a host name with no dot is returned whole.
      return InetAddress.getLocalHost().getHostName().split("\\.", 0)[0];
   }

   File scoreFile() throws IOException {
      return file("score_" + host() + ".txt");
   }

   /** Waits up to 10 s for the file to hold text that passes the check. */
   static void await(File file, Predicate<String> check) throws Exception {
      String text = "";
      // The check first runs on empty text, so a check that passes on "" returns at once;
      // otherwise it runs for up to 100 rounds of 100 ms.
      for (int i = 0; i < 100 && !check.test(text); i++) {
         Thread.sleep(100);
         text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
      }
      assertTrue(file + " holds:\n" + text, check.test(text));
   }

   /** Waits for the score file to hold exactly these CRLF lines, in any order. */
   void assertScores(String... lines) throws Exception {
      Arrays.sort(lines);
      await(scoreFile(), text -> {
         // split drops trailing empty strings, so a final CRLF adds no line.
         String[] now = text.split("\r\n");
         Arrays.sort(now);
         return Arrays.equals(lines, now);
      });
   }

   /** The BOARD line of the opening position with the given (x, y, colour) cells changed. */
   static String board(int... cells) {
      int[] board = new int[64];
      // Cells are indexed x * 8 + y, so (3,3) and (4,4) start as BLACK (1) and (4,3) and (3,4)
      // start as WHITE (-1).
      board[3 * 8 + 3] = board[4 * 8 + 4] = 1;
      board[4 * 8 + 3] = board[3 * 8 + 4] = -1;
      // For board(2, 4, 1), cell 2 * 8 + 4 = 20 is set to 1.
      for (int i = 0; i < cells.length; i += 3) board[cells[i] * 8 + cells[i + 1]] = cells[i + 2];
      StringBuilder line = new StringBuilder("BOARD ");
      for (int value : board) line.append(value).append(' ');
      return line.toString();
   }

   /** Connects two players and checks the opening both get; returns them as {BLACK, WHITE}. */
   Player[] pair() throws Exception {
      Player a = new Player(), b = new Player();
      // The server may send START 1 to either socket, so both reads are joined and the order is
      // fixed below.
      String starts = a.read() + "," + b.read();
      assertTrue(starts, starts.equals("START 1,START -1") || starts.equals("START -1,START 1"));
      Player[] game = starts.startsWith("START 1,") ? new Player[] {a, b} : new Player[] {b, a};
      for (Player p : game) {
         assertEquals(board(), p.read());
         assertEquals("TURN 1", p.read());
      }
      return game;
   }

   /** Plays the moves (x, y pairs) by BLACK and WHITE in turn; the last move's TURN or END is left unread. */
   static void play(Player[] game, int... moves) throws IOException {
      for (int i = 0; i < moves.length; i += 2) {
         // i / 2 % 2 alternates the movers: i = 0 is BLACK, i = 2 is WHITE, and i = 4 is BLACK
         // again.
         game[i / 2 % 2].send("PUT " + moves[i] + " " + moves[i + 1]);
         for (Player p : game) {
            assertTrue(p.read().startsWith("BOARD "));
            // After BLACK (index 0) the turn goes to -1, and after WHITE to 1. The last move's
            // reply is skipped because it may be a pass or END.
            if (i + 2 < moves.length) assertEquals("TURN " + (i / 2 % 2 == 0 ? -1 : 1), p.read());
         }
      }
   }

   class Player {
      Socket socket;
      BufferedReader in;
      PrintWriter out;

      Player() throws Exception {
         // Retries for about 10 s, since the child JVM may not be listening yet; the 101st refusal
         // is thrown.
         for (int tries = 0; socket == null; tries++) {
            try {
               socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
               if (tries == 100) throw e;
               Thread.sleep(100);
            }
         }
         // A read waits at most 15 s, so a missing reply fails the test instead of hanging it.
         socket.setSoTimeout(15000);
         in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         // Autoflush sends each println to the server at once.
         out = new PrintWriter(socket.getOutputStream(), true);
      }

      String read() throws IOException {
         // Returns null once the server has closed the socket.
         return in.readLine();
      }

      void send(String line) {
         out.println(line);
      }
   }
}
