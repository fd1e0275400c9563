public final class StatCalculator
{
    private byte[] levelMultipliers;
    private byte[] damageFactors;
    public static byte scaleIndex;
    public static byte baseIndex;

    static {
        StatCalculator.scaleIndex = 6;
        StatCalculator.baseIndex = 7;
    }

    public StatCalculator() {
    }


    public StatCalculator(byte[] levelMultipliers, byte[] damageFactors, short[] unused){
        this.levelMultipliers = levelMultipliers;
        this.damageFactors = damageFactors;
    }

    /**
     * The code selects the formula; a code outside 40–45 returns null.
     */
    public final int[] calculate(final byte code, final int[] array) {
        int[] result = null;
        switch (code) {
        case 42:
            result = calcPair(array);
            break;
        case 43:
            (result = new int[1])[0] = this.scaleByLevel(array[0], array[1], array[2]);
            break;
        case 41:
            (result = new int[1])[0] = this.calcScaledValue(array);
            break;
        case 44:
            (result = new int[1])[0] = sumStats(array);
            break;
        case 45:
            (result = new int[1])[0] = addBaseTen(array);
            break;
        case 40:
            (result = new int[1])[0] = calcHealing(array);
            break;
        }
        return result;
    }

    private static int calcHealing(final int[] array) {
        int n = 0;
        // array[5] chooses a divisor of 8 (value 1) or 2 (value 0), and any other value gives 0.
        if (array[5] == 1) {
            n = (array[0] * (100 + array[1]) / 200 + array[6] * 10) * (100 - array[7]) / 100 / 8;
        }
        else if (array[5] == 0) {
            n = (array[0] * (100 + array[1]) / 200 + array[6] * 10) * (100 - array[7]) / 100 / 2;
        }
        // The sign is flipped and the result floored at 10. For example, array[0] = -400 with
        // other inputs 0 and array[5] = 1 gives -200 / 8 = -25, which returns 25.
        final int n2 = n * -1;
        return (n2 < 10) ? 10 : n2;
    }

    private int calcScaledValue(final int[] array) {
        int n = 0;
        switch (array[0]) {
            case 30: {
                // For example, 12 - 5 = 7, multiplied by damageFactors[6] = 3 and added to
                // damageFactors[7] = 2, gives 23, floored at 0. damageFactors needs at least eight
                // entries.
                final int n2 = (array[1] - array[2]) * this.damageFactors[StatCalculator.scaleIndex] + this.damageFactors[StatCalculator.baseIndex];
                return (n2 < 0) ? 0 : n2;
            }
            case 31: {
                final int n3 = (array[1] - array[2]) * this.damageFactors[StatCalculator.scaleIndex] + this.damageFactors[StatCalculator.baseIndex];
                final int n4 = (n3 < 0) ? 0 : n3;
                // The integer ratio array[4] / array[3] scales the value; array[3] must not be 0.
                return (array[4] / array[3]) * n4;
            }
            case 32: {
                n = array[4] + 1;
                break;
            }
        }
        return n;
    }

    private static int[] calcPair(final int[] array) {
        final int[] pair = new int[2];
        // array[16] selects the case; an unknown value yields {0, 0}.
        switch (array[16]) {
            case 50: {
                pair[0] = 100;
                pair[1] = 0;
                break;
            }
            case 51: {
                pair[0] = 50 * (100 + array[0] - array[12]) / 100 - array[6] + array[2];
                pair[0] = pair[0] * 2 / 3;
                break;
            }
            case 52: {
                pair[0] = 100;
                pair[1] = 50 * (100 + array[8] - array[12]) / 100 - array[14] + array[10];
                break;
            }
        }
        return pair;
    }

    private static int addBaseTen(final int[] array) {
        return array[0] + 10;
    }

    public final int scaleByLevel(final int base, final int level, final int stat) {
        int result = 0;
        // stat must be 0 to 5 to index levelMultipliers, otherwise the result is 0. For example,
        // 10 + 3 * levelMultipliers[2] with levelMultipliers[2] = 4 gives 22.
        if (level >= 0 && stat >= 0 && stat <= 5) {
            result = base + level * this.levelMultipliers[stat];
        }
        return result;
    }

    private static int sumStats(final int[] array) {
        int n = 0;
        if (array[1] >= 0 && array[2] >= 0 && array[2] <= 5) {
            n = array[0] + array[1];
        }
        return n;
    }
}
