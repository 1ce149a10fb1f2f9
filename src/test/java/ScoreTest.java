/*
 * Checks the server's score file, which holds CRLF lines of name, wins and losses, and with -score
 * the HTML ranking page in jwww. One test seeds the file and checks that a finished game adds to
 * the loaded counts. Another follows the page, then appends a line the reader cannot parse and
 * watches the open readers. The last starts with no file at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/** The score file, read at every start, and the HTML ranking page kept with -score. */
public class ScoreTest extends ServerTestBase {
   @Test
   public void scoresAreReadAtStartAndAddedTo() throws Exception {
      // The blank line is dropped, and the four-field line is kept as it stands.
      Files.write(scoreFile().toPath(), "a,b,3,2\r\n\r\nBLACK,4,1\r\nWHITE,2,2\r\n".getBytes());
      start();
      await(file("out.txt"), out -> out.contains("Reading Score File....."));
      pair()[0].send("CLOSE");
      // BLACK closed, so BLACK gains a loss (4,1 to 4,2) and WHITE a win (2,2 to 3,2).
      assertScores("a,b,3,2", "BLACK,4,2", "WHITE,3,2");
   }

   /**
    * One table row in the form the page is expected to hold.
    */
   static String row(Object... cells) {
      StringBuilder row = new StringBuilder("<tr>");
      for (Object cell : cells) row.append("<td>").append(cell).append("</td>");
      return row.append("</tr>\n").toString();
   }

   @Test
   public void theRankingPageFollowsTheResults() throws Exception {
      file("jwww").mkdir();
      Files.write(scoreFile().toPath(), "pro,21,5\r\n<x>,1,2\r\nmid,10,10\r\nWHITE,14,0\r\n".getBytes());
      start("-score");
      pair()[0].send("CLOSE");
      String unranked = "<font color=\"red\">unranked</font>";
      // Ranked rows go by win rate: WHITE has 15 wins of 15 games, giving 100.0%; pro 21 of 26
      // gives 80.8%; mid 10 of 20 gives 50.0%. Names are HTML-escaped.
      await(new File(file("jwww"), "OthelloScore_" + host() + ".html"), page -> page.contains(
         row(1, "WHITE", 15, 0, "100.0%") + row(2, "pro", 21, 5, "80.8%") + row(3, "mid", 10, 10, "50.0%")
         + row(unranked, "&lt;x&gt;", 1, 2, "") + row(unranked, "BLACK", 0, 1, "")));
      // a line that does not parse fails the pass, which closes its reader and pauses
      Files.write(scoreFile().toPath(), "\r\n".getBytes(), StandardOpenOption.APPEND);
      await(file("out.txt"), out -> out.contains("StringIndexOutOfBoundsException"));
      // Over half a second, at most one descriptor of the score file may be open in the server
      // process, as listed under /proc.
      for (int i = 0; i < 10; i++, Thread.sleep(50)) {
         int open = 0;
         for (File fd : new File("/proc/" + server.pid() + "/fd").listFiles())
            if (fd.getCanonicalFile().equals(scoreFile().getCanonicalFile())) open++;
         assertTrue(open + " readers open", open <= 1);
      }
      String out = new String(Files.readAllBytes(file("out.txt").toPath()));
      // Two pieces after the split mean the exception was logged exactly once.
      assertEquals(2, out.split("StringIndexOutOfBoundsException").length);
   }

   @Test
   public void aMissingScoreFileIsReportedAndGamesGoOn() throws Exception {
      start("-score");
      String name = scoreFile().getName();
      await(file("out.txt"), out -> out.contains("ERR: Score file does not exist: " + name + "\n")
         && out.contains("$ touch " + name + "\n"));
      pair();
   }
}
