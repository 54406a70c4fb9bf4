/*
 * Integer trigonometry on whole degrees using two 91-entry tables indexed 0 to 90, where 1000
 * stands for a ratio of 1, as the dy * 1000 / dx in angleBetween shows. cosine and tangent fold an
 * angle into that range and set the sign, sine and cotangent shift the angle, and arcTan and
 * arcCosine search the tables back to degrees. Also holds little-endian byte readers and random
 * helpers that share one Random.
 */
import java.util.Random;

class TrigUtil {
  public static int[] cosTable = new int[]{
      1000, 999, 999, 998, 997, 996, 994, 992, 990, 987, 984, 981, 978, 974, 970, 965,
      961, 956, 951, 945, 939, 933, 927, 920, 913, 906, 898, 891, 882, 874, 866, 857,
      848, 838, 829, 819, 809, 798, 788, 777, 766, 754, 743, 731, 719, 707, 694, 681,
      669, 656, 642, 629, 615, 601, 587, 573, 559, 544, 529, 515, 500, 484, 469, 453,
      438, 422, 406, 390, 374, 358, 342, 325, 309, 292, 275, 258, 241, 224, 207, 190,
      173, 156, 139, 121, 104, 87, 69, 52, 34, 17, 0
  };
  public static int[] tanTable = new int[]{
      0, 17, 34, 52, 69, 87, 105, 122, 140, 158, 176, 194, 212, 230, 249, 267,
      286, 305, 324, 344, 363, 383, 404, 424, 445, 466, 487, 509, 531, 554, 577, 600,
      624, 649, 674, 700, 726, 753, 781, 809, 839, 869, 900, 932, 965, 1000, 1035, 1072,
      1110, 1150, 1191, 1234, 1279, 1327, 1376, 1428, 1482, 1539, 1600, 1664, 1732, 1804, 1880, 1962,
      2050, 2144, 2246, 2355, 2475, 2605, 2747, 2904, 3077, 3270, 3487, 3732, 4010, 4331, 4704, 5144,
      5671, 6313, 7115, 8144, 9514, 11430, 14300, 19081, 28636, 57289, Integer.MAX_VALUE
  };
  public static Random random = new Random();

  public static int cosine(int n) {
    // Only inputs from -360 up are folded into 0 to 359; below that the remainder stays negative
    // and the method returns 0, so cosine(-400) is 0.
    n = (n + 360) % 360;
    if (n >= 0 && n <= 90) {
      return cosTable[n];
    }
    if (n > 90 && n <= 180) {
      return -cosTable[180 - n];
    }
    if (n > 180 && n <= 270) {
      return -cosTable[n - 180];
    }
    if (n > 270 && n <= 360) {
      return cosTable[360 - n];
    }
    return 0;
  }

  public static int sine(int n) {
    return TrigUtil.cosine((n - 90 + 360) % 360);
  }

  public static int cotangent(int n) {
    return TrigUtil.tangent(90 - n);
  }

  public static int tangent(int n) {
    n = (n + 360) % 360;
    // tangent(135) returns -tanTable[45]; both 90 and 270 return the negated Integer.MAX_VALUE
    // entry.
    if (n < 90) {
      return tanTable[n];
    }
    if (n < 180) {
      return -tanTable[180 - n];
    }
    if (n < 270) {
      return tanTable[n - 180];
    }
    return -tanTable[360 - n];
  }

  public static int arcTan(int n) {
    int index = 0;
    if (n == 0) {
      return 0;
    }
    // Values beyond tanTable[89] are capped at 89. Otherwise the first entry not below n is
    // compared with the entry before it and the nearer one wins: 60 lies between 52 and 69, 8 from
    // the lower, so the result is 3. A negative n matches entry 0 and gives 1.
    if (n > tanTable[89]) {
      return 89;
    }
    int i = 0;
    while (i < tanTable.length) {
      if (n <= tanTable[i]) {
        index = i;
        break;
      }
      ++i;
    }
    if (index == 0) {
      return 1;
    }
    if (tanTable[index] - n > n - tanTable[index - 1]) {
      return index - 1;
    }
    return index;
  }

  public static int angleBetween(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    // screen y grows downwards, so the vertical difference is inverted
    int dy = -(y2 - y1);
    if (dx == 0) {
      if (dy > 0) {
        return 90;
      }
      return 270;
    }
    int angle;
    if (dx > 0) {
      // Example: a target 10 right and 10 up on screen gives dy = 10 and a ratio of 1000, so 45;
      // 10 left instead gives 135. Two identical points give 270.
      angle = TrigUtil.arcTan(TrigUtil.absolute(dy * 1000 / dx));
      if (dy > 0) {
        return angle;
      }
      return 360 - angle;
    }
    angle = TrigUtil.arcTan(TrigUtil.absolute(dy * 1000 / dx));
    if (dy > 0) {
      return 180 - angle;
    }
    return angle + 180;
  }

  public static int arcSine(int n) {
    return 90 - TrigUtil.arcCosine(n);
  }

  public static int arcCosine(int n) {
    int magnitude = n < 0 ? -n : n;
    int angle = 0;
    // Counts the entries larger than the magnitude: 500 gives 60 and -500 gives 120, and a
    // magnitude above 1000 gives 0 or 180.
    while (angle < cosTable.length && magnitude < cosTable[angle]) {
      ++angle;
    }
    if (n < 0) {
      return 180 - angle;
    }
    return angle;
  }

  public static int absolute(int n) {
    if (n < 0) {
      return -n;
    }
    return n;
  }

  public static byte sign(int n) {
    if (n > 0) {
      return 1;
    }
    if (n < 0) {
      return -1;
    }
    return 0;
  }

  public static short readShort(byte[] data, int offset) {
    // Both readers treat the byte at offset as the least significant.
    return (short) ((data[offset + 1] & 255) << 8 | data[offset + 0] & 255);
  }

  public static int readInt(byte[] data, int offset) {
    return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset + 0] & 255;
  }

  public static int randomInRange(int min, int max) {
    // Both bounds are inclusive, so randomInRange(1, 6) returns 1 to 6.
    return min + random.nextInt(max - min + 1);
  }

  public static int randomBelow(int bound) {
    return random.nextInt(bound);
  }

  public static double squareRoot(int n) {
    return Math.sqrt(n);
  }
}
