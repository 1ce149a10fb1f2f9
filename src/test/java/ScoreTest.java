import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The score file and the HTML ranking page kept with -score. */
public class ScoreTest extends ServerTestBase {
   @Test
   public void scoresAreReadAtStartAndAddedTo() throws Exception {
      Files.write(scoreFile().toPath(), "a,b,3,2\r\nBLACK,4,1\r\nWHITE,2,2\r\n".getBytes());
      start("-score");
      await(file("out.txt"), out -> out.contains("Reading Score File....."));
      pair()[0].send("CLOSE");
      assertScores("a,b,3,2", "BLACK,4,2", "WHITE,3,2");
   }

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
      await(new File(file("jwww"), "OthelloScore_" + host() + ".html"), page -> page.contains(
         row(1, "WHITE", 15, 0, "100.0%") + row(2, "pro", 21, 5, "80.8%") + row(3, "mid", 10, 10, "50.0%")
         + row(unranked, "&lt;x&gt;", 1, 2, "") + row(unranked, "BLACK", 0, 1, "")));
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
