package app.raster;

public class FixedMath {
    public static final boolean featureSin = false;
    
    public static final boolean featureWz = false;
    
    public static final boolean featureXz = false;
    
    public static final boolean featureYz = false;
    
    public static final boolean featureIc = false;
    
    public static final boolean featureZc = false;
    
    public static final boolean featureCc = false;
    
    public static final boolean featureBc = true;
    
    public static final boolean featureDc = false;
    
    public static final boolean featureFc = false;
    
    public static final boolean featureJc = false;
    
    public static final boolean featureSc = false;
    
    public static final boolean featureAc = false;
    
    public static final boolean featureEc = false;
    
    public static final boolean featureGc = false;
    
    public static final boolean featureHc = false;
    
    public static final boolean featureKc = false;
    
    public static final boolean featureLc = true;
    
    public static final boolean featureMc = false;
    
    public static final boolean featureNc = true;
    
    public static final boolean featureOc = true;
    
    static final boolean featurePc = true;
    
    static final boolean featureQc = false;
    
    public static final boolean featureRc = false;

    public static final int FIXED_SHIFT = 15;
    public static final int DOUBLE_SHIFT = FIXED_SHIFT + FIXED_SHIFT;
    public static final int FIXED_ONE = 1 << FIXED_SHIFT; // 32768, Fixed-point representation of 1.0
    public static final int FIXED_MASK = FIXED_ONE - 1; // 0x7FFF, mask for fractional bits
    public static final int BIT_30 = 1 << DOUBLE_SHIFT; // 0x40000000, bit 30 (used in reciprocal normalization)
    public static final int SPAN_91 = 91;
    public static final int QUARTER_ONE = FIXED_ONE >> 2; // 8192, 0.25 in fixed-point
    public static final int HALF_ONE = FIXED_ONE >> 1; // 16384, 0.5 in fixed-point
    public static final int UNIT_ONE = FIXED_ONE; // 32768, 1.0 in fixed-point
    public static final int HASH_A = 102943;
    public static final int UNIT_TWO = FIXED_ONE; // 32768, second unit constant
    public static final int HASH_B = FIXED_ONE * 12; // 393216
    public static final int SIXTY_FOUR = 64;
    public static final int HASH_C = 402653;
    
    static final int UNIT_THREE = FIXED_ONE;  // 32768, 1.0 in fixed-point
    
    protected static final boolean featureA = false;
    protected static final boolean featureE = false;
    protected static final boolean featureG = false;
    public static final boolean featureH = false;
    public static final int INT_MAX = 2147483647;
    public static final int ALPHA_MASK = -16777216;
    public static final int ZERO = 0;
    public static final int MINUS_ONE = -1;
    public static final char SOH = '\u0001';
    public static final char STX = '\u0002';
    public static final char ETX = '\u0003';
    public static final char EOT = '\u0004';
    public static final char ENQ = '\u0005';
    public static final char ACK = '\u0006';
    public static final char BEL = '\u0007';
    public static final int BS = 8;
    public static final char LF = '\n';
    static final int QUAD_VALUE = 4;
    
    static final boolean FEATURE_IB = false;
    
    public static int allocationBudget;
    public static int[] sharedIntBuffer;
    static final int SEED_A = 19898;
    static final int SEED_B = 16;
    static final int SEED_C = 18;
    static final int BIT_18 = 0x40000;  // 262144
    static final int[] reciprocalTable = new int[] {32768, 19344, 10220, 5188, 2604, 1303, 651, 325, 162, 81, 40, 20, 10, 5, 2, 1};
    private static final int SEED_LENGTH = 54;
    static byte[] randomState;
    static int randomIndexA;
    static int randomIndexB;
    static final int SEED_D = 23349;
    static final int SEED_E = -27861;
    public static short[] sineTable;

    static final void spendBudget(int i) {
        allocationBudget -= i;
    }

    static final byte[] allocBytes(int i) {
        spendBudget(i);
        return new byte[i];
    }

    static final short[] allocShorts(int i) {
        spendBudget(i << 1);
        return new short[i];
    }

    static final int[] allocInts(int i) {
        spendBudget(i << 2);
        return new int[i];
    }

    public static final int blendColor(int i, int j, int k) {
        if(i == j)
            return i;
        int i1 = i >> 16 & 0xff;
        int j1 = i >> 8 & 0xff;
        int k1 = i & 0xff;
        int l1 = -16777216 + (i1 + ((((j >> 16 & 0xff) - i1) * k) >> FIXED_SHIFT) << 16);
        l1 += j1 + ((((j >> 8 & 0xff) - j1) * k) >> FIXED_SHIFT) << 8;
        return l1 + (k1 + ((((j & 0xff) - k1) * k) >> FIXED_SHIFT));
    }

