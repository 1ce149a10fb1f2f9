/**
 * Win and loss counts for one user name, with rate kept as the win percentage and recomputed on
 * every change: 3 wins and 1 loss give 75.0, and zero games leave it at 0.0.
 */
class UserScore{
    String username="";
    int win;
    int lose;
    double rate=0.0;
    public UserScore(String name,int win,int lose){
        this.username = name;
        this.win=win;
        this.lose=lose;
        if(this.win+this.lose!=0) rate = (double)this.win*100/(this.win+this.lose);
    }
    public void winInc(){
        this.win++;
        if(win+lose != 0) rate = (double)this.win*100/(this.win+this.lose);
    }
    public void loseInc(){
        this.lose++;
        if(win+lose != 0) rate = (double)this.win*100/(this.win+this.lose);
    }
    public int gameNum(){
        return this.win+this.lose;
    }
}
