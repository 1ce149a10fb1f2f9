/*
 * Runs one game between two connected sockets: the constructor sets up the board, creates a
 * PlayerThread per side that reads that client's commands and calls back into put, sendBoard,
 * sayMessage or the end methods, then sends START, BOARD and TURN to both. Black is 1 and white
 * -1, so negating a value gives the opponent. The board array is shared with the optional monitor
 * canvas. When a timeout is configured, this object's own thread watches the clock, and endFlag
 * inside the synchronized end methods lets only the first ending report a result and update
 * scores.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;

class OthelloGameServer extends Thread{
   static final byte BLACK=1;
   static final byte WHITE=-1;
   static final byte EMPTY=0;
   /**
    * Codes returned by put and sent to a client as "ERROR <code>"; OK and END produce no error
    * message.
    */
   static final int EXCEPTION=-1;
   static final int OK=0;
   static final int PARSEERROR=1;
   static final int PUTERROR=2;
   static final int NOTYOURTURN=3;
   static final int NOOPERATION=4;
   static final int END=5;

   private int[][] board;
   private PlayerThread p1;
   private PlayerThread p2;
   private byte turn;
   private JFrame frame;
   private OthelloCanvas oc;
   private JLabel label;
   private boolean view;
   private int game_num;      // Game number
   private boolean endFlag;   // end flag
   private Socket black,white; // client socket
   /**
    * turn_date is reset by each sendTurn, and run compares it with the current time to measure the
    * current player's thinking time.
    */
   private Date turn_date,tmp_date;
   public OthelloGameServer(Socket black,Socket white,int game_num,boolean view){
      int i;
      this.view = view;
      this.black = black;
      this.white = white;
      this.game_num = game_num;
      this.endFlag = false;
      board = new int[8][8];
      for(i=0;i<64;i++){
         board[i/8][i%8] = EMPTY;
      }
      board[3][3] = BLACK;
      board[4][4] = BLACK;
      board[4][3] = WHITE;
      board[3][4] = WHITE;
      if(OthelloServer.debug) printBoard();
      turn = BLACK;
      System.out.println("Game-"+this.game_num+" Start.");
      if(view){
         oc = new OthelloCanvas(board);
         frame = new JFrame();
         frame.setSize(310,320);
         frame.add(oc,BorderLayout.CENTER);
         frame.setLocationByPlatform(true);
         label = new JLabel();
         frame.setTitle("Game-"+this.game_num+" monitor");
         frame.add(label,BorderLayout.SOUTH);
         frame.setVisible(true);
      }
      p1 = new PlayerThread(BLACK,black,this);
      p2 = new PlayerThread(WHITE,white,this);
      p1.send("START 1");
      p2.send("START -1");
      sendBoard();
      sendTurn();
      // Without a timeout no watchdog thread runs, and a game ends only through endGame or
      // errorEndGame.
      if(OthelloServer.timeout != 0) start();
   }
   public void run(){
      turn_date = new Date();
      try{
         while (true){
            sleep(1000);
            tmp_date = new Date();
            // Polls once a second, so a 10-second limit fires between about 10 and 11 seconds
            // after the last TURN message, and the player whose turn it is loses. After a normal
            // ending the loop keeps going until the limit passes; timeoutEndGame then returns at
            // once because endFlag is set.
            if(tmp_date.getTime()-turn_date.getTime() > (OthelloServer.timeout)*1000){
               break;
            }
         }
         timeoutEndGame(turn);
      }catch(Exception e){
         e.printStackTrace();
      }
      p1.close();
      p2.close();
   }
   void setLabel(){
      if(view && label != null){
         label.setHorizontalAlignment(JLabel.CENTER);
         label.setFont(new Font("Arial",Font.PLAIN,16));
         label.setText(p1.getUserName()+"(B:"+this.countPiece(BLACK)+")"+" - "+p2.getUserName()+"(W:"+this.countPiece(WHITE)+")");
      }
   }
   private String boardString(){
      String tmp="";
      for(int i=0;i<8;i++){
         for(int j=0;j<8;j++){
            // Row-major: 64 values from board[0][0] to board[7][7], each 1, -1 or 0 followed by a
            // space.
            tmp += board[i][j]+" ";
         }
      }
      return tmp;
   }
   protected void sendBoard(){
      if(view){
         this.oc.setCanvas(board);
         setLabel();
      }
      try{
         sleep(300);
      }catch(Exception e){}
      p1.send("BOARD "+ boardString());
      p2.send("BOARD "+ boardString());
   }
   protected void sendBoard(byte player){
      ((player==BLACK)?p1:p2).send("BOARD "+ boardString());
   }
   protected void sayMessage(String msg){
      p1.send("SAY "+msg);
      p2.send("SAY "+msg);
   }
   protected void sendTurn(){
      p1.send("TURN "+turn);
      p2.send("TURN "+turn);
      turn_date= new Date();
   }
   protected void sendEnd(String msg){
      p1.send("END "+msg);
      p2.send("END "+msg);
   }
   private boolean canPut(byte mycolor){
      for(int i=0;i<8;i++){
         for(int j=0;j<8;j++){
            if(canPut(i,j,mycolor)) return true;
         }
      }
      return false;
   }
   /**
    * A square is legal when it is empty and, in some direction, an adjacent opponent disc is
    * followed by further discs that reach one of the player's own before an empty cell or the
    * edge.
    */
   private boolean canPut(int x,int y,byte mycolor){
      if(board[x][y] != EMPTY) return false;
      for(int i=x-1;i<=x+1;i++){
         if(i<0||i>7)continue;
         for(int j=y-1;j<=y+1;j++){
            if(j<0||j>7)continue;
            if(i==x&&j==y)continue;
            if(board[i][j] == mycolor*-1){
               int px,py;
               px=i-(x-i);
               py=j-(y-j);
               while(px>=0&&py>=0&&px<8&&py<8&&board[px][py]!=EMPTY){
                  if(board[px][py] == mycolor){
                     return true;
                  }
                  px=px-(x-i);
                  py=py-(y-j);
               }
            }
         }
      }
      return false;
   }
   private void putPiece(int x,int y,byte mycolor){
      // mycolor = BLACK OR WHITE
      board[x][y] = mycolor;
      for(int i=x-1;i<=x+1;i++){
         if(i<0||i>7)continue;
         for(int j=y-1;j<=y+1;j++){
            if(j<0||j>7)continue;
            if(i==x&&j==y)continue;
            if(board[i][j] == mycolor*-1){
               int px,py;
               int count = 1;
               // (i-x, j-y) is the direction step, and count is how many opponent discs lie
               // between the placed disc and px. Example: black placed at (2,3) with white at
               // (3,3) and black at (4,3) finds its own colour at px=4 with count 1, steps back
               // with diffx -1 and flips (3,3).
               px=i-(x-i);
               py=j-(y-j);
               while(px>=0&&py>=0&&px<8&&py<8&&board[px][py]!=EMPTY){
                  if(board[px][py] == mycolor){
                     // diffx and diffy point from the closing own disc back toward (x,y), so the
                     // loop flips exactly the count cells in between.
                     int diffx = (px<x)?1:((px>x)?-1:0);
                     int diffy = (py<y)?1:((py>y)?-1:0);
                     for(int k=0;k<count;k++){
                        px += diffx;
                        py += diffy;
                        board[px][py] = mycolor;
                     }
                     break;
                  }
                  px=px-(x-i);
                  py=py-(y-j);
                  count ++;
               }
            }
         }
      }
   }
   protected int put(String input,byte mycolor){
      //"PUT x y"
      if(turn != mycolor) return NOTYOURTURN;
      try{
         StringTokenizer st = new StringTokenizer(input," ",false);
         st.nextToken();
         int x,y;
         x = Integer.parseInt(st.nextToken());
         y = Integer.parseInt(st.nextToken());
         if(canPut(x,y,mycolor)){
            putPiece(x,y,mycolor);
            sendBoard();
            // The move passes to the opponent; if the opponent has no legal square but the mover
            // does, the turn flips back so the mover plays again, and if neither can move the game
            // ends.
            turn *= -1;
            if(!canPut(turn)){
               if(!canPut((byte)(turn*-1))){
                  endGame();
                  if(OthelloServer.debug) printBoard();
                  return END;
               }
               turn*=-1;
            }
            sendTurn();
            if(OthelloServer.debug) printBoard();
            return OK;
         }else{
            return PUTERROR;
         }
      }catch(Exception e){
         return PARSEERROR;
      }
   }
   private int countPiece(byte color){
      int count = 0;
      for(int i=0;i<8;i++){
         for(int j=0;j<8;j++){
            if(board[i][j]==color)count++;
         }
      }
      return count;
   }
   synchronized void endGame(){
      // A draw updates no score; a decided game records one win and one loss by user name.
      if(endFlag) return;
      int blackPiece = countPiece(BLACK);
      int whitePiece = countPiece(WHITE);
      String result = p1.getUserName()+":"+blackPiece+" "+p2.getUserName()+":"+whitePiece;
      if(blackPiece == whitePiece){
         sendEnd("DRAW Game. "+result);
         System.out.println("Game-"+game_num+":End Game: Draw. "+result);
      }else{
         String winner = blackPiece > whitePiece?p1.getUserName():p2.getUserName();
         String loser = blackPiece < whitePiece?p1.getUserName():p2.getUserName();
         sendEnd(winner+" win.|"+result);
         System.out.println("Game-"+game_num+":End Game: "+winner+" win. |"+result);
         OthelloServer.setScore(winner,loser);
      }
      endFlag = true;
      // frameDispose waits 4 seconds while this lock is held before closing the window, so the
      // sockets are closed only afterwards.
      frameDispose();
      p1.close();
      p2.close();
   }
   synchronized void timeoutEndGame(byte color){
      if(endFlag) return;
      endFlag = true;
      // The player whose turn it was when time ran out is recorded as the loser.
      String timeout = (color==BLACK)?p1.getUserName():p2.getUserName();
      String winner = (color==BLACK)?p2.getUserName():p1.getUserName();
      System.out.println("Game-"+game_num+":End Game "+timeout+" time exceed.");
      sendEnd(winner+" win.|"+timeout+":time exceed.");
      OthelloServer.setScore(winner,timeout);
      p1.close();
      p2.close();
      frameDispose();
   }

   synchronized void errorEndGame(byte color){
      if(endFlag) return;
      endFlag = true;
      // The colour passed in is the side whose connection failed or who sent CLOSE, and that
      // player loses.
      String penalty = (color==BLACK)?p1.getUserName():p2.getUserName();
      String winner = (color==BLACK)?p2.getUserName():p1.getUserName();
      sendEnd(winner+" win.|"+penalty+"'s Connection reset.");
      p1.sendClose(penalty+"'s Connection reset.");
      p2.sendClose(penalty+"'s Connection reset.");
      System.out.println("Game-"+game_num+":End Game "+penalty+"'s connection reset.");
      OthelloServer.setScore(winner,penalty);
      p1.close();
      p2.close();
      frameDispose();
   }

   private synchronized void frameDispose(){
      if(view && frame != null && frame.isShowing()){
         System.out.println("Monitor Window (Game-"+game_num+") closing..");
         try{
            sleep(4000);
         }catch(InterruptedException e){
            System.err.println(e);
         }
         frame.dispose();
      }
      frame = null;
   }
   /**
    * Here the first index is printed as the row, while the monitor canvas draws it as the column.
    */
   private void printBoard(){
      System.out.println("-------------------------");
      for(int i=0;i<8;i++){
         System.out.print("|");
         for(int j=0;j<8;j++){
            if(board[i][j] == EMPTY){
               System.out.print("  |");
            }else if(board[i][j]==BLACK){
               System.out.print("\u25cf|");
            }else{
               System.out.print("\u25cb|");
            }
         }
         System.out.println();
         System.out.println("-------------------------");
      }
   }
}
