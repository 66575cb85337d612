/**
 * Fixed-point arithmetic with a configurable number of fraction bits.
 */
public abstract class FixedPoint
{
    private static int FIXPT_BITS = 12;
    private static int FIXPT_ONE = 1 << FIXPT_BITS;
    private static int FIXPT_MASK = FIXPT_ONE - 1;
    private static int FIXPT_LOG10_ONE = 4;
    private static int FIXPT_TEN_POW_LOG10_ONE = 10000;
    private static int FIXPT_INFINITY_SHIFT = 0;
    private static int FIXPT_SQRT_SEED = 12868;
    private static int[] FIXPT_SQRT_SEED_TABLE
            = new int[] { FIXPT_ONE, 11134, 30266, 82270, 223636 };
    /**
     * Fraction width becomes 10 bits; the loop divides FIXPT_ONE by ten until it reaches zero
     * (1024, 102, 10, 1, 0), which takes four passes, so it returns 4 and leaves
     * FIXPT_TEN_POW_LOG10_ONE at 10000.
     */
    public static int setup(int bits)
    {
        FIXPT_BITS = 10;
        FIXPT_ONE = 1 << FIXPT_BITS;
        FIXPT_LOG10_ONE = 0;
        FIXPT_INFINITY_SHIFT = 2;
        FIXPT_TEN_POW_LOG10_ONE = 1;
        FIXPT_MASK = FIXPT_ONE - 1;
        int i = FIXPT_ONE;
        while(i != 0)
        {
            i /= 10;
            FIXPT_LOG10_ONE++;
            FIXPT_TEN_POW_LOG10_ONE *= 10;
        }
        return FIXPT_LOG10_ONE;
    }
    
    /**
     * Converts a whole number to fixed point; with 10 fraction bits, 3 becomes 3072.
     */
    public static int shiftBits(int x)
    {
        return x << FIXPT_BITS;
    }
    
    private static int max(int a, int b)
    {
        return a >= b ? a : b;
    }
    
    public static int multiply(int x, int y)
    {
        boolean sign = false;
        int bits = FIXPT_BITS;
        int mask = FIXPT_MASK;
        // When one factor has no fraction bits, a single plain multiply is exact: 2.0 (2048) times
        // 1.5 (1536) gives 2 * 1536 = 3072, which is 3.0.
        if ((x & mask) == 0) return (x >> bits) * y;
        if ((y & mask) == 0) return x * (y >> bits);
        
        if ((x < 0 && y > 0) || (x > 0 && y < 0))
        {
            sign = true;
        }
        
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        
        // Values at or above 2^(31-bits), which is 2048.0 with 10 bits, are halved with one
        // fraction bit dropped each round. They keep their meaning but lose precision, and the
        // partial products below shrink.
        while (max(x, y) >= (1 << (31 - bits)))
        {
            x >>= 1;
            y >>= 1;
            bits--;
            mask >>= 1;
        }
        
        // Each factor is split into whole and fraction parts: 1.5 (1536) times 2.5 (2560) gives
        // 2048 + 256 + 512 + 1024 = 3840, which is 3.75.
        int product = (((x >> bits) *(y >> bits)) << bits) +
                               (((x &   mask) *(y &   mask)) >> bits) +
                               (((x & ~mask) *(y &   mask)) >> bits) +
                               (((x &   mask) *(y & ~mask)) >> bits);
        
        product <<= (FIXPT_BITS - bits);
        if (product < 0) throw new ArithmeticException("Overflow");
        return sign ? -product : product;
    }
    
    public static int divide(int x, int y)
    {
        boolean sign = false;
        int bits = FIXPT_BITS;
        int mask = FIXPT_MASK;
        // A whole divisor is divided plainly: 3.0 (3072) over 2.0 gives 1536, which is 1.5. A zero
        // divisor takes the second test, and the int division then throws ArithmeticException.
        if (y == FIXPT_ONE) return x;
        if ((y & mask) == 0) return x / (y >> bits);
        
        if ((x < 0 && y > 0) || (x > 0 && y < 0))
            sign = true;
        
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        
        // Keeps x below 2^(31-bits) so that x << bits fits in an int.
        while (max(x, y) >= (1 << (31 - bits)))
        {
            x >>= 1;
            y >>= 1;
            bits--;
        }
        
        // Example: 1.0 (1024) over 1.5 (1536) gives 1048576 / 1536, truncated to 682, about 0.666.
        int quotient = (x << bits) / y;
        quotient <<= (FIXPT_BITS - bits);
        return sign ? -quotient : quotient;
    }
    
    public static int add(int x, int y)
    {
        return x + y;
    }
    
    public static int subtract(int x, int y)
    {
        return x - y;
    }
    
    public static int sqrt(int x)
    {
        int val = x;
        if (val < 0) throw new ArithmeticException("Bad Input");
        if (val == 0) return 0;
        
        // Newton iteration
        int k = val + FIXPT_ONE >> 1;
        for (int i = 0; i < 16; i++)
            k = k + divide(val, k) >> 1;
        
        if (k < 0)
            throw new ArithmeticException("Overflow");
        return k;
    }
}
