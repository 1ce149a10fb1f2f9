/*
 * Drives whole games against a server started by ServerTestBase, sending protocol lines from two
 * sockets and checking each reply in order. Every test calls start and then pair, which leaves
 * both players past the opening START, BOARD and TURN lines, so the next read is always the reply
 * to the test's own input. Moves go through play, and results are checked on the sockets, in the
 * score file through assertScores, or in out.txt through await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A game played through the server, and every reply it gives. */
public class GameTest extends ServerTestBase {
   /** From the start these moves leave WHITE with no piece: BLACK 13, WHITE 0. */
   static final int[] WIPE_OUT = {2, 4, 2, 3, 1, 2, 1, 5, 1, 4, 2, 5, 4, 2, 1, 3, 1, 6};

   @Test
   public void pairsTwoPlayersWithTheOpeningBoardAndBlackToMove() throws Exception {
      start();
      pair(); // checks START 1 and START -1, then the opening BOARD and TURN 1 to both
   }

   @Test
   public void aMoveFlipsAndPassesTheTurn() throws Exception {
      start();
      Player[] game = pair();
      // BLACK plays (2,4); board(2, 4, 1, 3, 4, 1) expects that cell and the flipped (3,4) to hold
      // 1, and TURN -1 hands the move to WHITE.
      game[0].send("PUT 2 4");
      for (Player p : game) {
         assertEquals(board(2, 4, 1, 3, 4, 1), p.read());
         assertEquals("TURN -1", p.read());
      }
   }

   @Test
   public void wrongInputGetsItsErrorCode() throws Exception {
      start();
      Player[] game = pair();
      // WHITE moves while BLACK is on turn.
      game[1].send("PUT 2 4");
      assertEquals("ERROR 3", game[1].read());
      String[][] cases = {{"PUT 0 0", "ERROR 2"}, {"PUT a 4", "ERROR 1"}, {"PUT 8 0", "ERROR 1"},
         {"MOVE 2 4", "ERROR 4"}, {"", "ERROR -1"}, {"NICK", "ERROR -1"}};
      for (String[] c : cases) {
         game[0].send(c[0]);
         // Using c[0] as the message names the input whose reply did not match.
         assertEquals(c[0], c[1], game[0].read());
      }
   }

   @Test
   public void aPlayerWithNoMoveIsPassed() throws Exception {
      start();
      Player[] game = pair();
      // Eight moves, the last by WHITE; the TURN -1 expected after it means BLACK had no move and
      // WHITE keeps the turn.
      play(game, 2, 4, 2, 5, 2, 6, 1, 6, 4, 2, 2, 7, 0, 7, 0, 5);
      for (Player p : game) assertEquals("TURN -1", p.read());
   }

   @Test
   public void theGameEndsWhenNeitherCanMoveAndTheScoreIsKept() throws Exception {
      start();
      Player[] game = pair();
      play(game, WIPE_OUT);
      for (Player p : game) {
         assertEquals("END BLACK win.|BLACK:13 WHITE:0", p.read());
         // The null shows the server closed both sockets after END.
         assertNull(p.read());
      }
      // Score lines read name, wins, losses.
      assertScores("BLACK,1,0", "WHITE,0,1");
   }

   @Test
   public void nickNamesTheSpeakerAndTheResult() throws Exception {
      start();
      Player[] game = pair();
      game[0].send("NICK alice");
      game[1].send("NICK bob");
      game[0].send("SAY hello there");
      for (Player p : game) assertEquals("SAY <alice>:hello there", p.read());
      game[1].send("CLOSE");
      for (Player p : game) assertEquals("END alice win.|bob's Connection reset.", p.read());
   }

   @Test
   public void theBoardIsSentAgainOnlyToWhoAsks() throws Exception {
      start();
      Player[] game = pair();
      game[1].send("board");
      game[1].send("SAY x");
      // Only WHITE asked, so its BOARD comes before the SAY both players receive, and BLACK's
      // first line is the SAY; lowercase "board" is accepted.
      assertEquals(board(), game[1].read());
      for (Player p : game) assertEquals("SAY <WHITE>:x", p.read());
   }

   @Test
   public void closingOrDroppingLosesTheGame() throws Exception {
      start();
      Player[] game = pair();
      game[0].send("CLOSE");
      for (Player p : game) {
         assertEquals("END WHITE win.|BLACK's Connection reset.", p.read());
         assertEquals("CLOSE BLACK's Connection reset.", p.read());
      }
      assertScores("BLACK,0,1", "WHITE,1,0");
      // A second game on the same server, where WHITE's socket drops without CLOSE; the scores add
      // on to those of the first game.
      game = pair();
      game[1].socket.close();
      assertEquals("END BLACK win.|WHITE's Connection reset.", game[0].read());
      assertEquals("CLOSE WHITE's Connection reset.", game[0].read());
      assertScores("BLACK,1,1", "WHITE,1,1");
   }

   @Test
   public void thePlayerOnTurnLosesOnTimeout() throws Exception {
      start("-timeout", "1");
      Player[] game = pair();
      // With -timeout 1, BLACK is on turn from the start, sends nothing and loses.
      for (Player p : game) assertEquals("END WHITE win.|BLACK:time exceed.", p.read());
      assertScores("BLACK,0,1", "WHITE,1,0");
   }

   @Test
   public void debugLogsTrafficAndTheBoard() throws Exception {
      start("-debug");
      Player[] game = pair();
      game[0].send("PUT 2 4");
      // Waiting for WHITE's copy of the board makes sure the move was relayed before the log is
      // searched.
      game[1].read();
      await(file("out.txt"), out -> out.contains("Recv from BLACK:PUT 2 4\n")
         && out.contains("Send to WHITE:" + board(2, 4, 1, 3, 4, 1) + "\n")
         && out.contains("\n|  |  |  |\u25cf|\u25cf|  |  |  |\n"));
   }
}
