/*
 * Reads one client's text commands line by line on its own thread and forwards them to the owning
 * OthelloGameServer, replying with "ERROR <code>" where needed; send writes and flushes lines to
 * the same client. The loop stops once close clears alive, and a lost connection ends the game
 * with this player as the loser.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class PlayerThread extends Thread{
   private byte color;
   private BufferedReader br;
   private PrintWriter pw;
   private OthelloGameServer gs;
   private String name="";
   private boolean alive = true;
   private Socket socket;
   PlayerThread(byte color,Socket socket,OthelloGameServer gs){
      this.color = color;
      this.socket = socket;
      // Until the client sends NICK, results and messages use "BLACK" or "WHITE" as the name.
      this.name = (color==OthelloGameServer.BLACK)?"BLACK":"WHITE";
      this.gs=gs;
      try {
         this.br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
         this.pw=new PrintWriter(socket.getOutputStream());
      } catch (IOException e) {
         System.err.println("error: not establish user stream.");
         e.printStackTrace();
      }
      start();
   }
   String getUserName(){
      return name;
   }
   public void run(){
      String s;
      StringTokenizer st;
      while(alive){
         try {
            s = br.readLine();
            if(OthelloServer.debug) System.out.println("Recv from "+name+":"+s);
            // At end of stream readLine returns null, and the tokenizer then throws a
            // NullPointerException, handled below as a lost connection; an empty line has no token
            // and gets ERROR -1.
            st = new StringTokenizer(s," ",false);
            String method = st.nextToken().toUpperCase();
            if(method.equals("SAY")){
               if(s.length()>3)
               gs.sayMessage("<"+name+">:"+s.substring(4));
            }else if(method.equals("PUT")){
               int i = gs.put(s,color);
               // OK and END send nothing more here, because put has already sent the board, turn
               // or end messages.
               if(i==OthelloGameServer.END){
               }else if(i==OthelloGameServer.OK){
               }else{
                  sendError(i);
               }
            }else if(method.equals("BOARD")){
               gs.sendBoard(color);
            }else if(method.equals("NICK")){
               // Only the first word after NICK becomes the name; NICK with no word gets ERROR -1.
               name = st.nextToken();
            }else if(method.equals("CLOSE")){
               gs.errorEndGame(color);
               sendError(OthelloGameServer.NOOPERATION);
            }else{
               //ERROR
               sendError(OthelloGameServer.NOOPERATION);
            }
         } catch(NullPointerException e){
            // connection closed by the client
            gs.errorEndGame(color);
         }catch(NoSuchElementException e){
            sendError(OthelloGameServer.EXCEPTION);
         }catch (IOException e) {
            gs.errorEndGame(color);
         }
      }
   }
   protected void close(){
      // Clearing alive stops the loop after its current pass; closing the socket makes a blocked
      // readLine fail, and the errorEndGame call that follows returns at once because the game has
      // already ended.
      this.alive=false;
      pw.close();
      try{
         this.br.close();
         this.socket.close();
      }catch(IOException e){
         System.err.println("Cannot close (Socket or BuffererdReader): "+e);
      }
   }
   protected void send(String s){
      if(OthelloServer.debug){
         System.out.println("Send to "+name+":"+s);
      }
      pw.println(s);
      pw.flush();
   }
   protected void sendError(int code){
      send("ERROR "+code);
   }
   protected void sendClose(String code){
      send("CLOSE "+code);
      this.close();
   }
}
