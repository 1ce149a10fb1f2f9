/*
 * Builds an OthelloGameServer in this JVM on two accepted loopback sockets and finds its monitor
 * window among the open frames. The test then plays through real sockets and checks that the
 * window's label and canvas follow the moves and nicknames, and that the window is disposed once a
 * player closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** The monitor window of a game made as OthelloServer.run makes it with -monitor; needs a display. */
public class MonitorTest extends ServerTestBase {
   @Test
   public void theMonitorWindowFollowsTheGame() throws Exception {
      // A backlog of 2 lets both Players connect before accept is called.
      try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
         port = listener.getLocalPort();
         Player black = new Player(), white = new Player();
         // 7 is the game number, which the window title "Game-7 monitor" carries.
         new OthelloGameServer(listener.accept(), listener.accept(), 7, true);
         JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
            .filter(f -> f.getTitle().equals("Game-7 monitor") && f.isShowing()).findFirst()
            .orElseThrow(() -> new AssertionError("no monitor window"));
         JLabel label = null;
         OthelloCanvas canvas = null;
         for (Component c : frame.getContentPane().getComponents()) {
            if (c instanceof JLabel) label = (JLabel) c;
            if (c instanceof OthelloCanvas) canvas = (OthelloCanvas) c;
         }
         assertEquals("BLACK(B:2) - WHITE(W:2)", label.getText());

         for (int i = 0; i < 3; i++) { // START, BOARD and TURN
            black.read();
            white.read();
         }
         white.send("NICK bob");
         white.send("BOARD");
         // Reading this reply shows the server has already handled NICK bob.
         assertEquals(board(), white.read()); // so the name is set
         black.send("NICK alice");
         black.send("PUT 2 4");
         assertEquals(board(2, 4, 1, 3, 4, 1), black.read());
         // B:4 and W:1 count the pieces after BLACK's first move flipped one white piece.
         assertEquals("alice(B:4) - bob(W:1)", label.getText());
         BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
         canvas.paintComponent(image.getGraphics());
         // The sampled points take cells as 30-pixel squares starting at (20, 10) and land
         // mid-cell: for (2,4), x = 20 + 60 + 15 = 95 and y = 10 + 120 + 15 = 145.
         assertEquals(Color.BLACK.getRGB(), image.getRGB(20 + 30 * 2 + 15, 10 + 30 * 4 + 15)); // (2,4) holds 1
         assertEquals(Color.WHITE.getRGB(), image.getRGB(20 + 30 * 4 + 15, 10 + 30 * 3 + 15)); // (4,3) holds -1

         white.send("CLOSE");
         // Polls for up to 10 s for the window to be disposed.
         for (int i = 0; i < 100 && frame.isDisplayable(); i++) Thread.sleep(100);
         assertFalse(frame.isDisplayable());
      }
   }
}
