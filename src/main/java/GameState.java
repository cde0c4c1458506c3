/**
 * The table's shared state: seats, the hand's counters and the blinds, as the Bluetooth messages
 * read and write them.
 */
public final class GameState
{
    public GameState()
    {
        players = new Player2[9];
        boardCards = new Card[5];
    }

    public final Player2 getCurrentPlayer()
    {
        // currentSeat must be 0..8, and the seat may be empty, in which case this returns null.
        return players[currentSeat];
    }

    public final boolean hasPlayer(int seat)
    {
        return players[seat] != null;
    }

    /**
     * A player who left (state 8) is still seated but no longer active.
     */
    public final boolean isActive(int seat)
    {
        return players[seat] != null && players[seat].state != 8;
    }

    /**
     * No hand running: the counters and the board are cleared and the blinds start again from the
     * host's profile.
     */
    public final void reset()
    {
        handState = 0;
        phase = 0;
        step = 0;
        pot = 0;
        currentBet = 0;
        minRaise = 0;
        raiseCount = 0;
        lastBet = 0;
        lastRaise = 0;
        // -1 means no seat, since seats run 0..8.
        lastActor = -1;
        firstActor = -1;
        for(int i = 0; i < boardCards.length; i++)
            boardCards[i] = null;

        // Needs a Game to exist already; the blinds come from its profile.
        int profile[] = Game.getInstance().profile;
        blindLevel = 0;
        smallBlind = profile[Game.PROFILE_SMALL_BLIND];
        bigBlind = profile[Game.PROFILE_BIG_BLIND];
        blindTime = profile[Game.PROFILE_BLIND_TIME];
    }

    public final void resume()
    {
        // Counted from scratch, so calling this again after seats change gives the current counts.
        seatCount = 0;
        activeCount = 0;
        for(int i = 0; i < players.length; i++)
        {
            if(hasPlayer(i))
                seatCount++;
            if(isActive(i))
                activeCount++;
        }
        // Every active player starts the hand in it.
        inHandCount = activeCount;
    }

    public int phase;
    public int step;
    public int activeCount;
    public int inHandCount;
    public int seatCount;
    public int pot;
    public int currentBet;
    public int minRaise;
    public int raiseCount;
    public int lastBet;
    public int lastRaise;
    public int lastActor;
    public int firstActor;
    public int blindTime;
    public int blindLevel;
    public int smallBlind;
    public int bigBlind;
    public int dealerSeat;
    public int currentSeat;
    public int handState;
    public Player2 players[];
    public Card boardCards[];
}
