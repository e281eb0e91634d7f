/**
 * A position or a move, in 1/256 of a pixel.
 */
public final class Vector2
{

    public final void add(Vector2 v)
    {
        // This changes the vector in place, and the ints wrap on overflow.
        x += v.x;
        y += v.y;
    }

    public final void sub(Vector2 v)
    {
        x -= v.x;
        y -= v.y;
    }

    public final void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int x;
    public int y;
}
