/*
 * Entry point and lobby: main reads the port and flags into static fields, then the constructor
 * opens the server socket, loads scores, optionally starts HTMLMaker and accepts clients into
 * userlist forever. The same object's thread pairs two waiting sockets at random every half second
 * and hands them to a new OthelloGameServer. Finished games call setScore, which updates the
 * shared name-to-UserScore map and rewrites the score file that HTMLMaker reads.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OthelloServer extends Thread{
    private final static String version = "1.16";
    public static boolean debug=false; // flag
    public static int timeout=0;
    private Socket soc;
    private ServerSocket ss;
    private static boolean view = false; // flag
    private static boolean html = false; // flag
    private static String score_file="score.txt";
    public static String hostname="Unknown";

    /**
     * Sockets waiting for an opponent; the pairing thread holds the list's own lock so its size
     * check and both removals happen together.
     */
    private final static List<Socket> userlist = 
        Collections.synchronizedList(new ArrayList<Socket>());
    /**
     * Keyed by the name each client gives with NICK, so two clients using the same name share one
     * record.
     */
    private final static Map<String,UserScore> score = 
        Collections.synchronizedMap(new HashMap<String,UserScore>());
    public OthelloServer(int port){
        System.out.println("Othello Server ver "+version+" start: (tcp port:"+port+")");
        if(view) System.out.println("Monitor mode: ON");
        if(debug) System.out.println("Debug mode: ON");
        try {
            ss = new ServerSocket(port);
            // Keeps the part before the first dot, so "host.example.org" becomes "host"; this name
            // sets both the score file and the HTML file names, so it is set before readScore and
            // HTMLMaker run.
            hostname = InetAddress.getLocalHost().getHostName().split("\\.",0)[0];
            if(debug) System.out.println("Host: "+hostname);
            score_file = "score_"+hostname+".txt";
        } catch (IOException e) {
            System.err.println("error: cannot server start.");
            e.printStackTrace();
        }
        // The constructor never returns, because the accept loop below runs forever.
        this.start();
        readScore();
        if(html){
            // keep an html score page up to date
            System.out.println("HTML Score : ON");
            new HTMLMaker(score_file);
        }
        while(true){
            try{
                soc=ss.accept(); 
                System.out.println("Connect from: "+soc.getInetAddress().getHostName());
                userlist.add(soc);

            }catch (IOException e) {
                e.printStackTrace();
            }finally{
                soc = null;
            }  
        }
    }
    public void run(){
        int i=0;
        while(true){
            try{
                sleep(500);
                synchronized(userlist){
                    if(userlist.size() > 1){
                        // Each remove takes a random index among the sockets still queued, and at
                        // most one pair is made per half-second tick. The game's constructor runs
                        // here with the list lock held, including its 300 ms pause before sending
                        // the board.
                        new OthelloGameServer(userlist.remove((int)(Math.random()*userlist.size())),userlist.remove((int)(Math.random()*userlist.size())),i,view);
                        i++;
                    }
                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
    public static void setScore(String winner,String loser){
        System.out.println(winner +","+loser);
        // The synchronized map alone does not make get-then-put one step, so the block holds its
        // lock across both lookups and inserts.
        synchronized (score){
            UserScore tmpUS = score.get(winner);
            if(tmpUS == null){
                tmpUS = new UserScore(winner,0,0);
                score.put(winner,tmpUS);
            }
            tmpUS.winInc();
            tmpUS = score.get(loser);
            if (tmpUS == null){
                tmpUS = new UserScore(loser,0,0);
                score.put(loser,tmpUS);
            }
            tmpUS.loseInc();
        }
        // The whole file is rewritten after every recorded result.
        writeScore();
    }
    public static void readScore(){
        synchronized (score){
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(score_file));
                System.out.println("Reading Score File....."+score_file);
                String s;
                while((s = br.readLine())!=null){
                    // win and lose are the last two fields; the user name is everything before them
                    int loseSep = s.lastIndexOf(',');
                    // For "a,b,3,2" the name is "a,b" with 3 wins and 2 losses; a line with no
                    // comma leaves both indexes at -1, and substring throws into the handler
                    // below.
                    int winSep = s.lastIndexOf(',', loseSep-1);
                    try{
                        String name = s.substring(0,winSep);
                        UserScore tmpUS = new UserScore(name,Integer.parseInt(s.substring(winSep+1,loseSep)),Integer.parseInt(s.substring(loseSep+1)));
                        score.put(name,tmpUS);
                    }catch(RuntimeException e){
                        // a line that does not parse, such as a blank one, is skipped
                        e.printStackTrace();
                    }
                }
                br.close();
            } catch(FileNotFoundException e){
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void writeScore(){
        synchronized (score){
            try {
                FileWriter fw = new FileWriter(new File(score_file));
                for(String key : score.keySet()){
                    // Writes one name,win,lose line per user, ended by CRLF, in the map's
                    // iteration order; readScore and HTMLMaker parse it back.
                    fw.write(key+","+score.get(key).win+","+score.get(key).lose+"\r\n");
                }
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void main(String[] args){
        // Default port 25033. A numeric first argument is taken as the port, and later flags may
        // override it; a non-numeric or missing value falls back to 25033.
        int port=25033;
        if(args.length >0){
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                port = 25033;
            }
        }
        // Flags that take a value skip it with i++, so "-port 9000 -timeout 30" sets both;
        // unrecognised words are ignored.
        for(int i=0;i<args.length;i++){
            if(args[i].equals("-port")){
                try {
                    port = Integer.parseInt(args[i+1]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    port = 25033;
                }
                i++;
            }else if(args[i].equals("-score")){
                html=true;
            }else if(args[i].equals("-monitor")){
                view=true;
            }else if(args[i].equals("-debug")){
                debug=true;
            }else if(args[i].equals("-timeout")){
                try {
                    // Seconds per turn; 0, or a non-numeric or missing value, disables the timeout.
                    timeout = Integer.parseInt(args[i+1]);
                    System.out.println("Set Timeout: "+timeout+" sec");
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    timeout = 0;
                }
                i++;
            }
        }
        new OthelloServer(port);
    }
}