    public static final void accountArray(int[] array) {
        allocationBudget += array.length << 2;
    }

    public static final void debugPrint(String run) {}

    public final int inverseSine(int i) {
        boolean flag = i < 0;
        if(flag)
            i = -i;
        if(i >= UNIT_ONE)
            if(flag)
                return -QUARTER_ONE;
            else
                return QUARTER_ONE;
        int k = (short)i;
        // binary search in the sine table
        short[] table = sineTable;
        int l = 0;
        int i1 = table.length - 1;
        do {
            if(i1 <= l)
                break;
            int j1 = l + i1 >> 1;
            int k1 = k - table[j1];
            if(k1 < 0)
                i1 = j1 - 1;
            else
            if(k1 > 0)
                l = j1 + 1;
            else
            {
                if(flag)
                    return -j1;
                else
                    return j1;
            }
        } while(true);
        if(flag)
            return -l;
        else
            return l;
    }

    public final int angleOf(int i, int j) {
        int k = integerSqrt((((long) j * (long) j) + ((long) i * (long) i)) >> FIXED_SHIFT);
        if(k == 0)
            return 0;
        int l = divideFixed(i, k);
        int i1 = inverseSine(l);
        if(j < 0) {
            if(i1 >= 0)
            	i1 = HALF_ONE - i1;
            else
            	i1 = -HALF_ONE - i1;
        }
        return i1;
    }

    public static final int cosineLookup(int i) {
        return sineLookup(i + QUARTER_ONE);
    }

    public static final int vectorLength(int i, int j) {
        return integerSqrt((i * (long) i + j * (long) j) >> FIXED_SHIFT);
    }

    public static final int divideFixed(int i, int j) {
        return (int)((long)((long) i << FIXED_SHIFT) / (long)j);
    }

    public static final int reciprocal(int i) {
        return BIT_30 / i;
    }

    public static final int reciprocalLong(int i) {
        return (int)((1L << (DOUBLE_SHIFT + FIXED_SHIFT)) / (long)i);
    }

    public static final void reserved() {}

    public static final long multiplyLong(int i, int j) {
        return (long)i * (long)j;
    }

    public static final int toInt(long l) {
        return (int)l;
    }

    public static final int fixedMultiply(int i, int j) {
        return (int)(((long)i * (long)j) >> FIXED_SHIFT);
    }

    public static final int nextRandom() {
        // lagged additive generator over 54 bytes, warmed up a clock-dependent number of steps
        if(randomState == null)
        {
        	randomState = new byte[SEED_LENGTH];
            int i = 53;
            for(int j = 0; j < SEED_LENGTH; j++)
            {
            	i += 21;
                randomState[j] = (byte)i;
            }
    
            randomIndexA = 23;
            randomIndexB = SEED_LENGTH;
            int k = SEED_LENGTH + (int)(System.currentTimeMillis() & 31);
            for(; k-- > 0; nextRandom());
        }
        
        randomIndexA = randomIndexA != 0 ? randomIndexA - 1 : 53;
        randomIndexB = randomIndexB != 0 ? randomIndexB - 1 : 53;
        randomState[randomIndexB] += randomState[randomIndexA];
        return (randomState[randomIndexB] & 0xff) << 7;
    }

    public static final int randomRange(int i, int j) {
        return fixedMultiply(nextRandom(), (j - i) + 1) + i;
    }

    public static final int sineLookup(int i) {
        int j = i & FIXED_MASK >> 2;
        if((i & QUARTER_ONE) != 0)
            j = QUARTER_ONE - j;
        int k = sineTable[j];
        if((i & HALF_ONE) != 0)
            k = -k;
        return k;
    }

    public static final void initSineTable() {
        short[] table = allocShorts(QUARTER_ONE+1);
        boolean flag = true;
        if(flag)
        {
            for(int i = 1; i < QUARTER_ONE; i++)
            {
                double d0 = (i * (Math.PI / (FIXED_ONE >> 1)));
                table[i] = (short)(int)(FIXED_ONE * Math.sin(d0));
            }

            table[QUARTER_ONE] = FIXED_MASK; // 32767
        }
        sineTable = table;
    }

    public static final int integerSqrt(long l) {
        if(l == 0L)
            return 0;
        if(l < 0L)
            l = -l;
        // Newton iteration on the fixed-point square root
        long l1 = l + UNIT_ONE >> 1;
        long l2 = l << FIXED_SHIFT;
        do {
            long l3 = l1 + l2 / l1 >> 1;
            if(l1 - l3 < (BIT_18 >> SEED_B ))
                return (int)l3;
            l1 = l3;
        } while(true);
    }
}
