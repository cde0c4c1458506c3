/**
 * One playing card as the protocol carries it: two bytes, given back unchanged by toBytes.
 */
public final class Card
{
    public Card(byte rankIN, byte suitIN)
    {
        rank = rankIN;
        suit = suitIN;
    }

    public final byte[] toBytes()
    {
        // A new array on every call, so a caller may change it without changing the card.
        return new byte[] {
            rank, suit
        };
    }

    public byte rank;
    public byte suit;
}
