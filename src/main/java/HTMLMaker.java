/*
 * Runs as a background thread, started by its constructor, that every 5 seconds rereads the score
 * file written by OthelloServer, orders players by win rate and rewrites an HTML page under
 * $HOME/jwww named after OthelloServer.hostname. Each pass builds a fresh UserScore list, so
 * nothing carries over between passes except the reader, which the general handler closes. A
 * missing score file ends the thread; any other failure is printed and the pass is retried after 5
 * seconds.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;

class HTMLMaker extends Thread{
   String input = "";
   /**
    * Evaluated when the object is built, so OthelloServer.hostname must already be resolved,
    * giving for example $HOME/jwww/OthelloScore_myhost.html; OthelloServer creates this object
    * only after setting it.
    */
   String output = System.getenv("HOME")+"/jwww/OthelloScore_"+OthelloServer.hostname+".html";
   BufferedReader br;
   ArrayList<UserScore> score;
   public HTMLMaker(String input){
      this.input = input;
      start();
      System.out.println("HTML Score -> "+output);
   }
   // user names come from clients, so they are escaped before going into the page
   private static String escape(String s){
      return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
   }
   public void run(){
      while (true){
         try{
            score = new ArrayList<UserScore>();
            br = new BufferedReader(new FileReader(input));
            String str;
            while ((str = br.readLine())!=null){
               // win and lose are the last two fields; the user name is everything before them
               int loseSep = str.lastIndexOf(',');
               int winSep = str.lastIndexOf(',', loseSep-1);
               // Example: the line "a,b,3,2" gives name "a,b", 3 wins and 2 losses. A line without
               // two commas or with non-numeric counts throws here, so that pass writes no page
               // and the general handler retries later.
               UserScore tmpUS = new UserScore(str.substring(0,winSep),Integer.parseInt(str.substring(winSep+1,loseSep)),Integer.parseInt(str.substring(loseSep+1)));
               score.add(tmpUS);
            }
            br.close();
            int size = score.size();
            // Simple Bubble Sort
            for(int i=0;i<size;i++){
               // Each of size passes swaps neighbours whose rate is strictly lower than the next,
               // leaving descending rate order; equal rates keep their file order.
               for(int j=0;j<size-1;j++){
                  if(score.get(j).rate < score.get(j+1).rate){
                     UserScore tmp = score.get(j);
                     score.set(j,score.get(j+1));
                     score.set(j+1,tmp);
                  }
               }
            }
            int ranking = 1;
            String ranked = "";
            String unranked = "";
            FileWriter fw = new FileWriter(new File(output));
            fw.write("<html>\n<head>\n<meta http-equiv=\"refresh\" content=\"60\">\n <meta charset=\"utf-8\"></head>\n<body>\n"
               +"<h2>Score:"+InetAddress.getLocalHost().getHostName()+"</h2>refresh timer :60 sec<br>"
               +"<table border=1>\n"+"<tr><th>Rank</th><th>Username</th><th>Win</th><th>Lose</th><th>Rate</th></tr>\n");
            for(int i=0;i<size;i++){
               // Players with fewer than 15 games are collected separately and written after every
               // ranked row; for example 10 wins and 5 losses make 15 games and are ranked at
               // 66.7%. Only ranked rows advance the rank number.
               if(score.get(i).win + score.get(i).lose < 15){
                  unranked += "<tr><td><font color=\"red\">unranked</font></td><td>"+escape(score.get(i).username)+"</td><td>"+score.get(i).win+"</td><td>"+score.get(i).lose+"</td><td></td></tr>\n";
               }else{
                  ranked += "<tr><td>"+ranking+"</td><td>"+escape(score.get(i).username)+"</td><td>"+score.get(i).win+"</td><td>"+score.get(i).lose+"</td><td>"+String.format("%.1f",score.get(i).rate)+"%</td></tr>\n";
                  ranking++;
               }
            }
            fw.write(ranked+unranked);
            fw.write("</table>\n</body>\n</html>");
            fw.close();
            // Each pass that does not end the thread ends with a 5 second pause.
            sleep(5000);
         }catch(FileNotFoundException e){
            System.err.println("ERR: Score file does not exist: "+input);
            System.err.println("Run the following.");
            System.err.println("$ touch "+input);
            break;
         }catch(Exception e){
            e.printStackTrace();
            try{
               br.close();
               sleep(5000);
            }catch(Exception ce){}
         }
      }
   }
}
