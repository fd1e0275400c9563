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
    public final int[] calculate(final byte code, final int[] args) {
        int[] result = null;
        switch (code) {
        case 42:
            result = calcPair(args);
            break;
        case 43:
            (result = new int[1])[0] = this.scaleByLevel(args[0], args[1], args[2]);
            break;
        case 41:
            (result = new int[1])[0] = this.calcScaledValue(args);
            break;
        case 44:
            (result = new int[1])[0] = sumStats(args);
            break;
        case 45:
            (result = new int[1])[0] = addBaseTen(args);
            break;
        case 40:
            (result = new int[1])[0] = calcHealing(args);
            break;
        }
        return result;
    }

    private static int calcHealing(final int[] args) {
        int amount = 0;
        // args[5] chooses a divisor of 8 (value 1) or 2 (value 0), and any other value gives 0.
        if (args[5] == 1) {
            amount = (args[0] * (100 + args[1]) / 200 + args[6] * 10) * (100 - args[7]) / 100 / 8;
        }
        else if (args[5] == 0) {
            amount = (args[0] * (100 + args[1]) / 200 + args[6] * 10) * (100 - args[7]) / 100 / 2;
        }
        // The sign is flipped and the result floored at 10. For example, args[0] = -400 with
        // other inputs 0 and args[5] = 1 gives -200 / 8 = -25, which returns 25.
        final int flipped = amount * -1;
        return (flipped < 10) ? 10 : flipped;
    }

    private int calcScaledValue(final int[] args) {
        int result = 0;
        switch (args[0]) {
            case 30: {
                // For example, 12 - 5 = 7, multiplied by damageFactors[6] = 3 and added to
                // damageFactors[7] = 2, gives 23, floored at 0. damageFactors needs at least eight
                // entries.
                final int damage = (args[1] - args[2]) * this.damageFactors[StatCalculator.scaleIndex] + this.damageFactors[StatCalculator.baseIndex];
                return (damage < 0) ? 0 : damage;
            }
            case 31: {
                final int damage = (args[1] - args[2]) * this.damageFactors[StatCalculator.scaleIndex] + this.damageFactors[StatCalculator.baseIndex];
                final int floored = (damage < 0) ? 0 : damage;
                // The integer ratio args[4] / args[3] scales the value; args[3] must not be 0.
                return (args[4] / args[3]) * floored;
            }
            case 32: {
                result = args[4] + 1;
                break;
            }
        }
        return result;
    }

    private static int[] calcPair(final int[] args) {
        final int[] pair = new int[2];
        // args[16] selects the case; an unknown value yields {0, 0}.
        switch (args[16]) {
            case 50: {
                pair[0] = 100;
                pair[1] = 0;
                break;
            }
            case 51: {
                pair[0] = 50 * (100 + args[0] - args[12]) / 100 - args[6] + args[2];
                pair[0] = pair[0] * 2 / 3;
                break;
            }
            case 52: {
                pair[0] = 100;
                pair[1] = 50 * (100 + args[8] - args[12]) / 100 - args[14] + args[10];
                break;
            }
        }
        return pair;
    }

    private static int addBaseTen(final int[] args) {
        return args[0] + 10;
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

    private static int sumStats(final int[] args) {
        int sum = 0;
        if (args[1] >= 0 && args[2] >= 0 && args[2] <= 5) {
            sum = args[0] + args[1];
        }
        return sum;
    }
}
