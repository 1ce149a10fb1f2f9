/*
 * Swing panel that paints the board array passed to it as a green 8x8 grid of 30-pixel cells
 * offset by (20,10), with a disc for each cell holding BLACK or WHITE. It keeps a reference to the
 * array, so setCanvas plus repaint shows the current position.
 */
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

class OthelloCanvas extends JPanel{
   private static final int startx = 20;
   private static final int starty = 10;
   private static final int gap = 30;
   private int board[][];
   OthelloCanvas(int[][] b){
      this.board = b;
   }
   void setCanvas(int[][]b){
      this.board = b;
      repaint();
   }
   public void paintComponent(Graphics g){
      g.setColor(new Color(0,180,0));
      g.fillRect(startx,starty,gap*8,gap*8);
      g.setColor(Color.BLACK);
      for (int i=0;i<9;i++){
         g.drawLine(startx, starty+gap*i,startx+gap*8,starty+gap*i);
         g.drawLine(startx+gap*i, starty, startx+gap*i,starty+gap*8);
      }
      for(int i=0;i<8;i++){
         for(int j=0;j<8;j++){
            if(this.board[i][j] == OthelloGameServer.BLACK){
               g.setColor(Color.BLACK);
               // The first index is drawn as the column and the second as the row.
               g.fillOval(startx+gap*i, starty+gap*j, gap, gap);
            }else if(this.board[i][j] == OthelloGameServer.WHITE){
               g.setColor(Color.WHITE);
               g.fillOval(startx+gap*i, starty+gap*j, gap, gap);
            }
         }
      }
   }
}
